/*
 * Data holder with seven public String fields, among them orderNo, faceId, sign and nonce.
 */
package com.sellevik.social.entity.resp;

public class AuthInfoResp {

    public String appId;
    public String orderNo;
    public String faceId;
    public String licence;
    public String sign;
    public String nonce;
    public String version;
}
