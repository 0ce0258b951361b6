package com.sina.weibo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import signin.SignInSetting;

/**
 * Stand-in for the app-side Weibo users API: show() answers, on the main thread, the profile JSON
 * of the stand-in account (signin.properties) when the token was issued for that uid.
 */
public class UsersAPI {
    private final Context context;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public void show(final long uid, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String accountUid = SignInSetting.get(context, "weibo.uid");
                if (TextUtils.isEmpty(accessToken.getToken()) || !String.valueOf(uid).equals(accountUid)) {
                    listener.onWeiboException(new WeiboException("invalid access token for uid " + uid));
                    return;
                }
                try {
                    // The SDK sends users/show to Weibo's server, which checks the token and
                    // answers many more profile fields; this stub only compares the uid with
                    // signin.properties and answers two.
                    JSONObject profile = new JSONObject();
                    profile.put("screen_name", SignInSetting.get(context, "weibo.screen_name"));
                    profile.put("profile_image_url", SignInSetting.get(context, "weibo.profile_image_url"));
                    listener.onComplete(profile.toString());
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                }
            }
        });
    }
}
