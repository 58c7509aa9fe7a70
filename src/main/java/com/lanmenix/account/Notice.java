/*
 * Shows the notice list page by page and opens a notice's details when it is tapped. Each task
 * reads the page at pageIndex into a temporary list, appends it to notices (which the
 * SimpleAdapter shows) and advances pageIndex. A page shorter than PAGE_SIZE tells the list view
 * there is no more. onCreate starts the first page with a progress dialog; later pages start from
 * the list view's load listener without one.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.LoadableListView;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 公告列表，每页 PAGE_SIZE 条，滑到底部加载下一页
 */
public class Notice extends Activity implements TaskCallback, AdapterView.OnItemClickListener {
    private static final int PAGE_SIZE = 10;

    private ApiService requester;
    private ArrayList<HashMap<String, String>> notices = new ArrayList<>();
    private SimpleAdapter adapter;
    private LoadableListView listView;
    /**
     * Starts at 1 and rises only after a successful page, so each page number is asked for until
     * it succeeds once.
     */
    private int pageIndex = 1; //下一次请求的页码

    @Override
    public boolean performRequest(int id) {
        String pData = RequestBuilder.buildQueryNotice(String.valueOf(pageIndex), String.valueOf(PAGE_SIZE));
        return requester.request("QueryNotice.aspx", pData);
    }

    @Override
    public void onTaskSuccess(int id) {
        requester.dismissProgress();
        // A fresh list for each page lets its own size be checked against PAGE_SIZE; reading
        // straight into notices would mix old and new rows.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        requester.getList("QueryNotice.aspx", rows);
        notices.addAll(rows);
        adapter.notifyDataSetChanged();
        // Example: a third page of 4 rows sets pageIndex to 4 and shows 没有更多了. A full page of 10
        // rows calls loadComplete instead, so the next scroll to the bottom asks for page 4.
        pageIndex++;
        // 列表在 showMessage 之后不再请求下一页
        if (rows.size() < PAGE_SIZE) {
            listView.showMessage("没有更多了");
        } else {
            listView.loadComplete();
        }
    }

    @Override
    public void onTaskFailure(int id) {
        requester.dismissProgress();
        requester.showError();
        // 不再自动请求，避免失败后反复加载
        listView.showMessage("加载失败");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // notices is the list the adapter shows, so position picks the tapped row.
        HashMap<String, String> item = notices.get(position);
        Intent intent = new Intent(this, NoticeDetail.class);
        intent.putExtra("Title", item.get("Title"));
        intent.putExtra("Content", item.get("Content"));
        intent.putExtra("Time", item.get("Time"));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        requester = new ApiService(this);
        requester.setTitleText("公告");
        listView = (LoadableListView) findViewById(R.id.notice_list);
        adapter = new SimpleAdapter(this, notices, R.layout.item_main_notice,
                new String[]{"Title", "Time"},
                new int[]{R.id.main_notice_title, R.id.main_notice_time});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadListener(new LoadableListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Notice.this is needed because this would be the anonymous listener here. No
                // progress is shown for these later pages.
                requester.startTask(Notice.this, 1);
            }
        });
        requester.showProgress();
        requester.startTask(this, 1);
    }
}
