/*
 * Connects the app to the RongCloud IM kit and controls which chat messages may go out. init
 * configures the kit, swaps in the app's image message provider, user-info provider,
 * conversation-list listener, conversation screen and plugin filter, and installs a message
 * interceptor; getTokenAndConnect then obtains a token, from the SPManager cache or the server,
 * and connects. The interceptor does most of the work: outgoing messages are blocked without
 * real-name auth, gift messages (those with a JSON extra) are charged through a blocking server
 * call, and other messages pass only if the target is on a per-day allow-list stored under
 * user_id_list or the server approves them. Incoming messages from the system id feed the gift
 * marquee, offline messages are gathered into one batch event, and online messages raise EventBus
 * events. IMCenter.init inside init must have run before any connect, chat or interceptor path is
 * used.
 */
package com.sellevik.social.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.sellevik.social.GiftMarqueeManager;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.entity.GiftEntity;
import com.sellevik.social.entity.IMEntity;
import com.sellevik.social.entity.event.ReceiveMsgBatchEvent;
import com.sellevik.social.entity.event.RefreshUnreadEvent;
import com.sellevik.social.entity.event.SendOrReceiveMsgEvent;
import com.sellevik.social.entity.req.AddSendListReq;
import com.sellevik.social.entity.req.CheckUserReq;
import com.sellevik.social.entity.req.GetUserInfoReq;
import com.sellevik.social.entity.req.ImTokenReq;
import com.sellevik.social.entity.req.SendGiftReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.message.ChatActivity;
import com.sellevik.social.message.MImageMessageItemProvider;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;
import com.tencent.cos.xml.utils.StringUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.IMCenter;
import io.rong.imkit.MessageInterceptor;
import io.rong.imkit.RongIM;
import io.rong.imkit.config.ConversationListBehaviorListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.extension.DefaultExtensionConfig;
import io.rong.imkit.conversation.extension.RongExtensionManager;
import io.rong.imkit.conversation.extension.component.plugin.FilePlugin;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.messgelist.provider.ImageMessageItemProvider;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.InitOption;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;
import io.rong.sight.SightExtensionModule;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

/**
 * One shared instance, reached through getInstance, holds the offline-batch state that the receive
 * interceptor keeps between calls.
 */
public class IMManager {

    /**
     * Messages from this sender are always consumed by the receive interceptor, and their
     * conversation is removed after each live one.
     */
    public static final String IM_SYSTEM_ID = "10000";  //系统消息的融云用户id，用于礼物飘屏显示的过滤

    private static final String TAG = "IMManager";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static IMManager manager;

    //标记当前是否正在处理离线消息
    private boolean isProcessingOfflineMsg = false;
    //用于记录离线消息中的发送者列表
    private List<String> offlineSenderList = new ArrayList<>();

    /**
     * Returns the same object on every call after the first.
     */
    public static IMManager getInstance() {
        if (manager == null) {
            manager = new IMManager();
        }
        return manager;
    }

    /**
     * Calls IMCenter.init first and only then configures the kit. It applies the kit settings,
     * replaces the image message provider with MImageMessageItemProvider, registers the user-info
     * provider, the conversation-list listener and the message interceptor, routes conversation
     * screens to ChatActivity and installs the plugin filter.
     */
    public void init(MyApplication application) {

        // Default InitOption with no custom settings.
        IMCenter.init(application, "YOUR_RONG_APP_KEY", new InitOption.Builder().build());

        setConfig();

        RongConfigCenter.conversationConfig().replaceMessageProvider(ImageMessageItemProvider.class,
                new MImageMessageItemProvider());

        setUserInfoProvider();

        setCvsListListener();

        initInterceptor(application);

        //自定义会话Activity
        RouteUtils.registerActivity(RouteUtils.RongActivityType.ConversationActivity, ChatActivity.class);

        RongExtensionManager.getInstance().setExtensionConfig(new MyExtensionConfig());

    }

    /**
     * 从服务端或本地缓存获取token并连接
     *
     * @param force 是否强制请求网络
     */
    public synchronized void getTokenAndConnect(boolean force) {
        //设置融云链接的监听，
        setIMStatusListener();

        // A cached token is reused unless force is set or none is stored; one the service refuses
        // is replaced by a fresh token. A fresh token is saved before connecting.
        String token = SPManager.getInstance(MyApplication.getContext()).getString(SPKey.RONG_YUN_TOKEN, "");
        // Example: on a first login the stored token is empty, so getImToken fetches one, saves it
        // and connects with cached=false. On a later launch the saved token is tried with
        // cached=true.
        if (force || StringUtils.isEmpty(token)) {
            getImToken();
        } else {
            connect(token, true);
        }
    }

    /**
     * Writes the logged-in user's id, nickname and avatar into the kit's user-info cache. It
     * returns early when the nickname is empty, leaving the cache as it was. connect calls this
     * after each successful connection.
     */
    public void updateUserInfo(){

        MyUserInfo userInfo = LoginManager.getUserInfo();
        if(TextUtils.isEmpty(userInfo.nickName)) return;
        UserInfo myIMInfo = new UserInfo(userInfo.userId,
                userInfo.nickName, Uri.parse(userInfo.headImg));
        RongUserInfoManager.getInstance().refreshUserInfoCache(myIMInfo); //更新当前用户的个人信息

    }

    /**
     * The kit asks this provider about users it has no info for. The provider returns null at once
     * and starts an asynchronous server lookup; when that lookup succeeds, getUserInfoById
     * refreshes the kit cache. The true flag asks the kit to cache the info it receives.
     */
    public void setUserInfoProvider() {

        //设置用户信息提供者。
        RongUserInfoManager.getInstance().setUserInfoProvider(new UserDataProvider.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String userId) {
                getUserInfoById(userId);
                // Null tells the kit that no info is available yet. The real value arrives later
                // through refreshUserInfoCache.
                return null;
            }
        }, true);

    }

    /**
     * Posts the user id to the server and, on success, stores the returned id, nickname and avatar
     * in the kit cache. Failures are ignored and leave the cache unchanged.
     */
    private void getUserInfoById(String userId) {

        String url = "https://api.example/homeboard/user/manager/getUserInfoByUserId";

        OkHttpManager.getInstance().postJson(url, new GetUserInfoReq(userId), MyUserInfo.class, new OkHttpManager.ApiCallback<MyUserInfo>() {

            @Override
            public void onSuccess(MyUserInfo model) {
                UserInfo myIMInfo = new UserInfo(model.userId,
                        model.nickName, Uri.parse(model.headImg));
                RongUserInfoManager.getInstance().refreshUserInfoCache(myIMInfo);
            }

            @Override
            public void onFailure(ApiError error) {
            }

        });
    }

    /**
     * Requests a new token for the logged-in user, sending the id and nickname as a JSON string
     * inside ImTokenReq. Failures do nothing, so no connection is attempted.
     */
    private void getImToken() {

        String baseUrl = "https://api.example/homeboard/im/manager/getImTokenByUserId";

        MyUserInfo userInfo = LoginManager.getUserInfo();
        IMEntity imEntity = new IMEntity(userInfo.userId, userInfo.nickName);
        String strParams = GsonUtils.toJson(imEntity);

        OkHttpManager.getInstance().postJson(baseUrl, new ImTokenReq(strParams), String.class, new OkHttpManager.ApiCallback<String>() {

            @Override
            public void onSuccess(String token) {
                // The token is saved before connecting, so the next getTokenAndConnect without
                // force reuses it.
                SPManager.getInstance(MyApplication.getContext()).putString(SPKey.RONG_YUN_TOKEN, token);
                // cached=false stops the retry in connect's onError. As a result, one
                // getTokenAndConnect call fetches a token from the server at most once.
                connect(token, false);
            }

            @Override
            public void onFailure(ApiError error) {
            }

        });
    }

    /**
     * @param cached whether the token came from the local cache; a cached token the service
     *               refuses (e.g. expired) is replaced once by a fresh one from the server
     */
    private void connect(String token, boolean cached) {
        // 使用token建立与融云服务器的连接
        IMCenter.getInstance().connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus code) {

            }

            @Override
            public void onSuccess(String s) {
                //更新本地缓存的个人用户信息
                updateUserInfo();

                LogUtils.d(TAG, "connect onSuccess");
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode e) {
                LogUtils.e(TAG, "connect onError code == " + e);
                // Only a cached token triggers a refetch. A token that was just fetched and then
                // refused is only logged, which prevents a loop between connect and getImToken.
                if (cached) {
                    getImToken();
                }
            }
        });
    }

    /**
     * 退出登录
     */
    public void disconnect() {
        // Disconnects first, then logs out of the kit session. The token cached in SPManager is
        // left as it is, so a later getTokenAndConnect without force reuses it.
        IMCenter.getInstance().disconnect();
        IMCenter.getInstance().logout();
    }

    /**
     * 融云IM连接状态监听
     */
    private IRongCoreListener.ConnectionStatusListener connectionStatusListener = new IRongCoreListener.ConnectionStatusListener() {
        @Override
        public void onChanged(ConnectionStatus status) {
        }
    };

    /**
     * getTokenAndConnect calls this at the start of every connect attempt, passing the same
     * listener instance each time.
     */
    public void setIMStatusListener() {
        RongCoreClient.addConnectionStatusListener(connectionStatusListener);
    }

    /**
     * 启动聊天详情页
     */
    public void startChat(Context context, String imId) {

        // Opens ChatActivity directly for a private conversation. The extras carry the lowercase
        // type name, the target id and the emoji flag under the keys the kit's conversation screen
        // reads.
        Intent intent = new Intent(context, ChatActivity.class);
        /**
         * 设置会话的类型，如单聊、群组
         */
        intent.putExtra("ConversationType", Conversation.ConversationType.PRIVATE.getName().toLowerCase());

        /**
         * 会话 Activity 对应的 Intent extra key 为 "targetId" 的数据。
         * 会话的 id, 例：单聊中的对方用户 id 或 群聊中的 群组id
         */
        intent.putExtra("targetId", imId);
        /**
         * 是否禁用系统表情。
         */
        intent.putExtra("disableSystemEmoji", false);
        context.startActivity(intent);
    }

    /**
     * 删除会话中的历史消息
     *
     * @param imId 会话id
     */
    public void deleteMessageById(Context context, String imId) {

        LogUtils.d(TAG, "deleteMessageById onStart targetId == " + imId);

        Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;
        // Deletes the messages of the private conversation with imId. The conversation entry
        // itself is removed only by removeCvs.
        IMCenter.getInstance().deleteMessages(conversationType, imId, new RongIMClient.ResultCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean b) {
                LogUtils.d(TAG, "deleteMessageById onSuccess");
                // The toast appears only on success; errors are only logged.
                ToastUtils.showShort(context, com.sellevik.social.R.string.clear_message_record_success);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                LogUtils.e(TAG, "deleteMessageById onError code == " + e);
            }
        });

    }

    /**
     * Applies global kit settings once from init. The image engine set here serves portraits both
     * in the conversation list and on the conversation page, each drawn with a circular crop.
     */
    public void setConfig() {

        /*
        关闭消息的引用功能
         */
        RongConfigCenter.featureConfig().enableReference(false);

        // 修改会话列表刷新的间隔
        RongConfigCenter.conversationListConfig().setDelayRefreshTime(1000);

        // Turns off the kit's top-priority option for the conversation list.
        RongConfigCenter.conversationListConfig().setTopPriority(false);

        /*
        设置会话列表每页数据的条目数：传入0或负值为不做限制，分页取回当前账号所有会话。传入1或1以上的数值，则按照设置的数值分页查询，每页查询对应数量的会话条目。
         */
        RongConfigCenter.conversationListConfig().setCountPerPage(100);

        // 会话列表中显示圆形头像
        RongConfigCenter.featureConfig().setKitImageEngine(new GlideKitImageEngine() {
            @Override
            public void loadConversationListPortrait(Context context, String url, ImageView imageView, Conversation model) {
                Glide.with(context)
                        .load(url)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop())) // 圆形头像
                        .into(imageView);
            }

            // 会话页面中显示圆形头像（与会话列表共用一个引擎，再设一个会替换它）
            @Override
            public void loadConversationPortrait(Context context, String url, ImageView imageView, Message model) {
                // 从网络获取图片
                Glide.with(context)
                        .load(url)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop())) // 圆形头像
                        .into(imageView);
            }
        });

        RongConfigCenter.conversationConfig().setShowReceiverUserTitle(false);

        RongConfigCenter.conversationConfig().setShowMoreClickAction(true);

        RongConfigCenter.featureConfig().rc_wipe_out_notification_message = true;

        // 注册小视频模块
        RongExtensionManager.getInstance().registerExtensionModule(new SightExtensionModule());

        // 删除消息时同时删除远端消息
        RongConfigCenter.conversationConfig().setNeedDeleteRemoteMessage(true);

    }

    private void sendGiftAddList(String oldStr, String id) {

        String url = "https://api.example/homeboard/chat/RecordsForever/addForeverChatUser";

        // Registers id on the server as a lasting chat partner. The local send_gift_user_list is
        // updated only after the server accepts; on failure it is left unchanged.
        OkHttpManager.getInstance().postJson(url, new AddSendListReq(id), String.class, new OkHttpManager.ApiCallback<String>() {

            @Override
            public void onSuccess(String dataStr) {
                // The empty check avoids a leading comma. oldStr "a,b" with id "c" stores "a,b,c",
                // while an empty oldStr stores just "c". Unlike user_id_list, this list is not
                // reset by clearUserIdsIfNewDay.
                if (TextUtils.isEmpty(oldStr))
                    SPManager.getInstance(MyApplication.getContext()).putString("send_gift_user_list", id);
                else {
                    SPManager.getInstance(MyApplication.getContext()).putString("send_gift_user_list", oldStr + "," + id);
                }

                LogUtils.d(TAG, "sendGiftAddList onSuccess");
            }

            @Override
            public void onFailure(ApiError error) {
                LogUtils.d(TAG, "sendGiftAddList onFailure == " + error.getMessage());
            }

        });


    }


    /**
     * 发送礼物
     *
     * @param friendId 接收礼物的用户id
     * @param giftCoin 本次发送金额
     * @return 是否发送成功
     */
    private boolean sendGift(Context context, String friendId, double giftCoin) {

        // Charges giftCoin for a gift to friendId. The request runs on a new thread while the
        // caller blocks on a latch for up to 15 s, so interceptOnSendMessage gets a synchronous
        // yes or no.
        String baseUrl = "https://api.example/homeboard/coin/flow/updateCoinFlow";

        final String error_timeout = "请求超时";

        // The count of one is released in finally, so the wait ends even when the request throws.
        final CountDownLatch latch = new CountDownLatch(1);
        // Carries the result from the worker thread. It stays null if the request threw or had not
        // finished within the wait.
        final AtomicReference<OkHttpManager.ApiResult<String>> resultHolder = new AtomicReference<>();

        new Thread(() ->
        {
            try {
                OkHttpManager.ApiResult<String> result = OkHttpManager.getInstance()
                        .postJsonSync(baseUrl, new SendGiftReq(friendId, giftCoin), String.class);
                resultHolder.set(result);
            } finally {
                latch.countDown();
            }
        }).start();

        try {
            // The return value of await is not checked. On a timeout the holder is still null, so
            // the failure branch below shows the timeout text.
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            //等待被中断
            ToastUtils.showShort(context, error_timeout);
            // An interrupted wait counts as a failed gift, so the caller blocks the message.
            return false;
        }

        //接口请求成功
        if (resultHolder.get() != null && resultHolder.get().isSuccess()) {

            // The receiver joins today's allow-list, read after the daily reset, so later
            // messages today skip the server check. For example, "a" plus "b" becomes "a,b".
            clearUserIdsIfNewDay(context);
            String allowIds = SPManager.getInstance(context).getString("user_id_list", "");
            if (TextUtils.isEmpty(allowIds))
                SPManager.getInstance(context).putString("user_id_list", friendId);
            else {
                SPManager.getInstance(context).putString("user_id_list", allowIds + "," + friendId);
            }

            //扣减金币
            MyUserInfo userInfo = LoginManager.getUserInfo();
            // Both local balances drop by the full gift amount. For example, chargeCoin 50 and
            // goldCoin 80 with a 10-coin gift become 40 and 70, and the result is saved through
            // LoginManager.
            userInfo.chargeCoin = userInfo.chargeCoin - giftCoin;
            userInfo.goldCoin = userInfo.goldCoin - giftCoin;
            LoginManager.saveUserInfo(userInfo);

            return true;
        } else {//请求失败
            //弹窗提示
            ToastUtils.showShort(context, resultHolder.get() != null ? resultHolder.get().getError().getMessage() : error_timeout);
            return false;
        }
    }

    /**
     * 删除会话(清空历史消息需另外调用)
     *
     * @param imId 会话id
     */
    public void removeCvs(String imId) {
        Conversation.ConversationType conversationType = Conversation.ConversationType.PRIVATE;

        // Used by the receive interceptor to hide the system sender's conversation after each live
        // system message.
        IMCenter.getInstance().removeConversation(conversationType, imId, new RongIMClient.ResultCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean aBoolean) {
                LogUtils.d(TAG, "removeConversation onSuccess");
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                LogUtils.d(TAG, "removeConversation onFailure == " + errorCode.getMessage());
            }
        });
    }

    /**
     * 拦截 IMCenter 消息的发送和接收
     */
    private void initInterceptor(Context context) {
        IMCenter.getInstance().setMessageInterceptor(new MessageInterceptor() {
            /**
             * 消息发送成功后清空其消息配置
             * @param message 已发送的消息
             */
            @Override
            public boolean interceptOnSentMessage(Message message) {
                // The sent message's config is set to null before it is handed back; returning
                // false lets the kit carry on as usual.
                if (message != null) {
                    message.setMessageConfig(null);
                }
                return false;
            }


            /**
             * 拦截接收到的消息
             * @param message 接收的消息
             * @param left 还剩多少条消息没有处理
             * @param hasPackage
             * @param offline 消息是否为离线消息
             * @return 是否把该消息拦截
             */
            @Override
            public boolean interceptReceivedMessage(Message message, int left, boolean hasPackage, boolean offline) {

                //判断是否来自融云的系统消息id
                if (TextUtils.equals(message.getSenderUserId(), IM_SYSTEM_ID)) {
                    //离线的系统消息不加入礼物飘屏
                    if (!offline) {
                        // Live system messages must carry a TextMessage, because the content is
                        // cast to one. Its text is queued on the gift marquee.
                        GiftMarqueeManager.getInstance(context).addGiftToQueue(((TextMessage) message.getContent()).getContent());
                        //隐藏系统消息的会话，使其不在会话列表中显示
                        removeCvs(IM_SYSTEM_ID);
                    }

                    // Returning true ends handling of every system message, online or offline, so
                    // none of them reaches the batch logic or the unread refresh below.
                    return true;
                }

                // Offline messages arrive one at a time while left counts down. Their senders are
                // collected without duplicates. Example: offline messages from A, B, A with left
                // 2, 1, 0 produce one batch event listing [A, B].
                if (offline) {//离线消息
                    //标记正在处理离线消息
                    isProcessingOfflineMsg = true;

                    String senderId = message.getSenderUserId();
                    //对获取的最近联系人做去重处理
                    if (!offlineSenderList.contains(senderId)) {
                        offlineSenderList.add(senderId);
                    }

                } else {//收到的在线消息
                    //通知收到了对方的消息
                    EventBus.getDefault().post(new SendOrReceiveMsgEvent(message.getSenderUserId(), false));
                }

                // left == 0 marks the last message of a delivery. The flag means the batch is
                // flushed and reset only if offline messages were seen; an online message with
                // left 0 posts nothing here.
                if (left == 0 && isProcessingOfflineMsg) {
                    if (!offlineSenderList.isEmpty()) {
                        // A copy is posted so that clearing offlineSenderList right after does not
                        // empty the list the subscribers receive.
                        EventBus.getDefault().post(new ReceiveMsgBatchEvent(new ArrayList<>(offlineSenderList)));
                    }

                    isProcessingOfflineMsg = false;
                    offlineSenderList.clear();
                }

                // Every non-system message, online or offline, triggers an unread-count refresh;
                // returning false lets the kit process the message normally.
                EventBus.getDefault().post(new RefreshUnreadEvent());
                return false;
            }

            /**
             * 拦截发送即将出去的消息
             * @param message 发送即将出去的消息
             * @return 是否把该消息直接丢弃终止发送
             */
            @Override
            public boolean interceptOnSendMessage(Message message) {
                // Returning true blocks the message. The checks run in order: real-name auth, then
                // gift messages (non-empty extra) charged through sendGift, then the daily
                // allow-list in user_id_list, then a blocking server check whose approval adds the
                // target to that list.
                final String error_timeout = "请求超时";
                String targetId = message.getTargetId();

                //如果当前不是实名认证的状态，拦截消息发送，并弹窗提示
                if (!LoginManager.isAuth()) {
                    ToastUtils.showShort(context, com.sellevik.social.R.string.need_real_auth);
                    return true;
                }

                String extra = message.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    // A non-empty extra marks a gift message; only its giftCoin is used here.
                    GiftEntity giftEntity = GsonUtils.fromJson(message.getExtra(), GiftEntity.class);
                    // The gift list is read before sendGift so that sendGiftAddList receives the
                    // list as it was and appends targetId to it.
                    String userIds = SPManager.getInstance(context).getString("send_gift_user_list", "");
                    boolean sendGiftResult = sendGift(context, targetId, giftEntity.giftCoin);

                    if (sendGiftResult) {
                        // Splitting an empty string gives [""], so an empty list never matches a
                        // real id.
                        final String[] idsArr = userIds.split(",");
                        // Only targets not yet on the gift list trigger the server registration,
                        // so repeat gifts to the same user skip it.
                        if (!Arrays.asList(idsArr).contains(targetId)) {
                            sendGiftAddList(userIds, targetId);
                        }

                        postSendEvent(targetId, true);

                        //允许消息的发送
                        return false;
                    } else {
                        //拦截消息的发送
                        return true;
                    }
                }

                // Resetting before the read ensures a list left from an earlier day is never used.
                clearUserIdsIfNewDay(context);

                //判断当前用户是否发送过消息
                //先从缓存中获取发送过消息的用户列表
                String userIds = SPManager.getInstance(context).getString("user_id_list", "");

                LogUtils.d(TAG, "当前发送消息的用户：" + targetId);
                LogUtils.d(TAG, "允许发送消息的用户：" + userIds);

                // Example: "a,b" splits into ["a", "b"], so target "b" passes without any server
                // call.
                final String[] idsArr = userIds.split(",");
                //如果本地缓存中就存在这个用户，直接允许发送消息
                if (Arrays.asList(idsArr).contains(targetId)) {
                    postSendEvent(targetId, true);
                    //允许发送消息，不拦截消息的发送
                    return false;
                }

                // Uses the same latch and holder pattern as sendGift, with a 15 s wait. A timeout
                // leaves the holder null and leads to the failure branch.
                final CountDownLatch latch = new CountDownLatch(1);
                final AtomicReference<OkHttpManager.ApiResult<Boolean>> resultHolder = new AtomicReference<>();

                new Thread(() ->
                {
                    try {

                        //本地列表中不存在该用户，向服务端检查是否允许发送
                        Type type = new TypeToken<Boolean>() {
                        }.getType();

                        String baseUrl = "https://api.example/homeboard/chat/record/checkRecordStatus";

                        //是否拦截发送的消息
                        OkHttpManager.ApiResult<Boolean> result = OkHttpManager.getInstance()
                                .postJsonSync(baseUrl, new CheckUserReq(LoginManager.getUserInfo().userId, message.getTargetId()), type);

                        resultHolder.set(result);
                    } finally {
                        latch.countDown();
                    }
                }).start();

                // An interrupted wait blocks the message and shows the timeout text.
                try {
                    latch.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    //等待被中断
                    ToastUtils.showShort(context, error_timeout);
                    return true;
                }

                //接口请求成功
                if (resultHolder.get() != null && resultHolder.get().isSuccess()) {
                    boolean data = resultHolder.get().getData();
                    // On approval the target is appended, so later messages to it today pass the
                    // local check without a server call. userIds was read after the daily reset;
                    // for example, "a" with target "c" becomes "a,c".
                    if (data) {
                        // The empty check keeps the stored list free of a leading comma.
                        if (TextUtils.isEmpty(userIds)) {
                            SPManager.getInstance(context).putString("user_id_list", targetId);
                        } else {
                            SPManager.getInstance(context).putString("user_id_list", userIds + "," + targetId);
                        }

                        //通知消息已发送
                        postSendEvent(targetId, true);

                        //允许发送消息，不拦截消息的发送
                        return false;
                    } else {
                        //没有权限发送消息，弹窗提示并拦截消息
                        ToastUtils.showShort(context, com.sellevik.social.R.string.vip_limit);

                        //接口请求成功，并拦截消息
                        return true;
                    }
                } else {//请求失败
                    //弹窗提示
                    ToastUtils.showShort(context, resultHolder.get() != null ? resultHolder.get().getError().getMessage() : error_timeout);
                    //接口请求失败，并拦截消息
                    return true;
                }
            }

            /**
             * 开发者可以拦截数据库插入发送的消息内容
             * @param type        会话类型
             * @param targetId    目标会话 Id
             * @param sentStatus  消息的发送状态
             * @param content     消息的内容
             * @param sentTime    消息的发送时间
             * @param callback    调用的回调
             * @return 是否拦截，默认会调用数据库插入消息
             */
            @Override
            public boolean interceptOnInsertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus, MessageContent content, long sentTime, RongIMClient.ResultCallback<Message> callback) {
                // Only logs the target; returning false lets the kit insert the outgoing message
                // into its database.
                LogUtils.d(TAG, "当前发送消息的用户：" + targetId);
                return false;
            }

            /**
             * 开发者可以拦截数据库插入incoming接收的消息内容
             * @param type          会话类型
             * @param targetId      目标会话 Id
             * @param senderUserId  发送者 Id
             * @param sentStatus    消息的接收状态
             * @param content       消息的内容
             * @param sentTime      消息的发送时间
             * @return 是否拦截，默认会调用数据库插入消息
             */
            @Override
            public boolean interceptOnInsertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId, Message.ReceivedStatus sentStatus, MessageContent content, long sentTime) {
                // Only logs; returning false lets the kit insert the incoming message.
                LogUtils.d(TAG, "当前发送消息的用户：" + targetId);
                return false;
            }

            /**
             * 开发者可以拦截数据库插入发送的消息内容
             * @param type        会话类型
             * @param targetId    目标会话 Id
             * @param sentStatus  消息的发送状态
             * @param content     消息的内容
             * @param sentTime    消息的发送时间
             * @return 是否拦截，默认会调用数据库插入消息
             */
            @Override
            public boolean interceptOnInsertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus, MessageContent content, long sentTime) {
                // Returning false keeps the kit's default insertion of outgoing messages.
                return false;
            }

        });
    }


    /**
     * 在后台线程延迟300毫秒发送消息发送事件
     */
    private void postSendEvent(String targetId, boolean isSend) {
        // 创建并开启一个 HandlerThread
        HandlerThread handlerThread = new HandlerThread("GiftHandlerThread");
        // Each call starts its own HandlerThread, and the posted task quits that thread after
        // sending. EventBus delivers the event on this background thread to subscribers that use
        // the default thread mode.
        handlerThread.start();
        // 从 HandlerThread 获取 Looper
        Looper backgroundLooper = handlerThread.getLooper();
        // 创建 Handler
        Handler backgroundHandler = new Handler(backgroundLooper);
        // 在后台线程中执行延迟任务
        backgroundHandler.postDelayed(() -> {
            // 发送事件
            EventBus.getDefault().post(new SendOrReceiveMsgEvent(targetId, isSend));
            // 任务结束后退出 HandlerThread
            handlerThread.quit();
        }, 300);
    }

    /**
     * 判断是否是一天的第一次调用，每日首次调用会将CAN_SEND_MSG_LIST清空
     */
    private static void clearUserIdsIfNewDay(Context context) {

        // 获取当前日期并格式化为yyyyMMdd
        String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // 从SharedPreferences获取之前记录的最后一次调用日期
        String lastClearDate = SPManager.getInstance(context).getString("last_clear_date", "");

        // 如果当前日期与最后一次调用日期不同，则是新的一天
        if (!currentDate.equals(lastClearDate)) {
            // 清空CAN_SEND_MSG_LIST
            SPManager.getInstance(context).putString("user_id_list", "");
            // 更新最后一次调用日期
            SPManager.getInstance(context).putString("last_clear_date", currentDate);
            // Reached on the first call of each calendar day in the device's default time zone,
            // and on the very first call, while last_clear_date is still empty. Only user_id_list
            // is cleared; send_gift_user_list is untouched.
            LogUtils.d(TAG, "每日首次调用，已清空CAN_SEND_MSG_LIST");
        }

    }

    private void setCvsListListener() {

        // 会话列表头像点击进入聊天页
        RongIM.setConversationListBehaviorListener(new ConversationListBehaviorListener() {
            @Override
            public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId) {
                startChat(context, targetId);
                return false;
            }

            /*
            当返回 true 时，开发者需要自己处理点击事件；当返回 false 时，使用融云的默认处理
             */
            @Override
            public boolean onConversationClick(Context context, View view, BaseUiConversation baseUiConversation) {
                return false;
            }

            /*
            当返回 true 时，开发者需要自己处理点击事件；当返回 false 时，使用融云的默认处理
             */
            @Override
            public boolean onConversationLongClick(Context context, View view, BaseUiConversation baseUiConversation) {
                return false;
            }

            @Override
            public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String s) {
                return false;
            }
        });

    }

    /**
     * 获取会话列表
     */
    public void getCvsList() {

        // Fetches up to 20 private conversations, starting from timestamp 0, and only logs how
        // many came back. The list is not returned or stored.
        RongIMClient.getInstance().getConversationListByPage(new RongIMClient.ResultCallback<List<Conversation>>() {
            /**
             * 分页成功回调
             */
            @Override
            public void onSuccess(List<Conversation> conversations) {
                LogUtils.d(TAG, "==========" + conversations.size());
            }

            /**
             * 分页失败回调
             */
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        }, 0, 20, Conversation.ConversationType.PRIVATE);

    }

    /**
     * Extension config installed by init. It takes the kit's default plugins for a conversation
     * and removes every FilePlugin, so the file-sending entry is absent from the input panel.
     */
    public class MyExtensionConfig extends DefaultExtensionConfig {

        @Override
        public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType, String targetId) {
            List<IPluginModule> pluginModules = super.getPluginModules(conversationType, targetId);

            // Removing through the ListIterator allows the list to change during the loop without
            // a ConcurrentModificationException. The list returned by the superclass is edited in
            // place.
            ListIterator<IPluginModule> listIterator = pluginModules.listIterator();
            while (listIterator.hasNext()) {
                IPluginModule iPluginModule = listIterator.next();

                if (iPluginModule instanceof FilePlugin) {
                    listIterator.remove();
                }
            }

            return pluginModules;

        }

    }



}
