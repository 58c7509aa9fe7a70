/*
 * Changes the login or payment password. onClick reads the three fields and stops with a toast at
 * the first empty field or when the two new entries differ. It then picks the type and starts task
 * 1. performRequest sends ModifyPwd.aspx with the account number, type, old and new password.
 * Success shows a toast and closes the screen; failure shows an error and leaves the inputs as
 * typed.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

//修改密码：登录密码 "1"，支付密码 "2"
public class ModifyPwdSelect extends Activity implements View.OnClickListener, TaskCallback {

    private ApiService requester;
    private RadioGroup typeGroup;
    private EditText oldInput;
    private EditText newInput;
    private EditText againInput;
    /**
     * type, oldPassword and newPassword are set in onClick and read by performRequest, so onClick
     * must assign them before startTask runs.
     */
    private String type;
    private String oldPassword;
    private String newPassword;

    @Override
    public void onClick(View view) {
        oldPassword = oldInput.getText().toString();
        newPassword = newInput.getText().toString();
        String again = againInput.getText().toString();
        // The checks run in field order and return at the first failure, so only one toast shows.
        // For example, an empty old and new password gives only 请输入原密码.
        if (oldPassword.equals("")) {
            requester.showToast("请输入原密码");
            return;
        }
        if (newPassword.equals("")) {
            requester.showToast("请输入新密码");
            return;
        }
        if (again.equals("")) {
            requester.showToast("请再次输入新密码");
            return;
        }
        // The two entries are compared exactly with String.equals, so case and spaces count; for
        // example, "abc" and "abc " do not match.
        if (!newPassword.equals(again)) {
            requester.showToast("两次输入的密码不一致");
            return;
        }
        // Any checked button other than modify_pwd_pay, or no checked button at all, gives "1".
        type = typeGroup.getCheckedRadioButtonId() == R.id.modify_pwd_pay ? "2" : "1";
        // The keyboard is hidden before the progress appears, so it does not cover the dialog
        // while the request runs.
        requester.hideKeyboard();
        requester.showProgress();
        requester.startTask(this, 1);
    }

    @Override
    public boolean performRequest(int id) {
        return requester.request("ModifyPwd.aspx",
                RequestBuilder.modifyPwd(requester.getAccNum(), type, oldPassword, newPassword));
    }

    @Override
    public void onTaskSuccess(int id) {
        requester.dismissProgress();
        requester.showToast("修改成功");
        finish();
    }

    @Override
    public void onTaskFailure(int id) {
        requester.dismissProgress();
        requester.showError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd_select);

        requester = new ApiService(this);
        requester.setTitleText("修改密码");

        typeGroup = (RadioGroup) findViewById(R.id.modify_pwd_type);
        oldInput = (EditText) findViewById(R.id.modify_pwd_old);
        newInput = (EditText) findViewById(R.id.modify_pwd_new);
        againInput = (EditText) findViewById(R.id.modify_pwd_again);
        Button confirm = (Button) findViewById(R.id.modify_pwd_confirm);
        confirm.setOnClickListener(this);
    }
}
