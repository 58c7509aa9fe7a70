/*
 * Lists menu entries, each with an icon, a name and a badge shown only in edit mode.
 * enableEditMode and disableEditMode set a shared flag and notify the list, so every visible row
 * rebinds and shows or hides its badge. In edit mode the badge uses one drawable for selected
 * entries and another for the rest. Tapping the badge of an unselected entry hands that entry to
 * the FunctionDeleteListener; taps on selected entries do nothing.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.callback.FunctionDeleteListener;
import com.lanmenix.utility.MenuEntity;
import com.lanmenix.zytk40.jiugang.R;

import java.util.List;

public class MoreFunctionAdapter extends BaseAdapter {
    private Context context;
    private List<MenuEntity> menus;
    /**
     * Read by every getView call and changed only by the two mode methods, which also trigger the
     * rebind.
     */
    private boolean editMode = false;
    private FunctionDeleteListener listener;

    public MoreFunctionAdapter(Context context, List<MenuEntity> list, FunctionDeleteListener listener) {
        this.context = context;
        this.menus = list;
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged makes the list call getView again, which is what makes the new flag
     * show on rows already on screen.
     */
    public void enableEditMode() {
        editMode = true;
        this.notifyDataSetChanged();
    }

    public void disableEditMode() {
        editMode = false;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder = null;
        // A new row is inflated once and its three views are cached in a holder; a recycled row
        // gets its holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_more_function, null);
            holder = new ItemViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_cate_child_name);
            holder.deleteImg = (ImageView) convertView.findViewById(R.id.delete_img);
            holder.iconImg = (ImageView) convertView.findViewById(R.id.icon_img);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        final MenuEntity entity = menus.get(position);
        // Badge visibility is set on every bind in both branches, so a recycled row never keeps
        // the badge state of the entry it showed before.
        if (editMode) {
            holder.deleteImg.setVisibility(View.VISIBLE);
            if (entity.isSelect()) {
                holder.deleteImg.setBackgroundResource(R.drawable.delete);
            } else {
                holder.deleteImg.setBackgroundResource(R.drawable.add);
            }
        } else {
            holder.deleteImg.setVisibility(View.GONE);
        }
        // A new listener is set on each bind, capturing this position's entity and replacing the
        // one left by the row's previous entity. While the badge is GONE it receives no taps.
        holder.deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSelect is read when the tap happens, not at bind time, so a selection change
                // after binding is seen.
                if (!entity.isSelect()) {
                    listener.onFunctionClick(entity);
                }
            }
        });
        String imgName = "func_" + entity.getCode();
        // The icon id is found by the name func_ plus the entry code; getIdentifier gives 0 when
        // no drawable has that name.
        int rid = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
        holder.iconImg.setImageResource(rid);
        holder.nameView.setText(entity.getName());
        return convertView;
    }

    private class ItemViewHolder {
        private TextView nameView;
        private ImageView deleteImg;
        private ImageView iconImg;
    }
}
