/*
 * Its only field is reportContent, and it has no methods.
 */
package com.sellevik.social.entity.resp;

public class ReportResp {

    // 举报内容	reportContent
    public String reportContent;
}
