/*
 * Runs the app's login screen, which offers four ways in: phone and password, phone and SMS code,
 * a WeChat auth code delivered as an event, and one-tap carrier login through the JVerification
 * SDK. The manual paths check their input and the agreement checkbox (isChecked) first; when it is
 * unchecked they show a modal that, on confirm, ticks the box and re-runs the same method. Each
 * path posts to the backend through OkHttpManager, and every success goes through startNext, which
 * stores the session, connects IM, routes to the next screen and finishes this activity.
 * isPassLogin decides which form the main button submits, and countDownTimer is shared between SMS
 * sending and onDestroy.
 */
package com.sellevik.social.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.WechatAuthEvent;
import com.sellevik.social.entity.req.GetSmsCodeReq;
import com.sellevik.social.entity.req.LoginReq;
import com.sellevik.social.entity.req.OneLoginReq;
import com.sellevik.social.entity.req.SMSReq;
import com.sellevik.social.entity.req.WechatReq;
import com.sellevik.social.entity.resp.LoginResp;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.CheckUtils;
import com.sellevik.social.utils.DisplayUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.SpannableStringUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.WXPayUtils;
import com.sellevik.social.view.ClearEditText;
import com.sellevik.social.view.IconCircleView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every view registered in initView lands in the single
 * onClick switch below.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only as the log tag when one-tap login fails.
     */
    private final String TAG = LoginActivity.class.getName();
    private TextView tvChangeLoginType, tvNext, tvReSend, tvAgree;
    private TextView tvForgotPass, tvTitle;
    private ClearEditText etPhone, etCode, etPass;
    private View viewCode, viewPass;
    /**
     * Null until the first SMS succeeds, then replaced on each later send; onDestroy cancels
     * whichever timer is current.
     */
    private CountDownTimer countDownTimer;
    private IconCircleView ivWechat;

    private ImageView ivHide;
    /**
     * false means the next tap on ivHide switches the password to plain text; doHideAction flips
     * it after each swap.
     */
    private boolean isPassShown;

    /**
     * Written only by showCheckStatus, which keeps it in step with the checkbox icon; doLogin,
     * doVerifyLogin and startWechatLogin all refuse to call the backend while it is false.
     */
    private boolean isChecked = false;
    /**
     * false means the SMS-code form is active, so tvNext runs doVerifyLogin; true sends tvNext to
     * doLogin.
     */
    private boolean isPassLogin = false;

    /**
     * Delivered on the main thread and only while the activity is registered, between onCreate and
     * onDestroy; the event's token is passed on as the code for the backend exchange.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void postChange(WechatAuthEvent event) {
        wechatLogin(event.token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化沉浸式
        ImmersionBar.with(this)
                .transparentStatusBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
        // Must pair with unRegisterEventBus in onDestroy, otherwise postChange never receives
        // WeChat results.
        registerEventBus();
    }

    @Override
    protected void initView() {
        etPhone = findViewById(R.id.et_user_account);
        etCode = findViewById(R.id.et_code);
        etPass = findViewById(R.id.et_password);
        tvTitle = findViewById(R.id.tv_title);
        tvChangeLoginType = findViewById(R.id.tv_chang_login_type);
        // Only views given this listener reach onClick; tv_agree is both the span text and the
        // checkbox toggle.
        tvChangeLoginType.setOnClickListener(this);
        tvNext = findViewById(R.id.tv_login);
        tvNext.setOnClickListener(this);
        tvReSend = findViewById(R.id.tv_get_code);
        tvReSend.setOnClickListener(this);
        tvAgree = findViewById(R.id.tv_agree);
        tvAgree.setOnClickListener(this);
        tvForgotPass = findViewById(R.id.tv_forgot_pass);
        tvForgotPass.setOnClickListener(this);
        ivHide = findViewById(R.id.iv_hide);
        ivHide.setOnClickListener(this);
        ivWechat = findViewById(R.id.iv_wechat);
        ivWechat.setOnClickListener(this);

        // The password and SMS containers are swapped by loginTypeChange; nothing here sets their
        // starting visibility.
        viewPass = findViewById(R.id.ll_pass);
        viewCode = findViewById(R.id.ll_sms_code);

        setProtocolContent();
    }

    /**
     * Builds the text "agree, service agreement, and, privacy policy" in that order (agreeText,
     * agreementText, andText, policyText). The two middle pieces open web pages.
     * LinkMovementMethod is needed, or taps on the ClickableSpans are not delivered.
     */
    private void setProtocolContent(){
        tvAgree.setMovementMethod(LinkMovementMethod.getInstance());
        String agreeText = getString(R.string.agree);
        String agreementText = getString(R.string.user_service_agreement_a);
        String policyText = getString(R.string.privacy_policy_a);
        String andText = getString(R.string.and);

        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.startWebViewActivity(LoginActivity.this,
                        "https://api.example/homeboard/service/guidline/ServiceAgreement.html",
                        getString(R.string.user_service_agreement));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Same grey as the plain pieces, so the links stand out only because underline is
                // off and they are clickable.
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.color_95989F));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.startWebViewActivity(LoginActivity.this,
                        "https://api.example/homeboard/service/guidline/PrivacyPolicy.html",
                        getString(R.string.privacy_policy));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.color_95989F));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        SpannableStringBuilder spannableString = new SpannableStringUtils.Builder(this)
                .append(agreeText).setForegroundColor(ContextCompat.getColor(this, R.color.color_95989F))
                .append(agreementText).setForegroundColor(ContextCompat.getColor(this, R.color.color_95989F)).setClickSpan(agreementSpan)
                .append(andText).setForegroundColor(ContextCompat.getColor(this, R.color.color_95989F))
                .append(policyText).setForegroundColor(ContextCompat.getColor(this, R.color.color_95989F)).setClickSpan(policySpan)
                .create();
        tvAgree.setText(spannableString);
    }

    @Override
    protected void initData() {
        // One-tap auth is tried only when the SDK reports a valid prelogin cache; otherwise the
        // manual form is all the user sees.
        if (JVerificationInterface.isValidePreloginCache(this)) {
            loginAuth();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_hide:
                doHideAction();
                break;

            case R.id.iv_wechat:
                startWechatLogin();
                break;

            case R.id.tv_agree:
                // Toggles the agreement state, so a second tap unticks it and the login paths will
                // show the dialog again.
                showCheckStatus(!isChecked);
                break;

            case R.id.tv_chang_login_type:
                loginTypeChange();
                break;

            case R.id.tv_forgot_pass:
                // Unlike sendSms this phone is not trimmed, so surrounding spaces go straight to
                // CheckUtils.isPhone.
                String phone = etPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.showShort(this, R.string.enter_phone_hint);
                    return;
                }
                if (!CheckUtils.isPhone(phone)) {
                    ToastUtils.showShort(this, R.string.enter_phone_error);
                    return;
                }
                // The validated phone is handed over and this activity is left open underneath.
                ForgotPassActivity.start(this, phone);
                break;

            case R.id.tv_get_code:
                sendSms();
                break;

            case R.id.tv_login:
                if (isPassLogin) {
                    doLogin();
                } else {
                    doVerifyLogin();
                }
                break;
        }
    }

    private void sendSms() {
        // There is no separate empty check, so an empty field is handled entirely by
        // CheckUtils.isPhone; sending a code does not require the agreement box.
        final String phoneNo = etPhone.getText().toString().trim();
        if (!CheckUtils.isPhone(phoneNo)) {
            ToastUtils.showShort(LoginActivity.this, R.string.enter_phone_error);
            return;
        }

        // startCountDown goes through runOnUiThread because the timer and tvReSend must be touched
        // on the main thread, and the callback's thread is not assumed here; a failure only shows
        // the server message and leaves the resend button as it was.
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/tencent/sms/sendSmsCode", new GetSmsCodeReq(phoneNo), String.class, new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ToastUtils.showShort(LoginActivity.this, R.string.code_send_success);
                runOnUiThread(() -> startCountDown());
            }
            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(LoginActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Callback for showAgreeProtocolDialog; the dialog only ever passes 0, and callers ignore the
     * value.
     */
    public interface OnConfirmResult{
        void confirmResult(int data);
    }

    /**
     * Modal agreement prompt: it can't be closed by touching outside or pressing back, so the user
     * must pick confirm or cancel. Confirm calls result after dismissing; cancel only dismisses,
     * which drops the pending login.
     */
    public void showAgreeProtocolDialog(Context context, final OnConfirmResult result){
        // 创建dialog
        Dialog dialog = new Dialog(context, R.style.dialogCustom);
        // 导入布局
        dialog.setContentView(R.layout.dialog_agree_protocol);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView tvConfirm = dialog.findViewById(R.id.confirm);
        TextView tvCancel = dialog.findViewById(R.id.cancel);
        TextView tvContent = dialog.findViewById(R.id.content);
        // Without LinkMovementMethod the two ClickableSpans in the dialog text would not respond
        // to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        String readText = context.getString(R.string.please_read);
        String agreementText = context.getString(R.string.user_service_agreement_a);
        String policyText = context.getString(R.string.privacy_policy_a);
        String andText = context.getString(R.string.and);

        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.startWebViewActivity(LoginActivity.this,
                        "https://api.example/homeboard/service/guidline/ServiceAgreement.html", getString(R.string.user_service_agreement));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(context, R.color.color_95989F));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.startWebViewActivity(LoginActivity.this,
                        "https://api.example/homeboard/service/guidline/PrivacyPolicy.html", getString(R.string.privacy_policy));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(context, R.color.color_95989F));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        // Pieces read in the order prompt, agreement link, "and", policy link, matching
        // setProtocolContent except for the first string.
        SpannableStringBuilder spannableString = new SpannableStringUtils.Builder(this)
                .append(readText).setForegroundColor(ContextCompat.getColor(context, R.color.color_95989F))
                .append(agreementText).setForegroundColor(ContextCompat.getColor(context, R.color.color_95989F)).setClickSpan(agreementSpan)
                .append(andText).setForegroundColor(ContextCompat.getColor(context, R.color.color_95989F))
                .append(policyText).setForegroundColor(ContextCompat.getColor(context, R.color.color_95989F)).setClickSpan(policySpan)
                .setForegroundColor(ContextCompat.getColor(context, R.color.color_95989F))
                .create();
        tvContent.setText(spannableString);

        // Dismissing before the callback matters because callers re-enter their login method,
        // which may show this dialog again if another check fails.
        tvConfirm.setOnClickListener((View v) -> {
            dialog.dismiss();
            if (result != null) {
                result.confirmResult(0);
            }
        });

        tvCancel.setOnClickListener((View v) -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Checks in this order and stops at the first failure: empty phone, empty password, phone
     * format, password length, agreement. For example, phone filled and password "12345" gives
     * enter_pass_error before the agreement is ever looked at.
     */
    private void doLogin() {
        String phone = etPhone.getText().toString();
        String pass = etPass.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showShort(this, R.string.enter_phone_hint);
            return;
        }

        if (TextUtils.isEmpty(pass)) {
            ToastUtils.showShort(this, R.string.enter_pass_hint);
            return;
        }

        if (!CheckUtils.isPhone(phone)) {
            ToastUtils.showShort(this, R.string.enter_phone_error);
            return;
        }

        if (pass.length() < 6) {
            ToastUtils.showShort(this, R.string.enter_pass_error);
            return;
        }

        if (!isChecked) {
            // showCheckStatus(true) runs before the retry, so the recursive call passes this gate
            // and goes on to the request; fields are re-read at confirm time, so edits made
            // meanwhile are used.
            showAgreeProtocolDialog(this, (int result) -> {
                showCheckStatus(true);
                doLogin();
            });
            return;
        }

        // checkPass is true, so an account whose password field comes back empty is sent to
        // SetPassActivity by startNext.
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/user/manager/userLogin", new LoginReq(phone, pass), LoginResp.class, new OkHttpManager.ApiCallback<LoginResp>() {
            @Override
            public void onSuccess(LoginResp loginResp) {
                startNext(loginResp, true);
            }
            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(LoginActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Same order as doLogin but with the SMS code; the code needs at least 6 characters locally,
     * and longer codes pass to the server unchecked.
     */
    private void doVerifyLogin() {
        String phone = etPhone.getText().toString();
        String code = etCode.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showShort(this, R.string.enter_phone_hint);
            return;
        }

        if (TextUtils.isEmpty(code)) {
            ToastUtils.showShort(this, R.string.enter_code_hint);
            return;
        }

        if (!CheckUtils.isPhone(phone)) {
            ToastUtils.showShort(this, R.string.enter_phone_error);
            return;
        }

        // A 5-character code such as "12345" stops here with enter_code_error.
        if (code.length() < 6) {
            ToastUtils.showShort(this, R.string.enter_code_error);
            return;
        }

        if (!isChecked) {
            showAgreeProtocolDialog(this, (int result) -> {
                showCheckStatus(true);
                doVerifyLogin();
            });
            return;
        }

        // Success also uses checkPass true, so an SMS-only account without a password is routed to
        // set one.
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/tencent/sms/smsCodeLogin", new SMSReq(phone, code), LoginResp.class, new OkHttpManager.ApiCallback<LoginResp>() {
            @Override
            public void onSuccess(LoginResp loginResp) {
                startNext(loginResp, true);
            }
            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(LoginActivity.this, error.getMessage());
            }
        });
    }

    /**
     * No agreement check here because startWechatLogin already required it before starting WeChat
     * auth; checkPass is false, so WeChat accounts never go to SetPassActivity.
     */
    private void wechatLogin(String code) {
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/user/manager/wechatLogin", new WechatReq(code), LoginResp.class, new OkHttpManager.ApiCallback<LoginResp>() {
            @Override
            public void onSuccess(LoginResp loginResp) {
                startNext(loginResp, false);
            }
            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(LoginActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Flips the mode and swaps visible fields and labels; text already typed in either form is
     * kept, and the switch label always names the other mode.
     */
    private void loginTypeChange() {
        isPassLogin = !isPassLogin;
        if (isPassLogin) {
            viewCode.setVisibility(View.GONE);
            viewPass.setVisibility(View.VISIBLE);
            tvTitle.setText(R.string.pass_login);
            tvNext.setText(R.string.login);
            tvChangeLoginType.setText(R.string.sms_code_login);
        } else {
            viewCode.setVisibility(View.VISIBLE);
            viewPass.setVisibility(View.GONE);
            tvTitle.setText(R.string.login);
            tvNext.setText(R.string.verify_login);
            tvChangeLoginType.setText(R.string.pass_login);
        }
    }

    /**
     * The only writer of isChecked, and it changes icon and flag together so the two never
     * disagree.
     */
    private void showCheckStatus(boolean checked) {
        TextDrawableUtils.setDrawableLeft(LoginActivity.this,
                tvAgree, checked ? R.mipmap.ic_checked : R.mipmap.ic_unchedk, 0);
        isChecked = checked;
    }

    /**
     * isPassShown true means the password is shown in plain text. The icon is disabled during
     * the swap so a quick second tap can't interleave with the switch.
     */
    private void doHideAction() {
        // The icon is re-enabled at the end of this method, whichever branch runs.
        ivHide.setEnabled(false);
        if (isPassShown) {
            etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            ivHide.setImageResource(R.mipmap.login_pass_hide);
        } else {
            etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            ivHide.setImageResource(R.mipmap.login_pass_show);
        }
        isPassShown = !isPassShown;

        // Cursor moves to the end, so typing continues after the existing password once the
        // transformation changes.
        etPass.postInvalidate();
        String pass = etPass.getText().toString();
        etPass.setSelection(pass.length());
        ivHide.setEnabled(true);
    }

    /**
     * Cancelling the old timer first stops two timers from writing tvReSend at once after a quick
     * second send.
     */
    private void startCountDown(){
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 60 s total with 1 s ticks; the label uses integer division, so 59500 ms left shows
        // "(59)".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A disabled view delivers no clicks, so tv_get_code can't trigger sendSms during
                // the countdown.
                tvReSend.setEnabled(false);
                tvReSend.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_95989F));
                tvReSend.setText(getString(R.string.resend) + "("+ millisUntilFinished / 1000 + ")");
            }
            @Override
            public void onFinish() {
                // Only onFinish re-enables the button and restores the plain resend label and the
                // other colour.
                tvReSend.setEnabled(true);
                tvReSend.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.color_04498D));
                tvReSend.setText(R.string.resend);
            }
        };
        countDownTimer.start();
    }

    /**
     * Returns silently when the SDK says one-tap verify is unavailable, leaving the manual form.
     * setUIConfig runs first so the page opens with this screen's custom layout. Auto-finish is
     * off, so the page is dismissed by hand: here on any SDK failure, and in oneLogin after a
     * backend success.
     */
    private void loginAuth() {
        if (!JVerificationInterface.checkVerifyEnable(this)) {
            return;
        }
        setUIConfig();
        LoginSettings settings = new LoginSettings();
        settings.setAutoFinish(false);
        //设置超时时间，单位毫秒
        settings.setTimeout(15 * 1000);
        //授权页点击事件监听
        settings.setAuthPageEventListener(new AuthPageEventListener() {
            // Page events are received but ignored.
            @Override
            public void onEvent(int code, String tag) {
            }
        });
        //一键登录，拉起授权页的结果回调
        JVerificationInterface.loginAuth(this, settings, new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator, JSONObject jsonObject) {
                //成功时content为一键登录token，交给业务服务器换取登录信息
                if (code == 6000) {
                    // content is handed on as the one-tap token, and the backend exchanges it for
                    // a session.
                    oneLogin(content);
                } else {
                    // Every other code closes the page, shows the SDK's message and logs code and
                    // message.
                    JVerificationInterface.dismissLoginAuthActivity();
                    ToastUtils.showShort(LoginActivity.this, content);
                    LogUtils.d(TAG, "code=" + code + ", message=" + content);
                }
            }
        });
    }

    /**
     * On backend failure only a toast is shown and the auth page is not dismissed, so the user
     * stays on it.
     */
    private void oneLogin(String token){
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/user/manager/oneKeyLogin", new OneLoginReq(token), LoginResp.class, new OkHttpManager.ApiCallback<LoginResp>() {
            @Override
            public void onSuccess(LoginResp loginResp) {
                JVerificationInterface.dismissLoginAuthActivity();
                startNext(loginResp, false);
            }
            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(LoginActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Saves user, token and phone before IM connect and the other token save, then picks one
     * destination. With checkPass true and an empty password it goes to SetPassActivity; otherwise
     * an empty nickname or birthday goes to SetUserInfoActivity, and a complete profile goes to
     * MainActivity. finish() runs in every branch, so back never returns to login.
     */
    private void startNext(LoginResp resp, boolean checkPass) {
        LoginManager.saveUserInfo(resp.user);
        LoginManager.saveUserToken(resp.token);
        LoginManager.saveUserLoginPhone(resp.user.phone);
        // Runs after saveUserToken, so the stored session is already in place when IM connects.
        IMManager.getInstance().getTokenAndConnect(true);
        LoginManager.saveTencentToken();
        if (checkPass && TextUtils.isEmpty(resp.user.password)) {
            SetPassActivity.start(this, resp.user.phone, 1);
        } else if (TextUtils.isEmpty(resp.user.nickName) || TextUtils.isEmpty(resp.user.birthday)) {
            SetUserInfoActivity.start(this, false);
        } else {
            ActionUtils.startActivity(this, MainActivity.class);
        }
        finish();
    }

    /**
     * Gated on the agreement like the other manual paths, with the same confirm-then-retry
     * pattern. WXPayUtils.login only starts WeChat auth; the code later enters through postChange
     * into wechatLogin.
     */
    private void startWechatLogin(){
        if (!isChecked) {
            showAgreeProtocolDialog(this, (int result) -> {
                showCheckStatus(true);
                startWechatLogin();
            });
            return;
        }
        WXPayUtils.login(this);
    }

    /**
     * 设置授权页UI
     */
    private void setUIConfig(){
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder();

        // Two 48 dp white circles, phone on the left and WeChat on the right, added to the SDK
        // page as custom views further down.
        final IconCircleView phoneIcon = new IconCircleView(this);
        phoneIcon.setIconSrc(R.mipmap.ic_phone);
        phoneIcon.setCircleBgColor(ContextCompat.getColor(this, R.color.white));
        RelativeLayout.LayoutParams phoneIconLp = new RelativeLayout.LayoutParams(DisplayUtils.dip2px(getApplicationContext(), 48), DisplayUtils.dip2px(getApplicationContext(), 48));
        phoneIconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        final IconCircleView wechatIcon = new IconCircleView(this);
        wechatIcon.setIconSrc(R.mipmap.ic_wechat);
        wechatIcon.setCircleBgColor(ContextCompat.getColor(this, R.color.white));
        RelativeLayout.LayoutParams wechatIconLp = new RelativeLayout.LayoutParams(DisplayUtils.dip2px(getApplicationContext(), 48), DisplayUtils.dip2px(getApplicationContext(), 48));
        wechatIconLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        //自定义二次弹窗的取消按钮
        Button customButton = new Button(this);
        // Extra cancel button inside the SDK's privacy check dialog; its callback only shows a
        // toast.
        customButton.setText("取消");
        customButton.setTextSize(15);
        RelativeLayout.LayoutParams dialogLayoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dip2px(getApplicationContext(), 140), DisplayUtils.dip2px(getApplicationContext(), 40));
        dialogLayoutParams.setMargins(DisplayUtils.dip2px(this,20), DisplayUtils.dip2px(this,10), DisplayUtils.dip2px(this,0), DisplayUtils.dip2px(this,0));
        dialogLayoutParams.addRule(RelativeLayout.BELOW, 2002);
        customButton.setBackgroundColor(Color.TRANSPARENT);
        customButton.setLayoutParams(dialogLayoutParams);
        customButton.setTextColor(0xff95989F);
        builder.addCustomViewToCheckDialog(customButton, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                ToastUtils.showShort(context, "协议二次弹窗取消");
            }
        });

        //隐私条款list
        List<PrivacyBean> list = new ArrayList<PrivacyBean>();
        // Display text is set by hand with its own book-title brackets because
        // setPrivacyWithBookTitleMark(false) is used below, and the opening bracket comes from
        // setPrivacyText.
        PrivacyBean agreementBean = new PrivacyBean(getString(R.string.user_service_agreement), "https://api.example/homeboard/service/guidline/ServiceAgreement.html", "");
        // 设置协议显示的文字
        agreementBean.setText("》、《" + getString(R.string.user_service_agreement) +"》");
        list.add(agreementBean);

        PrivacyBean policyBean = new PrivacyBean(getString(R.string.privacy_policy), "https://api.example/homeboard/service/guidline/PrivacyPolicy.html", "");
        // 设置协议显示的文字
        policyBean.setText(getString(R.string.and) + "《" + getString(R.string.privacy_policy) +"》");
        list.add(policyBean);

        // 设置电话登录View布局参数
        phoneIconLp.setMargins(DisplayUtils.dip2px(this, 100),
                DisplayUtils.dip2px(this, 400), 0, 0);
        phoneIcon.setLayoutParams(phoneIconLp);

        // 设置微信登录View布局参数
        wechatIconLp.setMargins(0,
                DisplayUtils.dip2px(this, 400), DisplayUtils.dip2px(this, 100), 0);
        wechatIcon.setLayoutParams(wechatIconLp);

        // setNavReturnBtnHidden, setNumberSize and setPrivacyUnderlineText each appear more than
        // once in this chain with different values, so a change to one of them means checking
        // every call. setPrivacyState(false) starts the SDK's checkbox unticked, so the SDK's own
        // check dialog, not this activity's isChecked, guards one-tap login.
        builder
                .setAuthBGImgPath("bg_top_common") //设置授权页背景图
                .setNavHidden(false)
                .setNavText("")
                .setNavReturnBtnHidden(true)
                .setNeedCloseAnim(false)
                .setNeedStartAnim(false)
                // 返回键设置
                .setNavReturnBtnHidden(false)
                .setNavReturnBtnWidth(20)
                .setNavReturnBtnHeight(20)
                .setNavReturnImgPath("ic_close")
                // 号码设置
                .setNumberColor(0xff000000)
                .setNumberSize(17)
                // logo设置
                .setLogoWidth(90)
                .setLogoHeight(90)
                .setLogoImgPath("ic_launcher_round")
                .setLogoHidden(false)
                // 登录按钮
                .setLogBtnText(getString(R.string.verify_phone_login))
                .setLogBtnTextColor(0xFFFFFFFF)
                .setLogBtnImgPath("bg_btn_common")
                .setLogBtnHeight(DisplayUtils.dip2px(this, 18))
                // 协议
                .setPrivacyNameAndUrlBeanList(list)
                .setPrivacyMarginL(20)
                .setPrivacyMarginR(20)
                .setPrivacyMarginB(50)
                .setPrivacyWithBookTitleMark(false)
                .setPrivacyUnderlineText(true)
                .setPrivacyText(getString(R.string.agree) + "《", "")
                .setPrivacyTextSize(13)
                .setAppPrivacyColor(0xff95989F, 0xff95989F)
                .setUncheckedImgPath("ic_unchedk")
                .setCheckedImgPath("ic_checked")
                .setPrivacyCheckboxSize(15)
                .setSloganTextColor(0xff999999)
                .setLogoOffsetY(50)
                .setNumFieldOffsetY(190)
                .setSloganOffsetY(220)
                .setLogBtnOffsetY(254)
                .setNumberSize(18)

                .setNavReturnBtnHidden(false)         // 显示返回按钮
                .setPrivacyStatusBarColorWithNav(true)
                .setPrivacyStatusBarTransparent(true)
                .setPrivacyState(false)

                .setNavTransparent(true)  // 导航栏透明
                .setStatusBarHidden(false)
                .setVirtualButtonHidden(true)  // 隐藏虚拟按键

                .setStatusBarTransparent(true)
                .setVirtualButtonTransparent(true)
                .setPrivacyVirtualButtonTransparent(true)
                .setPrivacyVirtualButtonColor(0xff00ff00) // 设置虚拟按键区域背景色

                .setStatusBarDarkMode(true) // 状态栏深色字体
                .setNavBarDarkMode(false) // 设置导航栏字体颜色


                // 协议
                .setPrivacyUnderlineText(false)  // 去掉协议下划线
                .setPrivacyTextCenterGravity(true)  // 设置协议左右居中

                // 二次弹窗
                .enablePrivacyCheckDialog(true)      // 未勾选协议时显示二次弹窗
                // 设置二次弹窗背景图片
                .setPrivacyCheckDialogBackgroundImgPath("shape_white_bg")
                .setPrivacyCheckDialogTitleText(getString(R.string.prompt))
                .setPrivacyCheckDialogTitleTextBold(true)
                .setPrivacyCheckDialogTitleTextSize(18)
                .setPrivacyCheckDialogTitleTextColor(0xff000000)
                .setPrivacyCheckDialogContentTextGravity(Gravity.CENTER)
                .setPrivacyCheckDialogContentTextSize(16)
                .setPrivacyCheckDialogContentTextPaddingL(10)
                .setPrivacyCheckDialogContentTextPaddingT(5)
                .setPrivacyCheckDialogContentTextPaddingR(10)
                .setPrivacyCheckDialogContentTextPaddingB(5)
                .setPrivacyCheckDialogLogBtnMarginT(10) // 设置二次弹窗登录按钮margin
                .setPrivacyCheckDialogLogBtnMarginB(10)
                // 设置自定义二次弹窗按钮的文字
                .setPrivacyCheckDialogLogBtnText(getString(R.string.confirm))
                // 设置二次弹窗登录按钮图片
                .setPrivacyCheckDialogLogBtnImgPath(null)
                .setPrivacyCheckDialogLogBtnMarginL(150)
                .setPrivacyCheckDialoglogBtnTextColor(0xff000000)
                .setPrivacyCheckDialogLogBtnWidth(140)
                .setPrivacyCheckDialogLogBtnHeight(40)
                // 设置二次弹窗以外区域背景色
                .setPrivacyCheckDialogBackgroundColor(0x80000000)

                .setAppLanguageType(0)
                ;

        //添加自定义登录图标
        builder.addCustomView(wechatIcon, false, new JVerifyUIClickCallback() {
                    // startWechatLogin runs before the page is dismissed, so an unchecked
                    // agreement shows this activity's dialog while the SDK page closes.
                    @Override
                    public void onClicked(Context context, View view) {
                        startWechatLogin();
                        JVerificationInterface.dismissLoginAuthActivity();
                    }
                }
        ).addCustomView(phoneIcon, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                // The phone icon just closes the auth page, leaving the manual phone forms.
                JVerificationInterface.dismissLoginAuthActivity();
            }
        });

        // Applies the built layout to the SDK before loginAuth opens the page.
        JVerificationInterface.setCustomUIWithConfig(builder.build(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a running countdown from updating tvReSend after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Pairs with registerEventBus in onCreate.
        unRegisterEventBus();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }
}
