/*
 * Limits how many characters an EditText accepts by replacing its whole filter array with a single
 * length filter.
 */
package cn.bratatro.drabevia.util;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * Input helpers for EditText fields.
 */
public class EditTextUtil {

    /**
     * Caps the number of characters the field accepts. Replaces any filters set before, so the
     * limit can be changed while typing (e.g. 11 for a mobile number, 14 for a user name).
     */
    public static void doInputLimit(EditText editText, long maxLength) {
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter((int) maxLength) });
    }
}
