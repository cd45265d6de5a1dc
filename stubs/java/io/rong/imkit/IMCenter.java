// Stands in for the IM kit's entry point (no registry serves it): connects to and sends through the
// in-memory io.rong.imlib.IMServer.
package io.rong.imkit;

import android.app.Application;

import io.rong.imlib.IMServer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.InitOption;
import io.rong.imlib.model.Message;

public class IMCenter {

    private static final IMCenter instance = new IMCenter();

    private MessageInterceptor messageInterceptor;

    /** The in-memory service needs no app key or setup. */
    public static void init(Application application, String appKey, InitOption option) {
    }

    public static IMCenter getInstance() {
        return instance;
    }

    /** Succeeds only for a token that IMServer.issueToken handed out; the session becomes that user's. */
    public void connect(String token, RongIMClient.ConnectCallback callback) {
        String userId = IMServer.connect(token);
        IMServer.post(() -> {
            if (userId == null) {
                callback.onError(RongIMClient.ConnectionErrorCode.TOKEN_INCORRECT);
            } else {
                callback.onDatabaseOpened(RongIMClient.DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
                callback.onSuccess(userId);
            }
        });
        if (userId != null) IMServer.receiveOffline();
    }

    public void disconnect() {
        IMServer.disconnect(false);
    }

    public void logout() {
        IMServer.disconnect(true);
    }

    public void setMessageInterceptor(MessageInterceptor messageInterceptor) {
        this.messageInterceptor = messageInterceptor;
    }

    public MessageInterceptor getMessageInterceptor() {
        return messageInterceptor;
    }

    /**
     * pushContent and pushData are ignored here; in the RongCloud SDK they supply the remote push
     * notification that a receiver who is offline gets.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // The interceptor runs on the caller's thread; true drops the message without any callback.
        if (messageInterceptor != null && messageInterceptor.interceptOnSendMessage(message)) {
            return;
        }
        if (IMServer.connectedUser() == null) {
            IMServer.post(() -> callback.onError(message, RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        IMServer.send(message);
        IMServer.post(() -> {
            callback.onAttached(message);
            callback.onSuccess(message);
        });
        if (messageInterceptor != null) {
            messageInterceptor.interceptOnSentMessage(message);
        }
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMediaMessageCallback callback) {
        // No media upload happens here, so the callback never receives onProgress or onCanceled;
        // the RongCloud SDK uploads the file first and reports its progress.
        sendMessage(message, pushContent, pushData, callback);
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        if (IMServer.user() == null) {
            callback.onFail(RongIMClient.ErrorCode.NOT_CONNECTED);
            return;
        }
        IMServer.deleteMessages(targetId);
        callback.onCallback(true);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        if (IMServer.user() == null) {
            callback.onFail(RongIMClient.ErrorCode.NOT_CONNECTED);
            return;
        }
        IMServer.removeConversation(targetId);
        callback.onCallback(true);
    }
}
