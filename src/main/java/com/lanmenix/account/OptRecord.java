/*
 * Shows the account's operation records grouped by date. Task 1 sends QueryOptRecord.aspx for the
 * account number. On success, showRecords has requester.groupRows split the rows into Date groups
 * and their child rows, builds a new adapter over them each time, and expands every group. Group
 * clicks are consumed, so groups stay open.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lanmenix.adapter.SplitLineExpandableAdapter;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

//操作记录
public class OptRecord extends Activity implements TaskCallback, ExpandableListView.OnGroupClickListener {

    private ApiService requester;
    private ExpandableListView listView;

    // 按日期分组，保持服务器给出的顺序
    private void showRecords() {
        // groups and children are passed as parallel lists, with group i paired with children
        // entry i, which is how the adapter constructor takes them.
        ArrayList<HashMap<String, String>> groups = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<>();
        requester.groupRows("QueryOptRecord.aspx", "Date", groups, children);

        SplitLineExpandableAdapter adapter = new SplitLineExpandableAdapter(this,
                groups, R.layout.opt_record_group, new String[]{"Date"}, new int[]{R.id.opt_group_date},
                children, R.layout.opt_record_child, new String[]{"Time", "OptName"},
                new int[]{R.id.opt_child_time, R.id.opt_child_name});
        // A new adapter replaces the old one on every successful load, so a reload shows only the
        // latest rows.
        listView.setAdapter(adapter);
        // Groups start collapsed in an ExpandableListView, so each one is expanded after the
        // adapter is set. For example, three dates give expandGroup(0), (1) and (2).
        for (int i = 0; i < groups.size(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public boolean performRequest(int id) {
        return requester.request("QueryOptRecord.aspx", RequestBuilder.queryOptRecord(requester.getAccNum()));
    }

    @Override
    public void onTaskSuccess(int id) {
        requester.dismissProgress();
        showRecords();
    }

    @Override
    public void onTaskFailure(int id) {
        requester.dismissProgress();
        requester.showError();
    }

    /**
     * Returning true tells ExpandableListView the click is handled, so its default collapse or
     * expand is skipped.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // 分组保持展开
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_record);

        requester = new ApiService(this);
        requester.setTitleText("操作记录");

        listView = (ExpandableListView) findViewById(R.id.opt_record_list);
        listView.setOnGroupClickListener(this);

        requester.showProgress();
        requester.startTask(this, 1);
    }
}
