// Stands in for the IM kit's input plugin type (no registry serves it).
package io.rong.imkit.conversation.extension.component.plugin;

public interface IPluginModule {
}
