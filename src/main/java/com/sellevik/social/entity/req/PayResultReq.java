/*
 * Holds one trade number string, outTradeNo, stored unchanged.
 */
package com.sellevik.social.entity.req;

public class PayResultReq {
    public String outTradeNo;

    public PayResultReq(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
