package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** A minimal store of the works (moments) users posted, paged newest first for a profile. */
public class WorksApi {

    private static final Map<BackendServer, List<Map<String, Object>>> ofServer = new WeakHashMap<>();

    /** Stores a work of the user with the given title and no media. */
    public static synchronized void add(BackendServer s, String userId, String title) {
        User u = s.userById(userId);
        List<Map<String, Object>> works = ofServer.get(s);
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("id", works.size() + 1);
        w.put("createTime", BackendServer.time(s.now()));
        w.put("userId", u.userId);
        w.put("title", title);
        w.put("description", title);
        w.put("jsonUrl", "[]");
        w.put("nickName", u.nickName);
        w.put("headImag", u.headImg);
        w.put("isVip", u.isVip);
        works.add(0, w);
        u.myCircleNum++;
    }

    static void register(BackendServer s) {
        List<Map<String, Object>> works = new ArrayList<>();
        ofServer.put(s, works);
        s.route("myCircle/manager/getMyCircleListByPage", true, c -> {
            String userId = c.str("userId");
            int index = c.body.get("index").getAsInt(), count = c.body.get("pageCount").getAsInt();
            List<Map<String, Object>> mine = new ArrayList<>();
            synchronized (WorksApi.class) {
                for (Map<String, Object> w : works) {
                    if (userId.equals(w.get("userId"))) mine.add(w);
                }
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("current", index);
            page.put("size", count);
            page.put("total", mine.size());
            page.put("pages", (mine.size() + count - 1) / count);
            page.put("records", mine.subList(Math.min(mine.size(), (index - 1) * count), Math.min(mine.size(), index * count)));
            return page;
        });
    }
}
