/*
 * Carries profile fields: birthday and head image strings, phone, nickname, an int sex, hobby,
 * self introduction and supperUserId. Every value is stored unchanged, and the birthday stays a
 * String.
 */
package com.sellevik.social.entity.req;

public class SetUserInfoReq {

    /**
     * birthday : string
     * headImg : string
     * nickName : string
     * phone : string
     * sex : 0
     */
    public String birthday;
    public String headImg;
    public String phone;
    public String nickName;
    public int sex;
    public String hobby;
    public String selfIntroduce;
    public String supperUserId;

    /**
     * Seven of the eight parameters are Strings, so a swapped pair still compiles; keep the order
     * birthday, headImg, phone, nickName, sex, hobby, selfIntroduce, supperUserId.
     */
    public SetUserInfoReq(String birthday, String headImg, String phone, String nickName, int sex, String hobby, String selfIntroduce, String supperUserId) {
        this.birthday = birthday;
        this.headImg = headImg;
        this.phone = phone;
        this.nickName = nickName;
        this.sex = sex;
        this.hobby = hobby;
        this.selfIntroduce = selfIntroduce;
        this.supperUserId = supperUserId;
    }
}
