package com.sellevik.social.entity.event;

/**
 * Holds the outcome of a cash-out attempt as one flag; no error detail travels with it.
 */
public class CashOutEvent {

    //true 成功； false 失败
    public boolean success;

    public CashOutEvent(boolean result) {
        success = result;
    }
}
