package com.pelvelin.bird.data;

import com.pelvelin.bird.data.entity.UserInfo;

/**
 * The logged-in user, kept in memory while the app runs.
 */
public enum CoreData {
    /**
     * Enum singleton: one instance per process, lost when the process ends.
     */
    INSTANCE;

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public int getUserId() {
        // 0 means no logged-in user, so callers never get null here.
        return userInfo == null ? 0 : userInfo.getId();
    }
}
