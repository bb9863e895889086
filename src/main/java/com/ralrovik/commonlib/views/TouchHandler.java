package com.ralrovik.commonlib.views;

import android.view.MotionEvent;

/**
 * Takes the touches of a panel; true when it used the event.
 */
public interface TouchHandler {
    boolean handleTouch(MotionEvent event);
}
