/*
 * Lets the user pick and order the shortcut functions. myMenu is the user's list, loaded from
 * FuncUser or taken from the default menu when nothing is saved. allMenu is always the full
 * default menu. Adding from the lower grid or deleting from the upper one goes through
 * menuChanged, which refreshes the selected flags, saves a draft and redraws both grids. The edit
 * button toggles editing, and while editing, item taps do not open functions.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmenix.adapter.FunctionGridAdapter;
import com.lanmenix.adapter.MoreFunctionAdapter;
import com.lanmenix.callback.FunctionDeleteListener;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.MenuEntity;
import com.lanmenix.utility.ServiceMenuHandler;
import com.lanmenix.widget.DragGridView;
import com.lanmenix.zytk40.jiugang.R;

import java.util.List;

/**
 * 功能管理：上方我的功能（可拖动排序），下方全部功能。编辑时的改动存为 "FuncTemp"，
 * 完成时存为 "FuncUser" 并标记未同步，由首页上传。
 */
public class FunctionManage extends Activity implements FunctionDeleteListener, View.OnClickListener {
    private ApiService apiService;
    private ServiceMenuHandler menuHandler;
    private List<MenuEntity> myMenu; //我的功能
    private List<MenuEntity> allMenu; //全部功能
    private FunctionGridAdapter myAdapter;
    private MoreFunctionAdapter allAdapter;
    private TextView editButton;
    private boolean editing = false;

    // 全部功能中已在我的功能里的为选中
    private void markSelected() {
        for (MenuEntity menu : allMenu) {
            boolean select = false;
            for (MenuEntity mine : myMenu) {
                if (mine.getCode().equals(menu.getCode())) {
                    select = true;
                }
            }
            menu.setSelect(select);
        }
    }

    /**
     * The order matters. The flags are recomputed before the adapters redraw, so the lower grid
     * shows the new selection. This method writes only the FuncTemp draft; FuncUser is written
     * only when editing ends in onClick.
     */
    private void menuChanged() {
        markSelected();
        apiService.saveMenuList("FuncTemp", myMenu);
        myAdapter.notifyDataSetChanged();
        allAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDelete(MenuEntity entity) {
        // List.remove matches by equals. Removing an entry that is not in the list leaves the list
        // unchanged, but the draft is still saved again.
        myMenu.remove(entity);
        menuChanged();
    }

    @Override
    public void onFunctionClick(MenuEntity entity) {
        // The entry is appended at the end, so a newly added function shows last in the upper
        // grid.
        myMenu.add(entity);
        menuChanged();
    }

    @Override
    public void onClick(View v) {
        // Entering edit mode saves the current list as the FuncTemp draft before the adapters
        // switch modes.
        if (!editing) { //编辑
            editing = true;
            apiService.saveMenuList("FuncTemp", myMenu);
            myAdapter.startEditing();
            allAdapter.enableEditMode();
            editButton.setText("完成");
        } else { //完成
            editing = false;
            // Finishing writes the list as FuncUser and sets the common-function synced flag to
            // false.
            apiService.saveMenuList("FuncUser", myMenu);
            apiService.setCommonFunctionSynced(false);
            myAdapter.stopEditing();
            allAdapter.disableEditMode();
            editButton.setText("编辑");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_manage);
        apiService = new ApiService(this);
        apiService.setTitleText("更多功能");
        menuHandler = new ServiceMenuHandler(this, apiService);

        // A null result means no FuncUser list has been saved, so the default menu is used
        // instead.
        myMenu = apiService.getMenuList("FuncUser");
        if (myMenu == null) {
            myMenu = apiService.getDefaultMenu();
        }
        allMenu = apiService.getDefaultMenu();
        markSelected();

        // 编辑时点击不打开功能
        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!editing) {
                    menuHandler.onItemClick(parent, view, position, id);
                }
            }
        };

        // Both grids share itemClick, so menuHandler receives whichever grid was tapped as its
        // parent argument.
        DragGridView myGrid = (DragGridView) findViewById(R.id.function_manage_my_grid);
        // The adapters are built over myMenu and allMenu. After this point those lists are only
        // changed in place and notified, never reassigned.
        myAdapter = new FunctionGridAdapter(this, myMenu, this);
        myGrid.setAdapter(myAdapter);
        myGrid.setOnItemClickListener(itemClick);

        GridView allGrid = (GridView) findViewById(R.id.function_manage_all_grid);
        allAdapter = new MoreFunctionAdapter(this, allMenu, this);
        allGrid.setAdapter(allAdapter);
        allGrid.setOnItemClickListener(itemClick);

        editButton = (TextView) findViewById(R.id.function_manage_edit);
        editButton.setOnClickListener(this);
    }
}
