package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's callback of a sign-in or OpenAPI request.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
