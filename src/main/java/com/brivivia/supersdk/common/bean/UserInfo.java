package com.brivivia.supersdk.common.bean;

/**
 * The user that a verified login produced: the SDK's user id and its token.
 */
public class UserInfo {
    private final String userId;
    private final String token;

    public UserInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
