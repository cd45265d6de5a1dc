/*
 * Shows the amount of an order passed in as JSON and lets the user pick WeChat (type 1, the
 * default) or Alipay (type 2). On confirm, it posts the order with that channel to a pre-order
 * endpoint and hands the response either to WXPayUtils or to the Alipay PayTask. PayTask runs on a
 * worker thread and returns its result map through mHandler on the main thread. On Alipay status
 * 9000, the trade number kept in aliOutTradeNo is confirmed with the server. A confirmed payment
 * posts a PayResultEvent, which this activity receives through EventBus, registered in onCreate
 * and unregistered in onDestroy, and answers by finishing.
 */
package com.sellevik.social.me;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.AlipayApi;
import com.alipay.sdk.app.PayTask;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.PayResult;
import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.req.PayResultReq;
import com.sellevik.social.entity.req.PreOrderReq;
import com.sellevik.social.entity.resp.PayOrderResp;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.OrderInfoUtil2_0;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.WXPayUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 支付页面
 */
public class PayOrderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Copied into the request by handleConfirmPay and switched on in its callback; only 1 and 2
     * are ever assigned, so the switch always hits one of its cases.
     */
    private int selectedPayType = 1;//选中的支付类型  1是微信，2是支付宝
    private TextView tvCountdown;
    private PreOrderReq orderReq;
    /**
     * Trade number of the Alipay payment in progress: set when startAliPay begins, cleared after a
     * cancel and whenever the confirm call returns, whether it succeeded or failed.
     */
    private String aliOutTradeNo;

    /**
     * Any PayResultEvent closes the page, including the one uploadPayResult posts; the event's
     * success flag is not read here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payResult(PayResultEvent event) {
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be registered before a payment can finish, so that the event posted after
        // confirmation reaches payResult.
        registerEventBus();
        ImmersionBar.with(this)
                .statusBarColor(R.color.act_bg_grey)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();
        initCountdown();
        // ALIPAY_ID is an instance field, so it is already set here; the same id is used again in
        // startAliPay to build the order parameters.
        AlipayApi.registerApp(this, ALIPAY_ID);
    }

    @Override
    protected void initView() {
        String payInfo = getIntent().getStringExtra("payInfo");
        // The "payInfo" extra must be a JSON PreOrderReq; this object is shown and later sent to
        // the server with payChannel filled in. Its actualPayAmount is displayed with two
        // decimals, so 12.5 appears as ¥12.50.
        orderReq = GsonUtils.fromJson(payInfo, PreOrderReq.class);

        ((TextView) findViewById(R.id.tv_title_text)).setText(R.string.pay_order);
        findViewById(R.id.iv_go_back).setOnClickListener(this);
        RelativeLayout wechat = (RelativeLayout) findViewById(R.id.rb_wechat);
        RelativeLayout alipay = (RelativeLayout) findViewById(R.id.rb_alipay);
        wechat.setOnClickListener(this);
        alipay.setOnClickListener(this);
        ivWechatChecked = (ImageView) findViewById(R.id.iv_wechat_checked);
        ivAlipayChecked = (ImageView) findViewById(R.id.iv_alipay_checked);
        findViewById(R.id.btn_confirm_pay).setOnClickListener(this);
        tvCountdown = (TextView) findViewById(R.id.tv_countdown);
        ((TextView) findViewById(R.id.tv_pay_money)).setText("¥" + String.format("%.2f", orderReq.actualPayAmount));
    }


    //TODO 倒计时， 未做
    private void initCountdown() {
        tvCountdown.setText("");
    }

    @Override
    protected void initData() {

    }


    private ImageView ivWechatChecked, ivAlipayChecked;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.rb_wechat) {
            selectedPayType = 1;
            updatePayTypeSelectStatus();
        } else if (id == R.id.rb_alipay) {
            selectedPayType = 2;
            updatePayTypeSelectStatus();
        } else if (id == R.id.btn_confirm_pay) {
            handleConfirmPay();
        }
    }

    //更新付款方式选中状态
    private void updatePayTypeSelectStatus() {
        // Any type other than 1 shows Alipay as checked.
        if (selectedPayType == 1) {
            ivWechatChecked.setImageResource(R.drawable.ic_checked);
            ivAlipayChecked.setImageResource(R.drawable.ic_unchedk);
        } else {
            ivWechatChecked.setImageResource(R.drawable.ic_unchedk);
            ivAlipayChecked.setImageResource(R.drawable.ic_checked);
        }
    }

    //确定支付处理方法
    private void handleConfirmPay() {
        // The channel travels inside the same PreOrderReq received from the intent, so the server
        // prepares the order for the chosen provider.
        orderReq.payChannel = selectedPayType;
        String url = "https://api.example/homeboard/charge/order/preOrder";
        OkHttpManager.getInstance().postJson(url, orderReq, PayOrderResp.class, new OkHttpManager.ApiCallback<PayOrderResp>() {
            @Override
            public void onSuccess(PayOrderResp payOrderResp) {
                //选中类型
                switch (selectedPayType) {
                    case 1:
                        WXPayUtils.requestPayment(payOrderResp);
                        break;
                    case 2:
                        startAliPay(payOrderResp);
                        break;
                }
            }

            @Override
            public void onFailure(ApiError msg) {
                // On a server error only a toast is shown, and the page stays open for another
                // attempt.
                ToastUtils.showShort(PayOrderActivity.this, msg.getMessage());
            }
        });
    }

    // 支付宝 支付流程
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Builds the Alipay order string from the app id and the server's bizContent, then appends the
     * server-supplied paySign after "&", so the signature comes from the server rather than being
     * computed in the app. outTradeNo is recorded first so the handler can confirm it later.
     */
    private void startAliPay(PayOrderResp payOrderResp) {
        aliOutTradeNo = payOrderResp.outTradeNo;
        Map<String, String> map = OrderInfoUtil2_0.buildOrderParamMap(ALIPAY_ID, payOrderResp.bizContent);
        String params = OrderInfoUtil2_0.buildOrderParam(map);
        String orderParam = params + "&" + payOrderResp.paySign;

        // payV2 blocks until the Alipay screen returns, hence the separate thread. Its result map
        // is wrapped in a Message with what = SDK_PAY_FLAG and sent to mHandler, which was created
        // on the main thread and handles it there.
        Runnable payRunnable = () -> {
            //拿到支付宝需要的后台返回的参数 ，这个参数最好由后台生成与签名的字段都有
            //这个payV2，不需要自己与服务器签名，只要把从后台拿到的参数放进去
            PayTask alipay = new PayTask(PayOrderActivity.this);
            //返回的是一个map有关支付的信息
            Map<String, String> result = alipay.payV2(orderParam, true);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };
        // 必须异步线程调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Used both for SDK registration in onCreate and as the app id inside the order parameters.
     */
    private final String ALIPAY_ID = "YOUR_ALIPAY_APP_ID";
    //支付宝返回通知
    private Handler mHandler = new Handler() {
        // Receives the payV2 result on the main thread, where toasts and the follow-up network
        // call are started.
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /*
                  支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                 */
                    payResult.getResult();
                    // Only status 9000 leads to server confirmation. Status 6001 counts as a user
                    // cancel and clears the trade number. Any other code, including 8000, shows a
                    // failure toast with the code and leaves aliOutTradeNo set.
                    String resultStatus = payResult.getResultStatus();
                    // 根据resultStatus为9000则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        uploadPayResult(aliOutTradeNo);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状况）
                        if (TextUtils.equals(resultStatus, "6001")) {
                            aliOutTradeNo = "";
                            ToastUtils.showShort(PayOrderActivity.this, "你已取消支付");
                            aliOutTradeNo = "";
                        } else {
                            ToastUtils.showShort(PayOrderActivity.this, "支付失败， code = " + resultStatus);
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterEventBus();
    }

    /**
     * Sends the trade number to the confirm endpoint and expects a plain string body. On success,
     * the posted PayResultEvent also reaches payResult, so this page finishes.
     */
    private void uploadPayResult(String out_trade_no) {
        PayResultReq req = new PayResultReq(out_trade_no);
        OkHttpManager.getInstance().postJson("https://api.example/homeboard//alipay/order/aliPayConfirmPay", req, String.class, new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                aliOutTradeNo = "";
                EventBus.getDefault().post(new PayResultEvent(true));
                ToastUtils.showShort(PayOrderActivity.this, "支付成功");
            }

            @Override
            public void onFailure(ApiError msg) {
                aliOutTradeNo = "";
                // Error code 156 is handled the same way as success: same toast and same event, so
                // the page closes too. Every other error only shows its message, and the page
                // stays open.
                if (msg.getCode() == 156) {
                    ToastUtils.showShort(PayOrderActivity.this, "支付成功");
                    EventBus.getDefault().post(new PayResultEvent(true));
                    return;
                } else {
                    ToastUtils.showShort(PayOrderActivity.this, msg.getMessage());
                }
            }
        });

    }
}
