/*
 * Wraps the platform ScaleGestureDetector and passes its three callbacks on to a ScaleListener,
 * with this wrapper as the argument. It stores the span when a pinch begins, so getScaleFactor
 * gives the scale since the start of the gesture rather than the platform's change since the last
 * event. Touch events reach the detector only through onTouchEvent.
 */
package com.ralrovik.commonlib.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A pinch detector whose scale factor is the pinch's span against its span at the start, so it
 * is 1 when a gesture begins.
 */
public class ScaleDetector {

    public interface ScaleListener {
        boolean onScale(ScaleDetector detector);

        boolean onScaleBegin(ScaleDetector detector);

        void onScaleEnd(ScaleDetector detector);
    }

    private final ScaleGestureDetector detector;
    private float startSpan;

    public ScaleDetector(Context context, ScaleListener listener) {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                return listener.onScale(ScaleDetector.this);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                // Stored before the listener runs, so getScaleFactor already returns 1 inside
                // onScaleBegin.
                startSpan = d.getCurrentSpan();
                return listener.onScaleBegin(ScaleDetector.this);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                listener.onScaleEnd(ScaleDetector.this);
            }
        });
    }

    public float getScaleFactor() {
        // Example: a start span of 200 px and a current span of 300 px give 1.5; before any
        // gesture startSpan is 0, so the result is 1.
        return startSpan > 0 ? detector.getCurrentSpan() / startSpan : 1;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
