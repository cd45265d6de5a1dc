// Stand-in for the JVerification SDK's one-tap login callback (code 6000: content is the token).
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

public interface VerifyListener {
    void onResult(int code, String content, String operator, JSONObject jsonObject);
}
