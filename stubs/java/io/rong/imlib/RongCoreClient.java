// Stands in for the IM library's core client (no registry serves it): connection status listeners.
package io.rong.imlib;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RongCoreClient {

    private static final Set<IRongCoreListener.ConnectionStatusListener> listeners = new CopyOnWriteArraySet<>();

    public static void addConnectionStatusListener(IRongCoreListener.ConnectionStatusListener listener) {
        listeners.add(listener);
    }

    static void notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        for (IRongCoreListener.ConnectionStatusListener l : listeners) l.onChanged(status);
    }
}
