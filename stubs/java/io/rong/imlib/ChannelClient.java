// Stands in for the IM library's channel client (no registry serves it): per-conversation notification level.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;

public class ChannelClient {

    private static final ChannelClient instance = new ChannelClient();

    public static ChannelClient getInstance() {
        return instance;
    }

    public void setConversationNotificationLevel(Conversation.ConversationType type, String targetId,
                                                 IRongCoreEnum.PushNotificationLevel level, IRongCoreCallback.OperationCallback callback) {
        if (IMServer.connectedUser() == null) {
            IMServer.post(() -> callback.onError(IRongCoreEnum.CoreErrorCode.NOT_CONNECTED));
            return;
        }
        // The level is kept per target id only and the conversation type is ignored, while the
        // library keeps it per type and target.
        IMServer.setLevel(targetId, level);
        IMServer.changed();
        IMServer.post(callback::onSuccess);
    }

    /** Only the default channel ("") exists here, so this is the conversation's level. */
    public void getConversationChannelNotificationLevel(Conversation.ConversationType type, String targetId, String channelId,
                                                        IRongCoreCallback.ResultCallback<IRongCoreEnum.PushNotificationLevel> callback) {
        if (IMServer.user() == null) {
            IMServer.post(() -> callback.onError(IRongCoreEnum.CoreErrorCode.NOT_CONNECTED));
            return;
        }
        IRongCoreEnum.PushNotificationLevel level = IMServer.getLevel(targetId);
        IMServer.post(() -> callback.onSuccess(level));
    }
}
