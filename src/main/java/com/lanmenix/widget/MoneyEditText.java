/*
 * Restricts the field to a money amount by appending one filter to the filters the EditText
 * already has. For each edit, the filter builds the text the edit would produce and lets the edit
 * through only if that text matches the amount pattern; otherwise the edit is dropped.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Arrays;

/**
 * EditText for a money amount: digits and at most one '.', with at most two decimals. An edit
 * that would break this is refused.
 */
public class MoneyEditText extends EditText {

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputFilter[] oldFilters = getFilters();
        // Copying keeps any existing filters, such as a maxLength from the layout, and they run
        // ahead of this one.
        InputFilter[] filters = Arrays.copyOf(oldFilters, oldFilters.length + 1);
        filters[oldFilters.length] = new MoneyFilter();
        setFilters(filters);
    }

    private static class MoneyFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            // Matches empty text, "12", "12.", "12.5", "12.50", "." and ".5", but not "1.234" or
            // "1.2.3".
            if (result.matches("\\d*(\\.\\d{0,2})?")) {
                // Returning null accepts the edit as typed.
                return null;
            }
            // Keep the replaced text as it was.
            return dest.subSequence(dstart, dend);
        }
    }
}
