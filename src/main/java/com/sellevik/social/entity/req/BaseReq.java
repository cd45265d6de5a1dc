/*
 * Base for requests with a userId; subclasses shown here set it through super.
 */
package com.sellevik.social.entity.req;

public class BaseReq {
    public String userId;

    public BaseReq(String userId) {
        this.userId = userId;
    }
}
