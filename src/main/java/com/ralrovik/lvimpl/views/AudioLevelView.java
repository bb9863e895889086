/*
 * Draws a two-channel level meter as two rows of equally spaced blocks: the left channel in the
 * top band and the right channel in the bottom band. Callers set the current level and the held
 * maximum for each channel through the setters, and each setter triggers a redraw. onDraw fills
 * the blocks up to the level and lights the single block at the held maximum, coloured by how
 * close it is to the top of the scale.
 */
package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralrovik.cameraconnectcast.aic.R;

public class AudioLevelView extends View {

    /**
     * Colours come from the app's colour resources. The normal colour is for low blocks, the warn
     * colour for the top steps, and the peak colour for a held maximum on the last block.
     */
    private Paint warnPaint;
    private Paint peakPaint;
    private Paint normalPaint;

    /**
     * Levels and maxima count blocks from 1, so -1 (the start and reset value) or 0 lights
     * nothing.
     */
    private int levelLeft;
    private int maxLeft;

    private int levelRight;
    private int maxRight;

    private int viewWidth;
    private int viewHeight;

    /**
     * Number of blocks per row. It starts at 14 and only grows, when a level above it arrives; it
     * is never reduced, not even by resetLevels.
     */
    private int levelCount;

    public AudioLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final Resources res = context.getResources();

        normalPaint = new Paint();
        normalPaint.setColor(res.getColor(R.color.NORMAL));

        warnPaint = new Paint();
        warnPaint.setColor(res.getColor(R.color.WARN));

        peakPaint = new Paint();
        peakPaint.setColor(res.getColor(R.color.PEAK));

        levelCount = 14;
        levelLeft = -1;
        levelRight = -1;
        maxLeft = -1;
        maxRight = -1;
    }

    public void resetLevels() {
        // Sets both channels' levels and maxima to -1 so the next draw shows empty rows;
        // levelCount keeps any grown value.
        levelLeft = levelRight = maxLeft = maxRight = -1;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The top row fills the upper 2/5 of the view and the bottom row the lower 2/5 (from 3/5
        // down), leaving a gap of 1/5 between them.
        final int blockHeight = viewHeight * 2 / 5;
        // n blocks of width w with n-1 gaps of w/2 take w(3n-1)/2, so w = 2*width/(3n-1). For
        // example, width 410 and 14 blocks give w 20, a step of 30, and a last block ending at
        // 410. Integer division can leave a few pixels free on the right.
        int blockWidth = viewWidth * 2 / (3 * levelCount - 1);
        int x = 0;

        for (int i = 0; i < levelCount; i++) {
            Paint paint;
            // The held-maximum marker takes precedence over the level bar for its block. Maxima of
            // 1 or 2 get no marker, and that block is drawn only if the level covers it. With 14
            // blocks, a maximum of 14 uses the peak colour, 9 to 13 the warn colour, and 3 to 8
            // the normal colour.
            if (i + 1 == maxLeft && maxLeft > 2) {
                if (maxLeft == levelCount) {
                    paint = peakPaint;
                } else if (maxLeft >= levelCount - 5) {
                    paint = warnPaint;
                } else {
                    paint = normalPaint;
                }
                canvas.drawRect(x, 0, x + blockWidth, blockHeight, paint);
            }
            else if (i < levelLeft) {
                // Blocks whose 1-based position is 9 or more of 14 (the top six) use the warn
                // colour; the bar itself never uses the peak colour.
                if (i + 1 >= levelCount - 5)
                    paint = warnPaint;
                else
                    paint = normalPaint;
                canvas.drawRect(x, 0, x + blockWidth, blockHeight, paint);
            }

            // Advances one block plus a half-block gap for every index, so unlit blocks still keep
            // their slot.
            x += blockWidth + blockWidth / 2;
        }

        // Repeats the same column positions for the right channel so the two rows line up.
        x = 0;
        for (int i = 0; i < levelCount; i++) {
            Paint paint;

            if (i + 1 == maxRight && maxRight > 2) {
                if (maxRight == levelCount) {
                    paint = peakPaint;
                } else if (maxRight >= levelCount - 5) {
                    paint = warnPaint;
                } else {
                    paint = normalPaint;
                }
                canvas.drawRect(x, viewHeight * 3 / 5, x + blockWidth, viewHeight, paint);
            }
            else if (i < levelRight) {
                if (i + 1 >= levelCount - 5)
                    paint = warnPaint;
                else
                    paint = normalPaint;
                canvas.drawRect(x, viewHeight * 3 / 5, x + blockWidth, viewHeight, paint);
            }

            x += blockWidth + blockWidth / 2;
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

    public void setLevelLeft(int level) {
        // Values above 50 are dropped and leave the previous level in place; negative values are
        // stored and light nothing.
        if (level > 50) return;

        levelLeft = level;
        // A level beyond the current scale widens it, which makes every block narrower on the next
        // draw.
        if (levelLeft > levelCount)
            levelCount = levelLeft;

        invalidate();
    }

    public void setLevelRight(int level) {
        if (level > 50) return;

        levelRight = level;
        if (levelRight > levelCount)
            levelCount = levelRight;

        invalidate();
    }

    /**
     * Unlike the level setters, this does not widen the scale, so a maximum above levelCount
     * matches no block and is not shown.
     */
    public void setMaxLeft(int level) {
        if (level > 50) return;

        maxLeft = level;
        invalidate();
    }

    public void setMaxRight(int level) {
        if (level > 50) return;

        maxRight = level;
        invalidate();
    }
}
