/*
 * Adds an int publish id to the inherited userId.
 */
package com.sellevik.social.entity.req;

public class GetCommentReq extends BaseReq {

    public int publishId;

    public GetCommentReq(String userId,int publishId) {
        super(userId);
        this.publishId = publishId;
    }
}
