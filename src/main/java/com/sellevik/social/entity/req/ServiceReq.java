/*
 * Holds one int file type, stored as passed with no range check.
 */
package com.sellevik.social.entity.req;

public class ServiceReq {
    public int fileType;

    public ServiceReq(int fileType) {
        this.fileType = fileType;
    }
}
