/*
 * One coin flow record; id is a boxed Long, so it can be null, while the primitive amounts and int
 * type codes default to zero.
 */
package com.sellevik.social.entity;

public class CoinDetailEntity {

    /**
     * id : 16
     * userId : 10112
     * createTime : 2018-10-17 02:53:47
     * amount : 1312
     * shouldAmount : 1312
     * balance : 2899
     * inOutType : 2
     * bizType : 6
     * fromUserId : 10113
     */

    public Long id;
    public String userId;
    public String createTime;
    public double amount;
    public double shouldAmount;
    public double balance;
    public int inOutType;
    public int bizType;
    public String fromUserId;
}
