// Stands in for the IM kit's global listener registry (no registry serves it).
package io.rong.imkit;

import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.ConversationListBehaviorListener;

public class RongIM {

    private static ConversationClickListener conversationClickListener;

    public static void setConversationClickListener(ConversationClickListener listener) {
        conversationClickListener = listener;
    }

    public static ConversationClickListener getConversationClickListener() {
        return conversationClickListener;
    }

    /** Kept for the kit's own conversation list, which this stand-in does not offer (the app draws its own). */
    public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
    }
}
