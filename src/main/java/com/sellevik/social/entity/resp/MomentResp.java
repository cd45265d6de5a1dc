/*
 * Paged result of Moment items: records holds one page, alongside the current page number, page
 * size, total count and page count.
 */
package com.sellevik.social.entity.resp;

import com.sellevik.social.entity.Moment;

import java.util.List;

public class MomentResp {
    public int current;

    public String countId;

    public Integer  maxLimit;

    public boolean optimizeCountSql;

    public int     pages;

    public List<Moment>   records;

    public boolean searchCount;

    public int size;

    public int total;
}
