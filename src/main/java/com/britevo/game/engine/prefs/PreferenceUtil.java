/*
 * Stores and reads single int, float, boolean and String values by key in one private
 * SharedPreferences file, fetched from the given Activity on every call. Each setter opens an
 * editor, writes one value and commits it synchronously before returning, while each getter
 * returns the caller's default when the key is absent.
 */
package com.britevo.game.engine.prefs;

import android.app.Activity;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static String PREFS_FILE_NAME = "ctge.prefs";

    public static void setInt(Activity activity, String pref, int val) {
        getPrefs(activity).edit().putInt(pref, val).commit();
    }

    public static int getInt(Activity activity, String pref, int def) {
        return getPrefs(activity).getInt(pref, def);
    }

    public static void setFloat(Activity activity, String pref, float val) {
        getPrefs(activity).edit().putFloat(pref, val).commit();
    }

    public static float getFloat(Activity activity, String pref, float def) {
        return getPrefs(activity).getFloat(pref, def);
    }

    public static void setBoolean(Activity activity, String pref, boolean val) {
        getPrefs(activity).edit().putBoolean(pref, val).commit();
    }

    public static boolean getBoolean(Activity activity, String pref, boolean def) {
        return getPrefs(activity).getBoolean(pref, def);
    }

    public static void setString(Activity activity, String pref, String val) {
        getPrefs(activity).edit().putString(pref, val).commit();
    }

    public static String getString(Activity activity, String pref, String def) {
        return getPrefs(activity).getString(pref, def);
    }

    private static SharedPreferences getPrefs(Activity activity) {
        // MODE_PRIVATE keeps the file to the calling app, and every accessor goes through here, so
        // all of them share this one file name.
        return activity.getSharedPreferences(PREFS_FILE_NAME, Activity.MODE_PRIVATE);
    }
}
