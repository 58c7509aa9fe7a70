/*
 * Profile screen: shows the user's name and photo and routes each row to a screen, opening most of
 * them directly. Two rows go through the server as numbered ApiService tasks: personal info runs
 * task 1 and opens PersonalInfo on success, and unbind asks for confirmation through ConfirmPopup,
 * then runs task 2 and logs out on success. Quitting logs out without any request.
 */
package com.lanmenix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.account.About;
import com.lanmenix.account.AccountLogin;
import com.lanmenix.account.ModifyPwdSelect;
import com.lanmenix.account.OptRecord;
import com.lanmenix.account.PersonalInfo;
import com.lanmenix.callback.ConfirmCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.popwindow.ConfirmPopup;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.zytk40.jiugang.R;

/*我的界面*/

public class MineFragment extends Fragment
        implements View.OnClickListener,
        ConfirmCallback, TaskCallback {

    private ApiService requestManager;
    /**
     * Kept as a field so onResume can reload the photo into it each time the screen comes back.
     */
    private CircleImage avatarView;

    /**
     * Clears the login flag, opens the login screen, then finishes the host activity; getActivity
     * returns null once the fragment is detached, and finishing is skipped then.
     */
    private void logout() {
        requestManager.setLogin(false);
        startActivity(new Intent(getContext(), AccountLogin.class));
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onConfirm(boolean confirm) {
        // Only a confirmed popup sends DelPhoneMac.aspx; a cancel does nothing.
        if (confirm) { //确定
            requestManager.startTask(this, 2);
        }
    }

    @Override
    public boolean performRequest(int which) {
        // Task 1 queries account info and task 2 sends DelPhoneMac.aspx, both with the stored
        // account number; any other number sends nothing and returns false.
        String pData;
        String interFace = null;
        switch (which) {
            case 1:
                pData = RequestBuilder.queryAccInfo(requestManager.getAccNum());
                interFace = "QueryAccInfo.aspx";
                break;

            case 2:
                pData = RequestBuilder.buildDelPhoneMac(requestManager.getAccNum());
                interFace = "DelPhoneMac.aspx";
                break;
            default:
                return false;
        }

        return requestManager.request(interFace, pData);
    }

    @Override
    public void onTaskSuccess(int which) {
        requestManager.dismissProgress();
        switch (which) {
            case 1:
                // PersonalInfo opens only after the account-info query succeeds.
                Intent infoIntent = new Intent(getContext(), PersonalInfo.class);
                startActivity(infoIntent);
                break;

            case 2:
                // Logout follows only a successful DelPhoneMac.aspx request; on failure the user
                // stays logged in and sees an error.
                logout();
                break;
        }
    }


    @Override
    public void onTaskFailure(int which) {
        // Progress is dismissed for both tasks, though only task 1 shows it.
        requestManager.dismissProgress();
        requestManager.showError();
    }

    @Override
    public void onClick(View view) {
        // Rows that just open a screen set intent, which is started after the switch; rows that
        // run a task, log out or show a popup leave it null.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.mine_opt: //操作记录
                intent = new Intent(getContext(), OptRecord.class);
                break;

            case R.id.mine_per_info: //个人信息
                requestManager.showProgress();
                requestManager.startTask(this, 1);
                break;

            case R.id.mine_pwd://修改密码选择界面
                intent = new Intent(getContext(), ModifyPwdSelect.class);
                break;

            case R.id.mine_about: //关于App
                intent = new Intent(getContext(), About.class);
                break;

            case R.id.mine_quit: //退出系统是对登录页面的回收
                logout();
                break;

            case R.id.mine_un_bind: //解绑
                // The popup reports back through onConfirm, as this fragment is passed in as its
                // ConfirmCallback.
                new ConfirmPopup(getContext(),
                        getString(R.string.unbind),
                        getString(R.string.unbind_to_quit),
                        MineFragment.this);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestManager = new ApiService(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mine, container, false);
        //界面初始化
        LinearLayout opt = (LinearLayout) rootView.findViewById(R.id.mine_opt); //操作记录
        LinearLayout pwd = (LinearLayout) rootView.findViewById(R.id.mine_pwd); //修改密码
        LinearLayout about = (LinearLayout) rootView.findViewById(R.id.mine_about); //关于App
        LinearLayout quit = (LinearLayout) rootView.findViewById(R.id.mine_quit); //退出
        LinearLayout unbind = (LinearLayout) rootView.findViewById(R.id.mine_un_bind);//解绑
        avatarView = (CircleImage) rootView.findViewById(R.id.mine_pic); //头像
        TextView realName = (TextView) rootView.findViewById(R.id.mine_name); //植入姓名
        LinearLayout perInfo = (LinearLayout) rootView.findViewById(R.id.mine_per_info); //植入个人信息
        //姓名
        realName.setText(requestManager.getField("QueryAccInfo.aspx", "AccName"));
        //头像
        requestManager.showPhoto(avatarView);
        opt.setOnClickListener(this);
        about.setOnClickListener(this);
        pwd.setOnClickListener(this);
        quit.setOnClickListener(this);
        perInfo.setOnClickListener(this);
        unbind.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the avatar shows the currently stored photo whenever the
        // screen returns.
        requestManager.showPhoto(avatarView);
    }
}
