package backend;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Follow state: who follows whom, the follow, fan and friend (mutual follow) lists, and the users' counters. */
public class FollowApi {

    private final BackendServer s;
    /** userId -> ids that user follows, in the order followed. */
    private final Map<String, Set<String>> following = new HashMap<>();

    private FollowApi(BackendServer s) {
        this.s = s;
    }

    public static FollowApi register(BackendServer s) {
        FollowApi f = new FollowApi(s);
        // Replies carry no data.
        s.route("follow/relationships/doFollow", true, c -> f.set(c.user, c.str("followerUserId"), true));
        s.route("follow/relationships/unFollow", true, c -> f.set(c.user, c.str("followerUserId"), false));
        // BaseReq{userId}: whose follow list
        s.route("follow/relationships/getFollowList", true, c -> f.followList(s.userById(c.str("userId"))));
        // FansReq{userId: me, followerUserId: whose list}
        s.route("follow/relationships/getFanList", true, c -> f.fanList(s.userById(c.str("followerUserId")), false));
        s.route("follow/relationships/getFriendsListByUserId", true,
                c -> f.fanList(s.userById(c.str("followerUserId")), true));
        return f;
    }

    public boolean follows(String userId, String targetId) {
        Set<String> set = following.get(userId);
        return set != null && set.contains(targetId);
    }

    /** Drops every follow from and to a destroyed account and recounts those it touched. */
    void forget(String userId) {
        Set<String> followed = following.remove(userId);
        for (Map.Entry<String, Set<String>> e : following.entrySet()) {
            if (e.getValue().remove(userId)) {
                count(s.usersById.get(e.getKey()));
            }
        }
        for (String id : followed == null ? Set.<String>of() : followed) {
            count(s.usersById.get(id));
        }
    }

    private Object set(User me, String targetId, boolean on) {
        User target = s.userById(targetId);
        if (target == me) {
            throw new BackendServer.Fail(BackendServer.FAIL, "不能关注自己");
        }
        Set<String> mine = following.computeIfAbsent(me.userId, k -> new LinkedHashSet<>());
        if (on) {
            mine.add(targetId);
        } else {
            mine.remove(targetId);
        }
        count(me);
        count(target);
        return null;
    }

    private void count(User u) {
        u.focus = 0;
        u.fan = 0;
        u.friendsNum = 0;
        for (User o : s.usersById.values()) {
            boolean out = follows(u.userId, o.userId), in = follows(o.userId, u.userId);
            u.focus += out ? 1 : 0;
            u.fan += in ? 1 : 0;
            u.friendsNum += out && in ? 1 : 0;
        }
    }

    /** FollowEntity rows: the users u follows. */
    private Object followList(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : following.getOrDefault(u.userId, new LinkedHashSet<>())) {
            User o = s.usersById.get(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("isFollow", true);
            m.put("followerUserId", o.userId);
            m.put("followerUserHeadImg", o.headImg);
            m.put("followerUserName", o.nickName);
            m.put("followerUserHobbies", hobbyNames(o));
            putPerson(m, o);
            list.add(m);
        }
        return list;
    }

    /** FansEntity rows: those who follow u (only those u follows back when friends). */
    private Object fanList(User u, boolean friends) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User o : s.usersById.values()) {
            boolean back = follows(u.userId, o.userId);
            if (!follows(o.userId, u.userId) || friends && !back) {
                continue;
            }
            list.add(fansEntity(o, -1, back));
        }
        return list;
    }

    /** A FansEntity row of o; a distance of -1 is hidden by the lists. */
    static Map<String, Object> fansEntity(User o, double distance, boolean followEach) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", o.userId);
        m.put("nickName", o.nickName);
        m.put("headUImg", o.headImg);
        m.put("userHobbies", hobbyNames(o));
        m.put("followEach", followEach ? 1 : 0);
        m.put("distance", distance);
        putPerson(m, o);
        return m;
    }

    static void putPerson(Map<String, Object> m, User o) {
        m.put("sex", o.sex);
        m.put("age", o.info().get("age").getAsInt());
        m.put("isVip", o.isVip);
        m.put("selfIntroduce", o.selfIntroduce);
        m.put("onlineTime", o.loginTime);
    }

    /** The user's hobby ids (a JSON list, as setUserInfo stores them) as a JSON list of names. */
    static String hobbyNames(User u) {
        List<String> names = new ArrayList<>();
        if (u.hobby != null && u.hobby.startsWith("[")) {
            for (int id : new Gson().fromJson(u.hobby, int[].class)) {
                if (id >= 10001 && id < 10001 + BackendServer.HOBBIES.length) {
                    names.add(BackendServer.HOBBIES[id - 10001]);
                }
            }
        }
        return new Gson().toJson(names);
    }
}
