/*
 * Holds one order number as a String, stored exactly as passed.
 */
package com.sellevik.social.entity.req;

public class UploadAuthResultReq {

    /**
     * orderNo : 302244109
     */
    public String orderNo;
    public UploadAuthResultReq(String orderNo) {

        this.orderNo = orderNo;
    }
}
