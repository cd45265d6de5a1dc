/*
 * Holds one token string, oneKeyToken, stored exactly as passed.
 */
package com.sellevik.social.entity.req;

public class OneLoginReq {

    public String oneKeyToken;

    public OneLoginReq(String oneKeyToken) {
        this.oneKeyToken = oneKeyToken;
    }
}
