/*
 * Adds a single int id to the inherited userId.
 */
package com.sellevik.social.entity.req;

public class MomentDetailReq extends BaseReq {
    public int id;

    public MomentDetailReq(String userId, int id) {
        super(userId);
        this.id = id;
    }
}
