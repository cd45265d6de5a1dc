/*
 * A singleton holding at most one ProgressDialog. Showing a new one first dismisses the current
 * one, and the dialog is not cancelable, so only dismissProgress closes it. Both methods
 * synchronize on the instance, so show and dismiss never interleave.
 */
package com.sellevik.social.manager;

import android.content.Context;

import com.sellevik.social.view.ProgressDialog;

/**
 * 全局只显示一个加载框。dismissProgress 可在任意线程调用（Dialog.dismiss 会切回它的主线程）
 */
public class ProgressDialogManager {

    private static final ProgressDialogManager instance = new ProgressDialogManager();

    private ProgressDialog dialog;

    public static ProgressDialogManager getInstance() {
        return instance;
    }

    public synchronized void showProgress(String message, Context context) {
        dismissProgress();
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.show();
    }

    public synchronized void dismissProgress() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
