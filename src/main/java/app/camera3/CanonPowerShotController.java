/*
 * Adjusts CanonLiveView for Canon Power models outside the PowerShot G line: live view is reported
 * inactive, and bulb restore, focus check, AF control and timelapse are reported off.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;

class CanonPowerShotController extends CanonLiveView {
    public CanonPowerShotController(Activity a, ControllerListener l, CameraSession c) {
        super(a, l, c);
    }

    @Override
    public boolean isLiveViewActive() {
        return false;
    }

    @Override
    protected boolean supportsBulbRestore() {
        return false;
    }

    /**
     * Issues the focus lock and the half press, both without a callback, before the inherited
     * focus request; the three calls follow one another in this order.
     */
    @Override
    public void requestFocusCallback() {
        startFocusLock(null);
        pressShutterHalf(null);
        super.requestFocusCallback();
    }

    @Override
    public boolean supportsFocusCheck() {
        return false;
    }

    @Override
    public boolean supportsAfControl() {
        return false;
    }

    @Override
    public boolean supportsTimelapse() {
        return false;

    }
}
