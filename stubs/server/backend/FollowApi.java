package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Follow relations of the backend stand-in (follow/relationships/...). Who follows whom is kept in
 * User.following; a friend is a user followed both ways. The users' focus/fan/friendsNum counters
 * are kept up to date here.
 */
public class FollowApi {

    static void register(BackendServer s) {
        s.route("follow/relationships/doFollow", true, c -> {
            User other = s.userById(c.str("followerUserId"));
            if (other == c.user) {
                throw new BackendServer.Fail(BackendServer.FAIL, "不能关注自己");
            }
            c.user.following.add(other.userId);
            recount(s);
            return null;
        });
        s.route("follow/relationships/unFollow", true, c -> {
            c.user.following.remove(s.userById(c.str("followerUserId")).userId);
            recount(s);
            return null;
        });
        // FollowEntity list of the users that userId follows
        s.route("follow/relationships/getFollowList", true, c -> {
            List<JsonObject> list = new ArrayList<>();
            for (String id : s.userById(c.str("userId")).following) {
                User u = s.userById(id);
                JsonObject info = u.info();
                JsonObject o = new JsonObject();
                o.addProperty("isFollow", true);
                o.addProperty("followerUserId", u.userId);
                o.addProperty("followerUserHeadImg", u.headImg);
                o.addProperty("followerUserName", u.nickName);
                o.addProperty("followerUserHobbies", hobbies(u));
                o.add("sex", info.get("sex"));
                o.add("age", info.get("age"));
                o.add("isVip", info.get("isVip"));
                o.addProperty("selfIntroduce", u.selfIntroduce);
                o.addProperty("onlineTime", u.loginTime);
                list.add(o);
            }
            return list;
        });
        // FansEntity lists of followerUserId's fans and friends
        s.route("follow/relationships/getFanList", true, c -> fans(s, s.userById(c.str("followerUserId")), false));
        s.route("follow/relationships/getFriendsListByUserId", true,
                c -> fans(s, s.userById(c.str("followerUserId")), true));
    }

    private static List<JsonObject> fans(BackendServer s, User of, boolean friendsOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (User u : s.usersById.values()) {
            if (u.following.contains(of.userId) && (!friendsOnly || of.following.contains(u.userId))) {
                list.add(fansEntity(u, -1, of.following.contains(u.userId)));
            }
        }
        return list;
    }

    /** FansEntity of u as the lists show it; distance -1 hides it. */
    static JsonObject fansEntity(User u, double distance, boolean followEach) {
        JsonObject info = u.info();
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("distance", distance);
        o.addProperty("userHobbies", hobbies(u));
        o.addProperty("selfIntroduce", u.selfIntroduce);
        o.add("sex", info.get("sex"));
        o.add("age", info.get("age"));
        o.add("isVip", info.get("isVip"));
        o.addProperty("headUImg", u.headImg);
        o.addProperty("followEach", followEach ? 1 : 0);
        o.addProperty("nickName", u.nickName);
        o.addProperty("onlineTime", u.loginTime);
        return o;
    }

    /** The names of u's hobbies (User.hobby holds their ids) as a JSON array string. */
    static String hobbies(User u) {
        JsonArray names = new JsonArray();
        if (u.hobby != null && !u.hobby.isEmpty()) {
            for (JsonElement id : new Gson().fromJson(u.hobby, JsonArray.class)) {
                int i = id.getAsInt() - 10001;
                if (i >= 0 && i < BackendServer.HOBBIES.length) {
                    names.add(BackendServer.HOBBIES[i]);
                }
            }
        }
        return names.toString();
    }

    private static void recount(BackendServer s) {
        for (User u : s.usersById.values()) {
            u.focus = u.following.size();
            u.fan = 0;
            u.friendsNum = 0;
            for (User o : s.usersById.values()) {
                if (o.following.contains(u.userId)) {
                    u.fan++;
                    if (u.following.contains(o.userId)) {
                        u.friendsNum++;
                    }
                }
            }
        }
    }
}
