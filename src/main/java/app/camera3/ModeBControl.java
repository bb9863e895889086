/*
 * BaseControl variant whose only change is setFlashMode, which writes 720 for mode 1, 360 for mode
 * 2 and 0 otherwise. It skips the halfPressState update and the focus-locked notice.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;

class ModeBControl extends BaseControl {
	public ModeBControl(Activity activity, BaseCameraController.ControllerListener listener,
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
