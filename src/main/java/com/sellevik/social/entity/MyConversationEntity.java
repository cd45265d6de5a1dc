/*
 * Wraps an io.rong Conversation together with profile fields such as nickname, avatar, age and
 * distance.
 */
package com.sellevik.social.entity;

import io.rong.imlib.model.Conversation;

public class MyConversationEntity{
    public String userId;
    public String nickName;
    public String headImg;
    public int age;
    public int sex;
    public int isVip;
    public String onlineTime;
    public double distance;

    public Conversation conversation;
}
