/*
 * Shows the door password screen: it inflates the door_password layout and sets the title, and it
 * holds no state and makes no request.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;

import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

//门禁密码
public class DoorPassword extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_password);

        ApiService requester = new ApiService(this);
        requester.setTitleText("门禁密码");
    }
}
