/*
 * One follower row; isVip and followEach are int codes rather than booleans.
 */
package com.sellevik.social.entity;

public class FansEntity {

    public String userId;
    public double distance;
    public String userHobbies;
    public String selfIntroduce;
    public int sex;
    public int age;
    public int isVip;
    public String headUImg;
    public int followEach;
    public String nickName;
    public String onlineTime;
}
