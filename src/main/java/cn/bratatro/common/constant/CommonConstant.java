package cn.bratatro.common.constant;

import java.text.SimpleDateFormat;

/**
 * Constants shared by the screens and the connector.
 */
public class CommonConstant {

    /** Format of the "last refreshed" time the lists show and read back. */
    public static final SimpleDateFormat refreshTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Format of the timestamps the server sends (e.g. created_at). */
    public static final SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /** Version code of the running app, set at start; 0 until then. Sent as check_version_code. */
    public static int CURRENT_VERSION_CODE = 0;
}
