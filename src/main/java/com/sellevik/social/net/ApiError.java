/*
 * Carries a numeric error code alongside the message so failure callbacks can tell causes apart.
 */
package com.sellevik.social.net;

/**
 * 接口请求失败：服务端错误码或本地错误码（见 OkHttpManager）及提示信息
 */
public class ApiError extends Exception {

    private final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
