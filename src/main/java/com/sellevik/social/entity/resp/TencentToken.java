/*
 * Holds a session token, a temporary secret id and key, and five URL strings for images and
 * videos.
 */
package com.sellevik.social.entity.resp;

public class TencentToken {

    public String headImgUrl;
    public String dynamicVideoUrl;
    public String dynamicImgUrl;
    public String circleImgUrl;
    public String circleVideoUrl;
    public String sessionToken;
    public String tmpSecretId;
    public String tmpSecretKey;
}
