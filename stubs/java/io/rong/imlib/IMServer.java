// Stands in for the IM cloud service and the IM library's local store (no registry serves them):
// an in-memory IM service for this JVM. The backend stand-in calls issueToken and deliver.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.rong.imkit.IMCenter;
import io.rong.imkit.MessageInterceptor;
import io.rong.imkit.userinfo.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class IMServer {

    private static class Conv {
        final List<Message> messages = new ArrayList<>();
        int unread;
        boolean removed;
    }

    private static final Map<String, String> tokens = new HashMap<>();
    /** user id -> (target id -> conversation), most recently active last */
    private static final Map<String, LinkedHashMap<String, Conv>> stores = new HashMap<>();
    private static final Map<String, Map<String, IRongCoreEnum.PushNotificationLevel>> levels = new HashMap<>();
    /** messages that reached a user while no session of that user was connected */
    private static final Map<String, List<Message>> pending = new HashMap<>();
    /** user id -> quiet hours {start "HH:MM:SS", span in minutes} */
    private static final Map<String, Object[]> quietHours = new HashMap<>();
    private static final List<Runnable> observers = new CopyOnWriteArrayList<>();
    /** Incoming messages reach the app's interceptor on this thread, one at a time, as the library's receive thread. */
    private static final ExecutorService receiver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-receive");
        t.setDaemon(true);
        return t;
    });

    private static String dbUser;      // whose local store is open (kept by disconnect, closed by logout)
    private static boolean connected;

    /** Forgets every user, session, message and setting, and the kit's user info cache: a new backend's
     *  users start with an empty IM service. */
    public static synchronized void reset() {
        tokens.clear();
        stores.clear();
        levels.clear();
        pending.clear();
        quietHours.clear();
        observers.clear();
        dbUser = null;
        connected = false;
        RongUserInfoManager.getInstance().clear();
    }

    /** Called by the backend when it hands out an IM token for userId. */
    public static synchronized String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    /** Server-side delivery of a message from any user id (e.g. the system user "10000") to toUserId. */
    public static void deliver(String fromUserId, String toUserId, MessageContent content) {
        Message message = Message.obtain(fromUserId, Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId(fromUserId);
        message.setSentTime(System.currentTimeMillis());
        receive(toUserId, message);
    }

    /** The user id this JVM's session is connected as, or null. */
    public static synchronized String connectedUser() {
        return connected ? dbUser : null;
    }

    /** The user whose local store is open, or null. */
    public static synchronized String user() {
        return dbUser;
    }

    /** Opens a session for the token's user and returns that user id, or null for an unknown token. */
    public static String connect(String token) {
        String userId;
        synchronized (IMServer.class) {
            userId = tokens.get(token);
            if (userId == null) return null;
            dbUser = userId;
            connected = true;
        }
        RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        return userId;
    }

    /** Hands the connected user the messages that came while away, as one offline batch (left counts down to 0). */
    public static void receiveOffline() {
        receiver.execute(() -> {
            List<Message> offline;
            String user;
            synchronized (IMServer.class) {
                user = dbUser;
                offline = pending.remove(user);
            }
            if (offline == null) return;
            for (int i = 0; i < offline.size(); i++) {
                keep(user, offline.get(i), offline.size() - 1 - i, true);
            }
            changed();
        });
    }

    public static void disconnect(boolean logout) {
        synchronized (IMServer.class) {
            connected = false;
            if (logout) dbUser = null;
        }
        RongCoreClient.notifyStatus(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    /** Stores a message sent by the connected user on both sides and passes it to the receiver. */
    public static void send(Message message) {
        message.setSentTime(System.currentTimeMillis());
        synchronized (IMServer.class) {
            message.setSenderUserId(dbUser);
            store(dbUser, message.getTargetId(), message, false);
        }
        Message copy = Message.obtain(message.getSenderUserId(), message.getConversationType(), message.getContent());
        copy.setExtra(message.getExtra());
        copy.setSenderUserId(message.getSenderUserId());
        copy.setSentTime(message.getSentTime());
        receive(message.getTargetId(), copy);
        changed();
    }

    /** Hands the message to the receiver's session now, or queues it for the receiver's next connect. */
    private static void receive(String to, Message message) {
        synchronized (IMServer.class) {
            if (!connected || !to.equals(dbUser)) {
                if (!pending.containsKey(to)) pending.put(to, new ArrayList<>());
                pending.get(to).add(message);
                return;
            }
        }
        receiver.execute(() -> {
            keep(to, message, 0, false);
            changed();
        });
    }

    /** Stores the receiver's copy (target = sender) and takes it out again when the app's interceptor drops it
     *  (returns true); it is stored first so that the listeners the interceptor notifies already see it. */
    private static void keep(String to, Message message, int left, boolean offline) {
        synchronized (IMServer.class) {
            store(to, message.getSenderUserId(), message, true);
        }
        MessageInterceptor interceptor = IMCenter.getInstance().getMessageInterceptor();
        if (interceptor != null && interceptor.interceptReceivedMessage(message, left, false, offline)) {
            synchronized (IMServer.class) {
                LinkedHashMap<String, Conv> store = stores.get(to);
                Conv conv = store.get(message.getSenderUserId());
                if (conv != null && conv.messages.remove(message)) {
                    if (conv.unread > 0) conv.unread--;
                    if (conv.messages.isEmpty()) store.remove(message.getSenderUserId());
                }
            }
        }
    }

    private static void store(String owner, String target, Message message, boolean incoming) {
        LinkedHashMap<String, Conv> store = stores.get(owner);
        if (store == null) {
            store = new LinkedHashMap<>();
            stores.put(owner, store);
        }
        Conv conv = store.remove(target);
        if (conv == null) conv = new Conv();
        store.put(target, conv);
        conv.removed = false;
        conv.messages.add(message);
        if (incoming) conv.unread++;
    }

    private static Conversation snapshot(String target, Conv conv) {
        Message last = conv.messages.isEmpty() ? null : conv.messages.get(conv.messages.size() - 1);
        Map<String, IRongCoreEnum.PushNotificationLevel> mine = levels.get(dbUser);
        boolean blocked = mine != null && mine.get(target) == IRongCoreEnum.PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_BLOCKED;
        return new Conversation(Conversation.ConversationType.PRIVATE, target, last,
                last == null ? 0 : last.getSentTime(), conv.unread,
                blocked ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB : Conversation.ConversationNotificationStatus.NOTIFY);
    }

    private static Conv conv(String target) {
        LinkedHashMap<String, Conv> store = stores.get(dbUser);
        return store == null ? null : store.get(target);
    }

    /** The open user's visible conversations, most recent first. */
    public static synchronized List<Conversation> conversations() {
        List<Conversation> list = new ArrayList<>();
        LinkedHashMap<String, Conv> store = stores.get(dbUser);
        if (store == null) return list;
        for (Map.Entry<String, Conv> e : store.entrySet()) {
            if (!e.getValue().removed) list.add(0, snapshot(e.getKey(), e.getValue()));
        }
        return list;
    }

    public static synchronized Conversation conversation(String target) {
        Conv conv = conv(target);
        return conv == null || conv.removed ? null : snapshot(target, conv);
    }

    public static synchronized List<Message> messages(String target) {
        Conv conv = conv(target);
        return conv == null ? new ArrayList<>() : new ArrayList<>(conv.messages);
    }

    public static synchronized int totalUnread() {
        int total = 0;
        for (Conversation c : conversations()) total += c.getUnreadMessageCount();
        return total;
    }

    /** Marks the conversation read (called by the open conversation screen). */
    public static synchronized void clearUnread(String target) {
        Conv conv = conv(target);
        if (conv != null) conv.unread = 0;
    }

    public static void deleteMessages(String target) {
        synchronized (IMServer.class) {
            Conv conv = conv(target);
            if (conv == null) return;
            conv.messages.clear();
            conv.unread = 0;
        }
        changed();
    }

    /** Hides the conversation and resets its unread count; a new message brings it back with its history. */
    public static void removeConversation(String target) {
        synchronized (IMServer.class) {
            Conv conv = conv(target);
            if (conv == null) return;
            conv.removed = true;
            conv.unread = 0;
        }
        changed();
    }

    public static synchronized void setLevel(String target, IRongCoreEnum.PushNotificationLevel level) {
        if (!levels.containsKey(dbUser)) levels.put(dbUser, new HashMap<>());
        levels.get(dbUser).put(target, level);
    }

    public static synchronized IRongCoreEnum.PushNotificationLevel getLevel(String target) {
        Map<String, IRongCoreEnum.PushNotificationLevel> mine = levels.get(dbUser);
        IRongCoreEnum.PushNotificationLevel level = mine == null ? null : mine.get(target);
        return level == null ? IRongCoreEnum.PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_DEFAULT : level;
    }

    /** The connected user's quiet hours, null for none. */
    public static synchronized Object[] getQuietHours() {
        return quietHours.get(dbUser);
    }

    public static synchronized void setQuietHours(Object[] hours) {
        if (hours == null) quietHours.remove(dbUser);
        else quietHours.put(dbUser, hours);
    }

    /** Observers run (on any thread) after the store or the user-info cache changes. */
    public static void addObserver(Runnable r) {
        observers.add(r);
    }

    public static void removeObserver(Runnable r) {
        observers.remove(r);
    }

    public static void changed() {
        for (Runnable r : observers) r.run();
    }

    /** Runs a callback on the main thread, always later (as the library answers), never inside the caller's call. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
