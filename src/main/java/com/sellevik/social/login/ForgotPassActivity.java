/*
 * Second step of password recovery: shows the phone number passed to start, requests an SMS code
 * for it as soon as the views are built, and checks the code the user types before passing phone
 * and code to SetPassActivity with page type 0. A sixty-second CountDownTimer starts only after a
 * successful send; it disables the resend button and shows the seconds left. The page listens on
 * EventBus for SetPasswordEvent, which SetPassActivity posts after a successful reset, and closes
 * itself. It registers in onCreate and unregisters in onDestroy.
 */
package com.sellevik.social.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.SetPasswordEvent;
import com.sellevik.social.entity.req.GetSmsCodeReq;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.ClearEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 找回密码
 */

public class ForgotPassActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key written by start and read back in initView.
     */
    public static final String PHONE = "phone";

    public static void start(Activity activity, String phone) {
        Intent intent = new Intent(activity, ForgotPassActivity.class);
        intent.putExtra(PHONE, phone);
        ActionUtils.startActivity(activity, intent);
    }

    private final String TAG = ForgotPassActivity.class.getName();

    private ClearEditText etCode;
    private TextView tvNext;

    /**
     * Read from the intent in initView before the first sendSms call, and used by both sendSms and
     * doNext.
     */
    private String phone;

    private TextView tvReSend;
    /**
     * Kept so a resend can cancel the running countdown and onDestroy can stop the ticks.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forgot_pass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void initData() {

    }

    /**
     * Main-thread subscriber: once the new password is saved, this page is finished as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void SetPassword(SetPasswordEvent event) {
        finish();
    }

    @Override
    protected void initView() {
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        AppUtils.setViewHeightPx(findViewById(R.id.status_bar), statusBarHeight);
        findViewById(R.id.iv_back).setOnClickListener(this);
        etCode = findViewById(R.id.et_code);
        tvNext = findViewById(R.id.tv_next);
        tvNext.setOnClickListener(this);
        tvReSend = findViewById(R.id.tv_get_code);
        tvReSend.setOnClickListener(this);
        TextView tvPhone = findViewById(R.id.tv_phone);
        // Must be read before sendSms below, which builds its request from this field.
        phone = getIntent().getStringExtra(PHONE);
        tvPhone.setText(String.format(getString(R.string.sms_code_send_to), phone));
        // The first code is sent automatically on entry; the resend button repeats the same call.
        sendSms();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_back:
                ActionUtils.finish(this);
                break;
            case R.id.tv_next:
                doNext();
                break;
            case R.id.tv_get_code:
                sendSms();
                break;
        }
    }

    /**
     * Checks only presence and length here: an empty field gets one message and any length other
     * than six gets another, so "12345" is rejected and "123456" passes. The code itself travels
     * on with the new password in SetPassActivity.
     */
    private void doNext() {
        String code = etCode.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showShort(this, R.string.please_enter_code);
            return;
        }
        if (code.length() != 6) {
            ToastUtils.showShort(this, R.string.please_enter_accurate_code);
            return;
        }
        // Page type 0 makes SetPassActivity call the forgot-password endpoint with this code.
        SetPassActivity.start(this, phone, code, 0);
    }

    private void sendSms() {
        String url = "https://api.example/homeboard/tencent/sms/sendSmsCode";
        // Posts the phone as JSON. On failure the server's message is shown and no countdown
        // starts, so the resend button keeps its current state.
        OkHttpManager.getInstance().postJson(url, new GetSmsCodeReq(phone), String.class, new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String model) {
                ToastUtils.showShort(ForgotPassActivity.this, R.string.code_send_success);
                // The countdown is started on the UI thread because its ticks change tvReSend,
                // and not at all once the page is destroyed.
                runOnUiThread(() -> {
                    if (!isDestroyed()) startCountDown();
                });
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(ForgotPassActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Any earlier timer is cancelled first, so two countdowns never write to the button at once.
     * Ticks come every 1000 ms over 60000 ms, and millis / 1000 truncates, so 59999 ms left shows
     * "(59)".
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millis) {
                // Each tick disables and greys the button, so taps during the minute send no
                // further code.
                tvReSend.setEnabled(false);
                tvReSend.setTextColor(ContextCompat.getColor(ForgotPassActivity.this, R.color.color_95989F));
                tvReSend.setText(getString(R.string.resend) + "(" + millis / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Restores the enabled state, the blue colour and the plain resend label.
                tvReSend.setEnabled(true);
                tvReSend.setTextColor(ContextCompat.getColor(ForgotPassActivity.this, R.color.color_04498D));
                tvReSend.setText(R.string.resend);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer so onTick no longer touches tvReSend after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Matches the conditional registration in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
