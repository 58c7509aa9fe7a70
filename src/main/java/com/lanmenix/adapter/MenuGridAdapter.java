/*
 * Backs a grid with a list of MenuEntity objects, held by reference. Each getView call inflates a
 * new item_gridview cell and sets the entry name. It finds the icon by building the drawable name
 * func_ plus the entry code and looking that name up in the app's package. Positions also serve as
 * item ids.
 */
package com.lanmenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.utility.MenuEntity;
import com.lanmenix.zytk40.jiugang.R;

import java.util.List;

public class MenuGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * getCount and getView read this list when they run, so a change made through this field shows
     * once the grid refreshes.
     */
    public List<MenuEntity> menuEntities;
    private LayoutInflater inflater;

    public MenuGridAdapter(Context context, List<MenuEntity> list) {
        this.context = context;
        this.menuEntities = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return menuEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return menuEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuEntity entity = menuEntities.get(position);
        View view = null;
        if (inflater != null) {
            // convertView is ignored, so every call inflates a new cell.
            view = inflater.inflate(R.layout.item_gridview, null);

            ImageView imageView = (ImageView) view.findViewById(R.id.iv_gridview);
            TextView textView = (TextView) view.findViewById(R.id.tv_gridview);
            textView.setText(entity.getName());
            String imgName = "func_" + entity.getCode();
            if (imgName != null && !imgName.equals("")) {
                // getIdentifier returns 0 when no drawable has that name. For example, code 12
                // looks up func_12.
                int rid = context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
                imageView.setImageResource(rid);
            }
        }
        return view;
    }

}
