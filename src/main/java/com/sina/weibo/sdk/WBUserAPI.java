/*
 * Fetches the logged-in Weibo user's profile. requestUserData stores the callback, reads the saved
 * access token, builds a UsersAPI with the app key and asks it to show the user whose uid the
 * token holds. The reply arrives in mListener, which parses it into a User and hands it to the
 * stored callback. Empty replies and errors are only logged, so the callback is not called in
 * those cases.
 */
package com.sina.weibo.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;

/**
 * 通过微博SDK API获取信息
 */
public class WBUserAPI {
    private static final String TAG = "WBUserAPI";

    private UsersAPI mUsersAPI;
    private Oauth2AccessToken mAccessToken;

    private WBUserCallback mWBUserCallback;

    public interface WBUserCallback {
        void onWBUserResponse(User account);
    }

    private Context context;

    public WBUserAPI(Context context) {
        this.context = context;
    }

    /**
     * 请求用户信息
     * @param callback 请求完成回调函数
     */
    public void requestUserData(WBUserCallback callback) {
        // Each call replaces the earlier callback, so a late reply to an earlier request goes to
        // the newest callback.
        mWBUserCallback = callback;
        mAccessToken = AccessTokenKeeper.readAccessToken(context);

        // 获取用户信息接口
        mUsersAPI = new UsersAPI(context, Constants.APP_KEY, mAccessToken);
        // Long.parseLong throws NumberFormatException when the uid is null or not a decimal
        // number, and then no request is sent.
        long uid = Long.parseLong(mAccessToken.getUid());
        mUsersAPI.show(uid, mListener);
    }

    /**
     * 微博 OpenAPI 回调接口
     */
    private RequestListener mListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                LogUtil.i(TAG, response);

                // 调用 User Protocol
                User account = User.parse(response);
                if (mWBUserCallback != null) {
                    mWBUserCallback.onWBUserResponse(account);
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    };
}
