/*
 * One comment with reply-target and parent fields; it must stay Serializable because Moment holds
 * a list of these.
 */
package com.sellevik.social.entity;

import java.io.Serializable;

public class MomentComment implements Serializable{

    public long id;
    public String userId;
    public String content;
    public String createTime;
    public long publishId;
    public String replyTo;
    public String replyToName;
    public String userNickName;
    public String userHeadImg;
    public String publishUserId;
    public int parentId;

}
