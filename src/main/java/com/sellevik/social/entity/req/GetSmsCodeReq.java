/*
 * Holds one phone number string, stored exactly as passed.
 */
package com.sellevik.social.entity.req;

public class GetSmsCodeReq {
    public String phone;

    public GetSmsCodeReq(String phone) {
        this.phone = phone;
    }

}
