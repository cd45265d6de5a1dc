// Stands in for the IM kit's message provider type (no registry serves it): draws one kind of message content
// in the conversation screen.
package io.rong.imkit.conversation.messgelist.provider;

import android.view.View;
import android.view.ViewGroup;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public interface IMessageProvider {

    boolean isItemViewType(MessageContent content);

    View createView(ViewGroup parent);

    void bindView(View view, Message message);
}
