package com.zenvero.advista.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: plain values, and the secure ones (device values such as the user agent)
 * in a file of their own. Both are private to the app. Until init has a context, reads give the
 * default and writes are dropped.
 */
public class PreferenceUtils {
    public static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static SharedPreferences getPreferences(String name) {
        return context == null ? null : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences preferences = getPreferences("advista_prefs");
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences preferences = getPreferences("advista_prefs");
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public static String getSecureValue(String key, String defaultValue) {
        SharedPreferences preferences = getPreferences("advista_secure");
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static void putSecureValue(String key, String value) {
        SharedPreferences preferences = getPreferences("advista_secure");
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }
}
