/*
 * Holds five string fields: trade number, nonce, timestamp, pay signature and biz content.
 */
package com.sellevik.social.entity.resp;

public class PayOrderResp {


    public String outTradeNo;
    public String nonceStr;
    public String timeStamp;

    public String paySign;
    public String bizContent;

}
