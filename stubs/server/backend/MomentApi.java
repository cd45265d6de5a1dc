package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Moments of the backend stand-in (myCircle/..., publish/manager/homePublish), their likes and
 * comments, the users' uploaded locations and the nearby-people list worked out from them.
 */
public class MomentApi {

    private static final String[] VIDEO = {".mp4", ".3gp", ".mov", ".avi", ".mkv", ".flv", ".wmv", ".webm"};

    private static class Post {
        int id;
        String userId, createTime, title, jsonUrl, description, city;
        double lat, lon;
        final List<String> likers = new ArrayList<>();
        final List<Map<String, Object>> likes = new ArrayList<>();
        final List<Map<String, Object>> comments = new ArrayList<>();
    }

    private final BackendServer s;
    private final List<Post> posts = new ArrayList<>();
    private int nextPostId = 1, nextLikeId = 1;
    private long nextCommentId = 1;

    private MomentApi(BackendServer s) {
        this.s = s;
    }

    static MomentApi register(BackendServer s) {
        MomentApi m = new MomentApi(s);
        s.route("user/manager/uploadUserLocation", true, c -> {
            c.user.latitude = c.body.get("latitude").getAsDouble();
            c.user.longitude = c.body.get("longitude").getAsDouble();
            c.user.city = c.str("locationCity");
            return null;
        });
        s.route("user/manager/getNearbyUsersByPage", true, m::nearby);
        // MomentListReq: everyone's moments, or otherUserId's when given
        s.route("myCircle/manager/getCircleListByPage", true, c -> {
            String other = c.str("otherUserId");
            return m.page(c, p -> other == null || other.isEmpty() || p.userId.equals(other));
        });
        s.route("myCircle/manager/getRecommendCircleListByPage", true, c -> m.page(c, p -> true));
        s.route("myCircle/manager/getMyCircleListByPage", true, c -> m.page(c, p -> p.userId.equals(c.str("userId"))));
        s.route("myCircle/manager/getCircleDetailById", true, c -> m.moment(m.post(c.body.get("id").getAsInt()), c, true));
        s.route("myCircle/manager/circlePublish", true, c -> m.publish(c, c.str("jsonUrl")));
        s.route("publish/manager/homePublish", true, c -> {
            String url = c.str("url");
            JsonObject media = new JsonObject();
            media.addProperty("url", url);
            media.addProperty("sort", 0);
            media.addProperty("type", isVideo(url) ? 2 : 1);
            media.addProperty("width", 0);
            media.addProperty("height", 0);
            JsonArray list = new JsonArray();
            list.add(media);
            return m.publish(c, list.toString());
        });
        s.route("myCircle/manager/deleteById", true, c -> {
            Post p = m.post(c.body.get("publishId").getAsInt());
            if (!p.userId.equals(c.user.userId)) {
                throw new BackendServer.Fail(BackendServer.FAIL, "只能删除自己的作品");
            }
            m.posts.remove(p);
            c.user.myCircleNum--;
            return null;
        });
        s.route("myCircle/likes/doLike", true, c -> {
            Post p = m.post(c.body.get("publishId").getAsInt());
            if (p.likers.contains(c.user.userId)) {
                throw new BackendServer.Fail(BackendServer.FAIL, "已经点过赞了");
            }
            p.likers.add(c.user.userId);
            Map<String, Object> like = new LinkedHashMap<>();
            like.put("id", m.nextLikeId++);
            like.put("userId", c.user.userId);
            like.put("publishUserId", p.userId);
            like.put("publishId", p.id);
            like.put("likesUserHeadImg", c.user.headImg);
            like.put("createTime", BackendServer.time(s.now()));
            p.likes.add(like);
            return null;
        });
        s.route("myCircle/likes/revertLike", true, c -> {
            Post p = m.post(c.body.get("publishId").getAsInt());
            int i = p.likers.indexOf(c.user.userId);
            if (i < 0) {
                throw new BackendServer.Fail(BackendServer.FAIL, "还没有点赞");
            }
            p.likers.remove(i);
            p.likes.remove(i);
            return null;
        });
        s.route("myCircle/comments/doComment", true, m::comment);
        s.route("myCircle/comments/deleteComment", true, c -> {
            Post p = m.post(c.body.get("publishId").getAsInt());
            long id = c.body.get("commentId").getAsLong();
            Map<String, Object> found = null;
            for (Map<String, Object> cm : p.comments) {
                if ((long) cm.get("id") == id) {
                    found = cm;
                }
            }
            if (found == null) {
                throw new BackendServer.Fail(BackendServer.FAIL, "评论不存在");
            }
            if (!c.user.userId.equals(found.get("userId")) && !c.user.userId.equals(p.userId)) {
                throw new BackendServer.Fail(BackendServer.FAIL, "只能删除自己的评论");
            }
            p.comments.remove(found);
            return null;
        });
        s.route("myCircle/comments/getCommentListByPublishId", true,
                c -> m.post(c.body.get("publishId").getAsInt()).comments);
        return m;
    }

    /** Stores a moment of u as circlePublish would; returns its id. For data a test sets up. */
    public int add(User u, String description, String jsonUrl) {
        synchronized (s) {
            Post p = new Post();
            p.id = nextPostId++;
            p.userId = u.userId;
            p.createTime = BackendServer.time(s.now());
            p.description = description;
            p.jsonUrl = jsonUrl;
            posts.add(0, p);
            u.myCircleNum++;
            return p.id;
        }
    }

    private Post post(int id) {
        for (Post p : posts) {
            if (p.id == id) {
                return p;
            }
        }
        throw new BackendServer.Fail(BackendServer.FAIL, "动态不存在");
    }

    private Object publish(BackendServer.Call c, String jsonUrl) {
        String text = c.str("description");
        if (text == null || text.trim().isEmpty()) {
            throw new BackendServer.Fail(BackendServer.FAIL, "请输入内容");
        }
        Post p = new Post();
        p.id = nextPostId++;
        p.userId = c.user.userId;
        p.createTime = BackendServer.time(s.now());
        p.title = c.str("title");
        p.description = text;
        p.jsonUrl = jsonUrl;
        p.lat = c.body.get("latitude").getAsDouble();
        p.lon = c.body.get("longitude").getAsDouble();
        p.city = c.str("locationCity");
        posts.add(0, p);
        c.user.myCircleNum++;
        return moment(p, c, false);
    }

    /** A page (index from 1, pageCount per page) of the matching moments, newest first: MomentResp. */
    private Object page(BackendServer.Call c, Predicate<Post> filter) {
        List<Object> all = new ArrayList<>();
        for (Post p : posts) {
            if (filter.test(p)) {
                all.add(moment(p, c, false));
            }
        }
        return BackendServer.page(all, c);
    }

    private Object nearby(BackendServer.Call c) {
        double lat = c.body.get("latitude").getAsDouble(), lon = c.body.get("longitude").getAsDouble();
        List<User> near = new ArrayList<>();
        for (User u : s.usersById.values()) {
            if (u != c.user && u.latitude != null) {
                near.add(u);
            }
        }
        near.sort((a, b) -> Double.compare(a.kmTo(lat, lon), b.kmTo(lat, lon)));
        List<Object> all = new ArrayList<>();
        for (User u : near) {
            all.add(FollowApi.fansEntity(u, u.kmTo(lat, lon),
                    s.follow.follows(u.userId, c.user.userId) && s.follow.follows(c.user.userId, u.userId)));
        }
        return BackendServer.page(all, c);
    }

    /** Moment as the viewer sees it; distance from the request's location, -1 when either has none. */
    private Map<String, Object> moment(Post p, BackendServer.Call c, boolean withLikes) {
        User author = s.userById(p.userId);
        double lat = c.has("latitude") ? c.body.get("latitude").getAsDouble() : 0;
        double lon = c.has("longitude") ? c.body.get("longitude").getAsDouble() : 0;
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", p.id);
        o.put("createTime", p.createTime);
        o.put("userId", p.userId);
        o.put("title", p.title);
        o.put("jsonUrl", p.jsonUrl);
        o.put("description", p.description);
        o.put("likeNum", p.likers.size());
        o.put("commentNum", p.comments.size());
        o.put("longitude", p.lon);
        o.put("latitude", p.lat);
        o.put("locationCity", p.city);
        o.put("nickName", author.nickName);
        o.put("headImag", author.headImg);
        o.put("isLiked", p.likers.contains(c.user.userId) ? 1 : 0);
        o.put("isFollowed", s.follow.follows(c.user.userId, p.userId) ? 1 : 0);
        o.put("isVip", author.isVip);
        o.put("distance", (lat == 0 && lon == 0) || (p.lat == 0 && p.lon == 0) ? -1 : User.km(lat, lon, p.lat, p.lon));
        o.put("commentsList", p.comments);
        o.put("likesList", withLikes ? p.likes : new ArrayList<>());
        return o;
    }

    private Object comment(BackendServer.Call c) {
        String content = c.str("content");
        if (content == null || content.trim().isEmpty()) {
            throw new BackendServer.Fail(BackendServer.FAIL, "请输入评论内容");
        }
        Post p = post(c.body.get("publishId").getAsInt());
        String replyTo = c.str("replyTo");
        Map<String, Object> cm = new LinkedHashMap<>();
        cm.put("id", nextCommentId++);
        cm.put("userId", c.user.userId);
        cm.put("content", content);
        cm.put("createTime", BackendServer.time(s.now()));
        cm.put("publishId", (long) p.id);
        cm.put("replyTo", replyTo);
        cm.put("replyToName", replyTo == null || replyTo.isEmpty() ? null : s.userById(replyTo).nickName);
        cm.put("userNickName", c.user.nickName);
        cm.put("userHeadImg", c.user.headImg);
        cm.put("publishUserId", p.userId);
        cm.put("parentId", c.body.get("parentId").getAsInt());
        p.comments.add(cm);
        return cm;
    }

    private static boolean isVideo(String url) {
        String lower = url == null ? "" : url.toLowerCase();
        for (String v : VIDEO) {
            if (lower.endsWith(v)) {
                return true;
            }
        }
        return false;
    }
}
