/*
 * Shows one notice passed in by the starting Intent: the Title, Time and Content extras go into
 * their text views. A missing extra gives null from getStringExtra, which leaves that view empty.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

/**
 * 公告详情，显示 Title、Time、Content
 */
public class NoticeDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail);
        new ApiService(this).setTitleText("公告详情");
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.notice_detail_title)).setText(intent.getStringExtra("Title"));
        ((TextView) findViewById(R.id.notice_detail_time)).setText(intent.getStringExtra("Time"));
        ((TextView) findViewById(R.id.notice_detail_content)).setText(intent.getStringExtra("Content"));
    }
}
