package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;

/**
 * One account of the stand-in backend. The non-transient fields carry the names of the app's
 * entity/resp/MyUserInfo, so info() serialises them as they are; age, password and isFollowed are
 * worked out when the reply is made.
 */
public class User {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public String userId, phone, nickName, headImg, birthday, hobby, selfIntroduce, createTime, loginTime;
    public String openId, wechat, city, realName, idCard, coverImg, position, alipay, bankNum, disableEndTime;
    public int sex, checkUser, disturbStatus, score, disable, role, online, isVip, visitNum;
    public int focus, fan, friendsNum, good, myCircleNum;
    public Integer adminId, alarmId;
    public double giftCoin, chargeCoin, goldCoin;

    /** Invite code given in setUserInfo (SetUserInfoReq.supperUserId); MyUserInfo has no field for it. */
    transient String supperUserId;
    /** Salted SHA-256 of the hash the app sends (LoginReq.getPWD); null while no password is set. */
    transient byte[] pwSalt, pwHash;
    /** Last location uploaded (user/manager/uploadUserLocation); null until then. city is MyUserInfo's. */
    transient Double latitude, longitude;

    User(String userId, String createTime) {
        this.userId = userId;
        this.createTime = createTime;
    }

    /** MyUserInfo as the app reads it. The stored hash never leaves the server: password is only non-empty when set. */
    public JsonObject info() {
        JsonObject o = GSON.toJsonTree(this).getAsJsonObject();
        o.addProperty("age", birthday == null || birthday.isEmpty() ? 0
                : Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears());
        o.addProperty("password", pwHash == null ? null : "******");
        o.addProperty("isFollowed", 0);
        return o;
    }

    /**
     * Great-circle km from this user's uploaded location to (lat, lon); -1 while none was uploaded
     * or when (lat, lon) is 0,0, what the app sends without a stored location.
     */
    public double kmTo(double lat, double lon) {
        return latitude == null || lat == 0 && lon == 0 ? -1 : km(latitude, longitude, lat, lon);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
