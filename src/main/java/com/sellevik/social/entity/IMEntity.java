/*
 * Pairs a user id with a nickname, both set by the constructor.
 */
package com.sellevik.social.entity;

public class IMEntity {

    public IMEntity(String userId, String nickName) {
        this.userId = userId;
        this.nickName = nickName;
    }

    public String userId;
    public String nickName;
}
