/*
 * Pairs a phone number with an SMS code, both stored unchanged.
 */
package com.sellevik.social.entity.req;

public class SMSReq {
    public String phone;
    public String smsCode;

    public SMSReq(String phone, String smsCode) {
        this.phone = phone;
        this.smsCode = smsCode;
    }
}
