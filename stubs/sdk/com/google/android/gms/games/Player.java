// Stand-in for Play Games' Player (see Games).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
	String getDisplayName();

	String getPlayerId();

	boolean hasIconImage();

	Uri getIconImageUri();

	boolean hasHiResImage();

	Uri getHiResImageUri();
}
