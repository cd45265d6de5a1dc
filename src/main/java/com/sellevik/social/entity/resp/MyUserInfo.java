/*
 * User profile data held in public fields, with helpers that turn integer flags into booleans and
 * the role code into a label.
 */
package com.sellevik.social.entity.resp;

public class MyUserInfo {

    public int checkUser;

    public int sex;

    public int disturbStatus;

    public String userId;

    public String realName;

    public int age;

    public Integer adminId;

    public int     score;

    // 是否关注对方 1 -> 已关注
    public int     isFollowed;

    public String  city;

    public String  wechat;

    public int     disable;

    public int     role;

    public String  alipay;

    public int     online;

    public String  createTime;

    public String  nickName;

    public String  password;

    public String  selfIntroduce;

    public String  headImg;


    public Integer alarmId;

    public double  giftCoin;

    public double  chargeCoin;

    public String  bankNum;

    public double goldCoin;

    public String  phone;

    public String  hobby;

    public int     isVip;

    public int visitNum;

    public String birthday;

    public String coverImg;

    public String idCard;

    public String  disableEndTime;

    public String  openId;

    public String position;

    public String loginTime;



    // 关注数量
    public int     focus ;
    // 粉丝数量
    public int     fan;
    // 好友数量
    public int     friendsNum;
    // 点赞数量
    public int    good;
    // 我的圈子发布数量
    public int myCircleNum;





    /**
     * Only nickName, phone and userId are printed, so fields such as password, idCard and bankNum
     * never appear in the output.
     */
    @Override
    public String toString() {
        return "User{" +
                ", nickName='" + nickName + '\'' +
                ", phone='" + phone + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }

    /**
     * True only when sex is 1; any other value, including the default 0, gives false.
     */
    public boolean isMale() {
        return sex == 1;
    }

    /**
     * The same 1-only test applied to isFollowed.
     */
    public boolean isFollow() {
        return isFollowed == 1;
    }

    /**
     * The method shares its name with the int field isVip, which Java allows; it is true only for
     * the value 1.
     */
    public boolean isVip() {
        return isVip == 1;
    }

    /**
     * Maps role 0, 1 and 2 to fixed Chinese labels; any other value, for example 3, falls through
     * the switch and returns the empty string.
     */
    public String getRoleStr() {
        String userRole = "";
        switch (role) {
            case 0:
                userRole = "普通用户";
                break;
            case 1:
                userRole = "主播";
                break;
            case 2:
                userRole = "cps代理";
                break;
        }

        return userRole;
    }
}
