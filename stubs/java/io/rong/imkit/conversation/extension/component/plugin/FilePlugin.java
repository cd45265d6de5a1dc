// Stands in for the IM kit's send-a-file plugin (no registry serves it).
package io.rong.imkit.conversation.extension.component.plugin;

public class FilePlugin implements IPluginModule {
}
