/*
 * Rounds the picture's corners by clipping the canvas to a rounded rectangle covering the whole
 * view before ImageView draws. The radius is 8 dp converted to pixels once, when the view is
 * created.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanmenix.utility.ApiService;

/**
 * ImageView whose picture is clipped to the view's bounds with rounded corners (8 dp).
 */
public class RoundImageView extends ImageView {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = ApiService.dip2px(context, 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is rebuilt on every draw from the current size, so it follows any resize.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
