/*
 * Holds a recipient user id and an amount stored as a double.
 */
package com.sellevik.social.entity.req;

public class SendGiftReq {
    public String toUserId;
    public double amount;

    public SendGiftReq(String toUserId , double amount) {
        this.toUserId = toUserId;
        this.amount = amount;
    }
}
