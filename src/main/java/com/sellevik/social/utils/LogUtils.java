package com.sellevik.social.utils;

import android.util.Log;

import com.sellevik.social.BuildConfig;

/**
 * 日志，只在 BuildConfig.LOG_DEBUG 打开时输出
 */
public class LogUtils {

    private static final String TAG = "social";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) Log.d(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, String detail) {
        e(tag, msg + " " + detail);
    }

    public static void w(String msg) {
        if (BuildConfig.LOG_DEBUG) Log.w(TAG, msg);
    }
}
