// Stands in for the IM kit's input-extension manager (no registry serves it). This stand-in's input bar is a
// text field with a send button and has no plugin panel, so the config and modules are not used.
package io.rong.imkit.conversation.extension;

public class RongExtensionManager {

    private static final RongExtensionManager instance = new RongExtensionManager();

    public static RongExtensionManager getInstance() {
        return instance;
    }

    public void setExtensionConfig(DefaultExtensionConfig extensionConfig) {
    }

    public void registerExtensionModule(IExtensionModule module) {
    }
}
