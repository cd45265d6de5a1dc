// Stand-in for the JVerification one-tap carrier login SDK. The device's SIM number comes from
// the system property "verify.sim.phone"; with none, every check fails so the app's login form is used.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class JVerificationInterface {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean sInitSuccess;
    private static String sPreLoginPhone;

    private static String simPhone() {
        String phone = System.getProperty("verify.sim.phone");
        return TextUtils.isEmpty(phone) ? null : phone;
    }

    public static void init(Context context, RequestCallback<String> callback) {
        sInitSuccess = simPhone() != null;
        MAIN.post(() -> {
            if (sInitSuccess) {
                callback.onResult(8000, "init success");
            } else {
                callback.onResult(8004, "init failed: no SIM card");
            }
        });
    }

    public static void setDebugMode(boolean debug) {
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        return simPhone() != null;
    }

    public static void preLogin(boolean force, Context context, int timeout, PreLoginListener listener) {
        String phone = simPhone();
        if (sInitSuccess && phone != null) {
            sPreLoginPhone = phone;
        }
        MAIN.post(() -> {
            if (sPreLoginPhone != null) {
                listener.onResult(7000, "preLogin success", null);
            } else {
                listener.onResult(7001, "preLogin failed", null);
            }
        });
    }

    public static boolean isValidePreloginCache(Context context) {
        return sPreLoginPhone != null && sPreLoginPhone.equals(simPhone());
    }

    public static void clearPreLoginCache() {
        sPreLoginPhone = null;
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
    }

    /** The auth page is not drawn: the user's consent is taken as given and the token returned. */
    public static void loginAuth(Context context, LoginSettings settings, VerifyListener listener) {
        String phone = simPhone();
        boolean ok = sInitSuccess && phone != null;
        // The pre-fetched number is used up by this login.
        sPreLoginPhone = null;
        MAIN.post(() -> {
            if (ok) {
                listener.onResult(6000, VerifyTokens.tokenFor(phone), null, null);
            } else {
                listener.onResult(6001, "fetch loginToken failed", null, null);
            }
        });
    }

    public static void dismissLoginAuthActivity() {
    }
}
