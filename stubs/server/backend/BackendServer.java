/*
 * Stands in for the app's backend (the /homeboard/ JSON API, the SMS gateway and the cloud file
 * storage), which cannot be had. It keeps its state in memory and answers every POST with the
 * envelope the app's net/BaseResponse reads: {"code":200,"data":...,"errorMsg":"..."}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Envelope codes: 200 success, 401 bad or expired login token (the app logs out), 400 any other refusal. */
    public static final int OK = 200, TOKEN_EXPIRED = 401, FAIL = 400;
    static final long TOKEN_TTL = 7 * 24 * 3600_000L, SMS_TTL = 5 * 60_000L, STS_TTL = 30 * 60_000L;
    private static final String PREFIX = "/homeboard/";
    static final String[] HOBBIES = {"唱歌", "跳舞", "旅行", "摄影", "美食", "健身",
            "阅读", "电影", "游戏", "音乐", "宠物", "运动"};

    /** One endpoint: gets the call, returns the reply's data (or throws Fail). */
    public interface Api {
        Object handle(Call c);
    }

    /** A POST as an endpoint sees it: the JSON body and, for endpoints that need login, the token's user. */
    public static class Call {
        public final JsonObject body;
        public final User user;

        Call(JsonObject body, User user) {
            this.body = body;
            this.user = user;
        }

        public boolean has(String key) {
            return body.has(key) && !body.get(key).isJsonNull();
        }

        public String str(String key) {
            return has(key) ? body.get(key).getAsString() : null;
        }
    }

    /** Thrown by an endpoint to answer {"code":code,"errorMsg":msg}. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Route {
        final boolean needLogin;
        final Api api;

        Route(boolean needLogin, Api api) {
            this.needLogin = needLogin;
            this.api = api;
        }
    }

    private static class Expiring {
        final String value;
        final long expiresAt;

        Expiring(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private long clockOffset;
    final MeApi me;
    final FollowApi follow;
    /** The moments users posted: the feeds, cards and works grids. */
    public final MomentApi moments;

    // State. POSTs run one at a time (synchronized dispatch), so plain maps do.
    private int nextUserId = 100001;
    final Map<String, User> usersByPhone = new HashMap<>();
    final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, String> wechatUsers = new HashMap<>();
    private final Map<String, Expiring> tokens = new HashMap<>();
    private final Map<String, Expiring> smsCodes = new HashMap<>();
    private final Map<String, Long> stsSessions = new HashMap<>();
    private final List<Map<String, Object>> hobbies = new ArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> uploadTypes = new ConcurrentHashMap<>();

    private BackendServer() throws IOException {
        for (int i = 0; i < HOBBIES.length; i++) {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("hobbyId", 10001 + i);
            h.put("hobbyName", HOBBIES[i]);
            hobbies.add(h);
        }
        // Endpoints a logged-out user calls
        route("user/manager/userLogin", false, this::userLogin);
        route("tencent/sms/sendSmsCode", false, this::sendSmsCode);
        route("tencent/sms/smsCodeLogin", false, this::smsCodeLogin);
        route("tencent/sms/forgetPasswd", false, this::forgetPasswd);
        route("user/manager/wechatLogin", false, this::wechatLogin);
        route("user/manager/oneKeyLogin", false, this::oneKeyLogin);
        // Endpoints that need a valid token
        route("user/manager/setPassword", true, c -> {
            setPassword(c.user, c.str("password"));
            return null;
        });
        route("user/manager/setUserInfo", true, this::setUserInfo);
        route("user/manager/getUserInfo", true, c -> c.user.info());
        route("user/manager/getUserInfoByUserId", true, c -> userById(c.str("userId")).info());
        route("hobbies/manager/getHobbyList", true, c -> hobbies);
        route("tencent/sdk/getStsToken", true, this::stsToken);
        route("im/manager/getImTokenByUserId", true, c -> io.rong.imlib.IMServer.issueToken(c.user.userId));
        follow = FollowApi.register(this);
        me = MeApi.register(this, follow);
        moments = MomentApi.register(this);
        ChatApi.register(this);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds or replaces an endpoint; path is what follows /homeboard/. */
    public synchronized void route(String path, boolean needLogin, Api api) {
        routes.put(path, new Route(needLogin, api));
    }

    /** Stores a file that GET /upload/<name> serves. */
    void putUpload(String name, String type, byte[] data) {
        uploads.put(name, data);
        uploadTypes.put(name, type);
    }

    /** The code last sent to this phone (still stored, expired or not), or null. */
    public synchronized String lastSmsCode(String phone) {
        Expiring e = smsCodes.get(phone);
        return e == null ? null : e.value;
    }

    /** Makes every login token issued so far expired: their next use answers 401. */
    public synchronized void expireTokens() {
        tokens.replaceAll((k, e) -> new Expiring(e.value, 0));
    }

    /** Moves the server's clock forward, e.g. past the 5-minute life of SMS codes. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** For tests only (no payment channel is reachable): sets the order paid and grants what it bought. */
    public synchronized void markPaid(String outTradeNo) {
        me.markPaid(outTradeNo);
    }

    /** The last order the user placed (preOrder), or null. */
    public synchronized String lastOrder(String userId) {
        return me.lastOrder(userId);
    }

    public synchronized User userByPhone(String phone) {
        return usersByPhone.get(phone);
    }

    /** {records, current, size, pages, total} for GetCoinDetailReq/GetWorkReq {index, pageCount}. */
    static Map<String, Object> page(List<?> all, BackendServer.Call c) {
        int index = Math.max(1, c.body.get("index").getAsInt()), size = c.body.get("pageCount").getAsInt();
        int from = Math.min(all.size(), (index - 1) * size);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("records", all.subList(from, Math.min(all.size(), from + size)));
        p.put("current", index);
        p.put("size", size);
        p.put("pages", (all.size() + size - 1) / size);
        p.put("total", all.size());
        return p;
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/upload/") && method.equals("PUT")) {
                String session = ex.getRequestHeaders().getFirst("x-cos-security-token");
                // Only the session header is looked at here, with no request signature check as
                // cloud object storage does: a PUT that omits the header is stored as well, and
                // only a header naming an unknown or expired session gets 403.
                if (session != null && !stsValid(session)) {
                    send(ex, 403, "text/plain", new byte[0]);
                    return;
                }
                String name = path.substring("/upload/".length());
                uploads.put(name, ex.getRequestBody().readAllBytes());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                uploadTypes.put(name, type == null ? "application/octet-stream" : type);
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/upload/") && method.equals("GET")) {
                String name = path.substring("/upload/".length());
                byte[] data = uploads.get(name);
                if (data == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, uploadTypes.get(name), data);
                }
            } else if (path.equals("/reverse") && method.equals("GET")) {
                Object[] r = GeoApi.reverse(ex.getRequestURI().getRawQuery());
                send(ex, (int) r[0], "application/json; charset=utf-8", ((String) r[1]).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(PREFIX) && method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply = post(path.substring(PREFIX.length()).replaceFirst("^/+", ""), body,
                        ex.getRequestHeaders().getFirst("Authorization"));
                if (reply == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized boolean stsValid(String session) {
        Long expiresAt = stsSessions.get(session);
        return expiresAt != null && expiresAt > now();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** The envelope for one POST, or null for an unknown path. */
    private synchronized String post(String path, String body, String token) {
        Route route = routes.get(path);
        if (route == null) {
            return null;
        }
        JsonObject envelope = new JsonObject();
        try {
            JsonElement json = body.isEmpty() ? null : JsonParser.parseString(body);
            JsonObject obj = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            User user = null;
            if (route.needLogin) {
                Expiring session = token == null ? null : tokens.get(token);
                if (session == null || session.expiresAt <= now()) {
                    throw new Fail(TOKEN_EXPIRED, "登录已过期，请重新登录");
                }
                user = usersById.get(session.value);
            }
            Object data = route.api.handle(new Call(obj, user));
            envelope.addProperty("code", OK);
            envelope.add("data", gson.toJsonTree(data));
            envelope.addProperty("errorMsg", "");
        } catch (Fail f) {
            envelope.addProperty("code", f.code);
            envelope.add("data", null);
            envelope.addProperty("errorMsg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope.addProperty("code", 500);
            envelope.add("data", null);
            envelope.addProperty("errorMsg", "服务器错误：" + e);
        }
        return gson.toJson(envelope);
    }

    // ---- Endpoints ----

    private Object userLogin(Call c) {
        User u = usersByPhone.get(c.str("phone"));
        if (u == null || u.pwHash == null || !MessageDigest.isEqual(u.pwHash, hash(u.pwSalt, c.str("password")))) {
            throw new Fail(FAIL, "账号或密码错误");
        }
        return login(u);
    }

    private Object sendSmsCode(Call c) {
        String phone = c.str("phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Fail(FAIL, "手机号格式错误");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new Expiring(code, now() + SMS_TTL));
        // No text message goes out, unlike a real SMS gateway: the code is only printed and kept
        // in smsCodes, where lastSmsCode reads it back.
        System.out.println("SMS to " + phone + ": " + code);
        return null;
    }

    private Object smsCodeLogin(Call c) {
        String phone = c.str("phone");
        useSmsCode(phone, c.str("smsCode"));
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = newUser();
            bindPhone(u, phone);
        }
        return login(u);
    }

    private Object forgetPasswd(Call c) {
        User u = usersByPhone.get(c.str("phone"));
        if (u == null) {
            throw new Fail(FAIL, "该手机号未注册");
        }
        useSmsCode(u.phone, c.str("smsCode"));
        setPassword(u, c.str("password"));
        return null;
    }

    private Object wechatLogin(Call c) {
        String code = c.str("code");
        if (code == null || code.isEmpty()) {
            throw new Fail(FAIL, "微信授权失败");
        }
        // Unlike WeChat sign-in, the code is not exchanged with WeChat for an openId: the code
        // string itself is the account key, so logging in again with the same code reaches the
        // same user.
        User u = usersById.get(wechatUsers.get(code));
        if (u == null) {
            u = newUser();
            u.openId = code;
            wechatUsers.put(code, u.userId);
        }
        return login(u);
    }

    private Object oneKeyLogin(Call c) {
        String token = c.str("oneKeyToken");
        String phone = null;
        // No carrier service verifies the token, as one-key login normally would: the token must
        // be "onekey-" followed by the phone number in URL-safe Base64, and it is decoded right
        // here.
        if (token != null && token.startsWith("onekey-")) {
            try {
                phone = new String(Base64.getUrlDecoder().decode(token.substring(7)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Fail(FAIL, "一键登录失败，请使用其他方式登录");
        }
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = newUser();
            bindPhone(u, phone);
        }
        return login(u);
    }

    private Object setUserInfo(Call c) {
        User u = c.user;
        String phone = c.str("phone");
        if (phone != null && !phone.isEmpty() && !phone.equals(u.phone)) {
            if (usersByPhone.containsKey(phone)) {
                throw new Fail(FAIL, "该手机号已被绑定");
            }
            usersByPhone.remove(u.phone);
            bindPhone(u, phone);
        }
        if (c.has("birthday")) u.birthday = c.str("birthday");
        if (c.has("headImg")) u.headImg = c.str("headImg");
        if (c.has("nickName")) u.nickName = c.str("nickName");
        if (c.has("sex")) u.sex = c.body.get("sex").getAsInt();
        if (c.has("hobby")) u.hobby = c.str("hobby");
        if (c.has("selfIntroduce")) u.selfIntroduce = c.str("selfIntroduce");
        if (c.has("supperUserId")) u.supperUserId = c.str("supperUserId");
        return u.info();
    }

    private Object stsToken(Call c) {
        // Every upload URL points at this server's /upload path instead of the cloud storage
        // buckets; tmpSecretId and tmpSecretKey are random and never checked, and only
        // sessionToken counts, for 30 minutes of server time.
        String base = url() + "/upload";
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("headImgUrl", base);
        t.put("dynamicVideoUrl", base);
        t.put("dynamicImgUrl", base);
        t.put("circleImgUrl", base);
        t.put("circleVideoUrl", base);
        String session = randomHex(32);
        stsSessions.put(session, now() + STS_TTL);
        t.put("sessionToken", session);
        t.put("tmpSecretId", randomHex(16));
        t.put("tmpSecretKey", randomHex(16));
        return t;
    }

    // ---- Helpers ----

    private User newUser() {
        User u = new User(String.valueOf(nextUserId++), time(now()));
        usersById.put(u.userId, u);
        return u;
    }

    private void bindPhone(User u, String phone) {
        u.phone = phone;
        usersByPhone.put(phone, u);
    }

    /** Deletes the account: its phone becomes free and its tokens stop working. */
    void destroy(User u) {
        usersById.remove(u.userId);
        usersByPhone.remove(u.phone);
        tokens.values().removeIf(e -> e.value.equals(u.userId));
    }

    User userById(String userId) {
        User u = usersById.get(userId);
        if (u == null) {
            throw new Fail(FAIL, "用户不存在");
        }
        return u;
    }

    /** LoginResp: {user: MyUserInfo, token}. */
    private Object login(User u) {
        String token = randomHex(32);
        tokens.put(token, new Expiring(u.userId, now() + TOKEN_TTL));
        u.loginTime = time(now());
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("user", u.info());
        resp.put("token", token);
        return resp;
    }

    void useSmsCode(String phone, String code) {
        Expiring sent = phone == null ? null : smsCodes.get(phone);
        if (sent == null || !sent.value.equals(code)) {
            throw new Fail(FAIL, "验证码错误");
        }
        if (sent.expiresAt <= now()) {
            throw new Fail(FAIL, "验证码已过期，请重新获取");
        }
        smsCodes.remove(phone);
    }

    private void setPassword(User u, String appHash) {
        if (appHash == null || appHash.isEmpty()) {
            throw new Fail(FAIL, "密码不能为空");
        }
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.pwSalt = salt;
        u.pwHash = hash(salt, appHash);
    }

    private static byte[] hash(byte[] salt, String appHash) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(salt);
            return sha.digest(String.valueOf(appHash).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
