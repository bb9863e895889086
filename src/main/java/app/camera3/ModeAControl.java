/*
 * AfModeControl variant that reports read-only mode and writes 720, 360 or 0 to property -11843
 * for the half-press modes. This override does not update halfPressState or post the focus-locked
 * notice.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;

class ModeAControl extends AfModeControl {
    @Override
    protected boolean isReadOnlyMode() {
        return true;
    }

	public ModeAControl(Activity activity, BaseCameraController.ControllerListener listener,
                        CameraSession session) {
        super(activity, listener, session);
	}

    @Override
    public void setFlashMode(int mode) {
        if (mode == 1) {
            camera.setProperty((short) -11843, 720,
                    null);
        } else if (mode == 2) {
            camera.setProperty((short) -11843, 360,
                    null);
        } else {
            camera.setProperty((short) -11843, 0,
                    null);
        }
    }
}
