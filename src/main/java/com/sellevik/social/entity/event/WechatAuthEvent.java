/*
 * Carries one token string, set by the constructor exactly as given.
 */
package com.sellevik.social.entity.event;

public class WechatAuthEvent {

    public String token;

    public WechatAuthEvent(String token) {
        this.token = token;
    }
}
