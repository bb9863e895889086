/*
 * Draws a bracketing indicator: a filled arrow pointing down at the horizontal centre, a row of
 * dots to each side, and a pair of smaller arrow markers at the outermost bracket positions. The
 * bracket count and the spacing between steps are set from outside, and each setter triggers a
 * redraw. The size of every shape is derived from the view height.
 */
package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BracketingView extends View {

    private Paint paint;
    private Path path;

    /**
     * Number of steps shown to each side; 0 or less draws only the centre arrow.
     */
    private int bracketCount;
    /**
     * Horizontal pixels between neighbouring steps; the default is 30.
     */
    private float distance;

    private float viewWidth;
    private float viewHeight;

    public BracketingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    private void initDefaults() {
        paint = new Paint();
        paint.setColor(Color.WHITE);

        path = new Path();

        bracketCount = 0;
        distance = 30;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float centerX = viewWidth / 2;
        float arrowLength = viewHeight / 2;
        // With height h, the centre arrow is h wide, its straight sides run down h/3, and its tip
        // sits at h/3 + h/2 = 5h/6 below the top.
        float headLength = viewHeight / 3;

        path.reset();
        path.moveTo(centerX - arrowLength, 0);
        path.rLineTo(0, headLength);
        path.rLineTo(arrowLength, arrowLength);
        path.rLineTo(arrowLength, -arrowLength);
        path.rLineTo(0, -headLength);
        path.close();
        canvas.drawPath(path, paint);

        if (bracketCount > 0) {
            // Dots mark the inner steps 1 to count-1. Every third step gets a dot of radius h/5
            // and the others h/10, each placed so its top is at y 1. With distance 30 and count 4,
            // dots sit at ±30, ±60 and ±90 (the last larger), and the markers at ±120.
            for (int i = 1; i < bracketCount; ++i) {
                float r = viewHeight / (i % 3 == 0 ? 5 : 10);
                float offset = distance * i;
                canvas.drawCircle(centerX + offset, 1 + r, r, paint);
                canvas.drawCircle(centerX - offset, 1 + r, r, paint);
            }

            // The outer markers are h/2 wide with their tip at 2h/3 + h/4 = 11h/12. They use the
            // same path shape as the centre arrow and are centred on ±count*distance.
            float w = viewHeight / 4;
            float h = viewHeight * 2 / 3;
                float x = centerX + bracketCount * distance;
                path.reset();
                path.moveTo(x - w, 0);
                path.rLineTo(0, h);
                path.rLineTo(w, w);
                path.rLineTo(w, -w);
                path.rLineTo(0, -h);
                path.close();
                canvas.drawPath(path, paint);

                x = centerX - bracketCount * distance;
                path.reset();
                path.moveTo(x - w, 0);
                path.rLineTo(0, h);
                path.rLineTo(w, w);
                path.rLineTo(w, -w);
                path.rLineTo(0, -h);
                path.close();
                canvas.drawPath(path, paint);
        }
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
        invalidate();
    }

    public void setBracketing(int count) {
        bracketCount = count;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDistance(float dist) {
        // Values of 1 or less are ignored and the previous spacing stays, though a redraw still
        // happens.
        if (dist > 1.0f)
            distance = dist;
        invalidate();
    }
}
