/*
 * Reports connectivity from the active network only, as one of three int states that
 * isNetworkAvaliable reduces to connected or not.
 */
package cn.bratatro.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks.
 */
public class NetworkUtil {

    private static final int NETWORK_STATE_NONE = 0;
    private static final int NETWORK_STATE_MOBILE = 1;
    private static final int NETWORK_STATE_WIFI = 2;

    public static boolean isNetworkAvaliable(Context context) {
        return getNetworkState(context) != NETWORK_STATE_NONE;
    }

    /**
     * @return 0 when not connected, 2 on Wi-Fi, 1 on any other (mobile) connection
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as none.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NETWORK_STATE_NONE;
        }
        // Only TYPE_WIFI maps to 2; every other connected type, Ethernet included, is reported as
        // 1.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_STATE_WIFI;
        }
        return NETWORK_STATE_MOBILE;
    }
}
