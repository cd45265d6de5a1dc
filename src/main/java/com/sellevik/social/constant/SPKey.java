/*
 * Collects the string keys under which login data, tokens, consent and location flags, hobbies and
 * recipient lists are saved locally. Each key must stay unique and unchanged, or values written
 * earlier can no longer be found.
 */
package com.sellevik.social.constant;

public class SPKey {

    public static final String LOGIN_USER = "login_user";
    public static final String LOGIN_TOKEN = "login_token";
    public static final String RONG_YUN_TOKEN = "im_token";
    public static final String TENCENT_CLOUD_INFO = "tencent_info";
    public static final String LOGIN_PHONE = "login_phone";
    public static final String CAN_SEND_MSG_LIST = "user_id_list";
    public static final String IS_AGREE_OPEN_PERMISSION = "is_agree_open_permission";
    public static final String REFUSE_LOCATION_PERMISSION = "refuse_location_permission";
    public static final String LAST_CLEAR_DATE = "last_clear_date";
    public static final String LOCATION_INFO = "location";
    public static final String HOBBY_INFO = "hobby_info";
    public static final String SEND_GIFT_USER_LIST = "send_gift_user_list";

}
