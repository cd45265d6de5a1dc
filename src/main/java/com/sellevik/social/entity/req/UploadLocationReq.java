/*
 * Holds a latitude and a longitude as doubles, plus a city name string.
 */
package com.sellevik.social.entity.req;

public class UploadLocationReq {

    /**
     * latitude : 0
     * locationCity : string
     * longitude : 0
     */
    public double latitude;
    public double longitude;
    public String locationCity;

    /**
     * Takes latitude first, then longitude, then city; the two doubles swap silently if reversed.
     */
    public UploadLocationReq(double latitude, double longitude, String locationCity) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationCity = locationCity;
    }
}
