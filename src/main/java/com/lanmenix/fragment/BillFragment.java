/*
 * Shows the account's deals as a list, newest first, with a monthly-statement button and a filter.
 * Task 1 sends QueryDealRec.aspx with the five filter fields. On success, loadDeals refills deals
 * in place, adds a DealTime text to each row and sorts by it. The filter button runs task 2 (the
 * wallet query) and opens DealFilter only after it succeeds. DealFilter's result replaces the
 * filter fields and runs task 1 again. Tapping a row sends that row, wrapped in a SerializableMap,
 * to DealDetail along with its month text.
 */
package com.lanmenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanmenix.account.DealDetail;
import com.lanmenix.account.DealFilter;
import com.lanmenix.account.DealStatistics;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.SerializableMap;
import com.lanmenix.zytk40.jiugang.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/*账单界面*/

public class BillFragment extends Fragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        TaskCallback {

    private ApiService requestManager;
    /**
     * The adapter holds this list, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<HashMap<String, String>> deals = new ArrayList<>(); //账单
    private SimpleAdapter adapter;
    // 筛选条件，空串表示不筛选
    private String dealType = "", beginDate = "", endDate = "", walletAccNum = "", walletNum = "";

    /**
     * Every deal query shows the progress first; both task outcomes dismiss it.
     */
    private void queryDeals() {
        requestManager.showProgress();
        requestManager.startTask(this, 1);
    }

    // 年月 yyyyMM 转为 yyyy年MM月
    private String monthText(String month) {
        // The first four characters become the year and characters 4 to 5 the month. A Month
        // shorter than six characters throws StringIndexOutOfBoundsException, and a null Month
        // throws NullPointerException.
        return month.substring(0, 4) + "年" + month.substring(4, 6) + "月";
    }

    // 按年月、日、时间倒序，最新的在前
    private void loadDeals() {
        // The list is cleared first because it is refilled from the latest response; without this,
        // rows from the previous query would remain.
        deals.clear();
        requestManager.getList("QueryDealRec.aspx", deals);
        // DealTime joins the year and month from Month with Date and Time, such as yyyy-MM-<Date>
        // <Time>. The sort compares these strings, so it follows time order only when Date and
        // Time have a fixed width, like two-digit days.
        for (HashMap<String, String> deal : deals) {
            String month = deal.get("Month");
            deal.put("DealTime", month.substring(0, 4) + "-" + month.substring(4, 6) + "-"
                    + deal.get("Date") + " " + deal.get("Time"));
        }
        Collections.sort(deals, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                // Comparing b to a gives descending order: the larger DealTime string comes first.
                return b.get("DealTime").compareTo(a.get("DealTime"));
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Task ids: 1 queries the deals with the current filter, 2 loads the wallets for DealFilter.
     */
    @Override
    public boolean performRequest(int id) {
        if (id == 2) {
            return requestManager.request("QueryAccWallet.aspx",
                    RequestBuilder.queryAccWallet(requestManager.getAccNum()));
        }
        // Any id other than 2 queries deals. The filter fields start as empty strings, which means
        // no filter, until DealFilter returns.
        String pData = RequestBuilder.queryDealRec(requestManager.getAccNum(), dealType,
                beginDate, endDate, walletAccNum, walletNum);
        return requestManager.request("QueryDealRec.aspx", pData);
    }

    @Override
    public void onTaskSuccess(int id) {
        requestManager.dismissProgress();
        if (id == 2) {
            // The wallet response is not read here. DealFilter is opened with request code 1 only
            // after the wallet query succeeds.
            startActivityForResult(new Intent(getContext(), DealFilter.class), 1);
        } else {
            loadDeals();
        }
    }

    @Override
    public void onTaskFailure(int id) {
        requestManager.dismissProgress();
        requestManager.showError();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled filter keeps the current filter fields and list as they are.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // getStringExtra returns null for any extra that was not set, and that null replaces
            // the field's empty-string default.
            dealType = data.getStringExtra("Type");
            beginDate = data.getStringExtra("BeginDate");
            endDate = data.getStringExtra("EndDate");
            walletAccNum = data.getStringExtra("AccNum");
            walletNum = data.getStringExtra("WalletNum");
            queryDeals();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bill_month: //月账单
                Intent intent = new Intent(getContext(), DealStatistics.class);
                // Passes the current month in the same yyyy年MM月 form that monthText produces.
                intent.putExtra("Month", new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(new Date()));
                startActivity(intent);
                break;

            case R.id.bill_filter: //筛选
                requestManager.showProgress();
                requestManager.startTask(this, 2);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes deals directly, because the adapter shows that list in its sorted order.
        HashMap<String, String> deal = deals.get(pos);
        SerializableMap dealRec = new SerializableMap();
        dealRec.setMap(deal);
        Intent intent = new Intent(getContext(), DealDetail.class);
        intent.putExtra("Month", monthText(deal.get("Month")));
        intent.putExtra("DealRec", dealRec);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any view exists, so queryDeals called from onCreateView can
        // use it.
        requestManager = new ApiService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bill_fragment, container, false);
        rootView.findViewById(R.id.bill_month).setOnClickListener(this);
        rootView.findViewById(R.id.bill_filter).setOnClickListener(this);
        ListView listView = (ListView) rootView.findViewById(R.id.bill_list);
        // Built over deals, so rows added by loadDeals, including the derived DealTime, show once
        // the adapter is notified.
        adapter = new SimpleAdapter(getContext(), deals, R.layout.bill_item,
                new String[]{"FeeName", "DealTime", "MonDeal", "WalletName"},
                new int[]{R.id.bill_item_fee_name, R.id.bill_item_time, R.id.bill_item_money,
                        R.id.bill_item_wallet});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // 每次显示本页都按当前筛选条件重新查询
        queryDeals();
        return rootView;
    }
}
