// Stand-in for the JVerification SDK's generic result callback (used by init).
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T msg);
}
