/*
 * Bootstraps app-wide state when the main process starts: it records the process name, returns
 * early in any other process, keeps the application context in a static field and initializes
 * MMKV. The third-party setup in initConfig runs at launch only once the user's permission consent
 * has been stored, and is public so it can also be called later. On every main-process launch a
 * token-expired handler is installed on the shared HTTP client, and crash handling and the gift
 * marquee manager are set up.
 */
package com.sellevik.social.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.aliyun.svideosdk.AlivcSdkCore;
import com.assionhonty.lib.assninegridview.AssNineGridView;
import com.bumptech.glide.Glide;
import com.sellevik.social.GiftMarqueeManager;
import com.sellevik.social.R;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.CrashHandler;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.WXPayUtils;
import com.tencent.mmkv.MMKV;

public class MyApplication extends Application {

    private final String TAG = MyApplication.class.getName();

    private static Context mContext;

    private static String sCurrentProcessName;

    @Override
    public void onCreate() {
        super.onCreate();
        sCurrentProcessName = AppUtils.getCurrentProcessName(this);
        // Any secondary process returns here, so in it getContext stays null and nothing below is
        // set up.
        if (!TextUtils.equals(getPackageName(), sCurrentProcessName)){
            return;
        }
        mContext = getApplicationContext();
        MMKV.initialize(getContext());

        // The flag defaults to false on first launch, so the SDKs in initConfig stay uninitialized
        // until consent has been saved.
        boolean isAgree = SPManager.getInstance(this).getBoolean(SPKey.IS_AGREE_OPEN_PERMISSION, false);
        if (isAgree) {
            initConfig();
        }

        setGlobalErrorHandler();

        CrashHandler.getInstance().init();
        GiftMarqueeManager.getInstance(this);
    }

    private void setGlobalErrorHandler() {
        // On an expired token the user sees a toast, the stored login data is cleared and the
        // login screen opens; every other global API error is ignored.
        OkHttpManager.getInstance().setGlobalErrorHandler(new OkHttpManager.GlobalHandlerError() {
            @Override
            public void handleTokenExpired() {
                ToastUtils.showShort(getContext(), R.string.token_invalid);
                LoginManager.clearData();
                LoginManager.jumpToLogin(getContext());
            }

            @Override
            public void handleOtherGlobalError(int apiCode, String response) {

            }
        });
    }

    /**
     * Needs onCreate to have set mContext first, because each SDK call here passes getContext()
     * and IMManager.init casts that context to MyApplication, which works because
     * getApplicationContext returns this Application.
     */
    public static void initConfig() {
        LogUtils.d("MyApplication", "=====================initConfig=====================");
        JVerificationInterface.init(getContext(), ((code, message) ->
                LogUtils.d("MyApplication", "JVerificationInterface.init  onResult: " + code + ",  " + message)
        ));
        JVerificationInterface.setDebugMode(true);
        /*Debug模式打开后，控制台会有更详细的日志输出*/

        IMManager.getInstance().init((MyApplication) getContext());
        //连接融云
        if (LoginManager.isLogin()) {
            // The Tencent token is saved before the IM connect call, and both run only for a
            // logged-in user.
            LoginManager.saveTencentToken();
            IMManager.getInstance().getTokenAndConnect(false);
        }

        // The nine-grid view loads each image through Glide with a center crop, and getCacheImage
        // always returns null.
        AssNineGridView.setImageLoader(new AssNineGridView.ImageLoader() {
            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url) {
                Glide.with(getContext()).load(url).centerCrop().into(imageView);
            }

            @Override
            public Bitmap getCacheImage(String url) {
                return null;
            }
        });

        // The register result is only logged, and setup continues whatever value comes back.
        int result = AlivcSdkCore.register(getContext());
        LogUtils.d("MyApplication", "AlivcSdkCore.register result == " + result);
        AlivcSdkCore.setLogLevel(AlivcSdkCore.AlivcLogLevel.AlivcLogInfo);

        WXPayUtils.initWXApi(getContext());
    }

    /**
     * Returns null until onCreate has run in the main process.
     */
    public static Context getContext() {
        return mContext;
    }

}
