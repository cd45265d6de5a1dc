// Stand-in for the JVerification SDK's auth page event listener (the page is not drawn).
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int code, String tag);
}
