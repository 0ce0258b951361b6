/*
 * Holds the fixed Weibo settings: the app key that WBUserAPI passes to UsersAPI, the redirect URL
 * and the comma-joined scope list of permissions shown at login.
 */
package com.sina.weibo.sdk;

public interface Constants {
    /**
     * 应用的 APP_KEY
     */
    String APP_KEY = "YOUR_WEIBO_APP_KEY";

    /**
     * 当新浪微博成功的时候返回的微博页面URL，将会被替换为用户的授权信息.
     */
    String REDIRECT_URL = "http://auth.example/callback.php";

    /**
     * 这个是我们需要用户进行登录时候，界面上面会显示用户授予登录应用的权限。一般建议把所有可能需要用到的权限都设置上。
     */
    String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";
}
