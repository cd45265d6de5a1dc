/*
 * One followed-user row; isFollow starts true in every new instance and is the only field with a
 * preset value.
 */
package com.sellevik.social.entity;

public class FollowEntity {

    public boolean isFollow = true;

    public String followerUserId;
    public String followerUserHeadImg;
    public String followerUserName;
    public String followerUserHobbies;
    public int sex;
    public int age;
    public int isVip;
    public String selfIntroduce;
    public String onlineTime;
}
