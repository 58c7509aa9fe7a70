/*
 * Bottom-anchored date picker that shows itself on construction, over the given activity's window.
 * Its only button reads the picker, formats the date, dismisses the popup and then hands the
 * string to the callback. isOpen and close let the owning screen check for the popup and remove it
 * itself, for example before leaving, since the popup does not close itself any other way.
 */
package com.lanmenix.popwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.lanmenix.callback.DatePickCallback;
import com.lanmenix.zytk40.jiugang.R;

import java.util.Locale;

/**
 * Date picker at the bottom of the screen, shown as soon as it is built. 确定 hands the date on as
 * yyyy-MM-dd. It does not take the focus, so the screen below stays usable and may close it.
 */
public class DatePopupWindow extends PopupWindow implements View.OnClickListener {
    private DatePickCallback callback;
    private DatePicker datePicker;

    public DatePopupWindow(Activity activity, DatePickCallback callback) {
        // The popup is the full screen width and only as tall as its content.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_date, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.callback = callback;
        datePicker = (DatePicker) getContentView().findViewById(R.id.popup_date_picker);
        getContentView().findViewById(R.id.popup_date_ok).setOnClickListener(this);
        // The decor view only supplies the window token. Gravity.BOTTOM with zero offsets puts the
        // popup flush against the bottom edge.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public boolean isOpen() {
        return isShowing();
    }

    public void close() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // DatePicker months start at 0, hence the +1. Both month and day are zero-padded, so month
        // index 0 and day 7 become "01" and "07". Locale.CHINA keeps the digits ASCII whatever the
        // device locale is.
        String date = String.format(Locale.CHINA, "%04d-%02d-%02d", datePicker.getYear(),
                datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        dismiss();
        callback.onDatePicked(date);
    }
}
