// Stands in for the IM kit's message interceptor (no registry serves it). Each method returns true to intercept.
package io.rong.imkit;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public interface MessageInterceptor {

    /** left: messages still to come in this batch; offline: it waited for the user's next connect. */
    boolean interceptReceivedMessage(Message message, int left, boolean hasPackage, boolean offline);

    /** Before sending; true drops the message. */
    boolean interceptOnSendMessage(Message message);

    /** After a successful send. */
    boolean interceptOnSentMessage(Message message);

    /** The insert interceptors are declared for the app's implementation; nothing here inserts messages. */
    boolean interceptOnInsertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                             MessageContent content, long sentTime);

    boolean interceptOnInsertOutgoingMessage(Conversation.ConversationType type, String targetId, Message.SentStatus sentStatus,
                                             MessageContent content, long sentTime, RongIMClient.ResultCallback<Message> callback);

    boolean interceptOnInsertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                             Message.ReceivedStatus receivedStatus, MessageContent content, long sentTime);
}
