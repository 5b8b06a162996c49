package com.welmelio.app.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings in shared preferences. A value is read and stored with the type of the value (or
 * default) given: Boolean, else String.
 */
public class SettingUtils {
    private SharedPreferences sp;

    public SettingUtils(Context context) {
        sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public Object readSetting(String key, Object defValue) {
        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        }
        // Anything not Boolean is cast to String, so the default must be a String or null.
        return sp.getString(key, (String) defValue);
    }

    public void saveSetting(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // The value is cast to String, so it must be a String or null.
            editor.putString(key, (String) value);
        }
        // commit writes at once and waits, so the value is stored when this returns.
        editor.commit();
    }
}
