/*
 * Holds a description, title and URL plus a location (latitude, longitude, city), together with
 * the inherited userId.
 */
package com.sellevik.social.entity.req;

public class PostDynamicReq extends BaseReq{

    /**
     * description : 1
     * latitude : 1
     * locationCity : 1
     * longitude : 1
     * title : 1
     * url : 1
     * userId : 1
     */
    public String description;
    public double latitude;
    public String locationCity;
    public double longitude;
    public String title;
    public String url;

    /**
     * Parameter order is description, title, url, userId, then latitude, longitude, city, which
     * differs from field order; the four leading Strings swap without a compile error.
     */
    public PostDynamicReq(String description, String title, String url, String userId, double latitude, double longitude, String locationCity) {
        super(userId);
        this.description = description;
        this.latitude = latitude;
        this.locationCity = locationCity;
        this.longitude = longitude;
        this.title = title;
        this.url = url;
    }
}
