/*
 * Pairs a comment id with a publish id, both long values stored unchanged.
 */
package com.sellevik.social.entity.req;

public class DeleteCommentReq {

    /**
     * commentId : 1
     * publishId : 1
     */
    public long commentId;
    public long publishId;

    /**
     * The comment id comes first, then the publish id.
     */
    public DeleteCommentReq(long commentId, long publishId) {
        this.commentId = commentId;
        this.publishId = publishId;
    }
}
