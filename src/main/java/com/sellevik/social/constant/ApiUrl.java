/*
 * Holds the server endpoints as string constants, each built by appending a path to one base URL,
 * so changing BASE_URL moves every request at once. They cover login and SMS, face verification,
 * profile and location, feeds and moments, follows, gifts and coins, payments and withdrawals, IM
 * tokens and policy pages. Because they are compile-time constants, Java inlines their values into
 * the classes that use them, so those classes must be recompiled after a change here.
 */
package com.sellevik.social.constant;

public class ApiUrl {
    /**
     * Ends in a slash, so each path appended below starts without one; for example BASE_URL plus
     * "user/manager/userLogin" yields the login endpoint under the homeboard root.
     */
    private static final String BASE_URL = "https://api.social-app.example/homeboard/";

    public static final String LOGIN = BASE_URL + "user/manager/userLogin";
    public static final String ONE_LOGIN = BASE_URL + "user/manager/oneKeyLogin";
    public static final String WECHAT_LOGIN = BASE_URL + "user/manager/wechatLogin";
    /**
     * The SMS verify, login, send and forgotten-password endpoints sit under the tencent/sms
     * group, not under user/manager.
     */
    public static final String SMS_CODE_VERIFY = BASE_URL + "tencent/sms/verifyCode";
    public static final String SMS_CODE_LOGIN = BASE_URL + "tencent/sms/smsCodeLogin";
    public static final String SEND_SMS = BASE_URL + "tencent/sms/sendSmsCode";
    public static final String SET_PASSWORD = BASE_URL + "user/manager/setPassword";
    public static final String SET_PASSWORD_FORGOT = BASE_URL + "tencent/sms/forgetPasswd";
    public static final String SET_USER_INFO = BASE_URL + "user/manager/setUserInfo";
    /**
     * Requests a face ID from the tencent/sdk group; UPLOAD_AUTH_RESULT then fetches the
     * face-verification result from the same group.
     */
    public static final String UPLOAD_USER_INFO = BASE_URL + "tencent/sdk/getFaceId";
    public static final String UPLOAD_AUTH_RESULT = BASE_URL + "tencent/sdk/getFaceVerifyResult";
    public static final String UPLOAD_LOCATION = BASE_URL + "user/manager/uploadUserLocation";
    public static final String DELETE_ACCOUNT = BASE_URL + "user/manager/userDestory";
    public static final String HOME_LIST = BASE_URL + "publish/manager/getHomePublishListByPage";
    public static final String GET_NEARBY_LIST = BASE_URL + "user/manager/getNearbyUsersByPage";
    public static final String GET_FOLLOW_LIST = BASE_URL + "follow/relationships/getFollowList";
    public static final String GET_FANS_LIST = BASE_URL + "follow/relationships/getFanList";
    public static final String GET_VISITOR_LIST = BASE_URL + "visit/records/getVisitListByPage";
    public static final String GET_HOBBY = BASE_URL + "hobbies/manager/getHobbyList";
    public static final String GET_USER_INFO = BASE_URL + "user/manager/getUserInfo";
    public static final String GET_USER_INFO_BY_ID = BASE_URL + "user/manager/getUserInfoByUserId";
    public static final String MOMENT_LIST = BASE_URL + "myCircle/manager/getCircleListByPage";
    public static final String MOMENT_DETAIL_BY_ID = BASE_URL + "myCircle/manager/getCircleDetailById";
    public static final String MOMENT_LIST_BY_ID = BASE_URL + "myCircle/manager/getMyCircleListByPage";
    /**
     * RECOMMENT_LIST points at the recommended-circle page listing, not at a comment action.
     */
    public static final String RECOMMENT_LIST = BASE_URL + "myCircle/manager/getRecommendCircleListByPage";
    public static final String MOMENT_POST = BASE_URL + "myCircle/manager/circlePublish";
    public static final String MOMENT_DELETE = BASE_URL + "myCircle/manager/deleteById";
    public static final String MOMENT_COMMENT = BASE_URL + "myCircle/comments/doComment";
    public static final String MOMENT_DO_LIKE = BASE_URL + "myCircle/likes/doLike";
    public static final String MOMENT_REVERT_LIKE = BASE_URL + "myCircle/likes/revertLike";
    public static final String GET_IM_TOKEN = BASE_URL + "im/manager/getImTokenByUserId";
    public static final String FOLLOW_USER = BASE_URL + "follow/relationships/doFollow";
    public static final String FOLLOW_CANCEL = BASE_URL + "follow/relationships/unFollow";
    /**
     * ADD_SEND_GIFT_LIST posts to the forever-chat-user path, while CHECK_USER_CHAT_STATUS reads
     * the chat record status.
     */
    public static final String ADD_SEND_GIFT_LIST = BASE_URL + "chat/RecordsForever/addForeverChatUser";
    public static final String CHECK_USER_CHAT_STATUS = BASE_URL + "chat/record/checkRecordStatus";
    public static final String DO_REPORT = BASE_URL + "report/manager/doReport";
    public static final String COIN_DETAIL_LIST = BASE_URL + "coin/flow/getCoinChargeList";
    public static final String COIN_GIFT_INCOME_LIST = BASE_URL + "withdrawal/manager/getGiftCoinDetailByPage";
    public static final String GET_GIFT_LIST = BASE_URL + "gift/sort/getGiftList";
    public static final String GET_FRIEND_LIST = BASE_URL + "follow/relationships/getFriendsListByUserId";
    /**
     * SEND_GIFT goes through the coin-flow update path rather than the gift group, so a gift is
     * sent as a coin flow.
     */
    public static final String SEND_GIFT = BASE_URL + "coin/flow/updateCoinFlow";
    public static final String GET_WITHDRAWAL_LIST = BASE_URL + "bank/list/getBankInfoList";
    public static final String GET_RECHARGE_LIST = BASE_URL + "charge/sort/getChargeList";
    public static final String PAY_PRE_ORDER = BASE_URL + "charge/order/preOrder";
    public static final String USER_WITHDRAWAL = BASE_URL + "withdrawal/manager/doWithDraw";
    public static final String DELETE_COMMENT = BASE_URL + "myCircle/comments/deleteComment";
    public static final String POST_DYNAMIC = BASE_URL + "publish/manager/homePublish";
    /**
     * Comments are read from the myCircle comments group, while PUBLISH_COMMENT writes to the
     * separate publish comments group.
     */
    public static final String GET_DYNAMIC_COMMENTS = BASE_URL + "myCircle/comments/getCommentListByPublishId";
    public static final String PUBLISH_COMMENT = BASE_URL + "publish/comments/doComment";
    public static final String GET_USERINFO_LIST = BASE_URL + "request/records/getOnlineInfoByUserIds";
    public static final String GET_SERVICE = BASE_URL + "service/guidline/obtainHtmlFile";

    /**
     * Fetches a temporary STS token from the tencent/sdk group.
     */
    public static final String GET_TENCENT_TOKEN = BASE_URL + "tencent/sdk/getStsToken";
    /**
     * WeChat and Alipay each have their own endpoint for confirming a payment result.
     */
    public static final String PAY_RESULT_CONFIRM = BASE_URL + "wechat/pay/wechatConfirmPay";
    public static final String ALIPAY_RESULT_CONFIRM = BASE_URL + "/alipay/order/aliPayConfirmPay";
    /**
     * These three point at static HTML pages in the guidline folder rather than at API actions.
     */
    public static final String PRIVACY_POLICY_DEBUG = BASE_URL + "service/guidline/PrivacyPolicy.html";
    public static final String SERVICE_AGREEMENT_DEBUG = BASE_URL + "service/guidline/ServiceAgreement.html";
    public static final String RECHARGE_PROTOCOL_DEBUG = BASE_URL + "service/guidline/ChargePolicy.html";


}
