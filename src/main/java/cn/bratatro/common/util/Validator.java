/*
 * Static yes/no checks for form input and ids, each returning false for null. Text fields must
 * match a precompiled pattern in full, through matches. The length checks count UTF-16 chars
 * against one shared limit.
 */
package cn.bratatro.common.util;

import java.io.File;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Input and id checks. Null never passes.
 */
public class Validator {

    /** Comments, titles and feedback: at most this many characters. */
    private static final int MAX_COMMENT_LENGTH = 140;

    /** 11 digits starting with 1. */
    private static final Pattern MOBILE_PHONE_NUMBER = Pattern.compile("^1\\d{10}$");
    /** User name / nickname: 2 to 14 Chinese characters, letters, digits or underscores. */
    private static final Pattern USER_NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,14}$");
    /** Real name: 2 to 14 Chinese characters (middle dot allowed), or Latin letters and spaces. */
    private static final Pattern REAL_NAME = Pattern.compile("^([\\u4e00-\\u9fa5\\u00b7]{2,14}|[A-Za-z][A-Za-z ]{1,13})$");
    /** Password: 6 to 16 printable ASCII characters, no spaces. */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,16}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /**
     * An optional minus followed only by digits; it decides whether id text is judged as a number.
     */
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");

    /**
     * A positive number, or a non-empty id text; a numeric text must be positive too (so "0" and
     * "-1", the "no id" values, fail).
     */
    public static boolean isIdValid(Object id) {
        if (id == null) {
            return false;
        }
        if (id instanceof Number) {
            // The comparison is done as a double, so 0.5 passes as well as 1, while 0 and
            // negatives fail.
            return ((Number) id).doubleValue() > 0;
        }
        String idStr = id.toString().trim();
        if (INTEGER.matcher(idStr).matches()) {
            // BigInteger judges digit strings longer than a long by their sign: "00" fails and
            // "12345678901234567890" passes.
            return new BigInteger(idStr).signum() > 0;
        }
        // Non-numeric text such as "abc" passes when it is non-empty after trimming; whitespace
        // alone fails.
        return idStr.length() > 0;
    }

    /** Non-empty (after trimming) and at most 140 characters. */
    public static boolean isCommentValid(String comment) {
        // Emptiness is judged after trimming but length before it, so 140 letters plus a trailing
        // space fail.
        return comment != null && comment.trim().length() > 0 && comment.length() <= MAX_COMMENT_LENGTH;
    }

    /** At most 140 characters; the caller rejects empty content itself. */
    public static boolean isFeedbackContentValid(String content) {
        // Unlike isCommentValid, empty or blank text passes here.
        return content != null && content.length() <= MAX_COMMENT_LENGTH;
    }

    public static boolean isMobilePhoneNumber(String mobilePhoneNumber) {
        return matches(MOBILE_PHONE_NUMBER, mobilePhoneNumber);
    }

    public static boolean isEmail(String email) {
        return matches(EMAIL, email);
    }

    public static boolean isUserName(String userName) {
        return matches(USER_NAME, userName);
    }

    public static boolean isRealName(String realName) {
        return matches(REAL_NAME, realName);
    }

    public static boolean isPassword(String password) {
        return matches(PASSWORD, password);
    }

    /** Exists, is a file and can be read. */
    public static boolean isLocalFileValid(File file) {
        return file != null && file.isFile() && file.canRead();
    }

    private static boolean matches(Pattern pattern, String input) {
        return input != null && pattern.matcher(input).matches();
    }
}
