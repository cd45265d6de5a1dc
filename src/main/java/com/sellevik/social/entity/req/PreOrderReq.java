/*
 * Holds two amounts as doubles, an int recharge type, a user account string and a long coin count.
 */
package com.sellevik.social.entity.req;

public class PreOrderReq {

    /**
     * actualPayAmount : 0.01
     * faceAmount : 102.55
     * rechargeType : 1
     * virtualCoinNum : 7000
     */
    public int payChannel;
    public double actualPayAmount;
    public double faceAmount;
    public int rechargeType;
    public String userAccount;
    public long virtualCoinNum;

    /**
     * payChannel has no parameter here, so it stays 0 unless it is set directly after
     * construction.
     */
    public PreOrderReq(double actualPayAmount, double faceAmount, int rechargeType, String userAccount, long virtualCoinNum) {
        this.actualPayAmount = actualPayAmount;
        this.faceAmount = faceAmount;
        this.rechargeType = rechargeType;
        this.userAccount = userAccount;
        this.virtualCoinNum = virtualCoinNum;
    }
}
