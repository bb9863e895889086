/*
 * Draws histograms as filled curves over a grid of four vertical lines inside a border. Arrays
 * arrive through the setHistogram methods, each of which ignores null and redraws. onDraw picks
 * what to draw from mode and falls back to the full histogram when the chosen mode's data is
 * missing. Both size callbacks set width, height and barWidth, and barWidth also becomes the
 * stroke width of the main fill paints. Clicks switch between full and RGB overlay modes until
 * setCurrent fixes the mode and removes the click listener.
 */
package com.ralrovik.commonlib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class HistogramView extends View {

    /**
     * Has no initializer, so it is 0, the value the constructor gives mode. None of these fields
     * are final, so reassigning one changes what onDraw and toggleMode compare against.
     */
    public static int MODE_FULL;
    public static int MODE_RED = 1;
    public static int MODE_GREEN = 2;
    public static int MODE_BLUE = 3;
    public static int MODE_RGB = 4;

    private int width;
    private int height;

    /**
     * Horizontal step per bin, width / 256; with width 512 each bin is 2 px and bin 255 sits at x
     * = 511.
     */
    private float barWidth;

    private Paint whiteFillPaint;
    private Paint blackFillPaint;
    private Paint whiteStrokePaint;
    private Paint blackStrokePaint;
    private Paint whiteGridPaint;
    private Paint blackGridPaint;
    private Paint redPaint;
    private Paint greenPaint;
    private Paint bluePaint;

    /**
     * Lower alpha than the single-channel paints, so the three channels show through each other in
     * RGB mode.
     */
    private Paint redOverlayPaint;
    private Paint greenOverlayPaint;
    private Paint blueOverlayPaint;

    private int[] fullHistogram;
    private int[] redHistogram;
    private int[] greenHistogram;
    private int[] blueHistogram;

    private int mode;

    private boolean whiteMode;

    public HistogramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        whiteFillPaint = new Paint();
        whiteFillPaint.setColor(0xFFCCCCCC);
        whiteFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whiteFillPaint.setStrokeWidth(2);

        blackFillPaint = new Paint();
        blackFillPaint.setColor(0xFF000000);
        blackFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackFillPaint.setStrokeWidth(2);

        whiteStrokePaint = new Paint();
        whiteStrokePaint.setColor(0xFFFFFFFF);
        whiteStrokePaint.setStyle(Paint.Style.STROKE);
        whiteStrokePaint.setStrokeWidth(2);

        blackStrokePaint = new Paint();
        blackStrokePaint.setColor(0xFF000000);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setStrokeWidth(2);

        whiteGridPaint = new Paint();
        whiteGridPaint.setColor(0xAAFFFFFF);
        whiteGridPaint.setStyle(Paint.Style.STROKE);
        whiteGridPaint.setStrokeWidth(1);

        blackGridPaint = new Paint();
        blackGridPaint.setColor(0xAA000000);
        blackGridPaint.setStyle(Paint.Style.STROKE);
        blackGridPaint.setStrokeWidth(1);

        redPaint = new Paint();
        redPaint.setColor(0xFFFF0000);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setStrokeWidth(2);

        greenPaint = new Paint();
        greenPaint.setColor(0xFF00FF00);
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenPaint.setStrokeWidth(2);

        bluePaint = new Paint();
        bluePaint.setColor(0xFF3333FF);
        bluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bluePaint.setStrokeWidth(2);

        redOverlayPaint = new Paint();
        redOverlayPaint.setColor(0x7FFF0000);
        redOverlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redOverlayPaint.setStrokeWidth(2);

        greenOverlayPaint = new Paint();
        greenOverlayPaint.setColor(0x7F00FF00);
        greenOverlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenOverlayPaint.setStrokeWidth(2);

        blueOverlayPaint = new Paint();
        blueOverlayPaint.setColor(0x7F2222FF);
        blueOverlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blueOverlayPaint.setStrokeWidth(2);

        mode = 0;

        whiteMode = true;

        // Clicks cycle modes only until setCurrent removes this listener.
        setOnClickListener(this::toggleMode);
    }

    private void drawHistogram(Canvas canvas, int[] histogram, Paint paint) {
        // An empty or all-zero array leaves max at 0, and the early return avoids dividing by zero
        // below.
        float max = 0;
        for (int value : histogram) {
            max = Math.max(max, value);
        }

        if (max == 0) {
            return;
        }

        Path path = new Path();
        // Starts at the bottom-left baseline, so closing back here fills the area under the curve.
        path.moveTo(1, height - 1);
        int zeroCount = 0;
        int maxRun = 8;
        // runs of empty bins are only sampled every few points
        for (int i = 0; i < histogram.length; i++) {
            int value = histogram[i];
            // A nonzero bin always adds a point and resets the counter; a zero adds one only on
            // the ninth zero in a row. With bins 10 to 29 zero, points fall at 18 and 27, and
            // straight lines span the gaps.
            if (value != 0 || ++zeroCount > maxRun) {
                // Scales by the largest bin, so it maps to y = -1 at the top and zero maps to the
                // bottom row, height - 1.
                path.lineTo(1 + i * barWidth, height - 1 - height * (float) value / max);
                zeroCount = 0;
            }
        }
        // Drops to the baseline under the last bin and returns to the start, closing the shape.
        path.lineTo(1 + (histogram.length - 1) * barWidth, height - 1);
        path.lineTo(1, height - 1);
        canvas.drawPath(path, paint);
    }

    private void toggleMode(View view) {
        // Swaps only between full and RGB; from a single-channel mode a click just redraws.
        if (mode == MODE_FULL) {
            mode = MODE_RGB;
        } else if (mode == MODE_RGB) {
            mode = MODE_FULL;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Grid lines sit at each fifth of the width.
        canvas.drawLine(width / 5f, 0, width / 5f, height, whiteMode ? whiteGridPaint : blackGridPaint);
        canvas.drawLine(2 * width / 5f, 0, 2 * width / 5f, height, whiteMode ? whiteGridPaint : blackGridPaint);
        canvas.drawLine(3 * width / 5f, 0, 3 * width / 5f, height, whiteMode ? whiteGridPaint : blackGridPaint);
        canvas.drawLine(4 * width / 5f, 0, 4 * width / 5f, height, whiteMode ? whiteGridPaint : blackGridPaint);

        // RGB needs all three channel arrays. If the chosen mode's data is null, or mode matches
        // nothing, the last branch draws the full histogram when it is set.
        if (mode == MODE_FULL && fullHistogram != null) {
            drawHistogram(canvas, fullHistogram, whiteMode ? whiteFillPaint : blackFillPaint);
        } else if (mode == MODE_RED && redHistogram != null) {
            drawHistogram(canvas, redHistogram, redPaint);
        } else if (mode == MODE_GREEN && greenHistogram != null) {
            drawHistogram(canvas, greenHistogram, greenPaint);
        } else if (mode == MODE_BLUE && blueHistogram != null) {
            drawHistogram(canvas, blueHistogram, bluePaint);
        } else if (mode == MODE_RGB && redHistogram != null && greenHistogram != null && blueHistogram != null) {
            drawHistogram(canvas, redHistogram, redOverlayPaint);
            drawHistogram(canvas, greenHistogram, greenOverlayPaint);
            drawHistogram(canvas, blueHistogram, blueOverlayPaint);
        } else if (fullHistogram != null) {
            drawHistogram(canvas, fullHistogram, whiteMode ? whiteFillPaint : blackFillPaint);
        }

        // Drawn after the histogram so the border stays on top; the right and bottom edges use
        // width - 1 and height - 1 so they fall inside the view.
        canvas.drawLine(0, 0, 0, height, whiteMode ? whiteStrokePaint : blackStrokePaint);
        canvas.drawLine(0, height - 1, width, height - 1, whiteMode ? whiteStrokePaint : blackStrokePaint);
        canvas.drawLine(0, 0, width, 0, whiteMode ? whiteStrokePaint : blackStrokePaint);
        canvas.drawLine(width - 1, 0, width - 1, height - 1, whiteMode ? whiteStrokePaint : blackStrokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        barWidth = width / 256.f;
        // Only the main fill paints follow barWidth; the overlay paints stay at 2 px and the grid
        // paints at 1 px.
        whiteFillPaint.setStrokeWidth(barWidth);
        blackFillPaint.setStrokeWidth(barWidth);
        redPaint.setStrokeWidth(barWidth);
        greenPaint.setStrokeWidth(barWidth);
        bluePaint.setStrokeWidth(barWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        barWidth = width / 256.f;
        whiteFillPaint.setStrokeWidth(barWidth);
        blackFillPaint.setStrokeWidth(barWidth);
        redPaint.setStrokeWidth(barWidth);
        greenPaint.setStrokeWidth(barWidth);
        bluePaint.setStrokeWidth(barWidth);
    }

    public void setCurrent(int current) {
        // Any int is stored; a value matching no mode draws the full histogram through onDraw's
        // fallback.
        this.mode = current;

        setOnClickListener(null);

        invalidate();
    }

    public void setHistogramBlue(int[] histogram) {
        if (histogram == null) {
            return;
        }

        // Keeps a reference to the caller's array, so later changes to it show on the next redraw.
        this.blueHistogram = histogram;
        invalidate();
    }

    public void setHistogramFull(int[] histogram) {
        if (histogram == null) {
            return;
        }

        this.fullHistogram = histogram;
        invalidate();
    }

    public void setHistogramGreen(int[] histogram) {
        if (histogram == null) {
            return;
        }

        this.greenHistogram = histogram;
        invalidate();
    }

    public void setHistogramRed(int[] histogram) {
        if (histogram == null) {
            return;
        }

        this.redHistogram = histogram;
        invalidate();
    }

    public void setWhiteMode(boolean whiteMode) {
        // Chooses between the paint pairs for grid, border and full fill.
        this.whiteMode = whiteMode;
        invalidate();
    }
}
