package com.tencent.tauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import signin.SignInSetting;

/**
 * Stand-in for the QQ SDK's entry point: login() signs in the account named in signin.properties
 * and answers its token on the main thread.
 */
public class Tencent {
    private final Context context;
    private QQToken token = new QQToken(null, null);

    private Tencent(Context context) {
        this.context = context;
    }

    /** appId: the app as registered with QQ; the stand-in accepts any. */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context.getApplicationContext());
    }

    /**
     * The SDK's login takes an Activity and a permission scope and asks the user to authorise in
     * QQ; this stub needs neither and signs in unasked.
     */
    public void login(final IUiListener listener) {
        final String openId = SignInSetting.get(context, "qq.openid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(openId)) {
                    listener.onError(new UiError("no account", "signin.properties names no qq.openid"));
                    return;
                }
                token = new QQToken(openId, UUID.randomUUID().toString());
                listener.onComplete(token);
            }
        });
    }

    public boolean isSessionValid() {
        return token.getAccessToken() != null;
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }
}
