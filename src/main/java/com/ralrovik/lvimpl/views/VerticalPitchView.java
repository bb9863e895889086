/*
 * Draws a vertical pitch scale: evenly spaced horizontal lines, a line at the right edge, and a
 * needle line whose height follows the angle set through setRollV. The scale spans 18 steps of 10
 * degrees, with 0 at the middle line. setWhiteMode picks light or dark paints for the scale, and
 * both setters trigger a redraw.
 */
package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.logging.Logger;

public class VerticalPitchView extends View {

    private Paint needlePaint, lightMajorPaint, lightMinorPaint, darkMajorPaint, darkMinorPaint;
    private int roll;
    private boolean whiteMode;

    private int viewWidth, viewHeight;

    public VerticalPitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalPitchView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // roll is given in hundredths of a degree; angle is in degrees
        final double angle = roll / 5729.5779513082325 * (180 / Math.PI);

        // Writes the angle to the app log on every draw.
        Logger.log(angle);

        // Integer step height. For example, height 370 gives 20, so the scale ends at 360 and
        // leaves the last 10 pixels below the bottom line.
        final int lineHeight = viewHeight / 18;

        canvas.drawLine(viewWidth, 0,viewWidth, viewHeight, whiteMode ? lightMinorPaint : darkMinorPaint);

        // Full-width lines at steps 1 to 17; step 9, the middle, is the major line marking 0.
        for (int i = 1; i < 18; ++i) {
            canvas.drawLine(0, lineHeight * i, viewWidth, lineHeight * i,
                    i == 9 ? (whiteMode ? lightMajorPaint : darkMajorPaint) : (whiteMode ? lightMinorPaint : darkMinorPaint));
        }

        // Half-width lines, from the centre to the right edge at the half steps, mark the 5-degree
        // positions. i 4 and 13 sit at 4.5 and 13.5 steps, which is ±45 degrees.
        for (int i = 0; i < 18; ++i) {
            canvas.drawLine(viewWidth / 2, lineHeight / 2 + lineHeight * i, viewWidth, lineHeight / 2 + lineHeight * i,
                    i == 4 || i == 13 ? (whiteMode ? lightMajorPaint : darkMajorPaint) : (whiteMode ? lightMinorPaint : darkMinorPaint));
        }

        // Equal to lineHeight * (9 - angle/10): 0 lands on the middle line, +90 at the top and -90
        // at the bottom, and beyond those the needle leaves the view. With roll 1000, the angle is
        // 10 and the needle sits at 8 steps.
        final int centralLine = (int)(lineHeight * (18 - (9 + angle / 10)));

        canvas.drawLine(0, centralLine, viewWidth, centralLine, needlePaint);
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

    public void setRollV(int angle) {
        // Unchanged values return early with no redraw.
        if (roll == angle) return;
        roll = angle;
        invalidate();
    }

    public void setWhiteMode(boolean mode) {
        whiteMode = mode;
        invalidate();
    }
}
