/*
 * Draws a round level dial: a circle with tick marks every 5 degrees and a needle line through the
 * centre tilted by the roll angle. setRollH stores the roll and redraws only when it changes.
 * setWhiteMode switches the circle and ticks between the light and dark paint pairs, while the
 * needle keeps its own paint. The size comes from the measure and size-change callbacks.
 */
package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HorizontView extends View {

    /**
     * Major paints are thicker and opaque, minor ones thinner and translucent; needlePaint draws
     * the roll line in both modes.
     */
    private Paint needlePaint, lightMajorPaint, lightMinorPaint, darkMajorPaint, darkMinorPaint;
    private int roll;
    private boolean whiteMode;

    private int viewWidth, viewHeight;

    public HorizontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        needlePaint = new Paint();
        needlePaint.setColor(0xAAFF0000);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(5);

        lightMinorPaint = new Paint();
        lightMinorPaint.setColor(0x99FFFFFF);
        lightMinorPaint.setStyle(Paint.Style.STROKE);
        lightMinorPaint.setStrokeWidth(3);

        lightMajorPaint = new Paint();
        lightMajorPaint.setColor(0xFFFFFFFF);
        lightMajorPaint.setStyle(Paint.Style.STROKE);
        lightMajorPaint.setStrokeWidth(5);

        darkMinorPaint = new Paint();
        darkMinorPaint.setColor(0x99000000);
        darkMinorPaint.setStyle(Paint.Style.STROKE);
        darkMinorPaint.setStrokeWidth(3);

        darkMajorPaint = new Paint();
        darkMajorPaint.setColor(0xFF000000);
        darkMajorPaint.setStyle(Paint.Style.STROKE);
        darkMajorPaint.setStrokeWidth(5);

        roll = 0;

        whiteMode = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // roll is given in hundredths of a degree
        final double co = Math.cos(roll / 5729.5779513082325);
        // The sine is negated so that, with y growing downwards on the canvas, the needle's right
        // end sits at centreY + sin(angle) * width/2. Positive roll therefore turns the needle
        // clockwise on screen.
        final double si = -Math.sin(roll / 5729.5779513082325);

        // The radius fits the smaller side, so the dial stays round in a non-square view.
        final int radius = Math.min(viewWidth / 2, viewHeight / 2);
        final float outerRadius = radius;

        canvas.drawCircle(viewWidth/2, viewHeight/2, radius, whiteMode ? lightMinorPaint : darkMinorPaint);

        // Ticks every 10 degrees run from 0.9r to the rim, and those at multiples of 90 (right,
        // bottom, left, top) use the major paint. Degrees become radians by dividing by 180/π, and
        // the angles run clockwise because y grows downward.
        for (int i = 0; i < 360; i += 10) {
            Paint paint;
            if (i % 90 == 0) paint = whiteMode ? lightMajorPaint : darkMajorPaint;
            else paint = whiteMode ? lightMinorPaint : darkMinorPaint;
            canvas.drawLine((int)(viewWidth/2 + Math.cos(i / (180 / Math.PI)) * outerRadius * 0.9),
                    (int)(viewHeight/2 + Math.sin(i / (180 / Math.PI)) * outerRadius * 0.9),
                    (int)(viewWidth/2 + outerRadius * Math.cos(i / (180 / Math.PI))),
                    (int)(viewHeight/2 + outerRadius * Math.sin(i / (180 / Math.PI))),
                    paint);
        }

        // Ticks at the odd fives (5, 15, ... 355) are shorter, starting at 0.95r. Only 45, 135,
        // 225 and 315 pass i % 45 == 0, so together with the loop above every multiple of 45 is
        // major.
        for (int i = 5; i < 360; i += 10) {
            Paint paint;
            if (i % 45 == 0) paint = whiteMode ? lightMajorPaint : darkMajorPaint;
            else paint = whiteMode ? lightMinorPaint : darkMinorPaint;
            canvas.drawLine((int)(viewWidth/2 + Math.cos(i / (180 / Math.PI)) * outerRadius * 0.95),
                    (int)(viewHeight/2 + Math.sin(i / (180 / Math.PI)) * outerRadius * 0.95),
                    (int)(viewWidth/2 + outerRadius * Math.cos(i / (180 / Math.PI))),
                    (int)(viewHeight/2 + outerRadius * Math.sin(i / (180 / Math.PI))),
                    paint);
        }

        // The needle is as long as the view is wide and is not bounded by the circle; at roll 0 it
        // runs horizontally across the full width through the centre.
        canvas.drawLine((int)(viewWidth/2 - viewWidth * co / 2),
                (int)(viewHeight/2 + viewWidth * si / 2),
                (int)(viewWidth/2 + viewWidth * co / 2),
                (int)(viewHeight/2 - viewWidth * si / 2),
                needlePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void  onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    public void setRollH(int angle) {
        // Repeated equal readings return here and cause no redraw.
        if (roll == angle) return;
        roll = angle;
        invalidate();
    }

    public void setWhiteMode(boolean mode) {
        whiteMode = mode;
        invalidate();
    }

}
