/*
 * Yes/no dialog that builds its content and shows itself in the constructor, so a caller only has
 * to construct it. Both buttons share one listener. That listener closes the dialog and then
 * reports the choice to the callback as a boolean. Closing it with the back key runs no callback,
 * so the caller hears nothing in that case.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanmenix.callback.ConfirmCallback;
import com.lanmenix.zytk40.jiugang.R;

/**
 * A question with 确定 and 取消, shown as soon as it is built. The answer goes to onConfirm.
 */
public class ConfirmPopup extends Dialog implements View.OnClickListener {
    /**
     * Must be non-null, because onClick calls it on every button tap.
     */
    private ConfirmCallback callback;

    public ConfirmPopup(Context context, String title, String message, ConfirmCallback callback) {
        super(context);
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_confirm);
        ((TextView) findViewById(R.id.popup_confirm_title)).setText(title);
        ((TextView) findViewById(R.id.popup_confirm_message)).setText(message);
        findViewById(R.id.popup_confirm_ok).setOnClickListener(this);
        findViewById(R.id.popup_confirm_cancel).setOnClickListener(this);
        show();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // The result is true only for popup_confirm_ok, so cancel gives false. The dialog is
        // dismissed first, so the callback can open another dialog without this one still on
        // screen.
        callback.onConfirm(v.getId() == R.id.popup_confirm_ok);
    }
}
