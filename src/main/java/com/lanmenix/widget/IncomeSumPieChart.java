/*
 * Draws a filled pie of the values given to setData inside the largest centred square of the
 * padded area. setData parses the strings into floats and asks for a redraw. onDraw then turns
 * each value's share of the sum into one slice, in order.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanmenix.zytk40.jiugang.R;

/**
 * Pie chart of the income sums. Slice N shows value N's share of the total in entry N of
 * chart_colors, the colour the legend (IncomeSumAdapter) gives row N. Slices start at the top and
 * go clockwise.
 */
public class IncomeSumPieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Stays empty until setData is called. An empty array sums to zero, so onDraw draws nothing.
     */
    private float[] values = new float[0];

    public IncomeSumPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * names are the legend labels in the same order as values; the legend beside the chart shows
     * them, so only the values are drawn here.
     */
    public void setData(String[] names, String[] values) {
        this.values = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            this.values[i] = Float.parseFloat(values[i]);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (float value : values) {
            total += value;
        }
        // A sum of zero or less leaves nothing to share out, and dividing by it below would give
        // no usable angles.
        if (total <= 0) {
            return;
        }
        // chart_colors needs at least as many entries as there are values, because colors[i] is
        // read for each value.
        int[] colors = getResources().getIntArray(R.array.chart_colors);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // For a padded area of 300×200 the square is 200 wide and starts 50 px further right, so
        // the pie is centred horizontally.
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        oval.set(left, top, left + size, top + size);
        // -90 degrees is twelve o'clock, because drawArc measures angles clockwise from three
        // o'clock.
        float startAngle = -90;
        for (int i = 0; i < values.length; i++) {
            // Values 1, 1 and 2 give sweeps of 90, 90 and 180 degrees, which together close the
            // circle.
            float sweepAngle = 360 * values[i] / total;
            paint.setColor(colors[i]);
            canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
            startAngle += sweepAngle;
        }
    }
}
