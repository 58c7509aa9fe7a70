/*
 * Colours the rows of a map-bound list in repeating backgrounds: SimpleAdapter builds and fills
 * each row as usual, then getView picks one of three backgrounds from the row's position.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.lanmenix.zytk40.jiugang.R;

import java.util.List;
import java.util.Map;

public class BleDoorAdapter extends SimpleAdapter{
    public BleDoorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=super.getView(position, convertView, parent);
        // position % 3 cycles the backgrounds: positions 0, 3, 6 get ble_door_green_bg, 1 and 4
        // get blue, 2 and 5 get red. Setting one on every call stops a recycled row from keeping
        // its old background.
        final int index = position % 3;
        if (index==0) v.setBackgroundResource(R.drawable.ble_door_green_bg);
        else if (index==1) v.setBackgroundResource(R.drawable.ble_door_blue_bg);
        else v.setBackgroundResource(R.drawable.ble_door_red_bg);
        return v;
    }
}
