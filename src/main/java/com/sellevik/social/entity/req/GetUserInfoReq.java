/*
 * Holds one user id; unlike other user requests, it does not extend BaseReq.
 */
package com.sellevik.social.entity.req;

public class GetUserInfoReq {
    public String userId;

    public GetUserInfoReq(String userId) {
        this.userId = userId;
    }
}
