/*
 * Bundles paging values (index, page count), a location (latitude, longitude, city) and an int
 * publish type with the inherited userId.
 */
package com.sellevik.social.entity.req;

public class HomeListReq extends BaseReq{

    /**
     * index : 0
     * latitude : 1
     * locationCity : 1
     * longitude : 1
     * pageCount : 0
     * publishType : 1
     * userId : 1
     */

    public int index;
    public double latitude;
    public String locationCity;
    public double longitude;
    public int pageCount;
    public int publishType;
    /**
     * Parameter order is index, latitude, longitude, city, pageCount, publishType, then userId
     * last; the two doubles and the two trailing ints can be swapped without a compile error.
     */
    public HomeListReq(int index, double latitude, double longitude, String locationCity, int pageCount, int publishType, String userId) {
        super(userId);
        this.index = index;
        this.latitude = latitude;
        this.locationCity = locationCity;
        this.longitude = longitude;
        this.pageCount = pageCount;
        this.publishType = publishType;
        this.userId = userId;
    }
}
