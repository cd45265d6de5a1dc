/*
 * Adds an int publish id and the publisher's user id to the inherited userId.
 */
package com.sellevik.social.entity.req;

public class PublicDoLikeReq extends BaseReq{

    public int publishId;
    public String publishUserId;

    public PublicDoLikeReq(String userId, int publishId, String publishUserId) {
        super(userId);
        this.publishId = publishId;
        this.publishUserId = publishUserId;
    }
}
