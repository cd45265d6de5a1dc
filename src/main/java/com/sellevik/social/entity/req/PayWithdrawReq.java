/*
 * Collects seven fields: an amount kept as a String, bank name, card number, an int pay type,
 * phone number, real name and SMS code. All are stored as passed, with no parsing or validation,
 * so the amount's format is the caller's choice.
 */
package com.sellevik.social.entity.req;

public class PayWithdrawReq {

    /**
     * amount : 4
     * bankName : string
     * payType : 1
     * smsCode : 522201
     */
    public String amount;
    public String bankName;
    public String cardNo;
    public int payType;
    public String phoneNo;
    public String realName;
    public String smsCode;

    public PayWithdrawReq(String amount, String bankName, String cardNo, int payType, String phoneNo, String realName, String smsCode) {
        this.amount = amount;
        this.bankName = bankName;
        this.cardNo = cardNo;
        this.payType = payType;
        this.phoneNo = phoneNo;
        this.realName = realName;
        this.smsCode = smsCode;
    }
}
