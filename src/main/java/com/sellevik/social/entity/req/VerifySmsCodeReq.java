/*
 * Pairs a phone number with an SMS code; both are stored unchanged.
 */
package com.sellevik.social.entity.req;

public class VerifySmsCodeReq {

    /**
     * smsCode : 9154
     */
    public String phone;
    public String smsCode;

    public VerifySmsCodeReq(String phone, String smsCode) {
        this.phone = phone;
        this.smsCode = smsCode;
    }
}
