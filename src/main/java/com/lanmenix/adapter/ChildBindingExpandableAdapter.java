/*
 * Extends SimpleExpandableListAdapter so that child rows are bound here instead of by the
 * superclass. Its own copies of the child data, keys and view ids let getChildView reuse or create
 * a row and then fill each mapped view. Text views get the string value, and image views take that
 * string as a numeric resource id.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ChildBindingExpandableAdapter extends SimpleExpandableListAdapter {
    private String[] childFrom;
    private int[] childTo;
    private List<? extends List<? extends Map<String, ?>>> childData;

    public ChildBindingExpandableAdapter(Context context,
                                         List<? extends Map<String, ?>> groupData, int groupLayout,
                                         String[] groupFrom, int[] groupTo,
                                         List<? extends List<? extends Map<String, ?>>> childData,
                                         int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
                childFrom, childTo);

        // The child data and mappings are kept here because bindChildViews needs them on every
        // getChildView call.
        this.childData = childData;
        this.childFrom = childFrom;
        this.childTo = childTo;
    }

    @Override
    public View getChildView(int groupPos, int childPos,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only when there is none is a new row inflated through
        // the superclass.
        View v;
        if (convertView == null) {
            v = newChildView(isLastChild, parent);
        } else {
            v = convertView;
        }

        bindChildViews(v, childData.get(groupPos).get(childPos), childFrom, childTo);
        return v;
    }

    // Text views get the string value, image views a resource id parsed from the string value
    private void bindChildViews(View view, Map<String, ?> data, String[] from, int[] to) {
        // from and to are matched by index. An id with no view in the row is skipped, and so is a
        // view that is neither a TextView nor an ImageView.
        int len = to.length;
        for (int i = 0; i < len; i++) {
            View v = view.findViewById(to[i]);
            if (v != null) {
                if (v instanceof TextView) {
                    ((TextView) v).setText((String) data.get(from[i]));
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setImageResource(Integer.parseInt((String) data.get(from[i])));
                }
            }
        }
    }
}
