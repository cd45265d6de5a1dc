// Stands in for the IM kit's text message provider (no registry serves it).
package io.rong.imkit.conversation.messgelist.provider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class TextMessageItemProvider implements IMessageProvider {

    @Override
    public boolean isItemViewType(MessageContent content) {
        return content instanceof TextMessage;
    }

    @Override
    public View createView(ViewGroup parent) {
        TextView textView = new TextView(parent.getContext());
        textView.setTextSize(15);
        return textView;
    }

    /**
     * Shows the raw text, while the kit's provider also renders emoji and clickable links.
     */
    @Override
    public void bindView(View view, Message message) {
        ((TextView) view).setText(((TextMessage) message.getContent()).getContent());
    }
}
