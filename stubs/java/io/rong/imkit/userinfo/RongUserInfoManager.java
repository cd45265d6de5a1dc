// Stands in for the IM kit's user info cache (no registry serves it).
package io.rong.imkit.userinfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imlib.IMServer;
import io.rong.imlib.model.UserInfo;

public class RongUserInfoManager {

    private static final RongUserInfoManager instance = new RongUserInfoManager();

    private final Map<String, UserInfo> cache = new ConcurrentHashMap<>();
    private UserDataProvider.UserInfoProvider provider;
    private boolean isCacheUserInfo;

    public static RongUserInfoManager getInstance() {
        return instance;
    }

    public void setUserInfoProvider(UserDataProvider.UserInfoProvider provider, boolean isCacheUserInfo) {
        this.provider = provider;
        this.isCacheUserInfo = isCacheUserInfo;
    }

    /** Cached info, else what the provider returns now (null while it is fetched). */
    public UserInfo getUserInfo(String userId) {
        UserInfo info = cache.get(userId);
        if (info == null && provider != null) {
            info = provider.getUserInfo(userId);
            if (info != null && isCacheUserInfo) cache.put(userId, info);
        }
        return info;
    }

    /** Empties the cache (IMServer.reset). */
    public void clear() {
        cache.clear();
    }

    /** Stores the info and redraws the open conversation screen. */
    public void refreshUserInfoCache(UserInfo info) {
        cache.put(info.getUserId(), info);
        IMServer.changed();
    }
}
