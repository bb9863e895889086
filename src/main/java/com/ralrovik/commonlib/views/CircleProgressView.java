/*
 * Draws a circular progress arc. onSizeChanged fits a square bounds rectangle around the view's
 * center, and setProgress stores a fraction that onDraw turns into a sweep angle starting at the
 * top. The stroke width, center and bounds are shared state: setStrokeWidth rebuilds the bounds
 * from the center saved by the last size change.
 */
package com.ralrovik.commonlib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private float strokeWidth = 13;
    private Paint paint;

    private float centerX = 0, centerY = 0;
    private float radius = 1;

    private float progress = 0;
    private RectF bounds = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setColor(0xFF4078BA);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Start angle 270 degrees is the top of the circle, and the sweep runs clockwise as
        // progress times 360, so 0.25 draws a quarter arc from the top to the right; progress is
        // not clamped.
        canvas.drawArc(bounds, 270, progress * 360, false, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2.f;
        centerY = h / 2.f;
        // Radius comes from half the width, inset by half the stroke so the stroke stays inside
        // the view; width 200 with stroke 13 gives radius 93.5. Height only places the center.
        radius = centerX - strokeWidth / 2;
        bounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        // Relies on centerX from the last onSizeChanged.
        radius = centerX - this.strokeWidth / 2;
        bounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

}
