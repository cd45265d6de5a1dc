/*
 * Describes a comment on a published item: the content text, a parent id, the publish id, the
 * publisher's user id and a replyTo string, alongside the inherited userId.
 */
package com.sellevik.social.entity.req;

public class MomentCommentReq extends BaseReq {

    public String content;
    public long parentId;
    public long publishId;
    public String publishUserId;
    public String replyTo;

    public MomentCommentReq(String userId, String content, long parentId, long publishId, String publishUserId, String replyTo) {
        super(userId);
        this.content = content;
        this.parentId = parentId;
        this.publishId = publishId;
        this.publishUserId = publishUserId;
        this.replyTo = replyTo;
    }
}
