/*
 * Reads and writes two settings, the auto download toggle and the storage path, in one private
 * shared preferences file that each accessor opens by name. The storage path default is the
 * external storage directory, computed on each read while nothing is saved.
 */
package com.kk.dict.helphsk.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The app's settings, kept in its shared preferences.
 */
public class DictSettings {
    private static final String PREFERENCES_NAME = "dict_settings";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_STORAGE_PATH = "storage_path";
    
    public static boolean isAutoDownloadEnabled(Context context) {
        // Off until the user turns it on.
        return getPreferences(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
    }
    
    public static void setAutoDownloadEnabled(Context context, boolean enabled) {
        // apply updates the in-memory value at once and writes to disk in the background.
        getPreferences(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, enabled).apply();
    }
    
    /**
     * The storage that holds the package folder; the external storage directory by default.
     */
    public static String getStoragePath(Context context) {
        // The default is not saved, so it follows the external storage directory until a path is
        // set.
        return getPreferences(context).getString(KEY_STORAGE_PATH,
                Environment.getExternalStorageDirectory().getAbsolutePath());
    }
    
    public static void setStoragePath(Context context, String path) {
        getPreferences(context).edit().putString(KEY_STORAGE_PATH, path).apply();
    }
    
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
