/*
 * Carries a single long moment id, set once by the constructor.
 */
package com.sellevik.social.entity.event;

public class DeleteMomentEvent {

    public long momentId;
    public DeleteMomentEvent(long momentId) {
        this.momentId = momentId;
    }
}
