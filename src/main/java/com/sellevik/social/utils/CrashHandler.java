/*
 * Process-wide handler for uncaught exceptions. It appends a crash report to a text file in the
 * app's external files directory, then passes the exception to the previously installed default
 * handler and exits. getInstance creates the singleton and caches ROM and app version details
 * once. init installs it as the default handler and keeps the previous one to chain to. The log
 * path is computed when the class loads, so MyApplication's context must be available before this
 * class is first used.
 */
package com.sellevik.social.utils;

import android.os.Build;
import android.provider.Settings;

import com.sellevik.social.application.MyApplication;
import com.sellevik.social.manager.LoginManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final String TAG = "CrashHandler";

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static CrashHandler instance;
    private static String RomName;
    private static String RomVersion;
    private static String AppVersionName;
    private static String AppVersion;

    private static final String BASE_EXTERNAL_PATH = MyApplication.getContext().getExternalFilesDir(null) + "/returningboad/";

    public static final String LOG_PATH = BASE_EXTERNAL_PATH + "log/";

    public CrashHandler() {
    }

    /**
     * The device and version fields are static and are filled only by the call that creates the
     * instance.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
            RomUtils.RomInfo romInfo = RomUtils.getRomInfo();
            RomName = romInfo.getName();
            RomVersion = romInfo.getVersion();
            AppVersionName = AppUtils.getVersionName(MyApplication.getContext());
            AppVersion = "" + AppUtils.getVersionCode(MyApplication.getContext());

        }
        return instance;
    }

    public void init() {


        // The previous default handler is kept so the platform's own crash handling still runs
        // after the report is written.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        if (handler != null) {
            defaultExceptionHandler = handler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Reads the current default input method id, which is written into the report just before
        // the stack trace.
        String defaultInputMethod = Settings.Secure.getString(MyApplication.getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        File logDirFile = new File(LOG_PATH);
        if (!logDirFile.isDirectory()) {
            if (!logDirFile.mkdirs()) {
                logDirFile.mkdirs();
            }
        }

        // A single log.txt is reused; FileWriter in append mode writes each crash after the
        // earlier ones.
        File logFile = new File(LOG_PATH + "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            printWriter.println(new Date().toLocaleString());

            printWriter.println("异常用户信息");

            // A logged-in crash records the user info via toString; otherwise the stored login
            // phone is written after the not-logged-in label.
            if (LoginManager.isLogin()) {
                printWriter.println("登录信息"+"=="+LoginManager.getUserInfo().toString());

            } else{
                printWriter.println("未登录"+LoginManager.getUserLoginPhone());
            }
            printWriter.write("AppVersionName :");
            printWriter.println(AppVersionName);

            printWriter.write("AppVersion :");
            printWriter.println(AppVersion);

            printWriter.write("Android版本号 :");
            printWriter.println(RomVersion);

            printWriter.write("手机型号 :");
            printWriter.println(RomName);

            printWriter.write("CUP架构 :");
            printWriter.println(Build.CPU_ABI);

            printWriter.println(defaultInputMethod);
            // The stack trace follows the header lines; close flushes the buffered writer, which
            // must happen before the process exits or the report can be lost.
            ex.printStackTrace(printWriter);
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ex.printStackTrace();

        // Chains to the earlier handler if one was saved; System.exit then ends the process in
        // either case.
        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, ex);
        }

        System.exit(0);
    }

}
