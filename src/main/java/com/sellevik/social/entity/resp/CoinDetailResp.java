/*
 * Paged result of CoinDetailEntity items: records holds one page, alongside the current page
 * number, page size, total count and page count.
 */
package com.sellevik.social.entity.resp;

import com.sellevik.social.entity.CoinDetailEntity;

import java.util.List;

public class CoinDetailResp {
    public int current;

    public String countId;

    public Integer  maxLimit;

    public boolean optimizeCountSql;

    public int     pages;

    public List<CoinDetailEntity>   records;

    public boolean searchCount;

    public int size;

    public int total;
}
