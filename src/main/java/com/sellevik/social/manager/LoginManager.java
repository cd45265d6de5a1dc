/*
 * Keeps the login session as strings in SPManager, with objects stored as Gson JSON. An empty
 * string stands for absent, and the getters turn it into null or an empty value. isLogin needs
 * both a non-empty token and a non-null user record. saveTencentToken fetches upload credentials
 * for the current user in the background and stores them only on success; getTencentToken reads
 * them back. Logout runs clearData, which disconnects IM and blanks the session keys, then opens
 * LoginActivity on a fresh task.
 */
package com.sellevik.social.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.entity.HobbyEntity;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.entity.resp.TencentToken;
import com.sellevik.social.login.LoginActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.LogUtils;

import java.util.List;

/**
 * 登录会话：用户信息、token、登录手机号、兴趣列表、上传凭证和定位，都存在 SPManager 里
 */
public class LoginManager {

    private static final String TAG = "LoginManager";

    /**
     * One shared Gson instance serves every read and write here.
     */
    private static final Gson gson = new Gson();

    /**
     * Builds a new SPManager wrapper on each call, always over the same preferences file.
     */
    private static SPManager sp() {
        return SPManager.getInstance(MyApplication.getContext());
    }

    public static boolean isLogin() {
        return !TextUtils.isEmpty(getUserToken()) && getUserInfo() != null;
    }

    /**
     * 未登录时为 null
     */
    public static MyUserInfo getUserInfo() {
        String json = sp().getString(SPKey.LOGIN_USER, "");
        // The empty string, which clearData also writes, counts as logged out and yields null.
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, MyUserInfo.class);
    }

    public static void saveUserInfo(MyUserInfo userInfo) {
        sp().putString(SPKey.LOGIN_USER, gson.toJson(userInfo));
    }

    public static String getUserToken() {
        return sp().getString(SPKey.LOGIN_TOKEN, "");
    }

    public static void saveUserToken(String token) {
        sp().putString(SPKey.LOGIN_TOKEN, token);
    }

    public static String getUserLoginPhone() {
        return sp().getString(SPKey.LOGIN_PHONE, "");
    }

    public static void saveUserLoginPhone(String phone) {
        sp().putString(SPKey.LOGIN_PHONE, phone);
    }

    /**
     * 已实名：刷脸成功后 RealNameAuthActivity 写入的真实姓名和身份证号都在
     */
    public static boolean isAuth() {
        MyUserInfo userInfo = getUserInfo();
        return userInfo != null && !TextUtils.isEmpty(userInfo.realName) && !TextUtils.isEmpty(userInfo.idCard);
    }

    /**
     * 兴趣字典，未缓存时为空列表
     */
    public static List<HobbyEntity> getHobbyList() {
        return GsonUtils.fromJsonToList(sp().getString(SPKey.HOBBY_INFO, ""), HobbyEntity.class);
    }

    public static void saveHobby(List<HobbyEntity> hobbyList) {
        sp().putString(SPKey.HOBBY_INFO, gson.toJson(hobbyList));
    }

    /**
     * "纬度,经度,城市"，没有定位时为 ""
     */
    public static String getLocationInfo() {
        return sp().getString(SPKey.LOCATION_INFO, "");
    }

    public static void saveLocationInfo(String locationInfo) {
        sp().putString(SPKey.LOCATION_INFO, locationInfo);
    }

    /**
     * 获取云存储上传凭证并保存
     */
    public static void saveTencentToken() {
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/tencent/sdk/getStsToken",
                new BaseReq(getUserInfo().userId), TencentToken.class, new OkHttpManager.ApiCallback<TencentToken>() {
                    @Override
                    public void onSuccess(TencentToken data) {
                        // Saved only on success; a failed request leaves any previously stored
                        // token in place.
                        sp().putString(SPKey.TENCENT_CLOUD_INFO, gson.toJson(data));
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        LogUtils.e(TAG, "getStsToken failed: " + error.getMessage());
                    }
                });
    }

    /**
     * 还没取到时为 null
     */
    public static TencentToken getTencentToken() {
        String json = sp().getString(SPKey.TENCENT_CLOUD_INFO, "");
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, TencentToken.class);
    }

    /**
     * 断开 IM，清掉会话和按用户保存的数据；登录手机号、兴趣字典和定位保留
     */
    public static void clearData() {
        IMManager.getInstance().disconnect();
        SPManager sp = sp();
        // Keys are overwritten with "" rather than removed, which the getters treat as absent.
        sp.putString(SPKey.LOGIN_USER, "");
        sp.putString(SPKey.LOGIN_TOKEN, "");
        sp.putString(SPKey.TENCENT_CLOUD_INFO, "");
        sp.putString(SPKey.RONG_YUN_TOKEN, "");
        sp.putString(SPKey.CAN_SEND_MSG_LIST, "");
        sp.putString(SPKey.SEND_GIFT_USER_LIST, "");
    }

    public static void jumpToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops the back
        // stack so Back cannot return to logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 退出登录，可在子线程调用
     */
    public static void onLogout(Activity activity) {
        // clearData runs on the caller's thread; only navigation and finish are moved to the UI
        // thread.
        clearData();
        activity.runOnUiThread(() -> {
            jumpToLogin(activity);
            activity.finish();
        });
    }
}
