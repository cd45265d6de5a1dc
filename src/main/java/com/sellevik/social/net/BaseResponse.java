/*
 * Generic wrapper for server replies: isSuccess is true only when code equals 200, and data and
 * errorMsg hold whatever the reply supplied.
 */
package com.sellevik.social.net;

/**
 * 服务端统一返回结构：{"code":200,"data":...,"errorMsg":"..."}
 */
public class BaseResponse<T> {

    public static final int SUCCESS_CODE = 200;

    private int code;
    private T data;
    private String errorMsg;

    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
