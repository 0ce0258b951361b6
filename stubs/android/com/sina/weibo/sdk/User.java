package com.sina.weibo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app-side Weibo user model, parsed from the users/show profile JSON.
 */
public class User {
    /** 昵称 */
    public String screen_name;
    /** 头像地址 */
    public String profile_image_url;

    /** Returns null when the text is not a JSON object. */
    public static User parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            User user = new User();
            user.screen_name = object.optString("screen_name", "");
            user.profile_image_url = object.optString("profile_image_url", "");
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
