/*
 * Collects what is needed for one call: the API name, the parameters in a TreeMap, and additional
 * args mirrored into both the Map and the Bundle that Request holds. The base URL comes from a
 * properties file loaded once when the class loads, and a system property of the same key
 * overrides it. Reading the parameter map through its getter also stamps the running version code
 * into it.
 */
package cn.bratatro.common.conn;

import android.os.Bundle;
import android.os.Parcelable;

import cn.bratatro.common.activity.Request;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.drabevia.constant.APIKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One API call: API name and parameters (kept sorted by name) on top of the request ID and the
 * client-side additional args of {@link Request}. The args are kept both as a Map and as a Bundle.
 */
public class CommonRequest extends Request {

    private static final String URL_BASE_KEY = "request.url.base";

    /** The app's setting file, read once. */
    private static final Properties SETTING = new Properties();

    static {
        // The relative name resolves against this class's package, so the file is looked up as
        // cn/bratatro/common/conn/connector.properties on the classpath. A failed read is only
        // logged, leaving SETTING with whatever was loaded.
        try (InputStream in = CommonRequest.class.getResourceAsStream("connector.properties")) {
            SETTING.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String requestApiName;

    /**
     * Keys sort in natural String order, and a TreeMap in that order rejects a null key with a
     * NullPointerException.
     */
    private final SortedMap<String, Object> requestParamsSortedMap = new TreeMap<String, Object>();

    public CommonRequest() {
        // Gives every instance its own empty Map and Bundle, which addAdditionalArg and
        // getAdditionalArgValue rely on being non-null.
        setAdditionalArgsMap(new HashMap<String, Object>());
        setAdditionalArgsBundle(new Bundle());
    }

    /**
     * The system property request.url.base when set, else request.url.base of the app's
     * connector.properties.
     */
    public String getRequestURLBaseString() {
        return System.getProperty(URL_BASE_KEY, SETTING.getProperty(URL_BASE_KEY));
    }

    public String getRequestApiName() {
        return requestApiName;
    }

    public void setRequestApiName(String requestApiName) {
        this.requestApiName = requestApiName;
    }

    /**
     * Adds the param, or replaces the value of one already there (which leaves an iteration over
     * the sorted map running).
     */
    public void addRequestParam(String key, Object value) {
        requestParamsSortedMap.put(key, value);
    }

    public Object getRequestParamValue(String key) {
        return requestParamsSortedMap.get(key);
    }

    /**
     * The live map. The running version code goes in as check_version_code when it is known, so
     * that the server can refuse a version that may no longer be used.
     */
    public SortedMap<String, Object> getRequestParamsSortedMap() {
        // The value is put on every call, so it is refreshed rather than duplicated. While the
        // code is still 0 no such param is added.
        if (CommonConstant.CURRENT_VERSION_CODE > 0) {
            requestParamsSortedMap.put(APIKey.COMMON_CHECK_VERSION_CODE, CommonConstant.CURRENT_VERSION_CODE);
        }
        return requestParamsSortedMap;
    }

    /**
     * Puts the arg into both the Map and the Bundle.
     */
    public void addAdditionalArg(String key, Object value) {
        getAdditionalArgsMap().put(key, value);

        Bundle bundle = getAdditionalArgsBundle();
        // A null value is stored as a null String so the key still appears in the Bundle. Boolean
        // and Integer are also Serializable, so they are tested first to be readable with
        // getBoolean and getInt. A value that is neither Parcelable nor Serializable goes only
        // into the Map.
        if (value == null || value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        }
    }

    public Object getAdditionalArgValue(String key) {
        return getAdditionalArgsMap().get(key);
    }
}
