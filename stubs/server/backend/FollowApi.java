package backend;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/** Follow state: who follows whom, the focus/fan counts in User, and isFollowed in a profile reply. */
public class FollowApi {

    static void register(BackendServer s) {
        Set<String> follows = new HashSet<>();   // "follower>followed"
        s.route("follow/relationships/doFollow", true, c -> {
            User to = s.userById(c.str("followerUserId"));
            if (follows.add(c.user.userId + ">" + to.userId)) {
                c.user.focus++;
                to.fan++;
            }
            return null;
        });
        s.route("follow/relationships/unFollow", true, c -> {
            User to = s.userById(c.str("followerUserId"));
            if (follows.remove(c.user.userId + ">" + to.userId)) {
                c.user.focus--;
                to.fan--;
            }
            return null;
        });
        s.route("user/manager/getUserInfoByUserId", true, c -> {
            User u = s.userById(c.str("userId"));
            JsonObject info = u.info();
            info.addProperty("isFollowed", follows.contains(c.user.userId + ">" + u.userId) ? 1 : 0);
            return info;
        });
    }
}
