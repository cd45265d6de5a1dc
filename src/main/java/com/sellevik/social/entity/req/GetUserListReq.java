/*
 * Holds a list of user ids plus one latitude and longitude pair.
 */
package com.sellevik.social.entity.req;

import java.util.List;

public class GetUserListReq {

    /**
     * latitude : 0
     * longitude : 0
     */

    public List<String> userIdList;
    public double latitude;
    public double longitude;

    public GetUserListReq(List<String> userIdList, double latitude, double longitude) {
        // The list is kept by reference, not copied, so the caller's later changes show here.
        this.userIdList = userIdList;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
