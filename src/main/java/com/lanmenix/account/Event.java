/*
 * Shows the event screen from the event layout with its title set; nothing else is loaded or
 * handled here.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;

import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

//活动
public class Event extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);

        ApiService requester = new ApiService(this);
        requester.setTitleText("活动");
    }
}
