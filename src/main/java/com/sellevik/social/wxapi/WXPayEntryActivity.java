/*
 * Receives WeChat pay results from the SDK and, on success, confirms the payment with a backend
 * before reporting it as a PayResultEvent on the default EventBus. Intents from onCreate and
 * onNewIntent go through handleIntent to onResp. onResp closes at once on non-pay responses, shows
 * a toast and closes on cancel or error, and passes the prepayId to uploadPayResult. That method
 * posts a PayResultReq as JSON through the OkHttpManager singleton. On success the activity stays
 * open until the network callback calls finish().
 */
package com.sellevik.social.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.req.PayResultReq;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * The class name serves as the log tag for the success message in uploadPayResult.
     */
    private final String TAG = WXPayEntryActivity.class.getName();

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        wxApi.registerApp(WX_APP_ID);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        // Non-pay responses are closed before errCode is read, so the switch below only ever sees
        // pay results.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            finish();
            return;
        }

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast relies on the type check above. This branch does not call finish(),
                // because the activity must stay alive until the upload callback closes it.
                uploadPayResult(((PayResp) resp).prepayId);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ToastUtils.showShort(getApplicationContext(), "你已取消支付");
                finish();
                break;
            default:
                // When the SDK gives no errStr, the toast falls back to the numeric errCode, so it
                // never reads "null".
                ToastUtils.showShort(getApplicationContext(), "支付失败：" + (resp.errStr == null ? "错误码" + resp.errCode : resp.errStr));
                finish();
                break;

        }
    }

    /**
     * 已经支付成功的情况下上传服务器
     *
     * @param prepayId
     */
    private void uploadPayResult(String prepayId) {
        OkHttpManager.getInstance().postJson("https://pay-service.example/homeboard/wechat/pay/wechatConfirmPay", new PayResultReq(prepayId), String.class, new OkHttpManager.ApiCallback<String>() {
            @Override
            public void onSuccess(String str) {
                ToastUtils.showShort(WXPayEntryActivity.this, "支付成功");
                // Subscribers learn of success only through this event, which is posted before the
                // activity closes.
                EventBus.getDefault().post(new PayResultEvent(true));
                LogUtils.d(TAG, "uploadPayResult  onSuccess");
                WXPayEntryActivity.this.finish();
            }

            @Override
            public void onFailure(ApiError error) {
                // Error code 145 is handled like success: a true event is posted and the success
                // toast is shown. Any other error shows the server's message and posts no event,
                // so subscribers are not told about the failure.
                if (error.getCode() == 145) {
                    EventBus.getDefault().post(new PayResultEvent(true));
                    ToastUtils.showShort(WXPayEntryActivity.this, "支付成功");

                } else {
                    ToastUtils.showShort(WXPayEntryActivity.this, error.getMessage());
                }
                // The activity closes in both branches, whatever the error code.
                WXPayEntryActivity.this.finish();
            }
        });
    }
}
