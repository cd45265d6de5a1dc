/*
 * Paged result of VisitorEntity items: records holds one page, alongside the current page number,
 * page size, total count and page count.
 */
package com.sellevik.social.entity.resp;

import java.util.List;

public class VisitorResp {

    public List<VisitorEntity>    records;

    public int current;

    public String countId;

    public Integer  maxLimit;

    public boolean optimizeCountSql;

    public int     pages;

    public boolean searchCount;

    public int size;

    public int total;


}
