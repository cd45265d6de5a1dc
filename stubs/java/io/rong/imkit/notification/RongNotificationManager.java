// Stands in for the IM kit's notification settings (no registry serves it): the user's quiet hours.
package io.rong.imkit.notification;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;

public class RongNotificationManager {

    private static final RongNotificationManager instance = new RongNotificationManager();

    /** user id -> {start "HH:MM:SS", span in minutes} */
    private final Map<String, Object[]> quietHours = new HashMap<>();

    public static RongNotificationManager getInstance() {
        return instance;
    }

    public synchronized void setNotificationQuietHours(String startTime, int spanMinutes, RongIMClient.OperationCallback callback) {
        String user = IMServer.connectedUser();
        if (user == null) {
            IMServer.post(() -> callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        quietHours.put(user, new Object[]{startTime, spanMinutes});
        IMServer.post(callback::onSuccess);
    }

    public synchronized void removeNotificationQuietHours(RongIMClient.OperationCallback callback) {
        String user = IMServer.connectedUser();
        if (user == null) {
            IMServer.post(() -> callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        quietHours.remove(user);
        IMServer.post(callback::onSuccess);
    }

    /** Without quiet hours: ("", 0). */
    public synchronized void getNotificationQuietHours(RongIMClient.GetNotificationQuietHoursCallback callback) {
        String user = IMServer.connectedUser();
        if (user == null) {
            IMServer.post(() -> callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        Object[] hours = quietHours.containsKey(user) ? quietHours.get(user) : new Object[]{"", 0};
        IMServer.post(() -> callback.onSuccess((String) hours[0], (Integer) hours[1]));
    }
}
