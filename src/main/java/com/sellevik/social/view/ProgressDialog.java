/*
 * Progress dialog that shows its own inflated layout with an optional message line, centred with a
 * light dim and keeping the screen on. init inflates the layout and adjusts the window when the
 * dialog is constructed. setMessage shows or hides the message view. show displays the dialog,
 * then puts the inflated layout in as its content, and logs instead of throwing if the window
 * token is invalid.
 */
package com.sellevik.social.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellevik.social.R;
import com.sellevik.social.utils.LogUtils;

public class ProgressDialog extends android.app.ProgressDialog {
    private static final String TAG = "TuringqProgressDialog";

    private TextView messageView;

    private Context mContext;

    private View contentView;

    public View getContentView() {
        return contentView;
    }

    public ProgressDialog(Context context) {
        super(context, R.style.turingqDialogStyle);
        mContext = context;

        init();
    }

    private void init() {
        contentView = View.inflate(mContext, R.layout.progress_dialog_layout, null);
        messageView = contentView.findViewById(R.id.message);

        Window window = this.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();

        // Without an Activity there is no activity window to attach to, so the window is given an
        // overlay type: TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT before it.
        if (!(mContext instanceof Activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        window.setAttributes(lp);
        window.setDimAmount(0.2f);

    }

    public void setMessage(int message) {
        // A non-positive id is treated as no message, which hides the message view instead of
        // looking up a resource.
        if (message <= 0) {
            setMessage("");
        } else {
            setMessage(mContext.getString(message));
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        // messageView is null until init has run, so a call before then changes nothing; a null or
        // empty message hides the line.
        if (messageView != null && !TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        try {
            super.show();
            // The content is set only after super.show(), replacing the layout the parent class
            // would display.
            setContentView(contentView);
        } catch (WindowManager.BadTokenException e) {
            LogUtils.e("", "BadTokenException" + e.toString());
        }
    }

}
