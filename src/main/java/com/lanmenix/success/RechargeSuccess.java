/*
 * Result page. onCreate sets the title through ApiService and the message from the intent, taking
 * both texts from overridable methods. The done button broadcasts the shared close event before
 * finishing, so every observing page closes together with this one.
 */
package com.lanmenix.success;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.EventBroadcaster;
import com.lanmenix.zytk40.jiugang.R;

//操作结果，extra "Flag" 为提示信息
public class RechargeSuccess extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // 通知观察者（充值、转账等页面）一起关闭
        EventBroadcaster.getInstance().notifyEvent();
        finish();
    }

    // PaySuccess 改写标题与提示信息
    protected String getTitleText() {
        return "操作结果";
    }

    protected String getMessage() {
        // Returns null when the extra is missing, which leaves the message empty.
        // ApiService.showSuccess fills the extra with the operation name followed by 成功.
        return getIntent().getStringExtra("Flag");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_recharge);

        ApiService requester = new ApiService(this);
        // Must run after setContentView, because setTitleText looks up the title views in this
        // activity's layout.
        requester.setTitleText(getTitleText());

        TextView message = (TextView) findViewById(R.id.success_recharge_msg);
        message.setText(getMessage());
        Button done = (Button) findViewById(R.id.success_recharge_done);
        done.setOnClickListener(this);
    }
}
