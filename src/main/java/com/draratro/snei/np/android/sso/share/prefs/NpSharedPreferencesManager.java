package com.draratro.snei.np.android.sso.share.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Preferences kept out of backups: one {@link FilePreferences} per name under the app's no-backup
 * files folder, shared by every caller in the process.
 */
public final class NpSharedPreferencesManager {

    private static final Map<String, FilePreferences> cache = new HashMap<String, FilePreferences>();

    private NpSharedPreferencesManager() {
    }

    public static SharedPreferences getNoBackupSharedPreferences(Context context, String name, int mode) {
        File file = new File(context.getNoBackupFilesDir(), name + ".prefs");
        synchronized (cache) {
            FilePreferences prefs = cache.get(file.getPath());
            if (prefs == null) {
                prefs = new FilePreferences(file);
                cache.put(file.getPath(), prefs);
            }
            return prefs;
        }
    }
}
