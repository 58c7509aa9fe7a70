/*
 * Focusable drop-down that lists month rows, binding each row's "Date" value to one text view. The
 * caller's click listener decides what a pick does, and whether to call close(). The popup is
 * built hidden: show() must be called to drop it below the anchor kept from the constructor.
 */
package com.lanmenix.popwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drop-down list of months (the "Date" of each row) below an anchor; width in dp. A row click goes
 * to the given listener with the row's position.
 */
public class MonthPopupWindow extends PopupWindow {
    private View anchor;

    public MonthPopupWindow(Activity activity, ArrayList<HashMap<String, String>> months, View anchor,
                            AdapterView.OnItemClickListener listener, int width) {
        // The width is converted from dp to pixels. The final true makes the popup focusable, so
        // it takes key events and the back key can close it.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_month, null),
                ApiService.dip2px(activity, width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.anchor = anchor;
        // A background lets a touch outside close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The root of popup_month must be the ListView itself, or this cast throws.
        ListView listView = (ListView) getContentView();
        listView.setAdapter(new SimpleAdapter(activity, months, R.layout.popup_month_item,
                new String[]{"Date"}, new int[]{R.id.popup_month_item_text}));
        // The listener's position argument indexes directly into months, because the adapter shows
        // them in list order.
        listView.setOnItemClickListener(listener);
    }

    public void show() {
        showAsDropDown(anchor);
    }

    public void close() {
        dismiss();
    }
}
