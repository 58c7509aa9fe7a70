/*
 * Untitled dialog that shows one bitmap, with the image view doubling as its close button. The
 * constructor does not call show(), so the caller must.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lanmenix.zytk40.jiugang.R;

/**
 * Shows a photo; a tap on it closes the dialog.
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {

    public PhotoDialog(Context context, Bitmap bitmap) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_photo);
        ImageView photoView = (ImageView) findViewById(R.id.popup_photo_image);
        photoView.setImageBitmap(bitmap);
        photoView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
