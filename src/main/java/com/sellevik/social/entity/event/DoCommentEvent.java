/*
 * Carries one int position, set by the constructor and read directly.
 */
package com.sellevik.social.entity.event;

public class DoCommentEvent {

    public int position;
    public DoCommentEvent(int position) {
        this.position = position;
    }
}
