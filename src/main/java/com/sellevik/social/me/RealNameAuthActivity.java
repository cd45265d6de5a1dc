/*
 * Collects a real name and an 18-character ID number, checks them locally, and obtains camera and
 * microphone permission before running face verification through WbCloudFaceVerifySdk. The ID
 * field is guarded twice: IDCardInputFilter limits what each edit may insert, and a TextWatcher
 * removes anything that still gets through. doNext validates the input and checks permissions.
 * startAuth fetches face-session parameters from the server, and startFaceAuth logs into the SDK
 * and runs the check. uploadAuthResult reports the order number and, only when the server accepts
 * it, saves the name and ID into the stored user info and closes the page. The SDK is released
 * after every verification result and after a failed login.
 */
package com.sellevik.social.me;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.CardInfoReq;
import com.sellevik.social.entity.req.UploadAuthResultReq;
import com.sellevik.social.entity.resp.AuthInfoResp;
import com.sellevik.social.entity.resp.AuthResultResp;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.IDCardUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.MyPermissionRequest;
import com.sellevik.social.utils.ToastUtils;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class RealNameAuthActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = RealNameAuthActivity.class.getName();
    private EditText etName, etIdCard;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_real_name_auth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();

    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title_text)).setText(R.string.real_name_auth);
        findViewById(R.id.iv_go_back).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        etName = findViewById(R.id.et_name);
        etIdCard = findViewById(R.id.et_id_card);

        // Prefills both fields only when the stored user already has both a name and an ID; if
        // either is missing, both fields stay empty.
        MyUserInfo mUserInfo = LoginManager.getUserInfo();
        if (!TextUtils.isEmpty(mUserInfo.idCard) && !TextUtils.isEmpty(mUserInfo.realName)) {
            etName.setText(mUserInfo.realName);
            etIdCard.setText(mUserInfo.idCard);
        }
        initIDCardInputFilter();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_go_back) {
            ActionUtils.finish(this);
        } else if (id == R.id.tv_sure) {
            doNext();
        }
    }
    private void initIDCardInputFilter() {
        // LengthFilter runs first and cuts an insert at 18 characters. IDCardInputFilter then
        // drops characters that are not allowed at their position.
        etIdCard.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(18),
                new IDCardInputFilter()
        });

        etIdCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                int length = input.length();

                // Second pass over the whole text after each change. At exactly 18 characters, a
                // last character other than a digit or X/x is cut off, leaving 17 characters with
                // the cursor at the end. Calling setText here fires this watcher again, which then
                // sees the cleaned text.
                if (length == 18) {
                    //输入满18位
                    char lastChar = input.charAt(17);
                    if (!Character.isDigit(lastChar) && lastChar != 'X' && lastChar != 'x') {
                        etIdCard.setText(input.substring(0, 17));
                        etIdCard.setSelection(17);
                    }
                }else if(length < 18){
                    // Below 18 characters, the first non-digit found is removed everywhere it
                    // occurs, and the cursor is placed at its index; for example, "12X4" becomes
                    // "124" with the cursor at 2. Deleting any character from a full number ending
                    // in X therefore also removes the X.
                    for (int i = 0; i < length; i++) {
                        char currentChar = input.charAt(i);
                        if (!Character.isDigit(currentChar)) {
                            etIdCard.setText(input.replace(String.valueOf(currentChar), ""));
                            etIdCard.setSelection(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s){}
        });
    }

    private void doNext() {
        String name = etName.getText().toString().trim();
        String idCard = etIdCard.getText().toString().trim();

        // Checks run in this order: name of at least two characters after trimming, non-empty ID,
        // IDCardUtils format check, then age of at least 18. The first failure shows its message
        // and stops.
        if (TextUtils.isEmpty(name) || name.length()<2) {
            ToastUtils.showShort(this, R.string.please_enter_real_name);
            return;
        }
        if (TextUtils.isEmpty(idCard)) {
            ToastUtils.showShort(this, R.string.please_enter_id_card);
            return;
        }
        if(!IDCardUtils.isIDCardValid(idCard)){
            ToastUtils.showShort(this, R.string.please_enter_real_id_card);
            return;
        }
        if(!IDCardUtils.isOver18(idCard)){
            ToastUtils.showShort(this, R.string.age_no_18);
            return;
        }

        // Face verification needs both camera and microphone. If either is missing, auth starts
        // only after the grant callback; otherwise it starts at once.
        if (!AndPermission.hasPermissions(this, "android.permission.CAMERA", "android.permission.RECORD_AUDIO")) {
            requestPermissionsWithAndPermission(name, idCard);
        }else {
            startAuth(name, idCard);
        }
    }

    /**
     * 申请相机和录音权限，授权后开始认证
     */
    private void requestPermissionsWithAndPermission(String name, String idCard) {
        MyPermissionRequest request = new MyPermissionRequest(this);
        request.requestPermission(new MyPermissionRequest.OnPermissionListener() {
            @Override
            public void onSuccess(List<String> grantedPermissions) {
                startAuth(name, idCard);
            }

            @Override
            public void onFail(List<String> deniedPermissions) {
                LogUtils.e("PermDenied", "被拒绝的权限列表：" + deniedPermissions.toString());
                // A permanently denied permission opens the app's settings screen through
                // AndPermission. A plain denial only shows a toast. In neither case does auth
                // start.
                if (AndPermission.hasAlwaysDeniedPermission(RealNameAuthActivity.this, deniedPermissions)) {
                    AndPermission.with(RealNameAuthActivity.this)
                        .runtime()
                        .setting()
                        .start(0);
                } else {
                    ToastUtils.showShort(RealNameAuthActivity.this, "权限不足，请检查权限");
                }
            }
        }, "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }

    /**
     * 获取刷脸参数并开始实名认证
     */
    private void startAuth(String name, String idCard) {
        MyUserInfo userInfo = LoginManager.getUserInfo();
        // Submitting the same name and ID that are already stored stops here with a message, so
        // verification only runs for changed details.
        if(TextUtils.equals(name, userInfo.realName) && TextUtils.equals(idCard, userInfo.idCard)){
            ToastUtils.showShort(this, R.string.auth_info_same);
            return;
        }
        String url = "https://api.example/homeboard/tencent/sdk/getFaceId";
        CardInfoReq req = new CardInfoReq(idCard, name);

        // The response carries the SDK session fields. Its success is moved to the UI thread
        // before the SDK is started, and a failure only shows the server message.
        OkHttpManager.getInstance().postJson(url, req, AuthInfoResp.class, new OkHttpManager.ApiCallback<AuthInfoResp>() {
            @Override
            public void onSuccess(AuthInfoResp authInfoResp) {
                runOnUiThread(() -> startFaceAuth(authInfoResp, name, idCard));
            }
            @Override
            public void onFailure(ApiError msg) {
                ToastUtils.showShort(RealNameAuthActivity.this, msg.getMessage());
            }
        });
    }

    public void startFaceAuth(AuthInfoResp authInfoResp, String name, String idCard) {
        // InputData combines the server's session fields with the local userId and is handed to
        // initSdk under the key "inputData". orderNo is reused later to report the result for the
        // same order.
        Bundle data = new Bundle();
        //必须参数[required]，刷脸sdk输入的bean类
        WbCloudFaceVerifySdk.InputData inputData = new WbCloudFaceVerifySdk.InputData(
                authInfoResp.faceId,
                authInfoResp.orderNo,
                authInfoResp.appId,
                authInfoResp.version,
                authInfoResp.nonce,
                LoginManager.getUserInfo().userId,
                authInfoResp.sign,
                FaceVerifyStatus.Mode.GRADE,//刷脸云核身传入 "Mode.GRADE" ; "Mode.SILENCE"：无感模式。
                authInfoResp.licence//非必须参数[optional] 当使用"Mode.SILENCE"传入。
        );
        data.putSerializable("inputData", inputData);
        LogUtils.d(TAG, "WbCloudFaceVerifySdk initSdk");
        // initSdk logs into the SDK with a callback. Only onLoginSuccess starts the actual face
        // check, and its result callback decides whether uploadAuthResult runs.
        WbCloudFaceVerifySdk.getInstance().initSdk(this, data, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                LogUtils.d(TAG, "onLoginSuccess");
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(RealNameAuthActivity.this, (WbFaceVerifyResult result) -> {
                        // Only a non-null, successful result leads to the upload. A failed result
                        // shows an error toast, a null result is only logged, and in both cases
                        // nothing is saved.
                        if (result != null) {
                            if (result.isSuccess()) {
                                //刷脸成功
                                LogUtils.d(TAG, "刷脸成功! Sign=" + result.getSign() + "; liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity() +
                                        "userImageString=" + result.getUserImageString()); //userImageString 是加密过的用户人脸照片的base64信息
                                uploadAuthResult(authInfoResp.orderNo, name, idCard);
                            } else {
                                WbFaceError error = result.getError();
                                if (error != null) {
                                    LogUtils.d(TAG, "刷脸失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                                    if (error.getDomain().equals("WBFaceErrorDomainCompareServer")) {
                                        //一般进行了活体检测的用户是不会出现对比失败的情况。因此，当出现活体检测成功、对比失败的情况时，可以有团队介入到单号纬度排查原因。
                                        LogUtils.d(TAG, "对比失败，liveRate=" + result.getLiveRate() + "; similarity=" + result.getSimilarity());
                                    }
                                } else {
                                    LogUtils.e(TAG, "sdk返回error为空！");
                                }
                                ToastUtils.showShort(RealNameAuthActivity.this, R.string.auth_error);
                            }
                        } else {
                            LogUtils.e(TAG, "sdk返回结果为空！");
                        }

                        // Runs after every result, success or not; at this point the upload, if
                        // any, has only been started.
                        WbCloudFaceVerifySdk.getInstance().release();
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                LogUtils.e(TAG, "onLoginFailed!");
                if (error != null) {
                    LogUtils.d(TAG, "登录失败！domain=" + error.getDomain() + " ;code= " + error.getCode() + " ;desc=" + error.getDesc() + ";reason=" + error.getReason());
                    // Parameter errors get their own message, and other domains get a generic
                    // login-failure text, both followed by the SDK's description. A null error
                    // falls back to the shared auth-error string.
                    if (error.getDomain().equals("WBFaceErrorDomainParams")) {
                        Toast.makeText(RealNameAuthActivity.this, "传入参数有误！" + error.getDesc(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RealNameAuthActivity.this, "登录刷脸sdk失败！" + error.getDesc(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ToastUtils.showShort(RealNameAuthActivity.this, R.string.auth_error);
                }
                WbCloudFaceVerifySdk.getInstance().release();
            }
        });
    }

    public void uploadAuthResult(String orderNo, String name, String idCard) {
        // Only the SDK order number is sent; the name and ID come from startFaceAuth's arguments
        // and are used locally afterwards.
        UploadAuthResultReq req = new UploadAuthResultReq(orderNo);
        String url = "https://api.example/homeboard/tencent/sdk/getFaceVerifyResult";
        OkHttpManager.getInstance().postJson(url, req, AuthResultResp.class, new OkHttpManager.ApiCallback<AuthResultResp>() {
            @Override
            public void onSuccess(AuthResultResp authResultResp) {
                // 结果上传成功后才保存到本地，上传失败时可以用同样的信息重试
                MyUserInfo userInfo = LoginManager.getUserInfo();
                userInfo.realName = name;
                userInfo.idCard = idCard;
                LoginManager.saveUserInfo(userInfo);
                ToastUtils.showShort(RealNameAuthActivity.this, R.string.auth_success);
                finish();
            }

            @Override
            public void onFailure(ApiError msg) {
                // A failed upload only shows the message; the page stays open with both fields
                // still filled.
                ToastUtils.showShort(RealNameAuthActivity.this, msg.getMessage());
            }
        });
    }

    /**
     * 输入过滤器：只允许数字和X的输入，长度控制在18位
     */
    static class IDCardInputFilter implements InputFilter {
        /**
         * Returns the text that replaces source[start, end) when it is inserted into dest over
         * dstart..dend. Each kept character is judged by its intended index: indexes 0 to 16
         * accept digits only, index 17 accepts a digit or X/x, and anything beyond is dropped. For
         * example, pasting "12a4" into an empty field gives "124".
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // 被替换的部分（dstart到dend）不计入长度
            int totalLength = dest.toString().length() - (dend - dstart);

            // Too long as a whole means the entire insert is rejected, not trimmed. For example,
            // with 17 characters present and nothing selected, pasting two characters gives 19,
            // which exceeds 18, so nothing is inserted.
            if (totalLength + (end - start) > 18) {
                return "";
            }

            StringBuilder filtered = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // Counted from the source offset, so a dropped character still occupies its slot
                // when the following characters are judged.
                int currentIndex = dstart + (i - start);

                if (currentIndex < 17) {// 前17位只接受数字
                    if (Character.isDigit(c)) {
                        filtered.append(c);
                    }
                } else if (currentIndex == 17) {// 第18位可接受数字或X/x
                    if (Character.isDigit(c) || c == 'X' || c == 'x') {
                        filtered.append(c);
                    }
                }
            }

            return filtered.toString();
        }
    }

    @Override
    protected void initData() {

    }
}
