package com.tencent.qq.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Stand-in for the app-side QQ sign-in screen: signs in through mTencent (the account named in
 * signin.properties) and finishes with RESULT_OK, or RESULT_CANCELED when the sign-in fails.
 */
public class QQAuthActivity extends Activity {
    /** The signed-in QQ session, shared with QQAccountAPI and LogonFragment. */
    public static Tencent mTencent;

    /** True once mTencent holds a signed-in session. */
    public static boolean ready(Context context) {
        return mTencent != null && mTencent.isSessionValid() && mTencent.getOpenId() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTencent == null) {
            mTencent = Tencent.createInstance(Constants.APP_ID, getApplicationContext());
        }
        mTencent.login(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(UiError e) {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
