/*
 * Builds the overlay once and reuses it. display adds it to the content view only the first time;
 * later calls just make it visible again. A tap hides the overlay rather than removing it, so
 * isDisplayed checks both that it is attached and that it is visible. release detaches it and
 * drops the bitmap, after which display would attach it again.
 */
package com.lanmenix.popwindow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The enlarged QR code: a white layer over the activity's content. The big image fills the layer
 * less the margins given to updateBounds. The small QR image is hidden while the layer is up; a
 * tap on the layer closes it.
 */
public class BigQrCode extends FrameLayout implements View.OnClickListener {
    private Activity activity;
    private ImageView smallImage;
    private ImageView qrImage;

    public BigQrCode(Activity activity, ImageView smallImage, Rect bounds) {
        super(activity);
        this.activity = activity;
        this.smallImage = smallImage;
        setBackgroundColor(Color.WHITE);
        setOnClickListener(this);
        qrImage = new ImageView(activity);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(qrImage);
        // The margins are set once here and updateBounds can change them later. For example,
        // Rect(40, 80, 40, 80) leaves 40 px at each side and 80 px above and below.
        updateBounds(bounds);
    }

    public void display() {
        // getParent is null before the first display or after release, so repeated calls do not
        // add the layer twice.
        if (getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
        // INVISIBLE, unlike GONE, keeps the small image's space, so views around it do not shift
        // while the layer is up.
        smallImage.setVisibility(INVISIBLE);
    }

    public boolean isDisplayed() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    public void setQrBitmap(Bitmap bitmap) {
        qrImage.setImageBitmap(bitmap);
    }

    /**
     * rect holds the big image's left, top, right and bottom margins.
     */
    public void updateBounds(Rect rect) {
        // New params are set on each call so the margins apply at the next layout.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(rect.left, rect.top, rect.right, rect.bottom);
        qrImage.setLayoutParams(params);
    }

    public void release() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        // Unlike onClick, release leaves smallImage as it is; only the big image's bitmap is
        // cleared.
        qrImage.setImageBitmap(null);
    }

    @Override
    public void onClick(View v) {
        setVisibility(GONE);
        smallImage.setVisibility(VISIBLE);
    }
}
