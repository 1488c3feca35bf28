package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up resource IDs by name.
 */
@SuppressWarnings("deprecation")
public class CompanionUtilResource {
	public static final String TAG = "CompanionUtilResource";


	/**
	 * @param ctx Context
	 * @param defType resource type
	 * @param key resource name
	 * @return resource ID, or 0 if not found
	 */
	public static int getResourceId(Context ctx, String defType, String key) {
		int id = 0;
		Resources r = ctx.getResources();
		// Looks the name up in the app's own package. A result of 0 means not found; it is logged
		// and still returned to the caller.
		id = r.getIdentifier(key, defType, ctx.getPackageName());

		if(id == 0) {
			CompanionUtilLogUtil.e(TAG, "Error getId() " + key + " is not found!!");
		}

		return id;
	}
}
