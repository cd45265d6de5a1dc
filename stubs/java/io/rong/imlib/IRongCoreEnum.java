// Stands in for the IM library's core enums (no registry serves it).
package io.rong.imlib;

public interface IRongCoreEnum {

    enum PushNotificationLevel {
        PUSH_NOTIFICATION_LEVEL_DEFAULT, PUSH_NOTIFICATION_LEVEL_ALL_MESSAGE, PUSH_NOTIFICATION_LEVEL_BLOCKED
    }

    enum CoreErrorCode {
        NOT_CONNECTED
    }
}
