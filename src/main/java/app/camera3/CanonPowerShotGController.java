/*
 * Adjusts CanonLiveView for PowerShot G models with the same switches turned off as
 * CanonPowerShotController, but it prepares focus by writing 0 to property -11978 instead of
 * locking focus and half-pressing.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;

class CanonPowerShotGController extends CanonLiveView {
    public CanonPowerShotGController(Activity a, ControllerListener l, CameraSession c) {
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

    @Override
    public void requestFocusCallback() {
        // The write carries no reply callback, so the inherited request starts without waiting for
        // it.
        this.camera.setProperty((short) -11978, 0, null);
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
