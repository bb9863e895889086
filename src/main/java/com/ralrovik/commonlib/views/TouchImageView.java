/*
 * Each pinch step multiplies a running scale, kept between 1 and 4, and scales a zoom matrix
 * around the pinch focus. applyZoom puts the drawable's fit-centre mapping first and that zoom
 * matrix after it, then sets the result as the image matrix; at scale 1 it uses FIT_CENTER
 * instead. resetZoom clears the matrix and the scale together.
 */
package com.ralrovik.commonlib.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms its picture with a pinch, between the fitted size and four times it,
 * around the pinch centre.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix zoom = new Matrix();
    private float scale = 1;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Example: scale 3.5 with a factor of 1.5 gives 5.25, which is clamped to 4, so
                // the matrix grows by 4/3.5.
                float next = Math.max(1, Math.min(4, scale * d.getScaleFactor()));
                zoom.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
                // Back at 1 the matrix is cleared, which drops any shift left by zooming around
                // different focus points.
                if (next == 1) zoom.reset();
                scale = next;
                applyZoom();
                return true;
            }
        });
    }

    private void applyZoom() {
        setScaleType(scale == 1 ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
        if (scale != 1 && getDrawable() != null) {
            Matrix fit = new Matrix();
            fit.setRectToRect(new android.graphics.RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                    new android.graphics.RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            // The zoom is applied after the fit, so its focus coordinates are view pixels.
            fit.postConcat(zoom);
            setImageMatrix(fit);
        }
    }

    /**
     * Back to the fitted picture.
     */
    public void resetZoom() {
        zoom.reset();
        scale = 1;
        applyZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Every event is consumed so the detector sees whole gestures.
        return true;
    }
}
