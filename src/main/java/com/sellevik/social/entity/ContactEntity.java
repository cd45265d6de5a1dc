/*
 * One conversation-list row with name, preview text, extra text, unread count and a recent flag;
 * the constructor does not set avatar, so it stays null until assigned.
 */
package com.sellevik.social.entity;

public class ContactEntity {

    public String name;
    public String content;
    public String extra;
    public int unreadCount;
    public String avatar;
    public boolean isRecent;

    public ContactEntity(String name, String content, String extra, int unreadCount, boolean isRecent) {
        this.name = name;
        this.content = content;
        this.extra = extra;
        this.unreadCount = unreadCount;
        this.isRecent = isRecent;
    }
}
