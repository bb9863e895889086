/*
 * Draws a composition guide over the live image as thin stroked lines in one of several patterns:
 * a thirds grid, a sixths grid, crossing diagonals or a golden spiral. setPattern and setWhiteMode
 * change what is drawn and which of the two resource colours it uses, each forcing a redraw. The
 * view size is taken from the measure and size-change callbacks.
 */
package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrovik.cameraconnectcast.aic.R;

public class OverlayView extends View {

    /**
     * Nothing and Horizont have no drawing code here; onDraw leaves the canvas empty for both.
     */
    public enum Pattern {
        Nothing, Thirds, Sixth, Diamond, Snail, Horizont;
    }

    private Paint whitePaint, darkPaint;
    private Pattern pattern;
    private boolean whiteMode;
    /**
     * 1/φ ≈ 0.618, the share of a side taken by the larger part of each golden split.
     */
    private static final double GOLDEN_RATIO_INV = 2.0 / (Math.sqrt(5) + 1);

    /**
     * offsetY is added to every y coordinate to shift the whole pattern vertically; it starts at
     * 0.
     */
    private int viewWidth, viewHeight, offsetY;

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final Resources res = context.getResources();
        whitePaint = new Paint();
        whitePaint.setColor(res.getColor(R.color.LIGHT));
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(2);

        darkPaint = new Paint();
        darkPaint.setColor(res.getColor(R.color.DARK));
        darkPaint.setStyle(Paint.Style.STROKE);
        darkPaint.setStrokeWidth(2);

        // Thirds is the pattern until setPattern is called.
        pattern = Pattern.Thirds;

        whiteMode = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (pattern == Pattern.Nothing) return;

        switch (pattern) {
            case Sixth:
                // Lines at 1/6, 1/2 and 5/6 of each side. Together with the thirds lines drawn
                // after the fall-through, they divide the frame into six equal columns and six
                // equal rows. Integer division rounds each position down.
                canvas.drawLine(viewWidth / 6, 0 + offsetY, viewWidth / 6, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(viewWidth / 2, 0 + offsetY, viewWidth / 2, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(viewWidth * 5 / 6, 0 + offsetY, viewWidth * 5 / 6, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);

                canvas.drawLine(0, viewHeight / 6 + offsetY, viewWidth, viewHeight / 6 + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(0, viewHeight / 2 + offsetY, viewWidth, viewHeight / 2 + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(0, viewHeight * 5 / 6 + offsetY, viewWidth, viewHeight * 5 / 6 + offsetY, whiteMode ? whitePaint : darkPaint);
                // falls through: the third lines complete the sixths grid


            case Thirds:
                canvas.drawLine(viewWidth / 3, 0 + offsetY, viewWidth / 3, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(viewWidth * 2 / 3, 0 + offsetY, viewWidth * 2 / 3, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);

                canvas.drawLine(0, viewHeight / 3 + offsetY, viewWidth, viewHeight / 3 + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(0, viewHeight * 2 / 3 + offsetY, viewWidth, viewHeight * 2 / 3 + offsetY, whiteMode ? whitePaint : darkPaint);
                break;

            case Diamond:
                // Each line joins a corner to a point on the opposite horizontal edge one third of
                // the width in from the far side, giving two crossing pairs of diagonals.
                canvas.drawLine(viewWidth / 3, 0 + offsetY, viewWidth, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(viewWidth * 2 / 3, 0 + offsetY, 0, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(viewWidth / 3, viewHeight + offsetY, viewWidth, 0 + offsetY, whiteMode ? whitePaint : darkPaint);
                canvas.drawLine(0, 0 + offsetY, viewWidth * 2 / 3, viewHeight + offsetY, whiteMode ? whitePaint : darkPaint);
                break;

            case Snail:
                // golden spiral: each arc splits the remaining area alternately horizontally and vertically
                final float ratio = (float) GOLDEN_RATIO_INV;
                float restX = viewWidth;
                float restY = viewHeight;
                float centerX = 0;
                float centerY = 0;
                float part;

                // The first split gives the left part a width of W·0.618 and holds an arc centred
                // at (part, 0) that runs from 90° (bottom edge, x = part) to 180° (top-left
                // corner). Canvas angles start at 3 o'clock and grow clockwise.
                part = restX * ratio;
                restX = restX - part;
                centerX = centerX + part;
                canvas.drawArc(centerX - part, centerY - restY + offsetY, centerX + part, centerY + restY + offsetY, 90, 90, false, whiteMode ? whitePaint : darkPaint);

                // With W 1000 and H 618, this step gives part ≈ 382, restY ≈ 236 and centre (618,
                // 236). Its arc runs from (1000, 236) at 0° to (618, 618) at 90°, where the first
                // arc starts, so consecutive arcs join end to end.
                part = ratio * restY;
                restY = restY - part;
                centerY = centerY + restY;
                canvas.drawArc(centerX - restX, centerY - part + offsetY, centerX + restX, centerY + part + offsetY, 0, 90, false, whiteMode ? whitePaint : darkPaint);

                // Each further step splits the remaining width or height in turn and moves the
                // centre into the shrinking rectangle. The start angle steps back by 90° each
                // time, so the spiral winds inward; eleven arcs are drawn in all, and the sequence
                // repeats every four.
                part = ratio * restX;
                restX = restX - part;
                centerX = centerX + restX;
                canvas.drawArc(centerX - part, centerY - restY + offsetY, centerX + part, centerY + restY + offsetY, 270, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restY;
                restY = restY - part;
                centerY = centerY - restY;
                canvas.drawArc(centerX - restX, centerY - part + offsetY, centerX + restX, centerY + part + offsetY, 180, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restX;
                restX = restX - part;
                centerX = centerX - restX;
                canvas.drawArc(centerX - part, centerY - restY + offsetY, centerX + part, centerY + restY + offsetY, 90, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restY;
                restY = restY - part;
                centerY = centerY + restY;
                canvas.drawArc(centerX - restX, centerY - part + offsetY, centerX + restX, centerY + part + offsetY, 0, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restX;
                restX = restX - part;
                centerX = centerX + restX;
                canvas.drawArc(centerX - part, centerY - restY + offsetY, centerX + part, centerY + restY + offsetY, 270, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restY;
                restY = restY - part;
                centerY = centerY - restY;
                canvas.drawArc(centerX - restX, centerY - part + offsetY, centerX + restX, centerY + part + offsetY, 180, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restX;
                restX = restX - part;
                centerX = centerX - restX;
                canvas.drawArc(centerX - part, centerY - restY + offsetY, centerX + part, centerY + restY + offsetY, 90, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restY;
                restY = restY - part;
                centerY = centerY + restY;
                canvas.drawArc(centerX - restX, centerY - part + offsetY, centerX + restX, centerY + part + offsetY, 0, 90, false, whiteMode ? whitePaint : darkPaint);

                part = ratio * restX;
                restX = restX - part;
                centerX = centerX + restX;
                canvas.drawArc(centerX - part, centerY - restY + offsetY, centerX + part, centerY + restY + offsetY, 270, 90, false, whiteMode ? whitePaint : darkPaint);
                break;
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
    }

    public void setPattern(Pattern value) {
        pattern = value;
        invalidate();
    }

    public void setWhiteMode(boolean value) {
        whiteMode = value;
        invalidate();
    }

}
