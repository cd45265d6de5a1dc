/*
 * Holds an id card string and a real name, both stored unchanged.
 */
package com.sellevik.social.entity.req;

public class CardInfoReq {

    public String idCard;
    public String realName;

    public CardInfoReq(String idCard, String realName) {
        this.idCard = idCard;
        this.realName = realName;
    }
}
