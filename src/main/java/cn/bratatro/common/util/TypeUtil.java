/*
 * Each reader has a one-argument form that passes a null (or false) default to the two-argument
 * form. That form tests the runtime type in order and falls through to the default. The map and
 * list readers only cast and never look at keys or elements, so a wrong element type only shows up
 * later, where the element is used.
 */
package cn.bratatro.common.util;

import java.util.List;
import java.util.Map;

/**
 * Null-safe reading of the loosely typed values of parsed JSON maps (and view tags). Numbers may
 * come as Strings and the other way round; a value that cannot be read gives the default.
 */
public class TypeUtil {

    public static String getString(Object value) {
        return getString(value, null);
    }

    public static String getString(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Any non-null object is accepted through its toString, so an Integer 5 gives "5" and a
        // Double 5.0 gives "5.0".
        return value.toString();
    }

    public static Integer getInteger(Object value) {
        return getInteger(value, null);
    }

    public static Integer getInteger(Object value, Integer defaultValue) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            // Other numbers are truncated, so a Double 2.9 gives 2 and -2.9 gives -2.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            String str = ((String) value).trim();
            try {
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
                try {
                    // The second parse accepts decimal text such as "3.7", which gives 3. Text
                    // like "abc" fails both parses and gives the default.
                    return (int) Double.parseDouble(str);
                } catch (NumberFormatException ee) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(Object value) {
        return getBoolean(value, false);
    }

    /**
     * Reads a Boolean, the text "true"/"false", or a number (non-zero is true).
     */
    public static boolean getBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // The comparison is done as a double, so fractions count: 0.5 is true.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            String str = ((String) value).trim();
            if ("true".equalsIgnoreCase(str)) {
                return true;
            } else if ("false".equalsIgnoreCase(str)) {
                return false;
            }
            // Other text goes through getInteger, so "1" is true and "0" is false. "0.5" truncates
            // to 0 and is false, unlike the number 0.5. "yes" gives the default.
            Integer number = getInteger(str, null);
            if (number != null) {
                return number != 0;
            }
        }
        return defaultValue;
    }

    public static Map<String, Object> getMap(Object value) {
        return getMap(value, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Object value, Map<String, Object> defaultValue) {
        if (value instanceof Map) {
            // Unchecked cast; neither keys nor values are examined here.
            return (Map<String, Object>) value;
        }
        return defaultValue;
    }

    public static List<Map<String, Object>> getList(Object value) {
        return getList(value, null);
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getList(Object value, List<Map<String, Object>> defaultValue) {
        if (value instanceof List) {
            return (List<Map<String, Object>>) value;
        }
        return defaultValue;
    }
}
