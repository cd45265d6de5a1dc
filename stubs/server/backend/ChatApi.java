/*
 * Registers in-memory handlers for the chat endpoints on a BackendServer and keeps each server's
 * state in a weak map, so of(s) returns null until register(s) has run for that server.
 */
package backend;

import io.rong.imlib.IMServer;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Endpoints of the message tab: who may message whom (the chat rule), forever-chat pairs, the gift catalogue and
 * its images, gift payments (with the system user's notice), reports and the online info of conversation rows.
 */
public class ChatApi {

    /** The IM user id of the system account that announces gifts. */
    public static final String SYSTEM_ID = "10000";
    private static final Map<BackendServer, ChatApi> ofServer = new WeakHashMap<>();
    private static final Object[][] GIFTS = {{1, "玫瑰", 10, 0xE53935}, {2, "爱心", 52, 0xFF4081},
            {3, "跑车", 520, 0x1E88E5}, {4, "火箭", 1314, 0xFB8C00}};

    /** Pairs "a|b" (a < b) that may always chat because one sent the other a gift. */
    final Set<String> foreverPairs = new HashSet<>();
    /** Each report: reporter, reportedUserId, reportContent, createTime. */
    public final List<Map<String, String>> reports = new ArrayList<>();

    public static ChatApi of(BackendServer s) {
        return ofServer.get(s);
    }

    static void register(BackendServer s) {
        // Each registration clears the in-memory IM server, so registering a second BackendServer
        // also wipes the messages of the first.
        IMServer.reset();
        ChatApi api = new ChatApi();
        ofServer.put(s, api);
        for (Object[] g : GIFTS) {
            // The gift images are generated 1x1 single-colour GIFs served by this process, not
            // real artwork.
            s.putUpload("gift/" + g[0] + ".gif", "image/gif", gif((Integer) g[3]));
        }
        s.route("gift/sort/getGiftList", true, c -> {
            List<Map<String, Object>> gifts = new ArrayList<>();
            for (Object[] g : GIFTS) {
                String url = s.url() + "/upload/gift/" + g[0] + ".gif";
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", g[0]);
                m.put("giftId", String.valueOf(g[0]));
                m.put("giftName", g[1]);
                m.put("giftCoin", g[2]);
                m.put("giftType", 0);
                m.put("giftUrl", url);
                m.put("largeGiftUrl", url);
                gifts.add(m);
            }
            return gifts;
        });
        s.route("chat/record/checkRecordStatus", true, c -> {
            User to = s.userById(c.str("relatedUserId"));
            return c.user.isVip == 1 || api.foreverPairs.contains(pair(c.user.userId, to.userId));
        });
        s.route("chat/RecordsForever/addForeverChatUser", true, c -> {
            api.foreverPairs.add(pair(c.user.userId, s.userById(c.str("contactUserId")).userId));
            return null;
        });
        s.route("coin/flow/updateCoinFlow", true, c -> {
            User to = s.userById(c.str("toUserId"));
            double amount = c.body.get("amount").getAsDouble();
            if (c.user.chargeCoin < amount) {
                throw new BackendServer.Fail(BackendServer.FAIL, "金币不足，请先充值");
            }
            c.user.chargeCoin -= amount;
            c.user.goldCoin -= amount;
            to.giftCoin += amount;
            to.goldCoin += amount;
            s.me.flow(c.user, 1, 1, amount, null);
            s.me.flow(to, 2, 2, amount, c.user.userId);
            String online = IMServer.connectedUser();
            if (online != null) {
                IMServer.deliver(SYSTEM_ID, online, TextMessage.obtain(
                        c.user.nickName + " 送给 " + to.nickName + " " + (int) amount + " 金币的礼物"));
            }
            return null;
        });
        s.route("report/manager/doReport", true, c -> {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("reporter", c.user.userId);
            r.put("reportedUserId", s.userById(c.str("reportedUserId")).userId);
            r.put("reportContent", c.str("reportContent"));
            r.put("createTime", BackendServer.time(s.now()));
            api.reports.add(r);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("reportContent", r.get("reportContent"));
            return resp;
        });
        s.route("request/records/getOnlineInfoByUserIds", true, c -> {
            // the caller's position: the one sent (0,0 is none), else the one it uploaded
            double lat = c.body.get("latitude").getAsDouble(), lon = c.body.get("longitude").getAsDouble();
            if (lat == 0 && lon == 0 && c.user.latitude != null) {
                lat = c.user.latitude;
                lon = c.user.longitude;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (com.google.gson.JsonElement id : c.body.getAsJsonArray("userIdList")) {
                User u = s.usersById.get(id.getAsString());
                if (u == null) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("userId", u.userId);
                row.put("nickName", u.nickName);
                row.put("headImg", u.headImg);
                row.put("age", u.info().get("age").getAsInt());
                row.put("sex", u.sex);
                row.put("isVip", u.isVip);
                row.put("onlineTime", u.loginTime);
                row.put("distance", u.kmTo(lat, lon));
                rows.add(row);
            }
            return rows;
        });
    }

    /** Whether a and b may always chat (a forever-chat pair). */
    public synchronized boolean forever(String a, String b) {
        return foreverPairs.contains(pair(a, b));
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** A 1x1 GIF of one colour. */
    private static byte[] gif(int rgb) {
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    }
}
