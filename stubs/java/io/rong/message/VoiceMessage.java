// Stands in for the IM library's VoiceMessage type (no registry serves it); the app only tests for it.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {
}
