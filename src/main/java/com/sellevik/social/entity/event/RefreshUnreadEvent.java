/*
 * Empty marker class: it carries no data, so only its type matters.
 */
package com.sellevik.social.entity.event;

public class RefreshUnreadEvent {
}
