/*
 * Converts JSON text into plain Java collections in one recursive pass. parse reads a single value
 * with JSONTokener, and toValue sends each nested value to toMap or toList, which call back into
 * toValue for their members. The result holds no org.json types, so callers can walk it with Map
 * and List alone.
 */
package cn.bratatro.common.conn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON object text into nested Maps and Lists with the platform's org.json: Strings stay
 * Strings, numbers come as Integer, Long or Double (the first that holds them), booleans as
 * Boolean, and JSON null as null.
 */
public class CommonJSONParser {

    /**
     * @return the object as a Map, or null for null, empty or invalid text and for any JSON text
     * that is not an object
     */
    public Map<String, Object> parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            // nextValue reads only the first value, so text such as "[1]" yields a JSONArray and
            // ends in the null below.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject) {
                return toMap((JSONObject) value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        // LinkedHashMap keeps the keys in the order keys() returned them.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(jsonObject.get(key)));
        }
        return map;
    }

    private List<Object> toList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(toValue(jsonArray.get(i)));
        }
        return list;
    }

    private Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
