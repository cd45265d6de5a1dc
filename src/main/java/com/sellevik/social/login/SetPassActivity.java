/*
 * Sets a new password in one of two modes, chosen by the page_type extra. Value 0 sends phone,
 * password and the SMS code from ForgotPassActivity to the forgot-password endpoint; any other
 * value sends only phone and password to the set-password endpoint. onCreate reads all three
 * extras, and initView wires the next and eye buttons. A password is accepted locally only if,
 * once trimmed, it has at least six characters and passes CheckUtils.checkLetterAndDigitRequired.
 * After a reset, a SetPasswordEvent also closes ForgotPassActivity; after setting a password, the
 * user goes on to profile setup or the main screen.
 */
package com.sellevik.social.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.SetPasswordEvent;
import com.sellevik.social.entity.req.ForgotPasswordReq;
import com.sellevik.social.entity.req.SetPasswordReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.CheckUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.ClearEditText;

import org.greenrobot.eventbus.EventBus;

/**
 * 找回密码 设置新密码
 */

public class SetPassActivity extends BaseActivity implements View.OnClickListener {

    public static final String PHONE = "phone";
    public static final String CODE = "code";
    /**
     * Read with a default of 0, so a launch without this extra behaves as password recovery.
     */
    public static final String PAGE_TYPE = "page_type";
    private final String TAG = SetPassActivity.class.getName();
    private ClearEditText etPass;

    private TextView tvNext;

    private String phone;
    /**
     * Filled only by the four-argument start; with the three-argument start it stays null, and it
     * is read only in the page type 0 branch.
     */
    private String code;

    /**
     * 页面类型：0找回密码 1设置密码
     */
    private int pageType;
    /**
     * Starts false, so the first tap on the eye icon switches to plain text.
     */
    private boolean isPassShown;
    private ImageView ivHide;

    /**
     * Form without an SMS code; the opened page keeps code as null.
     */
    public static void start(Activity activity, String phone, int pageType) {
        Intent intent = new Intent(activity, SetPassActivity.class);
        intent.putExtra(PHONE, phone);
        intent.putExtra(PAGE_TYPE, pageType);
        ActionUtils.startActivity(activity, intent);
    }

    public static void start(Activity activity, String phone, String code, int pageType) {
        Intent intent = new Intent(activity, SetPassActivity.class);
        intent.putExtra(PHONE, phone);
        intent.putExtra(CODE, code);
        intent.putExtra(PAGE_TYPE, pageType);
        ActionUtils.startActivity(activity, intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_set_pass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
        phone = getIntent().getStringExtra(PHONE);
        code = getIntent().getStringExtra(CODE);
        // All extras are read here, and doNext depends on them.
        pageType = getIntent().getIntExtra(PAGE_TYPE, 0);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        etPass = findViewById(R.id.et_password);
        tvNext = findViewById(R.id.tv_next);
        tvNext.setOnClickListener(this);
        ivHide = findViewById(R.id.iv_hide);
        ivHide.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                doNext();
                break;
            case R.id.iv_hide:
                doHideAction();
                break;
        }
    }

    private void doNext() {
        // Trimming means spaces at either end don't count: "  abc12  " becomes "abc12", which has
        // five characters and fails the six-character rule.
        String pass = etPass.getText().toString().trim();
        if (TextUtils.isEmpty(pass)) {
            ToastUtils.showShort(this, R.string.please_enter_password);
            return;
        }
        // Failing either the length rule or CheckUtils.checkLetterAndDigitRequired shows the same
        // pass_rule message, and no request is sent.
        if (pass.length() < 6 || !CheckUtils.checkLetterAndDigitRequired(pass)) {
            ToastUtils.showShort(this, getString(R.string.pass_rule));
            return;
        }
        if (pageType == 0) {
            String url = "https://api.example/homeboard/tencent/sms/forgetPasswd";
            // The event is posted before finish, so ForgotPassActivity, subscribed on the main
            // thread, closes too and both recovery pages leave the stack.
            OkHttpManager.getInstance().postJson(url, new ForgotPasswordReq(phone, pass, code), String.class, new OkHttpManager.ApiCallback<String>() {
                @Override
                public void onSuccess(String model) {
                    ToastUtils.showShort(SetPassActivity.this, R.string.set_success);
                    EventBus.getDefault().post(new SetPasswordEvent());
                    finish();
                }

                @Override
                public void onFailure(ApiError error) {
                    ToastUtils.showShort(SetPassActivity.this, error.getMessage());
                }
            });
        } else {
            String url = "https://api.example/homeboard/user/manager/setPassword";
            // Set-password branch: no SMS code is sent.
            OkHttpManager.getInstance().postJson(url, new SetPasswordReq(phone, pass), String.class, new OkHttpManager.ApiCallback<String>() {
                @Override
                public void onSuccess(String model) {
                    ToastUtils.showShort(SetPassActivity.this, R.string.set_success);
                    // Goes to profile setup in first-time mode (false) while the stored nickname
                    // or birthday is empty, and otherwise straight to MainActivity.
                    if (TextUtils.isEmpty(LoginManager.getUserInfo().nickName) ||
                            TextUtils.isEmpty(LoginManager.getUserInfo().birthday)) {
                        SetUserInfoActivity.start(SetPassActivity.this, false);
                    } else {
                        ActionUtils.startActivity(SetPassActivity.this, MainActivity.class);
                    }
                    finish();
                }

                @Override
                public void onFailure(ApiError error) {
                    ToastUtils.showShort(SetPassActivity.this, error.getMessage());
                }
            });
        }
    }

    /**
     * isPassShown holds the state before the tap. When it is true, the field goes back to
     * PasswordTransformationMethod (masked); when false, it switches to
     * HideReturnsTransformationMethod (plain). The icon changes to match, and the flag is then
     * flipped.
     */
    private void doHideAction() {
        ivHide.setEnabled(false);
        if (isPassShown) {
            // 隐藏密码
            etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
            ivHide.setImageResource(R.mipmap.login_pass_hide);
        } else {
            // 显示密码
            etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            ivHide.setImageResource(R.mipmap.login_pass_show);
        }
        // 后主动刷新才能显示动态效果
        isPassShown = !isPassShown;
        etPass.postInvalidate();

        // 密码可见后，点击之后再点击，光标移动到最后
        String text = etPass.getText().toString();
        // For an empty field the length is 0, so the cursor stays at the start.
        etPass.setSelection(text.length());
        ivHide.setEnabled(true);
    }
}
