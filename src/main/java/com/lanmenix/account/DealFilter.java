/*
 * Lets the user pick a deal type, a date range and an account wallet, then returns them to the
 * caller in a RESULT_OK intent. Radio buttons set dealType. The two date fields open a
 * DatePopupWindow whose callback writes the chosen date back. The wallet field launches WalletList
 * for a result that fills accNum and walletNum. The confirm button validates the range in
 * getDateRange, and only then finishes with the Type, BeginDate, EndDate, WalletNum and AccNum
 * extras.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmenix.callback.DatePickCallback;
import com.lanmenix.callback.RetryCallback;
import com.lanmenix.popwindow.DatePopupWindow;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DealFilter extends Activity implements View.OnClickListener, RetryCallback {

    private TextView walletNameText;
    /**
     * These defaults are returned unchanged if the user never picks a wallet or a type.
     */
    private String accNum = "-1", walletNum = "0", dealType = "0";
    private ApiService helper;
    private EditText beginDateEdit, endDateEdit;
    private DatePopupWindow datePicker;

    // 显示消费账户钱包
    private void showAccountWallet(String accName, String walletName) {
        String accountWallet = accName + " - " + walletName;
        walletNameText.setText(accountWallet);
    }

    private String[] getDateRange() {
        // Dashes are stripped, so yyyy-MM-dd becomes the digit string yyyyMMdd, which compares
        // numerically in date order.
        String beginDate = beginDateEdit.getText().toString().trim().replaceAll("-", "");
        String endDate = endDateEdit.getText().toString().trim().replaceAll("-", "");
        // A parse failure, such as an empty field, is not reported to the user; both bounds are
        // returned as "0" instead.
        try {
            if (Integer.parseInt(beginDate) > Integer.parseInt(endDate)) {
                helper.showToast("开始日期不能大于结束日期");
                // A null result makes onClick keep the screen open after the toast.
                return null;
            }
            return new String[]{beginDate, endDate};
        } catch (Exception e) {
            return new String[]{"0", "0"};
        }
    }

    private void initViews() {
        walletNameText = (TextView) findViewById(R.id.deal_filter_wallet_name);
        beginDateEdit = (EditText) findViewById(R.id.deal_filter_begin_date);
        beginDateEdit.setOnClickListener(this);
        endDateEdit = (EditText) findViewById(R.id.deal_filter_end_date);
        endDateEdit.setOnClickListener(this);
        walletNameText.setOnClickListener(this);
        Button finButton = (Button) findViewById(R.id.my_deal_filter_confirm);
        finButton.setOnClickListener(this);
        RadioGroup rg = (RadioGroup) findViewById(R.id.deal_filter_rg);

        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        helper.getList("QueryAccWallet.aspx", list);

        // Each radio button maps to a fixed type code; with no button checked, dealType stays "0".
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.deal_filter_rb_consume:
                        dealType = "3";
                        break;
                    case R.id.deal_filter_rb_recharge:
                        dealType = "1";
                        break;
                    case R.id.deal_filter_rb_wallet_trans:
                        dealType = "2";
                        break;
                    case R.id.deal_filter_rb_other:
                        dealType = "4";
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the wallet_deal_filter code update the wallet selection; this is
        // the same value used to start WalletList below.
        if (resultCode == R.integer.wallet_deal_filter) {
            showAccountWallet(data.getStringExtra("AccName"), data.getStringExtra("WalletName"));
            accNum = data.getStringExtra("AccNum");
            walletNum = data.getStringExtra("WalletNum");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deal_filter_begin_date:
            case R.id.deal_filter_end_date:
                showDatePicker(v);
                break;
            case R.id.deal_filter_wallet_name:
                Intent intent = new Intent(this, WalletList.class);
                // WalletList receives this value both as the "Flag" extra and as the request code.
                intent.putExtra("Flag", R.integer.wallet_deal_filter);
                startActivityForResult(intent, R.integer.wallet_deal_filter);
                break;
            case R.id.my_deal_filter_confirm:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Type", dealType);
                String[] dateRange = getDateRange();
                // Stops without finishing when the begin date is later than the end date.
                if (dateRange == null)
                    return;
                resultIntent.putExtra("BeginDate", dateRange[0]);
                resultIntent.putExtra("EndDate", dateRange[1]);
                resultIntent.putExtra("WalletNum", walletNum);
                resultIntent.putExtra("AccNum", accNum);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_filter);
        helper = new ApiService(this);
        helper.initTitle("筛选", 0, this);
        initViews();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onRetry() {
    }

    public void showDatePicker(View v) {
        DatePickCallback callback;
        if (v.getId() == R.id.deal_filter_begin_date)
            callback = new BeginDateListener();
        else
            callback = new EndDateListener();

        // Tapping a date field while the popup is open only closes it. The next tap builds a new
        // popup with the callback for whichever field was tapped.
        if (datePicker != null && datePicker.isOpen())
            datePicker.close();
        else
            datePicker = new DatePopupWindow(this, callback);
    }

    /**
     * Writes the picked date into the begin field; getDateRange reads it back on confirm.
     */
    private class BeginDateListener implements DatePickCallback {
        @Override
        public void onDatePicked(String date) {
            beginDateEdit.setText(date);
        }
    }

    /**
     * Same as above, for the end field.
     */
    private class EndDateListener implements DatePickCallback {
        @Override
        public void onDatePicked(String date) {
            endDateEdit.setText(date);
        }
    }
}
