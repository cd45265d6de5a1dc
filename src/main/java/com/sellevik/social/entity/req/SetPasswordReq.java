/*
 * Stores the phone as given but replaces the password with the hash from LoginReq.getPWD.
 */
package com.sellevik.social.entity.req;

public class SetPasswordReq {

    public String phone;
    public String password;

    public SetPasswordReq(String phone, String password) {
        this.phone = phone;
        this.password = LoginReq.getPWD(password);
    }
}
