/*
 * Wraps the list of Moment records that CityFragment appends to or replaces its feed with.
 */
package com.sellevik.social.entity.resp;

import com.sellevik.social.entity.Moment;

import java.util.List;

public class HomeListResp {

    public List<Moment> records;
}
