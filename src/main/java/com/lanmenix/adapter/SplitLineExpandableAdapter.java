/*
 * Hides the split-line image under the last child of each group, so groups are not followed by an
 * extra divider. Only the final child of the final group keeps its line. For two groups of three
 * children, group 0's third child hides the line and group 1's third child shows it. All other
 * binding is left to SimpleExpandableListAdapter.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;

import com.lanmenix.zytk40.jiugang.R;

import java.util.List;
import java.util.Map;

public class SplitLineExpandableAdapter extends SimpleExpandableListAdapter {
    public SplitLineExpandableAdapter(Context context,
                                      List<? extends Map<String, ?>> groupData, int groupLayout,
                                      String[] groupFrom, int[] groupTo,
                                      List<? extends List<? extends Map<String, ?>>> childData,
                                      int childLayout, String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
                childFrom, childTo);

    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // Rows are recycled, so visibility is set on every call; otherwise a hidden line would
        // carry over into a reused row.
        View childView = super.getChildView(groupPos, childPos, isLastChild, convertView, parent);
        ImageView splitImage = (ImageView)childView.findViewById(R.id.opt_child_split);
        int visibility = View.VISIBLE;
        if (isLastChild) {
            // The very last child of the whole list keeps its split line shown
            if(groupPos == getGroupCount() - 1 && childPos == getChildrenCount(groupPos) - 1) {
                splitImage.setVisibility(visibility);
                return childView;
            }

            visibility = View.GONE;
        }

        splitImage.setVisibility(visibility);
        return childView;
    }
}
