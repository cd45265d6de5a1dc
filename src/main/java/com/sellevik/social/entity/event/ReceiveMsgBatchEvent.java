/*
 * Wraps a list of sender id strings, exposed through a getter with no setter.
 */
package com.sellevik.social.entity.event;

import java.util.List;

public class ReceiveMsgBatchEvent {
    private List<String> senderList;

    public ReceiveMsgBatchEvent(List<String> senderList) {
        // The list is stored by reference, so later changes made by the caller show through the
        // getter.
        this.senderList = senderList;
    }

    public List<String> getSenderList() {
        return senderList;
    }
}
