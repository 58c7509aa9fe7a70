/*
 * Lets the user move money from one wallet to another: the out and in wallets arrive as Bundles in
 * the launching Intent, and either side can be swapped through the WalletList picker, whose choice
 * comes back in onActivityResult. Network work goes through ApiService as numbered tasks: 1
 * re-queries the in wallet for the current out wallet, 2 loads the out-wallet list before the
 * picker opens, and 3 sends the transfer. The account and wallet number fields are the state these
 * steps share. The transfer needs an amount and a password, collected in that order by the next
 * button and then the password dialog. After a successful transfer the activity registers with
 * EventBroadcaster and closes when notified.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmenix.callback.InputCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.EventBroadcaster;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.MoneyEditText;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

//钱包转账
public class WalletTransfer extends Activity
        implements View.OnClickListener, TaskCallback, InputCallback, Observer {


    /**
     * Account and wallet numbers of the receiving side, sent as the destination in task 3;
     * clearWalletViews empties them after a failed task 1, and onClick then refuses both the
     * in-wallet picker and the transfer.
     */
    private String inAccNum;
    private String inWalletNum;
    /**
     * Account and wallet numbers of the paying side; task 1 sends them so the server answers with
     * an in wallet that fits this out wallet, and task 3 sends them as the source.
     */
    private String outAccNum;
    private String outWalletNum;
    /**
     * Raw text of the amount field, read when next is pressed; only emptiness is checked here
     * before task 3 sends it.
     */
    private String transferAmount;
    /**
     * Filled by onPasswordEntered just before task 3 starts, so performRequest case 3 reads the
     * password that was just typed.
     */
    private String payPassword;

    private TextView inAccView;
    private TextView inWalletView;
    private TextView inMoneyView;
    private TextView outAccView;
    private TextView outWalletView;
    private TextView outBalanceView;
    private MoneyEditText moneyInput;
    private ApiService requestManager;

    @Override
    //获取转账钱包
    protected void onActivityResult(int id, int resID, Intent data) {
        super.onActivityResult(id, resID, data);
        // The picker's result code, not the request code, decides which side the returned wallet
        // belongs to; the AccNum and WalletNum extras become the numbers sent later, and the
        // remaining extras fill the views.
        if (resID == R.integer.wallet_transfer_in) {
            inAccNum = data.getStringExtra("AccNum");
            inWalletNum = data.getStringExtra("WalletNum");
            fillViewsFromIntent(inAccView, inWalletView, inMoneyView, data);
        } else if (resID == R.integer.wallet_transfer_out) {
            outAccNum = data.getStringExtra("AccNum");
            outWalletNum = data.getStringExtra("WalletNum");
            fillViewsFromIntent(outAccView, outWalletView, outBalanceView, data);
            // A new out wallet can change which in wallet is valid, so the in side is queried
            // again with the new out numbers; the in wallet shown before stays until task 1
            // succeeds or fails.
            requestInWalletData();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wallet_opt_change: //转出钱包
                // Task 2 fetches the out-wallet list first. The WalletList picker opens only after
                // that request succeeds, in onTaskSuccess.
                requestManager.startTask(this, 2);
                break;
            case R.id.wallet_transfer_in: //转入钱包
                // An empty in-wallet number, for example after task 1 failed and cleared it, means
                // there is nothing to pick, so the user gets a toast instead of the list.
                if (!inWalletNum.equals("")) {
                    Intent intent = new Intent(this, com.lanmenix.account.WalletList.class);
                    intent.putExtra("Flag", R.integer.wallet_transfer_in);
                    startActivityForResult(intent, R.integer.wallet_transfer_in);
                } else {

                    requestManager.showToast("无可转入钱包");
                }
                break;
            case R.id.wallet_transfer_next://下一步
                transferAmount = moneyInput.getText().toString();
                if (transferAmount.equals("")) { //检查转账金额
                    requestManager.showToast("请输入转账金额");
                } else if (!inWalletNum.equals("")) {
                    // Amount present and an in wallet exists: the keyboard is hidden and the
                    // password dialog opens, and its answer returns through onPasswordEntered,
                    // which starts the transfer.
                    requestManager.hideKeyboard();
                    requestManager.showPasswordDialog(this);
                } else {
                    requestManager.showToast("没有可转入的钱包");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_transfer);

        // The one helper every method here uses for tasks, toasts, progress and dialogs, with this
        // activity passed as the task callback.
        requestManager = new ApiService(this);
        requestManager.setTitleText("钱包转账");
        //界面初始化
        Button next = (Button) findViewById(R.id.wallet_transfer_next); //下一步
        TextView change = (TextView) findViewById(R.id.wallet_opt_change); //更换
        RelativeLayout transferIn = (RelativeLayout) findViewById(R.id.wallet_transfer_in); //点击转入钱包

        inAccView = (TextView) findViewById(R.id.wallet_transfer_acc); //转入账户
        inWalletView = (TextView) findViewById(R.id.wallet_transfer_wallet); //转入钱包
        inMoneyView = (TextView) findViewById(R.id.wallet_transfer_money); //转入余额
        outAccView = (TextView) findViewById(R.id.wallet_opt_acc); //转出账户
        outWalletView = (TextView) findViewById(R.id.wallet_opt_wallet); //转出钱包
        outBalanceView = (TextView) findViewById(R.id.wallet_opt_balance); //转出余额
        moneyInput = (MoneyEditText) findViewById(R.id.wallet_opt_money); //转账金额

        next.setOnClickListener(this);
        change.setOnClickListener(this);
        transferIn.setOnClickListener(this);

        Intent intent = getIntent();
        // Runs after every view is found, since loading the wallets writes straight into the in
        // and out TextViews.
        loadWalletsFromIntent(intent);
    }

    private void loadWalletsFromIntent(Intent intent) {
        // Each Bundle is read twice: its entries are copied into a map that drives the views, and
        // the account and wallet numbers are taken from it directly.
        Bundle data = intent.getBundleExtra("OutWallet");
        Bundle data2 = intent.getBundleExtra("InWallet");// 获取转入钱包数据
        HashMap<String, String> out = new HashMap<String, String>();//创建HashMap集合，来存储转出钱包
        HashMap<String, String> in = new HashMap<String, String>();// 创建HashMap集合，来存储转入钱包

        copyBundle(data, out);// 将转出钱包数据存入 out
        copyBundle(data2, in);// 将转入钱包数据存入 in

        inAccNum = data2.getString("AccNum");
        inWalletNum = data2.getString("WalletNum");
        outAccNum = data.getString("AccNum");
        outWalletNum = data.getString("WalletNum");

        //绑定钱包数据
        fillViewsFromMap(inAccView, inWalletView, inMoneyView, in);
        fillViewsFromMap(outAccView, outWalletView, outBalanceView, out);
    }

    //将Bundle中的键值复制到map
    private void copyBundle(Bundle bundle, HashMap<String, String> map) {
        // Copies every key of the bundle; a key already in the map is overwritten.
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
    }

    /**
     * Fills one side's three views from a picker result, reading the same AccName, WalletName and
     * MonDBCurr keys as fillViewsFromMap, so either source shows the same fields; a null Intent
     * leaves the views as they were.
     */
    private void fillViewsFromIntent(TextView acc, TextView wallet, TextView money, Intent data) {
        if (data != null) {
            acc.setText(data.getStringExtra("AccName"));
            wallet.setText(data.getStringExtra("WalletName"));
            money.setText(data.getStringExtra("MonDBCurr"));
        }
    }

    private void fillViewsFromMap(TextView acc, TextView wallet, TextView money, HashMap<String, String> map) {
        if (map != null) {
            acc.setText(map.get("AccName"));
            wallet.setText(map.get("WalletName"));
            money.setText(map.get("MonDBCurr"));
        }
    }

    /**
     * Runs on task 1 success: takes the first row of the QueryInWallet.aspx result as the new in
     * wallet, keeping its numbers for task 3 and showing its name and balance.
     */
    private void loadInWallet() {
        ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        requestManager.getList("QueryInWallet.aspx", resultList);
        HashMap<String, String> result = resultList.get(0);
        inAccNum = result.get("AccNum");
        inWalletNum = result.get("WalletNum");
        fillViewsFromMap(inAccView, inWalletView, inMoneyView, result);
    }

    /**
     * Runs when task 1 fails: empties the in-wallet numbers so onClick refuses the picker and the
     * transfer, and blanks the views so no stale in wallet is shown.
     */
    private void clearWalletViews() {
        inAccNum = "";
        inWalletNum = "";
        inAccView.setText("");
        inWalletView.setText("");
        inMoneyView.setText("");
    }

    private void requestInWalletData() { //重新查询转入钱包
        // Progress shown here is dismissed in onTaskSuccess or onTaskFailure, whichever the task
        // ends in.
        requestManager.showProgress();
        requestManager.startTask(this, 1);
    }

    @Override
    public void onPasswordEntered(String password) {
        payPassword = password;
        requestManager.startTask(this, 3);
    }

    //查询转入转出钱包及转账
    @Override
    public boolean performRequest(int which) {
        // Maps a task number to a request body from RequestBuilder and an interface name, then
        // sends both and returns the result of requestManager.request; an unknown number returns
        // false without sending anything.
        String pData;
        String interFace = null;

        switch (which) {
            case 1:
                // Sends the logged-in account number with the current out account and wallet, so
                // the reply depends on which out wallet is chosen.
                pData = RequestBuilder.queryInWallet(
                        requestManager.getAccNum(),
                        outAccNum,
                        outWalletNum);
                interFace = "QueryInWallet.aspx";
                break;

            case 2:
                pData = RequestBuilder.queryOutWallet(requestManager.getAccNum());
                interFace = "QueryOutWallet.aspx";
                break;

            case 3:
                pData = RequestBuilder.buildWalletTransfer(
                        outAccNum,
                        outWalletNum,
                        inAccNum,
                        inWalletNum,
                        transferAmount,
                        payPassword);
                interFace = "WalletTransfer.aspx";
                break;

            default:
                return false;
        }
        return requestManager.request(interFace, pData);
    }


    //转账成功后退出页面
    @Override
    public void update(Observable o, Object arg) {
        // Reached through EventBroadcaster, which this activity joins only after task 3 succeeds;
        // any notification then closes the transfer screen, whatever its argument.
        finish();
    }

    /**
     * Success path of each task, while onTaskFailure handles failures. Task 1 refreshes the in
     * wallet, 2 opens the out-wallet picker, and 3 shows the success page.
     */
    @Override
    public void onTaskSuccess(int which) {
        requestManager.dismissProgress();

        Intent intent;
        switch (which) {
            case 1:
                loadInWallet();
                break;

            case 2:
                intent = new Intent(this, com.lanmenix.account.WalletList.class);//转出更改钱包
                intent.putExtra("Flag", R.integer.wallet_transfer_out);
                startActivityForResult(intent, R.integer.wallet_transfer_out);
                break;
            case 3:
                // Joining the observers here, and not earlier, means update can close this screen
                // only after a transfer has succeeded.
                EventBroadcaster.getInstance().addObserver(this);
                requestManager.dismissPasswordDialog();
                requestManager.showSuccess("转账");
                break;
        }
    }

    @Override
    public void onTaskFailure(int which) {
        requestManager.dismissProgress();
        // The password dialog closes on any failure, so retrying a failed transfer starts again
        // from the next button.
        requestManager.dismissPasswordDialog();
        if (which == 1) {
            // Only a failed in-wallet query clears state; failures of task 2 or 3 keep the chosen
            // wallets and numbers.
            clearWalletViews();
        }
        requestManager.showError();
    }
}
