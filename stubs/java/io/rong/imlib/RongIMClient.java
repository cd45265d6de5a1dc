// Stands in for the IM library's client (no registry serves it): reads the in-memory IMServer store.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imlib.model.Conversation;

public class RongIMClient {

    private static final RongIMClient instance = new RongIMClient();

    public static RongIMClient getInstance() {
        return instance;
    }

    /**
     * The type argument is ignored in this stub, which finds the conversation by targetId alone,
     * while the library picks a conversation by both its type and its target id.
     */
    public void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        if (IMServer.user() == null) {
            callback.onFail(ErrorCode.NOT_CONNECTED);
            return;
        }
        callback.onCallback(IMServer.conversation(targetId));
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        if (IMServer.user() == null) {
            callback.onFail(ErrorCode.NOT_CONNECTED);
            return;
        }
        callback.onCallback(IMServer.conversations());
    }

    /** count conversations of the given types older than timeStamp (0: from the newest). */
    public void getConversationListByPage(ResultCallback<List<Conversation>> callback, long timeStamp, int count, Conversation.ConversationType... types) {
        if (IMServer.user() == null) {
            callback.onFail(ErrorCode.NOT_CONNECTED);
            return;
        }
        List<Conversation> page = new ArrayList<>();
        for (Conversation c : IMServer.conversations()) {
            if (page.size() < count && (timeStamp == 0 || c.getSentTime() < timeStamp)
                    && Arrays.asList(types).contains(c.getConversationType())) {
                page.add(c);
            }
        }
        callback.onCallback(page);
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        if (IMServer.user() == null) {
            callback.onFail(ErrorCode.NOT_CONNECTED);
            return;
        }
        callback.onCallback(IMServer.totalUnread());
    }

    /** Results arrive on the main thread. */
    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode e);

        public void onCallback(T t) {
            IMServer.post(() -> onSuccess(t));
        }

        public void onFail(ErrorCode e) {
            IMServer.post(() -> onError(e));
        }
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class GetNotificationQuietHoursCallback {
        public abstract void onSuccess(String startTime, int spanMinutes);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        public abstract void onDatabaseOpened(DatabaseOpenStatus code);

        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode e);
    }

    public enum ErrorCode {
        NOT_CONNECTED("IM 未连接");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum ConnectionErrorCode {
        TOKEN_INCORRECT
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }
}
