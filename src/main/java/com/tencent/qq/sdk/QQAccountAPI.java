/*
 * Fetches the logged-in QQ user's profile. requestAccountInfo stores the callback, builds a
 * UserInfo from the token of QQAuthActivity's shared Tencent instance and sends the request only
 * when QQAuthActivity.ready returns true. BaseUIListener parses the reply into an AccountInfo and
 * passes it on through performOnAccountInfo; cancel and error are only logged, so the callback is
 * not called then.
 */
package com.tencent.qq.sdk;

import android.content.Context;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQAccountAPI {
    private final static String TAB = "QQAccountInfo";

    private UserInfo mInfo = null;
    private QQAccountCallback mCallback;

    public interface QQAccountCallback {
        void onAccountInfo(AccountInfo account);
    }

    private Context context;

    public QQAccountAPI(Context context) {
        this.context = context;
    }

    public void requestAccountInfo(QQAccountCallback callback) {
        mCallback = callback;
        // The UserInfo is built even when ready is false; then no request goes out and the
        // callback never fires.
        mInfo = new UserInfo(context, QQAuthActivity.mTencent.getQQToken());
        if (QQAuthActivity.ready(context)) {
            mInfo.getUserInfo(new BaseUIListener());
        }
    }

    public void performOnAccountInfo(AccountInfo account) {
        if (mCallback != null) {
            mCallback.onAccountInfo(account);
        }
    }

    private class BaseUIListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            // A null reply yields a null AccountInfo, so the callback can receive null.
            JSONObject obj = (JSONObject)response;
            AccountInfo account = AccountInfo.parse(obj);
            performOnAccountInfo(account);
        }

        @Override
        public void onCancel() {
            Log.i(TAB, "onCancel");
        }

        @Override
        public void onError(UiError e) {
            Log.e(TAB, "errorMsg:" + e.errorMessage + " errorDetail:" + e.errorDetail);
        }
    }
}
