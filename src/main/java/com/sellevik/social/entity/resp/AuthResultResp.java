/*
 * Holds a single code string and has no methods or logic.
 */
package com.sellevik.social.entity.resp;

public class AuthResultResp {
    public String code;
}
