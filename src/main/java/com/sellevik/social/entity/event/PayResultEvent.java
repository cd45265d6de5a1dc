package com.sellevik.social.entity.event;

/**
 * Holds a payment outcome as one flag; no error detail travels with it.
 */
public class PayResultEvent {

    //true 成功； false 失败
    public boolean success;

    public PayResultEvent(boolean result) {
        success = result;
    }
}
