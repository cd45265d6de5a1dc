// Stands in for the IM kit's user data provider types (no registry serves it).
package io.rong.imkit.userinfo;

import io.rong.imlib.model.UserInfo;

public class UserDataProvider {

    public interface UserInfoProvider {
        /** May return null and refresh the cache later (RongUserInfoManager.refreshUserInfoCache). */
        UserInfo getUserInfo(String userId);
    }
}
