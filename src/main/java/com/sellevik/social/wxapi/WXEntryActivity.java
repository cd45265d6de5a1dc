/*
 * Receives the WeChat SDK's callbacks after the app hands control to WeChat, and turns a
 * successful login authorization into a WechatAuthEvent carrying the returned code on the default
 * EventBus. Both onCreate and onNewIntent pass the incoming intent to handleIntent, which calls
 * back onResp. onResp sends SendAuth responses to handleLoginResp and closes the activity for any
 * other type. Every onResp path ends in finish(), and the only state kept is the wxApi handle.
 */
package com.sellevik.social.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sellevik.social.entity.event.WechatAuthEvent;
import com.sellevik.social.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handle must be created and registered before handleIntent below, which uses it to
        // parse the intent and call back onResp.
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        wxApi.registerApp(WX_APP_ID);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running instance gets the new response here rather than in onCreate. setIntent makes
        // later getIntent calls see this intent instead of the one that first started the
        // activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {

        // Only SendAuth responses go on to further handling; the message-sharing case and every
        // other type just close the activity.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                handleLoginResp((SendAuth.Resp) resp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                finish();
                break;
            default:
                finish();
                break;
        }

    }

    /**
     * 处理登陆
     *
     * @param resp
     */
    private void handleLoginResp(SendAuth.Resp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ToastUtils.showShort(WXEntryActivity.this, "微信拒绝登录授权");
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ToastUtils.showShort(WXEntryActivity.this, "用户取消微信登录");
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // On success the code is only handed to EventBus subscribers; this activity does
                // nothing else with it.
                String code = resp.code;
                EventBus.getDefault().post(new WechatAuthEvent(code));
                finish();
                break;
            default:
                // Error codes not listed above show their raw numeric errCode in the toast.
                ToastUtils.showShort(this, "登录授权失败：" + resp.errCode);
                finish();
                break;
        }
    }

}
