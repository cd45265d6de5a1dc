/*
 * Holds a target id and a send flag, both public and set together.
 */
package com.sellevik.social.entity.event;

public class SendOrReceiveMsgEvent {

    public boolean isSend;
    public String targetId;

    /**
     * The constructor takes the id first and the flag second, the reverse of field order.
     */
    public SendOrReceiveMsgEvent(String targetId, boolean isSend) {
        this.isSend = isSend;
        this.targetId = targetId;
    }
}
