// Stands in for the IM library's message content base type (no registry serves it).
package io.rong.imlib.model;

public abstract class MessageContent {
}
