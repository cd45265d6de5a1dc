/*
 * Splash screen that decides where the user goes at launch. On the first start it shows a consent
 * dialog instead of routing. Agreeing stores a flag, calls MyApplication.initConfig and re-enters
 * initData, which then takes the normal path. The normal path pre-fetches one-tap login when the
 * user is logged out. After a one-second delay on the shared handler it opens the login, main or
 * profile-setup screen and finishes itself. onDestroy clears that handler so a pending route
 * cannot run after the activity is gone.
 */
package com.sellevik.social.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.PreLoginListener;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.login.LoginActivity;
import com.sellevik.social.login.SetUserInfoActivity;
import com.sellevik.social.login.WebViewActivity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.SpannableStringUtils;

import org.json.JSONObject;

public class StartActivity extends Activity {

    private final String TAG = StartActivity.class.getName();
    // Holds the delayed route task, so leaving the screen during the wait cancels it.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // White status and navigation bars with dark status-bar icons; fitsSystemWindows keeps the
        // layout from drawing underneath the bars.
        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .navigationBarColor(R.color.white)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();
        setContentView(R.layout.activity_start);
        initData();
    }

    private void initData() {
        // The consent flag defaults to false, so a fresh install always stops here. The return
        // keeps routing and the SDK pre-fetch from running until the user agrees, and the agree
        // button calls initData again.
        if (!SPManager.getInstance(this).getBoolean(SPKey.IS_AGREE_OPEN_PERMISSION, false)) {
            showPermissionDialog(this);
            return;
        }
        // Pre-fetch is done only for logged-out users, who will land on LoginActivity, and only
        // when JVerificationInterface reports a successful init.
        if (!LoginManager.isLogin()) {
            //一键登录预拉取
            if (JVerificationInterface.isInitSuccess()) {
                preLogin();
            }
        }
        // Login state is read again inside the task rather than captured, so it reflects anything
        // that changed during the 1000 ms wait.
        handler.postDelayed(() -> {
            if (!LoginManager.isLogin()) {
                ActionUtils.startActivity(this, LoginActivity.class);
            } else {
                // A logged-in user needs both a nickname and a birthday to reach MainActivity; if
                // either is null or empty they go to SetUserInfoActivity, with false passed to its
                // start method.
                if (!TextUtils.isEmpty(LoginManager.getUserInfo().nickName)
                        && !TextUtils.isEmpty(LoginManager.getUserInfo().birthday)) {
                    ActionUtils.startActivity(this, MainActivity.class);
                } else {
                    SetUserInfoActivity.start(this, false);
                }
            }
            // finish runs on every branch, so Back from the next screen does not return to the
            // splash.
            finish();
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the delayed route
        // task.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns early when checkVerifyEnable reports false. Otherwise it clears any cached pre-login
     * result and requests a fresh one with a 5000 ms timeout; the listener only logs the code and
     * content.
     */
    private void preLogin() {
        boolean verifyEnable = JVerificationInterface.checkVerifyEnable(this);
        LogUtils.d(TAG, "preLogin  verifyEnable: " + verifyEnable);
        if (!verifyEnable) {
            return;
        }
        JVerificationInterface.clearPreLoginCache();
        if (JVerificationInterface.isInitSuccess()) {
            JVerificationInterface.preLogin(false, this, 5000, new PreLoginListener() {
                @Override
                public void onResult(int code, String content, JSONObject jsonObject) {
                    LogUtils.d(TAG, "preLogin  code: " + code + ", content: " + content);
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled by an outside tap or Back, so the user must press one of its
     * two buttons.
     */
    public void showPermissionDialog(Context context) {
        Dialog mDialog = new Dialog(context, R.style.dialogCustom);
        mDialog.setContentView(R.layout.dialog_permission_tip);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        TextView tvIKnow = mDialog.findViewById(R.id.tv_iKnow);
        TextView tvNotExit = mDialog.findViewById(R.id.tv_not_exit);
        TextView tvProtocol = mDialog.findViewById(R.id.tv_protocol);
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
        // would draw but not respond.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        String welcome = context.getString(R.string.welcome_user_read_agreement_and_privacy_policy);
        String user_agreement = context.getString(R.string.user_service_agreement);
        String privacy_policy = context.getString(R.string.privacy_policy);
        //用户服务协议
        ClickableSpan agreement = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opens the agreement page in WebViewActivity, passing the same label string that
                // is shown as the link text.
                WebViewActivity.startWebViewActivity(StartActivity.this,
                        "https://docs.example/service/guidline/ServiceAgreement.html", user_agreement);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // The link keeps the highlight colour with no underline or shadow, matching the
                // colour the builder applies to the same text.
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(context, R.color.btn_enable_color));
                paint.setUnderlineText(false);    //去除下划线
                paint.clearShadowLayer();
            }
        };
        //隐私政策
        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebViewActivity.startWebViewActivity(StartActivity.this,
                        "https://docs.example/service/guidline/PrivacyPolicy.html", privacy_policy);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(ContextCompat.getColor(context, R.color.btn_enable_color));
                paint.setUnderlineText(false);    //去除下划线
                paint.clearShadowLayer();
            }
        };
        // The text is built as welcome text, agreement link, comma, privacy link, full stop; each
        // colour and click-span call follows the piece it styles.
        tvProtocol.setText(new SpannableStringUtils
                .Builder(this)
                .append(welcome)
                .setForegroundColor(ContextCompat.getColor(context, R.color.color_333333))
                .append(user_agreement)
                .setForegroundColor(ContextCompat.getColor(context, R.color.btn_enable_color))
                .setClickSpan(agreement)
                .append("，")
                .setForegroundColor(ContextCompat.getColor(context, R.color.color_333333))
                .append(privacy_policy)
                .setForegroundColor(ContextCompat.getColor(context, R.color.btn_enable_color))
                .setClickSpan(privacyPolicy)
                .append("。")
                .setForegroundColor(ContextCompat.getColor(context, R.color.color_333333))
                .create());
        // The flag is written before initData runs again; otherwise initData would still read
        // false and show the dialog a second time.
        tvIKnow.setOnClickListener(v -> {
            mDialog.dismiss();
            MyApplication.initConfig();
            SPManager.getInstance(this).putBoolean(SPKey.IS_AGREE_OPEN_PERMISSION, true);
            initData();
        });
        tvNotExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining ends the whole process, not just this activity.
                System.exit(0);
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }
}
