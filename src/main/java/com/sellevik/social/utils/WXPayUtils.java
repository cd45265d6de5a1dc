package com.sellevik.social.utils;

import android.app.Activity;
import android.content.Context;

import com.sellevik.social.R;
import com.sellevik.social.entity.resp.PayOrderResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录、支付、分享。app id 与 wxapi/ 下的回调页一致
 */
public class WXPayUtils {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String WX_PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";
    private static final String SHARE_URL = "https://docs.example/service/share/index.html";

    private static IWXAPI wxApi;

    public static void initWXApi(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        wxApi.registerApp(WX_APP_ID);
    }

    /**
     * 微信授权登录，结果由 WXEntryActivity 以 WechatAuthEvent 发出
     */
    public static void login(Activity activity) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login_" + System.currentTimeMillis();
        wxApi.sendReq(req);
    }

    /**
     * 微信支付，结果由 WXPayEntryActivity 处理；prepayId 带回商户订单号
     */
    public static void requestPayment(PayOrderResp resp) {
        PayReq req = new PayReq();
        req.appId = WX_APP_ID;
        req.partnerId = WX_PARTNER_ID;
        req.prepayId = resp.outTradeNo;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = resp.nonceStr;
        req.timeStamp = resp.timeStamp;
        req.sign = resp.paySign;
        wxApi.sendReq(req);
    }

    /**
     * 分享 app 到微信
     *
     * @param shareType 0 好友会话，1 朋友圈
     */
    public static void share(Context context, int shareType) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(SHARE_URL));
        msg.title = context.getString(R.string.app_name);
        msg.description = context.getString(R.string.app_name);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareType == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
}
