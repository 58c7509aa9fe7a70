/*
 * Turns taps on the service menu into screens: some menu codes open an activity at once, others
 * show progress and start a numbered task through ApiService. For tasks 5 to 10, performRequest
 * posts requests to named pages, and onTaskSuccess then reads fields from those pages through
 * api.getField or api.getList and opens the next screen, while onTaskFailure shows a message. The
 * transfer flow chains task 5, which loads out-wallets, to task 6, which looks up in-wallets for
 * the selected out-wallet and on failure retries with the next one. Tasks 9 and 10 also log in to
 * a separate platform and keep its reply, balance and message in fields for the callbacks.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.lanmenix.account.DoorAuthority;
import com.lanmenix.account.DoorPassword;
import com.lanmenix.account.Event;
import com.lanmenix.account.FunctionManage;
import com.lanmenix.account.OptRecord;
import com.lanmenix.account.Recharge;
import com.lanmenix.account.RechargeRoad;
import com.lanmenix.account.ReportLost;
import com.lanmenix.account.WalletList;
import com.lanmenix.account.WalletTransfer;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.zytk40.jiugang.R;
import com.sollator.zqxy.ui.MainUserActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class ServiceMenuHandler implements AdapterView.OnItemClickListener, TaskCallback {
    private ApiService api;
    /**
     * Out-wallet whose in-wallets task 6 queries; taken from wallets at walletIndex.
     */
    private HashMap<String, String> selectedWallet;
    /**
     * Out-wallets from the QueryOutWallet reply, cleared and refilled by openTransferOut.
     */
    private ArrayList<HashMap<String, String>> wallets;
    private Context context;
    /**
     * Set by the first performRequest and never cleared. Until then onTaskSuccess does nothing.
     */
    private boolean taskStarted = false;
    /**
     * Position in wallets of the out-wallet being tried; reset to 0 when a transfer starts and
     * advanced on each task 6 failure.
     */
    private int walletIndex = 0;
    /**
     * Raw body of the last login2 call, or null when that call failed; getErrorCode and
     * getDataField parse it again on every read.
     */
    private String loginResponse;
    /**
     * Balance from the last successful login, already formatted by formatBalance, passed on by
     * task 10.
     */
    private String balanceText;
    /**
     * Message for the next task 9 or 10 failure; set only when login reports code 5 outside task
     * 9, and cleared once shown.
     */
    private String pendingMessage;

    public ServiceMenuHandler(Context context, ApiService api) {
        this.api = api;
        this.context = context;
        wallets = new ArrayList<HashMap<String, String>>();
    }

    /**
     * Copies every entry as a string extra; an empty map gives an empty Bundle.
     */
    private Bundle toBundle(HashMap<String, String> map) {
        Set<String> keys = map.keySet();
        Bundle bundle = new Bundle();
        for (String key : keys) {
            bundle.putString(key, map.get(key));
        }
        return bundle;
    }

    /**
     * Performs a GET and returns the body with lines trimmed and joined, or null on any status
     * other than 200 or on any exception.
     */
    private String fetchUrl(String url) {
        try {
            URL parsedUrl = new URL(url);
            ApiService.log("url = " + parsedUrl);
            HttpURLConnection connection = (HttpURLConnection) parsedUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
            int statusCode = connection.getResponseCode();
            if (statusCode == 200) {
                InputStream inputStream = connection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inputStream, "utf-8");
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line.trim());
                }
                ApiService.log("result = " + builder.toString());
                reader.close();
                streamReader.close();
                inputStream.close();
                return builder.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*转出*/
    private void transferOut() {
        // Starting at index 0 makes the out-wallet scan in openTransferOut and onTaskFailure begin
        // from the first wallet.
        api.showProgress();
        walletIndex = 0;
        api.startTask(this, 5);
    }

    private String stripTrailingSlash(String value) {
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private void openUserActivity() {
        Intent intent;
        String phone;
        intent = new Intent(context, MainUserActivity.class);
        phone = api.getAccNum();
        intent.putExtra("tellPhone", phone);
        intent.putExtra("PrjID", api.getField("GetKailuInfo.aspx", "PrjID"));
        String base = api.getField("GetKailuInfo.aspx", "Server");
        base = stripTrailingSlash(base);
        String appUrl = base + "/appI/api/";
        intent.putExtra("app_url", appUrl);
        intent.putExtra("prijName", "我的宿舍");
        context.startActivity(intent);
    }

    /**
     * Reads a string from the "data" object of loginResponse, returning null when the reply is
     * missing, unparsable or lacks the key.
     */
    private String getDataField(String key) {
        String value = null;
        try {
            JSONObject json = new JSONObject(loginResponse);
            JSONObject data = json.getJSONObject("data");
            value = data.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Runs after task 7 and checks, in order, that a bank card is bound, AccStatus is "1" and
     * BankTransState is not "0"; the first failing check shows its toast and stops before the
     * Recharge screen opens.
     */
    private void startRecharge() {
        String bankCard = api.getField("QueryAccInfo.aspx", "BankCard");
        if (bankCard.equals("")) {
            String message = "该账户未绑定银行卡";
            api.showToast(message);
            return;
        }
        String accStatus = api.getField("QueryAccAuth.aspx", "AccStatus");
        if (!accStatus.equals("1")) {
            api.dismissProgress();
            String message = "账户状态异常，不能充值";
            api.showToast(message);
            return;
        }
        String transState = api.getField("QueryAccAuth.aspx", "BankTransState");
        if (transState.equals("0")) {
            api.dismissProgress();
            String message = "该账户没有自助充值权限";
            api.showToast(message);
            return;
        }
        Intent intent = new Intent(context, Recharge.class);
        context.startActivity(intent);
    }

    private void openTransferOut() {
        // Only account states "1", "2" and "3" may transfer out.
        String accStatus = api.getField("QueryAccAuth.aspx", "AccStatus");
        if (!accStatus.equals("1") && !accStatus.equals("2") && !accStatus.equals("3")) {
            String message = "账户状态异常，不能转账";
            api.showToast(message);
            return;
        }
        wallets.clear();
        // Fills wallets from the reply task 5 loaded, then starts task 6 for the wallet at
        // walletIndex, which transferOut set to 0.
        api.getList("QueryOutWallet.aspx", wallets);
        if (wallets.size() == 0) {
            String message = "没有可转出的钱包";
            api.showToast(message);
            return;
        }
        selectedWallet = wallets.get(walletIndex);
        api.startTask(this, 6);
    }

    // Logs in to the dormitory platform and reads the balance; an unbound device still counts as success for task 9.
    private boolean checkLogin(int task) {
        String server = api.getField("GetKailuInfo.aspx", "Server");
        String prjId = api.getField("GetKailuInfo.aspx", "PrjID");
        String base = stripTrailingSlash(server);
        String url = base + "/appI/api/login2?" +
                "TelPhone=" + api.getAccNum() + "&" +
                "PrjID=" + prjId + "&" +
                "Code=0&" +
                "isOpUser=0&" +
                "phoneSystem=Android&" +
                "version=1.0.0";
        loginResponse = fetchUrl(url);
        // A null or unparsable reply yields a null code and counts as failure.
        String errorCode = getErrorCode();
        if (errorCode == null) {
            return false;
        }
        if (errorCode.equals("5")) {
            if (task == 9) return true;
            pendingMessage = "请先到\"我的宿舍\"绑定设备";
            return false;
        }
        if (!errorCode.equals("0")) {
            return false;
        }
        // Only code "0" reaches here; a missing or non-numeric money field leaves balanceText null
        // and fails the task.
        balanceText = formatBalance();
        if (balanceText == null) {
            return false;
        }
        return true;
    }

    private void openTransferIn() {
        // Resetting here as well as in transferOut leaves walletIndex at 0 once the transfer
        // screen opens.
        walletIndex = 0;
        ArrayList<HashMap<String, String>> walletsInList = new ArrayList<HashMap<String, String>>();
        api.getList("QueryInWallet.aspx", walletsInList);
        if (walletsInList.size() == 0) {
            String message = "没有可转入的钱包";
            api.showToast(message);
            return;
        }

        // The selected out-wallet and the first in-wallet from the QueryInWallet reply go to the
        // transfer screen as Bundles under OutWallet and InWallet.
        Intent intent = new Intent(context, WalletTransfer.class);
        Bundle outWallet = toBundle(selectedWallet);
        Bundle inWallet = toBundle(walletsInList.get(0));
        intent.putExtra("OutWallet", outWallet);
        intent.putExtra("InWallet", inWallet);
        context.startActivity(intent);
    }

    /**
     * Adds AccMoney and GivenAccMoney, divides by 1000 and keeps two decimals: 12345 and 655 give
     * 13000 / 1000 = "13.00". A missing or non-numeric field throws inside the try and yields
     * null.
     */
    private String formatBalance() {
        String string = null;
        try {
            float money1 = Float.parseFloat(getDataField("AccMoney"));
            float money2 = Float.parseFloat(getDataField("GivenAccMoney"));
            float value = (money1 + money2) / 1000.0f;
            DecimalFormat df = new DecimalFormat("0.00");
            string = df.format(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    private String getErrorCode() {
        String value = null;
        try {
            JSONObject json = new JSONObject(loginResponse);
            value = json.getString("error_code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public boolean performRequest(int taskId) {
        taskStarted = true;
        String postData = "";
        boolean result = true;
        // Each case posts one or two requests named by page; in two-step cases the second runs
        // only if the first succeeds.
        switch (taskId) {
            case 5: {
                String phone = api.getAccNum();
                postData = RequestBuilder.queryOutWallet(phone);
                result = api.request("QueryOutWallet.aspx", postData);
                if (result == false) {
                    return result;
                }
                phone = api.getAccNum();
                postData = RequestBuilder.queryAccAuth(phone);
                result = api.request("QueryAccAuth.aspx", postData);
                return result;
            }
            case 6: {
                // Uses the out-wallet chosen in openTransferOut or onTaskFailure, so
                // selectedWallet must be set before task 6 starts.
                String accNum = selectedWallet.get("AccNum");
                String walletNum = selectedWallet.get("WalletNum");
                String phone = api.getAccNum();
                postData = RequestBuilder.queryInWallet(phone, accNum, walletNum);
                result = api.request("QueryInWallet.aspx", postData);
                return result;
            }
            case 7: {
                String phone = api.getAccNum();
                postData = RequestBuilder.queryAccInfo(phone);
                result = api.request("QueryAccInfo.aspx", postData);
                if (result == false) {
                    return result;
                }
                phone = api.getAccNum();
                postData = RequestBuilder.queryAccAuth(phone);
                result = api.request("QueryAccAuth.aspx", postData);
                return result;
            }
            case 8: {
                String phone = api.getAccNum();
                postData = RequestBuilder.queryAccWallet(phone);
                result = api.request("QueryAccWallet.aspx", postData);
                return result;
            }
            // Tasks 9 and 10 post the same request; only the task passed to checkLogin differs,
            // which changes how login code "5" is handled.
            case 9: {
                String phone = api.getAccNum();
                postData = RequestBuilder.getKailuInfo(phone);
                result = api.request("GetKailuInfo.aspx", postData);
                if (result) {
                    result = checkLogin(9);
                }
                return result;
            }
            case 10: {
                String phone = api.getAccNum();
                postData = RequestBuilder.getKailuInfo(phone);
                result = api.request("GetKailuInfo.aspx", postData);
                if (result) {
                    result = checkLogin(10);
                }
                return result;
            }
            // Any other task id only queries account authority.
            default: {
                String phone = api.getAccNum();
                postData = RequestBuilder.queryAccAuth(phone);
                result = api.request("QueryAccAuth.aspx", postData);
                return result;
            }
        }
    }

    @Override
    public void onTaskSuccess(int task) {
        // Progress is dismissed even when taskStarted is still false and nothing else happens.
        api.dismissProgress();
        if (!taskStarted) return;
        Intent intent;
        switch (task) {
            case 5:
                openTransferOut();
                break;
            case 6:
                openTransferIn();
                break;
            case 7:
                startRecharge();
                break;
            case 8:
                intent = new Intent(context, WalletList.class);
                intent.putExtra("Flag", R.integer.wallet_balance);
                context.startActivity(intent);
                break;
            case 9:
                openUserActivity();
                break;
            // Uses balanceText and login data kept by checkLogin during the same task, plus wallet
            // fields from the GetKailuInfo reply.
            case 10:
                intent = new Intent(context, RechargeRoad.class);
                intent.putExtra("Money", balanceText);
                String walletMoney = api.getField("GetKailuInfo.aspx", "WalletMoney");
                String walletName = api.getField("GetKailuInfo.aspx", "WalletName");
                intent.putExtra("WalletMoney", walletMoney);
                intent.putExtra("WalletName", walletName);
                intent.putExtra("LoginCode", getDataField("loginCode"));
                intent.putExtra("AccID", getDataField("AccID"));
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskFailure(int task) {
        api.dismissProgress();
        switch (task) {
            case 6:
                // Try the next out-wallet until one has a target wallet
                walletIndex++;
                // With three wallets, failures move the index from 0 to 1 to 2; the third failure
                // makes it 3, past the last index, so it returns to 0 and the user is told no
                // wallet can transfer.
                if (walletIndex > wallets.size() - 1) {
                    walletIndex = 0;
                    api.dismissProgress();
                    api.showToast("没有可转账的钱包");
                    break;
                }
                selectedWallet = wallets.get(walletIndex);
                api.startTask(this, 6);
                break;
            // A pending message from checkLogin is shown once and cleared; otherwise a generic
            // login error appears.
            case 9:
            case 10:
                api.dismissProgress();
                if (pendingMessage != null) {
                    api.showToast(pendingMessage);
                    pendingMessage = null;
                } else {
                    api.showToast("第三方平台登录异常，请稍后重试");
                }
                break;
            default:
                api.showError();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each menu entry's code picks the action: codes "1", "0", "7" and "8" start tasks 8, 7, 9
        // and 10, "2" begins the transfer chain, the other listed codes open a screen directly,
        // and an unknown code does nothing.
        Adapter adapter = parent.getAdapter();
        MenuEntity entry = (MenuEntity) adapter.getItem(position);
        String code = entry.getCode();
        Intent intent;
        switch (code) {
            case "5":
                intent = new Intent(context, Event.class);
                context.startActivity(intent);
                break;
            case "1":
                api.showProgress();
                api.startTask(this, 8);
                break;
            case "0":
                api.showProgress();
                api.startTask(this, 7);
                break;
            case "2":
                transferOut();
                break;
            case "4":
                intent = new Intent(context, ReportLost.class);
                context.startActivity(intent);
                break;
            case "3":
                intent = new Intent(context, DoorAuthority.class);
                context.startActivity(intent);
                break;
            case "6":
                intent = new Intent(context, DoorPassword.class);
                context.startActivity(intent);
                break;
            case "9":
                intent = new Intent(context, OptRecord.class);
                context.startActivity(intent);
                break;
            case "7":
                api.showProgress();
                api.startTask(this, 9);
                break;
            case "all":
                intent = new Intent(context, FunctionManage.class);
                context.startActivity(intent);
                break;
            case "8":
                api.showProgress();
                api.startTask(this, 10);
                break;
        }
    }
}
