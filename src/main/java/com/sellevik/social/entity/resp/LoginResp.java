/*
 * Pairs a MyUserInfo user object with a token string.
 */
package com.sellevik.social.entity.resp;

public class LoginResp {


    public MyUserInfo user;
    public String token;
}
