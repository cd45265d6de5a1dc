/*
 * Holds one contact user id string, stored exactly as passed.
 */
package com.sellevik.social.entity.req;

public class AddSendListReq {

    public String contactUserId;

    public AddSendListReq(String contactUserId) {
        this.contactUserId = contactUserId;
    }
}
