/*
 * Lists the door permissions of the current account. onCreate binds an empty list to a
 * BleDoorAdapter that shows DoorName and DoorAddr, then starts task 1. performRequest sends
 * QueryDoorAuth.aspx for requester.getAccNum(). On success the rows are read into the same list
 * the adapter holds, so notifyDataSetChanged redraws them. On failure the progress is closed and
 * an error is shown.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.lanmenix.adapter.BleDoorAdapter;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

//门禁权限
public class DoorAuthority extends Activity implements TaskCallback {

    private ApiService requester;
    /**
     * The adapter holds this list by reference, so it must be filled in place rather than
     * replaced, or the adapter would keep showing the old list.
     */
    private ArrayList<HashMap<String, String>> doors;
    private BleDoorAdapter adapter;

    @Override
    public boolean performRequest(int id) {
        return requester.request("QueryDoorAuth.aspx", RequestBuilder.queryDoorAuth(requester.getAccNum()));
    }

    @Override
    public void onTaskSuccess(int id) {
        requester.dismissProgress();
        requester.getList("QueryDoorAuth.aspx", doors);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskFailure(int id) {
        requester.dismissProgress();
        requester.showError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_authority);

        requester = new ApiService(this);
        requester.setTitleText("门禁权限");

        doors = new ArrayList<>();
        adapter = new BleDoorAdapter(this, doors, R.layout.door_authority_item,
                new String[]{"DoorName", "DoorAddr"},
                new int[]{R.id.door_item_name, R.id.door_item_addr});
        ListView listView = (ListView) findViewById(R.id.door_authority_list);
        listView.setAdapter(adapter);

        // The progress shown here is dismissed in both onTaskSuccess and onTaskFailure, so every
        // outcome of task 1 closes it.
        requester.showProgress();
        requester.startTask(this, 1);
    }
}
