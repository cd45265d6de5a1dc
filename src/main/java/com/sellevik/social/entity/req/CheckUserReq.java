/*
 * Extends BaseReq with a second user id; the first argument fills the inherited userId.
 */
package com.sellevik.social.entity.req;

public class CheckUserReq extends BaseReq{

    public String relatedUserId;

    public CheckUserReq(String userId,String relatedUserId) {
        super(userId);
        this.relatedUserId = relatedUserId;
    }
}
