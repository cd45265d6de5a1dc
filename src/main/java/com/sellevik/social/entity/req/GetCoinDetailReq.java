/*
 * Holds paging parameters: an index and a page count, stored as given with no range checks.
 */
package com.sellevik.social.entity.req;

public class GetCoinDetailReq {

    /**
     * index : 1
     * pageCount : 20
     */
    public int index;
    public int pageCount;

    public GetCoinDetailReq(int index, int pageCount) {
        this.index = index;
        this.pageCount = pageCount;
    }
}
