/*
 * One feed post with author, media links, counters, location, and nested comment and like lists;
 * every nested type must stay Serializable too.
 */
package com.sellevik.social.entity;

import java.io.Serializable;
import java.util.List;

public class Moment implements Serializable{

    private static final long serialVersionUID = 1L;

    public int id;
    public String createTime;
    public String userId;
    public String title;
    public String cover;
    public String jsonUrl;
    public String description;
    public int likeNum;
    public int commentNum;
    public double longitude;
    public double latitude;
    public String locationCity;
    public String nickName;
    public String headImag;
    public int isLiked;
    public int isFollowed;
    public int isVip;
    public double distance;
    public List<MomentComment> commentsList;
    public List<LikeEntity> likesList;

    /**
     * isLiked is an int code: only 1 reads as liked, while 0 or any other value reads as not
     * liked.
     */
    public boolean isLike(){
        return isLiked == 1;
    }


}
