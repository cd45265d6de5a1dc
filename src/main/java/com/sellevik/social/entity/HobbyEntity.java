/*
 * One hobby option, pairing an int id with its display name.
 */
package com.sellevik.social.entity;

public class HobbyEntity {

    /**
     * hobbyName : 唱歌
     * hobbyId : 10001
     */

    public int hobbyId;
    public String hobbyName;
}
