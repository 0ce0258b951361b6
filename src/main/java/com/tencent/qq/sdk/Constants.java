/*
 * Holds the QQ app ID as one shared constant.
 */
package com.tencent.qq.sdk;

public class Constants {
    /**
     * APP ID
     */
    public static final String APP_ID = "YOUR_QQ_APP_ID";
}
