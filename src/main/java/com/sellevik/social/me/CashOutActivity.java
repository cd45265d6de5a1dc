/*
 * Lets the user request a withdrawal of the gift balance to one of three kinds of payout account,
 * after an SMS code check. initView reads the balance from LoginManager and caps the amount field
 * with it, initData preloads saved account details through getWithdrawalList into the matching
 * fields, and initListener wires the account-type switch, the code request, bank-card formatting
 * and submit. submitWithdraw checks the amount, the fields of the chosen type, the phone and the
 * code in that order, then posts a PayWithdrawReq. On success it broadcasts a CashOutEvent on
 * EventBus and closes.
 */
package com.sellevik.social.me;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.CashOutEvent;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.req.GetSmsCodeReq;
import com.sellevik.social.entity.req.PayWithdrawReq;
import com.sellevik.social.entity.resp.CashInfoResp;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.CheckUtils;
import com.sellevik.social.utils.DecimalInputFilter;
import com.sellevik.social.utils.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CashOutActivity extends BaseActivity {

    private LinearLayout llAlipayInfo;
    private LinearLayout llBankCardInfo;
    private LinearLayout llWechatInfo;
    private RadioGroup rgPayType;
    // 提现输入框
    private EditText etWithdrawAmount;
    // 账户信息输入框
    private EditText etAlipayAccount, etAlipayName, etWechatName, etWechatAccount, etBankCardNum, etCardHolder, etBankPhone, etCode;
    // 可提现余额
    private double balanceCount;
    /**
     * Assigned in initListener rather than initView, and also read by the countdown, so
     * startCountDown must only run after initListener.
     */
    private TextView tvGetCode;
    /**
     * Holds at most one live countdown; it is replaced on each new code request and cancelled in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_cash_out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this)
                .statusBarColor(R.color.act_bg_grey)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();

        initView();
        initListener();
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title_text)).setText(R.string.cash_out);
        findViewById(R.id.iv_go_back).setOnClickListener(view -> ActionUtils.finish(this));

        llAlipayInfo = findViewById(R.id.ll_alipay_info);
        llBankCardInfo = findViewById(R.id.ll_bank_card_info);
        llWechatInfo = findViewById(R.id.ll_wechat_info);
        rgPayType = findViewById(R.id.rg_pay_type);
        etWithdrawAmount = findViewById(R.id.et_withdraw_amount);
        etAlipayAccount = findViewById(R.id.et_alipay_account);
        etAlipayName = findViewById(R.id.et_alipay_name);
        etWechatName = findViewById(R.id.et_wechat_name);
        etWechatAccount = findViewById(R.id.et_wechat_account);
        etBankCardNum = findViewById(R.id.et_bank_card_num);
        etCardHolder = findViewById(R.id.et_card_holder);
        etBankPhone = findViewById(R.id.et_bank_phone);
        etCode = findViewById(R.id.et_code);

        TextView tvAvailableBalance = findViewById(R.id.tv_available_balance);
        // giftCoin is divided by 10 to get yuan, e.g. giftCoin 125 gives 12.5, shown as "12.50";
        // submitWithdraw compares the entered amount against this same value.
        balanceCount = LoginManager.getUserInfo().giftCoin/10.0;
        tvAvailableBalance.setText("可提现余额：¥" + String.format("%.2f", balanceCount));

        // 设置输入框过滤，只允许输入数字和小数点，且小数点后最多两位
        etWithdrawAmount.setFilters(new InputFilter[]{
                new DecimalInputFilter(2,balanceCount)
        });
    }

    /**
     * Fills the account fields from the saved list: accountType 1 goes to the wechat fields, 2 to
     * the alipay fields, and any other value to the bank-card fields. If two entries map to the
     * same fields, the later one wins.
     */
    private void setCashInfo(List<CashInfoResp> data) {
        for (CashInfoResp info: data) {
            if (info.accountType == 1) {
                // Writing etBankCardNum in the bank branch also goes through the card-number
                // TextWatcher, so saved numbers appear space-grouped.
                etWechatAccount.setText(info.userAccount);
                etWechatName.setText(info.realName);
            }else if (info.accountType == 2) {
                etAlipayAccount.setText(info.userAccount);
                etAlipayName.setText(info.realName);
            }else {
                etCardHolder.setText(info.realName);
                etBankCardNum.setText(info.userAccount);
            }
        }
    }

    @Override
    protected void initData() {
        // Only preloads saved accounts; a failed request leaves the fields empty and shows
        // nothing.
        getWithdrawalList();
    }

    private void initListener() {
        // 监听提现方式切换
        rgPayType.setOnCheckedChangeListener((group, checkedId) -> {
            // Exactly one of the three info panels stays visible; the checked id is read again in
            // submitWithdraw, so the panels and the validation branch always agree.
            if (checkedId == R.id.rb_alipay) {
                llAlipayInfo.setVisibility(View.VISIBLE);
                llBankCardInfo.setVisibility(View.GONE);
                llWechatInfo.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_wechat) {
                llAlipayInfo.setVisibility(View.GONE);
                llWechatInfo.setVisibility(View.VISIBLE);
                llBankCardInfo.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_bank_card) {
                llAlipayInfo.setVisibility(View.GONE);
                llWechatInfo.setVisibility(View.GONE);
                llBankCardInfo.setVisibility(View.VISIBLE);
            }
        });

        tvGetCode = findViewById(R.id.tv_get_code);
        // 获取验证码点击事件
        tvGetCode.setOnClickListener(view -> {
            // The code is sent to the bank-reserved phone field whatever account type is selected,
            // and the same field is checked again on submit.
            String mobile = etBankPhone.getText().toString().trim();
            if (!CheckUtils.isPhone(mobile)) {
                ToastUtils.showShort(CashOutActivity.this, "请输入正确的银行预留手机号");
                return;
            }
            final String url = "https://api.social-app.example/homeboard/tencent/sms/sendSmsCode";
            // The response body is ignored; only success or failure matters.
            OkHttpManager.getInstance().postJson(url, new GetSmsCodeReq(mobile), String.class, new OkHttpManager.ApiCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            ToastUtils.showShort(CashOutActivity.this, R.string.code_send_success);
                            // Posted to the UI thread because the countdown updates tvGetCode, and
                            // the timer's callbacks run on the thread where it was created.
                            runOnUiThread(() -> startCountDown());
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            ToastUtils.showShort(CashOutActivity.this, error.getMessage());
                        }
                    });

        });

        // 银行卡号自动格式化
        etBankCardNum.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: setText below fires afterTextChanged again, and without
            // this flag the watcher would recurse without end.
            private boolean isFormatting;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting) return;
                isFormatting = true;

                // All spaces are stripped first, so reformatting after an edit in the middle
                // regroups the whole number instead of adding more spaces.
                String input = s.toString().replaceAll(" ", "");
                StringBuilder formatted = new StringBuilder();

                // A space goes after every fourth digit except the last one, e.g. "1234567890"
                // becomes "1234 5678 90" with no trailing space.
                for (int i = 0; i < input.length(); i++) {
                    formatted.append(input.charAt(i));
                    // 每4位后添加一个空格
                    if ((i + 1) % 4 == 0 && i != input.length() - 1) {
                        formatted.append(" ");
                    }
                }

                etBankCardNum.setText(formatted.toString());
                // setText resets the cursor, so it is moved back to the end; edits made in the
                // middle of the number therefore leave the cursor at the end.
                etBankCardNum.setSelection(formatted.length());
                isFormatting = false;
            }
        });

        // 确认提现按钮点击事件
        findViewById(R.id.btn_confirm_withdraw).setOnClickListener(view -> submitWithdraw());
        findViewById(R.id.tv_gift_list).setOnClickListener(view -> ActionUtils.startActivity(this, GiftIncomeActivity.class));
    }

    /**
     * Each failed check shows one toast and returns, so only the first problem is reported; the
     * request is sent only when every check passes.
     */
    private void submitWithdraw() {
        String amount = etWithdrawAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amount)) {
            ToastUtils.showShort(CashOutActivity.this, "请输入提现金额");
            return;
        }

        // The amount string itself, not this parsed value, is what goes into the request.
        double amountValue = Double.parseDouble(amount);
        if (amountValue <= 0) {
            ToastUtils.showShort(CashOutActivity.this, "提现金额需大于0");
            return;
        }

        // Compared with balanceCount from initView; the input filter on the field uses the same
        // cap.
        if (amountValue > balanceCount) {
            ToastUtils.showShort(CashOutActivity.this, "提现金额不能超过可提现余额");
            return;
        }

        // payType stays 0 only until one branch sets it: 2 for rb_alipay, 1 for rb_wechat and 3
        // for the bank branch.
        String name = "", account = "";
        int payType = 0;
        // 根据选择的提现方式验证不同字段
        if (rgPayType.getCheckedRadioButtonId() == R.id.rb_alipay) {
            payType = 2;
            account = etAlipayAccount.getText().toString().trim();
            name = etAlipayName.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                ToastUtils.showShort(CashOutActivity.this, R.string.please_enter_alipay_account);
                return;
            }
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShort(CashOutActivity.this, R.string.please_enter_real_name);
                return;
            }
            // Account must look like a phone number or an email address.
            if (!CheckUtils.isPhone(account) && !CheckUtils.isEmail(account)) {
                ToastUtils.showShort(CashOutActivity.this, "支付宝账号格式错误（手机号/邮箱）");
                return;
            }
            // 验证通过，可以继续提现流程
        } else if (rgPayType.getCheckedRadioButtonId() == R.id.rb_wechat)  {
            payType = 1;
            account = etWechatAccount.getText().toString().trim();
            name = etWechatName.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                ToastUtils.showShort(CashOutActivity.this, R.string.please_enter_wechat_account);
                return;
            }
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShort(CashOutActivity.this, R.string.please_enter_real_name);
                return;
            }
            // This account type only accepts a phone number.
            if (!CheckUtils.isPhone(account)) {
                ToastUtils.showShort(CashOutActivity.this, "微信账号格式错误（手机号）");
                return;
            }
        }  else {
            // Also reached when no radio button is checked, so the bank-card fields are then
            // required. Spaces added by the card formatter are removed before the length check.
            account = etBankCardNum.getText().toString().replaceAll(" ", "").trim();
            name = etCardHolder.getText().toString().trim();
            // Only the digit count is checked, e.g. "1234 5678 9012 3456" strips to 16 characters
            // and passes.
            if (account.length() < 16 || account.length() > 19) {
                ToastUtils.showShort(CashOutActivity.this, "请输入16-19位银行卡号");
                return;
            }
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShort(CashOutActivity.this, "请输入持卡人姓名");
                return;
            }
            // Set only after both bank checks pass, unlike the other two branches.
            payType = 3;
        }

        // Required for every account type, not just bank cards.
        String phone = etBankPhone.getText().toString().trim();
        if (!CheckUtils.isPhone(phone)) {
            ToastUtils.showShort(CashOutActivity.this, "请输入正确的手机号");
            return;
        }

        String code = etCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showShort(CashOutActivity.this, R.string.please_enter_code);
            return;
        }

        final String url = "https://api.social-app.example/homeboard/withdrawal/manager/doWithDraw";
        // Effectively-final copies so the anonymous callback class can capture them.
        int finalPayType = payType;
        String finalAccount = account;
        String finalName = name;
        // The second argument is always an empty string.
        OkHttpManager.getInstance().postJson(url, new PayWithdrawReq(amount, "", finalAccount, finalPayType, phone, finalName,code), String.class, new OkHttpManager.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        ToastUtils.showShort(CashOutActivity.this, "申请提交成功！");
                        // Lets screens such as CoinDetailActivity close themselves once a
                        // withdrawal has been submitted.
                        EventBus.getDefault().post(new CashOutEvent(true));
                        finish();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        ToastUtils.showShort(CashOutActivity.this, error.getMessage());
                    }
                });
    }

    /**
     * Preloads the user's saved payout accounts; the response is parsed as a List through a
     * TypeToken because a plain class cannot express the generic type.
     */
    private void getWithdrawalList() {
        final String url = "https://api.social-app.example/homeboard/bank/list/getBankInfoList";
        OkHttpManager.getInstance().postJson(url, new BaseReq(""), new TypeToken<List<CashInfoResp>>() {}.getType(), new OkHttpManager.ApiCallback<List<CashInfoResp>>() {
                    @Override
                    public void onSuccess(List<CashInfoResp> data) {
                        // setCashInfo writes EditText views, so it is run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setCashInfo(data);
                            }
                        });
                    }

                    // Failure is ignored on purpose: the form stays empty and the user types the
                    // details in.
                    @Override
                    public void onFailure(ApiError error) {

                    }
                });
    }

    private void startCountDown() {

        // Cancelling the previous timer stops two timers from writing to tvGetCode at the same
        // time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Counts down 60 seconds, ticking once per second.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The button is disabled on every tick, so it cannot be tapped again until
                // onFinish, e.g. with 42500 ms left the label reads resend "(42)".
                tvGetCode.setEnabled(false);
                tvGetCode.setTextColor(ContextCompat.getColor(CashOutActivity.this, R.color.color_95989F));
                tvGetCode.setText(getString(R.string.resend) + "(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // Re-enables the button and restores its active color, with no seconds shown.
                tvGetCode.setEnabled(true);
                tvGetCode.setTextColor(ContextCompat.getColor(CashOutActivity.this, R.color.color_04498D));
                tvGetCode.setText(R.string.resend);
            }
        };

        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks no longer touch this screen's views after it is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
