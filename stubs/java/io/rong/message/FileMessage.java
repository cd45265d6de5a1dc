// Stands in for the IM library's FileMessage type (no registry serves it); the app only tests for it.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class FileMessage extends MessageContent {
}
