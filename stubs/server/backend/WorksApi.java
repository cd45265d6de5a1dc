package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A minimal moment store: each user's works, newest first, paged by getMyCircleListByPage. */
public class WorksApi {

    private final BackendServer s;
    private final List<Map<String, Object>> moments = new ArrayList<>();
    private int nextId = 1;

    private WorksApi(BackendServer s) {
        this.s = s;
    }

    public static WorksApi register(BackendServer s) {
        WorksApi w = new WorksApi(s);
        // GetWorkReq{userId, index, pageCount} -> MomentResp
        s.route("myCircle/manager/getMyCircleListByPage", true, c -> {
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> m : w.moments) {
                if (m.get("userId").equals(c.str("userId"))) {
                    mine.add(m);
                }
            }
            return MeApi.page(mine, c);
        });
        return w;
    }

    /** Stores a moment of the user (Moment fields); jsonUrl is the JSON list of its MomentMedia. */
    public synchronized int add(User u, String description, String jsonUrl) {
        synchronized (s) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", nextId);
            m.put("createTime", BackendServer.time(s.now()));
            m.put("userId", u.userId);
            m.put("description", description);
            m.put("jsonUrl", jsonUrl);
            m.put("likeNum", 0);
            m.put("commentNum", 0);
            m.put("nickName", u.nickName);
            m.put("headImag", u.headImg);
            m.put("isVip", u.isVip);
            moments.add(0, m);
            u.myCircleNum++;
            return nextId++;
        }
    }
}
