/*
 * Holds one string field, userPartDto, stored exactly as passed.
 */
package com.sellevik.social.entity.req;

public class ImTokenReq {
    public String userPartDto;

    public ImTokenReq(String userPartDto) {
        this.userPartDto = userPartDto;
    }
}
