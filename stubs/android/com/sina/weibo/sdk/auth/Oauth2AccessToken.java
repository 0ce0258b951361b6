package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Weibo SDK's OAuth 2 access token: the signed-in uid and its token.
 */
public class Oauth2AccessToken {
    private final String uid;
    private final String token;

    /**
     * The SDK's two-string constructor takes the token and its expiry; this one takes the uid and
     * the token.
     */
    public Oauth2AccessToken(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
