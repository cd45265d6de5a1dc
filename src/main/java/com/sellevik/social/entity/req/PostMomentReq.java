/*
 * Holds a title, description, a jsonUrl string and a location (latitude, longitude, city) with the
 * inherited userId, plus an int id.
 */
package com.sellevik.social.entity.req;

public class PostMomentReq extends BaseReq {

    /**
     * description : string
     * jsonUrl : string
     * latitude : 0
     * locationCity : string
     * longitude : 0
     * title : string
     * userId : string
     */
    public String title;
    public String description;
    public String jsonUrl;
    public double latitude;
    public String locationCity;
    public double longitude;

    public int id;

    /**
     * userId comes first and id last; title, description and jsonUrl are all Strings, so the
     * compiler does not catch their order being mixed up, nor a swap of latitude and longitude.
     */
    public PostMomentReq(String userId, String title, String description, String jsonUrl, double latitude, double longitude, String locationCity, int id) {
        super(userId);
        this.title = title;
        this.description = description;
        this.jsonUrl = jsonUrl;
        this.latitude = latitude;
        this.locationCity = locationCity;
        this.longitude = longitude;
        this.id = id;
    }
}
