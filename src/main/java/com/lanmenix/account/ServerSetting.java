/*
 * Edits the server address. The field shows the saved Flag value, or ApiService.serverUrl when
 * nothing is saved. The save button writes the text back to both places and closes the screen.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanmenix.prefs.SharedPrefs;
import com.lanmenix.utility.ApiService;
import com.lanmenix.zytk40.jiugang.R;

//服务器设置，地址存为 "Flag"
public class ServerSetting extends Activity implements View.OnClickListener {

    private SharedPrefs prefs;
    private EditText urlInput;

    @Override
    public void onClick(View view) {
        // The text is stored exactly as typed, with no trimming or check, so an empty field saves
        // an empty address.
        String url = urlInput.getText().toString();
        prefs.putString("Flag", url);
        // The static field is set too, so code that reads ApiService.serverUrl sees the new
        // address right away, not only after the prefs are read again.
        ApiService.serverUrl = url;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);

        ApiService requester = new ApiService(this);
        requester.setTitleText("服务器设置");

        prefs = new SharedPrefs(this);
        String url = prefs.getString("Flag");
        if (url == null) {
            url = ApiService.serverUrl;
        }
        urlInput = (EditText) findViewById(R.id.server_setting_url);
        urlInput.setText(url);
        Button save = (Button) findViewById(R.id.server_setting_save);
        save.setOnClickListener(this);
    }
}
