/*
 * Thin wrapper over the private preferences file social_sp with string and boolean getters and
 * setters. Writes use apply, so the new value is readable at once and saved to disk in the
 * background.
 */
package com.sellevik.social.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 键值存储，基于 SharedPreferences（同一文件在进程内是同一个对象，读写线程安全）
 */
public class SPManager {

    private static final String SP_NAME = "social_sp";

    private final SharedPreferences sp;

    private SPManager(Context context) {
        // Uses the application context so the wrapper never holds on to a passed-in activity.
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SPManager getInstance(Context context) {
        return new SPManager(context);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
