// Stands in for the IM kit's short-video module (no registry serves it); this stand-in records no video.
package io.rong.sight;

import io.rong.imkit.conversation.extension.IExtensionModule;

public class SightExtensionModule implements IExtensionModule {
}
