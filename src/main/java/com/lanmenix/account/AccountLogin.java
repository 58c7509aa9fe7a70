/*
 * Runs the login screen: the user picks an account type, enters a name and password, and the
 * activity sends a login request and then a chain of follow-up requests before opening
 * AccountMain. Every request goes through ApiService.startTask with a numeric task id, and the
 * same ids are matched in performRequest (build and send), onTaskSuccess (next step) and
 * onTaskFailure (error handling). The order is: 2 login, then 4 account info and 3 photo, then 1
 * common functions after 4 succeeds. The fields userName, password and accountType are filled
 * before task 2 and read when its request is built. onResume can skip the screen entirely when a
 * stored login is still valid.
 */
package com.lanmenix.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.callback.AccountTypeListener;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.popwindow.AccountTypePopup;
import com.lanmenix.prefs.SessionPrefs;
import com.lanmenix.prefs.SharedPrefs;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.zytk40.jiugang.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountLogin extends Activity implements DialogInterface.OnKeyListener, View.OnClickListener,
        AccountTypeListener, TaskCallback {
    /**
     * Set only by onAccountTypeChanged and sent as the first argument of the login request; it
     * stays null if no type was ever picked.
     */
    private String accountType;
    private ApiService helper;
    private EditText passwordInput;
    private TextView accountTypeView;
    private Button loginButton;
    private EditText userNameInput;
    private ProgressDialog progressDialog;
    private String userName;
    private String password;

    /**
     * Both dates become plain yyyyMMdd numbers (dashes are stripped from a value such as
     * yyyy-MM-dd), so comparing them as longs orders them by day. The screen is skipped only while
     * today is strictly before the stored date and the helper still reports a login.
     */
    private void checkLostDate() {
        String LostDate = helper.getField("LogIn.aspx", "LostDate");
        if (LostDate == null) {
            return;
        }

        if (LostDate.equals("")) {
            return;
        }
        LostDate = LostDate.replaceAll("-", "");
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String dateString = df.format(new Date(System.currentTimeMillis()));
        boolean isLogin = helper.isLogin();
        if (Long.parseLong(dateString) < Long.parseLong(LostDate) && isLogin == true) {
            goToMain();
        }
    }

    /**
     * The user name field starts disabled while the account-type label is empty, and
     * onAccountTypeChanged re-enables it. A remembered non-empty user name moves focus to the
     * password box.
     */
    private void initViews() {
        CircleImage userImage = (CircleImage) findViewById(R.id.account_login_picture);
        loginButton = (Button) findViewById(R.id.account_login_bt);

        accountTypeView = (TextView) findViewById(R.id.account_login_acc_type);
        accountTypeView.setOnClickListener(this);

        userNameInput = (EditText) findViewById(R.id.account_login_usr_name);
        passwordInput = (EditText) findViewById(R.id.account_login_password);

        String typeString = accountTypeView.getText().toString().trim();
        if (typeString.equals("")) {
            userNameInput.setEnabled(false);
        }

        String tempUserName = helper.getUserName();
        if (tempUserName != null) {
            userNameInput.setText(tempUserName);
            if (!tempUserName.equals("")) {
                passwordInput.requestFocus();
            }
        }

        helper.showPhoto(userImage);

    }

    /**
     * Empty fields stop here with a toast, so no progress dialog is shown and no task is started.
     * The text is copied into fields because performRequest reads it later, when task 2 builds the
     * login request.
     */
    private void attemptLogin() {
        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();
        if (userName.equals("")) {
            helper.showToast("请输入用户名");
            return;
        }
        if (password.equals("")) {
            helper.showToast("请输入密码");
            return;
        }

        showProgress();
        helper.startTask(this, 2);
    }



    /**
     * finish() removes the login screen, so Back from AccountMain does not return here.
     */
    private void goToMain() {
        helper.setLogin(true);
        Intent intent = new Intent(this, AccountMain.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * The dialog is created once, cancelable and indeterminate, with this activity as its key
     * listener, and it is reused on later attempts.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "登录", "正在登录，请稍候...", true, true);
            progressDialog.setOnKeyListener(this);
        } else {
            if (progressDialog.isShowing() == false) {
                progressDialog.show();
            }
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * On API 23 and later, a missing phone-state permission triggers a request (code 5) and
     * returns; the login then continues from onRequestPermissionsResult. Earlier versions go
     * straight to attemptLogin.
     */
    private void checkPhonePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionResult = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.READ_PHONE_STATE;
                requestPermissions(permissions, 5);
                return;
            }
        }

        attemptLogin();
    }

    @Override
    public void onAccountTypeChanged(String typeString) {
        accountType = typeString;
        userNameInput.setEnabled(true);
        switch (typeString) {
            case "1":
                accountTypeView.setText(R.string.employee_official);
                userNameInput.setHint(R.string.usr_name_prompt_official);
                break;
            case "0":
                accountTypeView.setText(R.string.employee_temp);
                userNameInput.setHint(R.string.usr_name_prompt_temp);
                break;
            default:
                break;
        }


    }

    @Override
    public boolean performRequest(int taskId) {
        String request;
        switch (taskId) {
            case 4:
                request = RequestBuilder.queryAccInfo(helper.getAccNum());
                return helper.request("QueryAccInfo.aspx", request);
            case 3:
                request = RequestBuilder.queryAccPhoto(helper.getAccNum());
                return helper.request("QueryAccPhoto.aspx", request);
            case 2:
                // 清除上次的登录应答，未得到应答时不按结果码 3 处理
                new SessionPrefs(this, "LogIn.aspx").setStoredValue("");
                request = RequestBuilder.logIn(accountType, userName, password, helper.getDeviceId());
                return helper.request("LogIn.aspx", request);
            case 1:
                request = RequestBuilder.getCommonFunction(helper.getAccNum());
                return helper.request("GetCommonFunction.aspx", request);
        }

        return false;
    }




    @Override
    public void onTaskSuccess(int taskId) {
        switch (taskId) {
            case 4:
                helper.startTask(this, 1);
                break;
            case 2:
                helper.saveUserName(userName);
                helper.startTask(this, 4);
                helper.startTask(this, 3);
                break;
            case 1:
                hideProgress();
                String functions = helper.getField("GetCommonFunction.aspx", "CommonFunction");
                helper.saveString("FuncUser", functions);
                goToMain();
                break;
            default:
                break;
        }


    }

    @Override
    public void onTaskFailure(int taskId) {
        switch (taskId) {
            case 2:
                // 结果码 3：已绑定其他设备，转到更换设备
                if (helper.getField("LogIn.aspx", "ResultCode").equals("3")) {
                    hideProgress();
                    Intent intent = new Intent(this, DeviceChange.class);
                    intent.putExtra("UserNumber", userName);
                    intent.putExtra("PassWord", password);
                    startActivity(intent);
                    break;
                }
                helper.showError();
                hideProgress();
            case 3:
                break;
            default:
                hideProgress();
                helper.showError();
                break;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {


        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.account_login_bt:
                checkPhonePermission();
                break;
            case R.id.account_login_acc_type:
                AccountTypePopup popupWindow = new AccountTypePopup(this, this);
                popupWindow.show();
                break;
            case R.id.account_login_setting:
                Intent intent = new Intent(this, ServerSetting.class);
                startActivity(intent);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login);


        // The helper must exist before initViews, which reads the saved user name and photo
        // through it.
        helper = new ApiService(this);
        initViews();
        loginButton.setOnClickListener(this);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        hideProgress();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        if (result == PackageManager.PERMISSION_GRANTED) {
            attemptLogin();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("读取手机状态权限");
        builder.setMessage("该应用的读取手机状态权限被禁用，请在开启权限后重试");
        builder.setPositiveButton("确定", null);
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView imageView = (ImageView) findViewById(R.id.account_login_setting);
        imageView.setOnClickListener(this);
        if (imageView.getVisibility() == View.VISIBLE) {
            SharedPrefs prefs = new SharedPrefs(this);
            String flag = prefs.getString("Flag");
            if (flag != null) {
                ApiService.serverUrl = flag;
            }
        }
        checkLostDate();


    }


}
