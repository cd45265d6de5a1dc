/*
 * Pairs a user id with a follow flag; the constructor sets both public fields together.
 */
package com.sellevik.social.entity.event;

public class FollowEvent {
    public String userId;
    public boolean isFollow;

    public FollowEvent(String userId, boolean isFollow) {
        this.userId = userId;
        this.isFollow = isFollow;
    }
}
