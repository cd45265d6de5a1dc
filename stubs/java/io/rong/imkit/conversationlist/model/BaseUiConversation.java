// Stands in for the IM kit's conversation-list item type (no registry serves it); used as a type only.
package io.rong.imkit.conversationlist.model;

public class BaseUiConversation {
}
