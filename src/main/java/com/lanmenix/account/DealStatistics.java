/*
 * Shows one month's bill summary: income and expense totals, an income pie with a legend, and a
 * list of expense dealers. onCreate normalises the incoming Month to yyyyMM and starts the request
 * task. performRequest asks QueryMonthBill.aspx for that month and account, and onTaskSuccess
 * fills the totals, the four income fields, the pie and the dealer list. Tapping the date arrow
 * opens a popup listing six months; picking one resets month and repeats the same request. month
 * is shared state read by showMonth and performRequest, so it must be set before either runs.
 */
package com.lanmenix.account;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.adapter.IncomeSumAdapter;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.popwindow.MonthPopupWindow;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.IncomeSumPieChart;
import com.lanmenix.widget.GridViewForScrollView;
import com.lanmenix.zytk40.jiugang.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DealStatistics extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TaskCallback {

    /**
     * Built on the first date-arrow tap and reused after that.
     */
    private MonthPopupWindow monthPopup;
    private ArrayList<HashMap<String, String>> monthList, dealerList;
    private String month;
    private TextView monthText, yearText, incomeSumText, outcomeSumText;
    private View incomeSumView;
    private SimpleAdapter adapter;
    private ApiService helper;
    private GridViewForScrollView legendGrid;
    /**
     * Income breakdown strings from the last response; they are parsed as floats when the pie is
     * drawn.
     */
    private String recharge, bankTrans, subsidy, walletTrans;

    // 填充月份列表
    @SuppressLint("WrongConstant")
    private void fillMonthList() {
        monthList.clear();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);

        // 先加一个月，循环中先减后取，得到本月及之前五个月
        calendar.add(Calendar.MONTH, 1);
        for (int i = 0; i < 6; i++) {
            calendar.add(Calendar.MONTH, -1);
            String date = sdf.format(calendar.getTime());

            HashMap<String, String> item = new HashMap<>();
            item.put("Date", date);
            monthList.add(item);
        }
    }

    // 更新收入图
    private void updateIncomePie(IncomeSumPieChart pie) {
        String[] legends = {"现金充值", "银行转账", "补助", "钱包转入"};
        String[] values = {recharge, bankTrans, subsidy, walletTrans};
        ArrayList<String> legendList = new ArrayList<>();
        ArrayList<String> valueList = new ArrayList<>();
        // Categories whose amount parses to zero are left out. Values "12.5", "0", "0", "3" give a
        // pie and legend of two slices, using the first and fourth labels.
        for (int i = 0; i < legends.length; i++)
            if (Float.parseFloat(values[i]) != 0) {
                legendList.add(legends[i]);
                valueList.add(values[i]);
            }
        // When every category is zero, the income block and its divider are hidden and the pie
        // keeps its previous data.
        if (legendList.size() == 0) {
            setIncomeVisibility(View.GONE);
            return;
        } else
            setIncomeVisibility(View.VISIBLE);
        legends = legendList.toArray(new String[legendList.size()]);
        pie.setData(legends, valueList.toArray(new String[valueList.size()]));
        fillLegend(legendGrid, legends);
    }

    // 添加图例
    private void fillLegend(GridViewForScrollView grid, String[] labels) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (String label : labels) {
            HashMap<String, String> item = new HashMap<>();
            item.put("FeeName", label);
            list.add(item);
        }
        String[] from = {"FeeName"};
        int[] to = {R.id.income_sum_item_name};
        grid.setAdapter(new IncomeSumAdapter(this, list, R.layout.income_sum_item, from, to));
    }

    // 显示月份
    private void showMonth() {
        // month is in yyyyMM form here, so substring(4) is the two-digit month and the first four
        // characters are the year.
        monthText.setText(month.substring(4));
        yearText.setText(month.substring(0, 4));
    }

    // 设置收入布局的显示与隐藏
    private void setIncomeVisibility(int visibility) {
        ImageView split = (ImageView) findViewById(R.id.deal_statistics_split);
        incomeSumView.setVisibility(visibility);
        split.setVisibility(visibility);
    }

    @Override
    public boolean performRequest(int taskType) {
        // Uses whatever month holds when the task runs, which is why onItemClick sets month before
        // starting the task.
        String params = RequestBuilder.buildMonthBill(helper.getAccNum(), month);
        return helper.request("QueryMonthBill.aspx", params);
    }

    @Override
    public void onTaskSuccess(int taskType) {
        helper.dismissProgress();
        ArrayList<HashMap<String, String>> statistics = new ArrayList<>();
        helper.getList("QueryMonthBill.aspx", statistics);
        // dealerList is the adapter's backing list, so filling it and then calling
        // notifyDataSetChanged below refreshes the dealer rows.
        helper.getList("QueryMonthBill.aspx", dealerList);
        incomeSumText.setText(helper.getField("QueryMonthBill.aspx", "Income"));
        outcomeSumText.setText(helper.getField("QueryMonthBill.aspx", "Expenses"));
        recharge = helper.getField("QueryMonthBill.aspx", "Recharge");
        bankTrans = helper.getField("QueryMonthBill.aspx", "BankTrans");
        subsidy = helper.getField("QueryMonthBill.aspx", "Subsidy");
        walletTrans = helper.getField("QueryMonthBill.aspx", "WalletTrans");

        IncomeSumPieChart incomePie = (IncomeSumPieChart) incomeSumView.findViewById(R.id.income_sum_pie);
        updateIncomePie(incomePie);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTaskFailure(int taskType) {
        helper.dismissProgress();
    }

    @Override
    public void onClick(View v) {
        // fillMonthList runs only on the first tap, so the six months are fixed from that moment
        // for the life of the activity.
        if (monthPopup == null) {
            fillMonthList();
            monthPopup = new MonthPopupWindow(this, monthList, v, this, 140);
        }
        monthPopup.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_statistics);

        helper = new ApiService(this);
        helper.setTitleText("月账单");
        monthText = (TextView) findViewById(R.id.deal_statistics_month);
        yearText = (TextView) findViewById(R.id.deal_statistics_year);
        LinearLayout parent = (LinearLayout) findViewById(R.id.deal_statistics_parent);
        incomeSumView = LayoutInflater.from(this).inflate(R.layout.income_sum, parent, false);
        parent.addView(incomeSumView);
        legendGrid = (GridViewForScrollView) incomeSumView.findViewById(R.id.income_sum_legend);

        month = getIntent().getStringExtra("Month");
        // Keeps characters 0–3 and 5–6, turning yyyy-MM into the yyyyMM form that performRequest
        // and showMonth expect.
        month = month.substring(0, 4) + month.substring(5, 7);

        ImageView dateArrow = (ImageView) findViewById(R.id.deal_statistics_date);
        dateArrow.setOnClickListener(this);
        incomeSumText = (TextView) findViewById(R.id.deal_statistics_income_sum);
        outcomeSumText = (TextView) findViewById(R.id.deal_statistics_outcome_sum);

        dealerList = new ArrayList<>();
        ListView dealerView = (ListView) findViewById(R.id.deal_statistics_outcome_dealer);
        String[] from = {"DealerName", "Money"};
        int[] to = {R.id.outcome_sum_dealer_name, R.id.outcome_sum_money};
        adapter = new SimpleAdapter(this, dealerList, R.layout.outcome_sum_item, from, to);
        dealerView.setAdapter(adapter);

        showMonth();
        // Created here, before any tap can reach onClick, which is where the list is filled.
        monthList = new ArrayList<>();
        helper.showProgress();
        helper.startTask(this, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes monthList, the list handed to the popup.
        month = monthList.get(position).get("Date");
        month = month.replaceAll("(?:年|月)", "");
        showMonth();
        monthPopup.close();
        // The old dealer rows are cleared and shown empty while the new month loads.
        dealerList.clear();
        adapter.notifyDataSetChanged();
        helper.showProgress();
        helper.startTask(this, 0);
    }
}
