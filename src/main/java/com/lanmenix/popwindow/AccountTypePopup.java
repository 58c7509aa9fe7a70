/*
 * Shows two choices in a popup window at the bottom of the screen and reports the picked one to an
 * AccountTypeListener. The content is inflated in the constructor with full width and wrapped
 * height; the last super argument makes the popup focusable. show places it at the bottom of the
 * activity's decor view, and a tap on either choice closes the popup before calling the listener
 * once.
 */
package com.lanmenix.popwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanmenix.callback.AccountTypeListener;
import com.lanmenix.zytk40.jiugang.R;

/**
 * Bottom popup to choose the account type: 正式 gives "1", 临时 gives "0".
 */
public class AccountTypePopup extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private AccountTypeListener listener;

    public AccountTypePopup(Activity activity, AccountTypeListener listener) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_account_type, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        this.listener = listener;
        // A background lets a touch outside close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        getContentView().findViewById(R.id.popup_account_type_official).setOnClickListener(this);
        getContentView().findViewById(R.id.popup_account_type_temp).setOnClickListener(this);
    }

    public void show() {
        // Anchored to the decor view, so the popup is placed against the whole window regardless
        // of which view is showing.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // dismiss runs before the listener, so the popup is already closed whatever the listener
        // does next.
        dismiss();
        switch (v.getId()) {
            case R.id.popup_account_type_official: //正式
                listener.onAccountTypeChanged("1");
                break;
            case R.id.popup_account_type_temp: //临时
                listener.onAccountTypeChanged("0");
                break;
        }
    }
}
