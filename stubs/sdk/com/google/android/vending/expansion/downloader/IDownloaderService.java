// Stand-in for the APK expansion downloader library's IDownloaderService (see IDownloaderClient).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Hands the service the client's messenger, to which it sends the state at once and every change after. */
	void onClientUpdated(Messenger clientMessenger);
}
