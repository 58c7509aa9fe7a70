/*
 * Gives each map-bound row a colour key: SimpleAdapter fills the row first, then
 * income_sum_item_color is painted with the chart_colors entry whose index equals the row's
 * position.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.zytk40.jiugang.R;

import java.util.List;
import java.util.Map;

public class IncomeSumAdapter extends SimpleAdapter {
    private Context context;

    public IncomeSumAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView colorTextView = (TextView) (v.findViewById(R.id.income_sum_item_color));
        // The array is fetched from resources on each getView call.
        int[] colors = context.getResources().getIntArray(R.array.chart_colors);
        // The position indexes the colours directly, so the data must not have more rows than
        // chart_colors has entries, or this throws.
        colorTextView.setBackgroundColor(colors[position]);
        return v;
    }

}
