/*
 * Bundles paging values (index, page count), a location (latitude, longitude, city) and a second
 * user id, otherUserId, with the inherited userId.
 */
package com.sellevik.social.entity.req;

public class MomentListReq extends BaseReq {

    /**
     * index : 0
     * latitude : 1
     * locationCity : 1
     * longitude : 1
     * pageCount : 0
     * userId : 1
     */

    public int index;
    public double latitude;
    public String locationCity;
    public double longitude;
    public int pageCount;
    public String otherUserId;

    /**
     * Parameter order is index, latitude, longitude, city, pageCount, otherUserId, then userId;
     * the two trailing Strings swap silently if reversed.
     */
    public MomentListReq(int index, double latitude, double longitude, String locationCity, int pageCount, String otherUserId, String userId) {
        super(userId);
        this.index = index;
        this.latitude = latitude;
        this.locationCity = locationCity;
        this.longitude = longitude;
        this.pageCount = pageCount;
        this.otherUserId = otherUserId;
        this.userId = userId;
    }
}
