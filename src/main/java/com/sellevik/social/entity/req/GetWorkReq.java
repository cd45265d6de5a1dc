/*
 * Adds paging fields, an index and a page count, to the inherited userId; both are stored without
 * checks.
 */
package com.sellevik.social.entity.req;

public class GetWorkReq extends BaseReq{

    /**
     * index : 1
     * pageCount : 10
     */
    public int index;
    public int pageCount;

    public GetWorkReq(String userId, int index, int pageCount) {
        super(userId);
        this.index = index;
        this.pageCount = pageCount;
    }
}
