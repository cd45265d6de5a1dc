/*
 * Data holder for one account entry: user phone, account, real name, id, account type and card
 * name.
 */
package com.sellevik.social.entity.resp;

public class CashInfoResp {

    public String userPhone;
    public String userAccount;
    public String realName;
    public Integer id;
    public Integer accountType;
    public String cardName;
}
