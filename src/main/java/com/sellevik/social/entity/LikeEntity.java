/*
 * One like on a post; it is Serializable so that a Moment holding a likesList can be serialized.
 */
package com.sellevik.social.entity;

import java.io.Serializable;

public class LikeEntity implements Serializable{

    public int id;
    public String userId;
    public String publishUserId;
    public int publishId;
    public String likesUserHeadImg;
    public String createTime;
}
