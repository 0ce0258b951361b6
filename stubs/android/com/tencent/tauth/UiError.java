package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's request error.
 */
public class UiError {
    public String errorMessage;
    public String errorDetail;

    /**
     * The SDK's UiError also has an int errorCode, passed first to its constructor; this stub has
     * none.
     */
    public UiError(String errorMessage, String errorDetail) {
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
