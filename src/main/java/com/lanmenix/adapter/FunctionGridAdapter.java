/*
 * Backs the grid of the user's function menu in FunctionManage: each MenuEntity becomes a cell
 * with an icon, a name and a delete button. Edit mode, switched by startEditing and stopEditing,
 * shows or hides the delete buttons and redraws the grid. Deletions go to the
 * FunctionDeleteListener. Drag reordering through moveItem changes the shared list itself and
 * saves it under "FuncTemp".
 */
package com.lanmenix.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.account.FunctionManage;
import com.lanmenix.callback.DragSortListener;
import com.lanmenix.callback.FunctionDeleteListener;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.MenuEntity;
import com.lanmenix.zytk40.jiugang.R;

import java.util.List;

public class FunctionGridAdapter extends BaseAdapter implements DragSortListener {
    /**
     * The same list is held by the caller, so moveItem's reordering is also visible outside this
     * adapter.
     */
    private List<MenuEntity> menuItems;
    private FunctionDeleteListener deleteListener;
    private FunctionManage functionManage;
    private boolean editMode = false;

    public FunctionGridAdapter(FunctionManage functionManage,
                               List<MenuEntity> menuItems,
                               FunctionDeleteListener deleteListener) {
        this.functionManage = functionManage;
        this.menuItems = menuItems;
        this.deleteListener = deleteListener;
    }

    public void startEditing() {
        editMode = true;
        notifyDataSetChanged();
    }

    public void stopEditing() {
        editMode = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int i) {
        return menuItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final MenuEntity item = menuItems.get(position);
        View contentView;
        final ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            contentView = LayoutInflater.from(functionManage).inflate(R.layout.item_my_function, null);
            viewHolder.deleteImage = (ImageView) contentView.findViewById(R.id.delete_img);
            viewHolder.iconImage = (ImageView) contentView.findViewById(R.id.icon_img);
            viewHolder.nameText = (TextView) contentView.findViewById(R.id.name_tv);
            viewHolder.container = contentView.findViewById(R.id.item_container);
            contentView.setTag(viewHolder);
        } else {
            contentView = view;
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteListener.onDelete(menuItems.get(position));
            }
        });

        viewHolder.deleteImage.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // Icons are looked up by name: drawable "func_<code>"
        String drawableName = "func_" + item.getCode();
        Resources resources = functionManage.getResources();
        int icon = resources.getIdentifier(drawableName, "drawable",
                functionManage.getPackageName());
        viewHolder.iconImage.setImageResource(icon);
        viewHolder.nameText.setText(item.getName());
        // A recycled cell gets a white background back every time it is bound.
        viewHolder.container.setBackgroundColor(Color.WHITE);
        return contentView;
    }

    @Override
    public void moveItem(int fromIndex, int toIndex) {
        if (toIndex < menuItems.size()) {
            MenuEntity menuItem = menuItems.remove(fromIndex);
            menuItems.add(toIndex, menuItem);
            new ApiService(functionManage).saveMenuList("FuncTemp", menuItems);
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        ImageView deleteImage;
        ImageView iconImage;
        TextView nameText;
        View container;
    }
}
