/*
 * One gift with its coin price, string and int ids, type code, and small and large image URLs.
 */
package com.sellevik.social.entity;

public class GiftEntity {

    /**
     * The constructor does not take this selection flag, so it starts false.
     */
    public boolean isSelect;

    public int giftCoin;
    public String giftId;
    public String giftName;
    public int giftType;
    public String giftUrl;
    public int id;
    public String largeGiftUrl;

    public GiftEntity(int giftCoin, String giftId, String giftName, int giftType, String giftUrl, int id, String largeGiftUrl) {
        this.giftCoin = giftCoin;
        this.giftId = giftId;
        this.giftName = giftName;
        this.giftType = giftType;
        this.giftUrl = giftUrl;
        this.id = id;
        this.largeGiftUrl = largeGiftUrl;
    }
}
