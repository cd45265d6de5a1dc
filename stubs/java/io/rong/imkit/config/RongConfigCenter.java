// Stands in for the IM kit's configuration center (no registry serves it).
package io.rong.imkit.config;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.conversation.messgelist.provider.IMessageProvider;
import io.rong.imkit.conversation.messgelist.provider.ImageMessageItemProvider;
import io.rong.imkit.conversation.messgelist.provider.TextMessageItemProvider;

public class RongConfigCenter {

    private static final FeatureConfig featureConfig = new FeatureConfig();
    private static final ConversationListConfig conversationListConfig = new ConversationListConfig();
    private static final ConversationConfig conversationConfig = new ConversationConfig();

    public static FeatureConfig featureConfig() {
        return featureConfig;
    }

    public static ConversationListConfig conversationListConfig() {
        return conversationListConfig;
    }

    public static ConversationConfig conversationConfig() {
        return conversationConfig;
    }

    public static class FeatureConfig {
        /** Recall notices are not produced by this stand-in. */
        public boolean rc_wipe_out_notification_message;
        private GlideKitImageEngine kitImageEngine = new GlideKitImageEngine();

        /** This stand-in's conversation screen has no message quoting. */
        public void enableReference(boolean enabled) {
        }

        public void setKitImageEngine(GlideKitImageEngine engine) {
            kitImageEngine = engine;
        }

        public GlideKitImageEngine getKitImageEngine() {
            return kitImageEngine;
        }
    }

    /** Settings of the kit's own conversation list, which this stand-in does not offer (the app draws its own). */
    public static class ConversationListConfig {
        public void setDelayRefreshTime(int delayRefreshTime) {
        }

        public void setTopPriority(boolean topPriority) {
        }

        public void setCountPerPage(int countPerPage) {
        }
    }

    public static class ConversationConfig {
        private final List<IMessageProvider> providers = new ArrayList<>();

        ConversationConfig() {
            providers.add(new TextMessageItemProvider());
            providers.add(new ImageMessageItemProvider());
        }

        /** Puts provider in the place of the registered provider of class oldProviderClass. */
        public void replaceMessageProvider(Class<?> oldProviderClass, IMessageProvider provider) {
            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).getClass() == oldProviderClass) {
                    providers.set(i, provider);
                }
            }
        }

        /** The providers in order; the first that accepts a content draws it. */
        public List<IMessageProvider> getMessageProviders() {
            return providers;
        }

        /** The three settings below concern parts this stand-in's plain conversation screen does not have
         *  (sender names, the more-actions menu, its own delete menu). */
        public void setShowReceiverUserTitle(boolean show) {
        }

        public void setShowMoreClickAction(boolean show) {
        }

        public void setNeedDeleteRemoteMessage(boolean need) {
        }
    }
}
