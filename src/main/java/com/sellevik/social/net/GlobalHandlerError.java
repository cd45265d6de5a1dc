package com.sellevik.social.net;

/**
 * 全局错误回调接口
 */
public interface GlobalHandlerError {
    // 处理Token过期
    void handleTokenExpired();

    // 处理其他全局错误
    void handleOtherGlobalError(int errorCode, String error);
}
