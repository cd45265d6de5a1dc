// Stands in for the IM kit's notification settings (no registry serves it): the user's quiet hours, kept by IMServer.
package io.rong.imkit.notification;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;

public class RongNotificationManager {

    private static final RongNotificationManager instance = new RongNotificationManager();

    public static RongNotificationManager getInstance() {
        return instance;
    }

    public synchronized void setNotificationQuietHours(String startTime, int spanMinutes, RongIMClient.OperationCallback callback) {
        String user = IMServer.connectedUser();
        if (user == null) {
            IMServer.post(() -> callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        // Start time and span are stored unchecked, while the library rejects a span that is not
        // above 0 and under 1440 minutes.
        IMServer.setQuietHours(new Object[]{startTime, spanMinutes});
        IMServer.post(callback::onSuccess);
    }

    public synchronized void removeNotificationQuietHours(RongIMClient.OperationCallback callback) {
        String user = IMServer.connectedUser();
        if (user == null) {
            IMServer.post(() -> callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        IMServer.setQuietHours(null);
        IMServer.post(callback::onSuccess);
    }

    /** Without quiet hours: ("", 0). */
    public synchronized void getNotificationQuietHours(RongIMClient.GetNotificationQuietHoursCallback callback) {
        String user = IMServer.connectedUser();
        if (user == null) {
            IMServer.post(() -> callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED));
            return;
        }
        Object[] hours = IMServer.getQuietHours() != null ? IMServer.getQuietHours() : new Object[]{"", 0};
        IMServer.post(() -> callback.onSuccess((String) hours[0], (Integer) hours[1]));
    }
}
