/*
 * A thin static wrapper over one SharedPreferences file, named by PREFS_NAME, through which every
 * flow setting in this package is stored and read. Each writer opens the file, applies one change
 * and calls commit, which writes synchronously on the calling thread. Each reader returns a fixed
 * default when the key is absent.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Changing this name points every reader at a new, empty file, so all stored IDs and flags
     * would read back as their defaults.
     */
    public static final String PREFS_NAME = "VidlifyHDAppPref";
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String ADJUST_ID_KEY = "adjustId";
    public static final String BASE_URL_KEY = "baseurl";
    public static final String REFERRING_LINK_KEY = "referringLink";
    public static final String IS_DEEPLINK_USER_KEY = "isDeeplinkUser";
    public static final String PACKAGE_ID_KEY = "packageId";
    public static final String IS_FIRST_TIME_KEY = "isFirstTime";
    public static final String GPS_ADID_KEY = "gpsAdid";

    public static void clearAll(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in the file, including the device, Adjust and advertising IDs, so
        // later reads return defaults and those IDs are fetched or created again.
        editor.clear();
        editor.commit();
    }

    public static void putInt(String key, Context context, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, Context context, long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, Context context, Boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // value is auto-unboxed here, so passing null throws NullPointerException.
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putString(String key, Context context, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Absent keys read as false, so isFirstTime and isDeeplinkUser are false on a fresh
        // install.
        return settings.getBoolean(key, false);
    }

    public static boolean getBooleanDefaultTrue(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(key, true);
    }

    public static int getInt(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(key, 0);
    }

    public static long getLong(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getLong(key, 0);
    }

    public static String getString(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Absent keys read as the empty string, not null; callers in FlowUtils and
        // VideoFileActivity test for "" to decide whether a value still has to be fetched or
        // created.
        return settings.getString(key, "");
    }
}
