/*
 * Holds report text and the reported user's id; the constructor takes the content first, then the
 * id.
 */
package com.sellevik.social.entity.req;

public class ReportReq {
    public String reportContent;
    public String reportedUserId;

    public ReportReq(String reportContent, String reportedUserId) {
        this.reportContent = reportContent;
        this.reportedUserId = reportedUserId;
    }

}
