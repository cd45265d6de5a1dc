// Stands in for the IM library's per-message push config type (no registry serves it); no push here.
package io.rong.imlib.model;

public class MessageConfig {
}
