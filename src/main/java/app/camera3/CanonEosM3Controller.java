/*
 * Narrows CanonEosMController for the EOS M3, M6 and M10: overlays stay off, and the half-release
 * and full-press shutter steps do nothing, so their callbacks never run.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;

class CanonEosM3Controller extends CanonEosMController {

    public CanonEosM3Controller(Activity a, ControllerListener l, CameraSession c) {
        super(a, l, c);
    }

    @Override
    public boolean allowsOverlay() {
        return false;
    }

    @Override
    protected void releaseShutterHalf(Runnable r) {
    }

    @Override
    protected void pressShutterFull(Runnable r) {
    }
}
