package com.sina.weibo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.UUID;

import signin.SignInSetting;

/**
 * Stand-in for the Weibo sign-in screen: signs in the account named in signin.properties at once,
 * stores its token for AccessTokenKeeper and finishes with RESULT_OK (RESULT_CANCELED without an
 * account).
 */
public class WBAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uid = SignInSetting.get(this, "weibo.uid");
        if (TextUtils.isEmpty(uid)) {
            setResult(RESULT_CANCELED);
        } else {
            AccessTokenKeeper.writeAccessToken(this, new Oauth2AccessToken(uid, UUID.randomUUID().toString()));
            setResult(RESULT_OK);
        }
        finish();
    }
}
