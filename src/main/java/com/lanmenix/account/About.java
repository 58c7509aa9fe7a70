/*
 * Shows the about screen. It sets the title through an ApiService, puts the app name string in one
 * text view, and puts the installed package's versionName, prefixed by 版本, in the other.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

//关于
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ApiService requester = new ApiService(this);
        requester.setTitleText("关于");

        TextView name = (TextView) findViewById(R.id.about_name);
        TextView version = (TextView) findViewById(R.id.about_version);
        name.setText(R.string.app_name);
        // The app looks up its own package here. If that lookup fails, the stack trace is printed
        // and the version view keeps whatever text the layout gives it.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("版本 " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
