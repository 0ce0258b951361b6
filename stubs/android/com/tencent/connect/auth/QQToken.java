package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's token: the signed-in openid and its access token (null before sign-in).
 */
public class QQToken {
    private final String openId;
    private final String accessToken;

    public QQToken(String openId, String accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
