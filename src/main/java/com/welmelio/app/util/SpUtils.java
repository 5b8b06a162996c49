/*
 * Every getter opens the app-private preferences file named config and returns the value stored
 * under the key, or defValue when the key is absent; every setter stores one value and commits it
 * before returning.
 */
package com.welmelio.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps between runs (login, remembered choices), in one shared preferences file.
 */
public class SpUtils {
    private static final String NAME = "config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and its boolean result is ignored; reading a key through a
        // getter of another type than the one it was stored with throws ClassCastException.
        getSp(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).commit();
    }

    public static int getInteger(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }

    public static void setInteger(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).commit();
    }
}
