package com.ralrovik.cameraconnectcast;

import android.view.MotionEvent;
import android.view.View;

/**
 * The capture button's touches go to the camera's controller (press, move, release, cancel); while
 * the button is held the ring around it fills, and letting go takes the picture (the button's click).
 */
public class CaptureButtonTouchListener implements View.OnTouchListener {
    private final LiveViewActivity activity;

    public CaptureButtonTouchListener(LiveViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.cameraController == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setPressed(true);
                activity.countdownTimer.start();
                activity.cameraController.onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                activity.cameraController.onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                activity.countdownTimer.stop();
                activity.circleProgress.setProgress(0);
                activity.cameraController.onTouchUp(event);
                view.performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                activity.countdownTimer.stop();
                activity.circleProgress.setProgress(0);
                activity.cameraController.onTouchCancel(event);
                break;
            default:
                return false;
        }
        return true;
    }
}
