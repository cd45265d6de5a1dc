/*
 * Extends SetPasswordReq with an SMS code; the parent constructor hashes the password before
 * storing it, so callers pass plain text.
 */
package com.sellevik.social.entity.req;

public class ForgotPasswordReq extends SetPasswordReq {

    /**
     * smsCode : 2279
     */

    public String smsCode;

    public ForgotPasswordReq(String phone, String password, String smsCode) {
        super(phone,password);
        this.smsCode = smsCode;
    }
}
