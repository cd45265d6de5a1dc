/*
 * Holds one code string, stored exactly as passed.
 */
package com.sellevik.social.entity.req;

public class WechatReq {

    public String code;

    public WechatReq(String code) {
        this.code = code;
    }
}
