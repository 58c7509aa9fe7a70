/*
 * Shows one bill record passed in by the caller. onCreate reads the "Month" string and a
 * SerializableMap under "DealRec" from the launching intent. fillDetails then copies the map's
 * fields into fixed text views and appends one inflated row per extra fee item. Both values must
 * be set before fillDetails runs, because it reads them without checks. onRetry is required by
 * RetryCallback for the title bar and does nothing here.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.callback.RetryCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.SerializableMap;
import com.lanmenix.zytk40.jiugang.R;

import java.util.HashMap;

public class DealDetail extends Activity implements RetryCallback {

    private HashMap<String, String> dealData;
    private String month;

    // 创建额外项
    private View createOtherRow(String info, String money) {
        // Inflated without a parent, so the caller must attach the row itself; fillDetails adds
        // each row to llParent.
        View view = LayoutInflater.from(this).inflate(R.layout.deal_detail_item, null);
        TextView tvInfo = (TextView) view.findViewById(R.id.deal_detail_other_name);
        TextView tvMoney = (TextView) view.findViewById(R.id.deal_detail_other_money);
        tvInfo.setText(info);
        tvMoney.setText(money);
        return view;
    }

    // 填充细目
    private void fillDetails() {
        TextView dealMon = (TextView) findViewById(R.id.deal_detail_money);
        TextView dealCode = (TextView) findViewById(R.id.deal_detail_fee_name);
        TextView dealTime = (TextView) findViewById(R.id.deal_detail_date_time);
        TextView walletName = (TextView) findViewById(R.id.deal_detail_wallet_name);
        TextView monCard = (TextView) findViewById(R.id.deal_detail_mon_card);
        TextView bankOrigin = (TextView) findViewById(R.id.deal_detail_source);
        dealMon.setText(dealData.get("MonDeal"));
        dealCode.setText(dealData.get("FeeName"));

        // Builds the timestamp from fixed positions. Characters 0–3 of Month give the year and
        // characters 5–6 give the month, so Month needs a one-character separator at index 4, as
        // in yyyy-MM. The first two characters of Date give the day, and Time is appended
        // unchanged.
        String timeFormat = month.substring(0, 4) + "-" + month.substring(5, 7) + "-" +
                dealData.get("Date").substring(0, 2) + " " + dealData.get("Time");
        dealTime.setText(timeFormat);
        walletName.setText(dealData.get("WalletName"));
        monCard.setText(dealData.get("MonCard"));
        bankOrigin.setText(dealData.get("Source"));

        // 额外项
        LinearLayout parent = (LinearLayout) findViewById(R.id.llParent);
        String otherName = dealData.get("OtherName");
        String otherMoney = dealData.get("OtherMoney");
        // Extra rows appear only when both OtherName and OtherMoney are non-empty.
        if (!otherName.equals("") && !otherMoney.equals("")) {
            // 多项
            if (otherName.indexOf(",") > 0 && otherMoney.indexOf(",") > 0) {
                String[] names = otherName.split(",");
                String[] monies = otherMoney.split(",");
                // Names and amounts are paired by index and the loop stops at the shorter list, so
                // "a,b,c" with "1,2" gives two rows and the unmatched name is dropped.
                int printCnt = (names.length < monies.length) ? names.length : monies.length;
                for (int i = 0; i < printCnt; i++)
                    parent.addView(createOtherRow(names[i], monies[i]));
            } else
                parent.addView(createOtherRow(otherName, otherMoney));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_detail);

        ApiService helper = new ApiService(this);
        helper.initTitle("账单详情", 0, this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        month = intent.getStringExtra("Month");
        dealData = ((SerializableMap) bundle.get("DealRec")).getMap();

        fillDetails();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onRetry() {
    }
}
