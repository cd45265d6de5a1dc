// Stands in for the IM kit's extension module type (no registry serves it).
package io.rong.imkit.conversation.extension;

public interface IExtensionModule {
}
