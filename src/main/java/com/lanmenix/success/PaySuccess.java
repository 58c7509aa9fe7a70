package com.lanmenix.success;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.EventBroadcaster;
import com.lanmenix.zytk40.jiugang.R;

//支付结果，extra "Flag"：1 成功，2 失败
public class PaySuccess extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // 通知观察者（付款码页面）一起关闭
        EventBroadcaster.getInstance().notifyEvent();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_pay);

        ApiService requester = new ApiService(this);
        requester.setTitleText("支付结果");

        TextView message = (TextView) findViewById(R.id.success_pay_msg);
        int flag = getIntent().getIntExtra("Flag", 0);
        message.setText(flag == 1 ? "支付成功" : "支付失败");
        Button done = (Button) findViewById(R.id.success_pay_done);
        done.setOnClickListener(this);
    }
}
