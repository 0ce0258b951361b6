package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import signin.SignInSetting;

/**
 * Stand-in for the QQ SDK's user-info API: getUserInfo() answers, on the main thread, the profile
 * JSON object of the stand-in account (signin.properties) when the token was issued for it.
 */
public class UserInfo {
    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context;
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String openId = SignInSetting.get(context, "qq.openid");
                if (TextUtils.isEmpty(token.getAccessToken()) || !openId.equals(token.getOpenId())) {
                    listener.onError(new UiError("invalid token", "not signed in as " + openId));
                    return;
                }
                try {
                    // The QQ server's get_user_info answer also carries a ret code, msg and
                    // further profile fields; this stub answers only nickname and figureurl_qq_2,
                    // with no ret.
                    JSONObject profile = new JSONObject();
                    profile.put("nickname", SignInSetting.get(context, "qq.nickname"));
                    profile.put("figureurl_qq_2", SignInSetting.get(context, "qq.figureurl_qq_2"));
                    listener.onComplete(profile);
                } catch (JSONException e) {
                    listener.onError(new UiError(e.getMessage(), ""));
                }
            }
        });
    }
}
