/*
 * Adds a follower user id on top of the inherited userId.
 */
package com.sellevik.social.entity.req;

public class FansReq extends BaseReq{

    public String followerUserId;

    public FansReq(String userId, String followerUserId) {
        super(userId);
        this.followerUserId = followerUserId;
    }
}
