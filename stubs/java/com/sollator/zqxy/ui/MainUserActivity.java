/*
 * Stand-in for the dormitory module's main screen: a plain screen that lists the extras it was
 * started with, one line "key: value" each, in key order.
 */
package com.sollator.zqxy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainUserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            List<String> keys = new ArrayList<>(extras.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                TextView text = new TextView(this);
                text.setText(key + ": " + extras.get(key));
                layout.addView(text);
            }
        }
        setContentView(layout);
    }
}
