/*
 * Adapts BaseControl for cameras that use different property codes for the bracketing list,
 * fallback setting and picture style, and different focus-mode checks. Each override changes only
 * which code, list or test the shared controller sees later. Exposure lock and bulb release both
 * send the same operation, differing only in the argument.
 */
package app.camera3;

import android.app.Activity;

import app.camera.ValueCallback;
import app.camera.CameraSession;
import app.property.CameraProperty;

import java.util.ArrayList;

class AfModeControl extends BaseControl {

	public AfModeControl(Activity activity, BaseCameraController.ControllerListener listener,
                         CameraSession session) {
        super(activity, listener, session);
	}

    @Override
	public ArrayList<Integer> getAvailableIsos() {
        ArrayList<Integer> isos = new ArrayList<>();

        if (!bracketingAvailable)
            return null;

        int iso_choices = camera.getPropertyValue((short) -12202);

        switch (iso_choices) {
            case 3:
                isos.add(-1);
                isos.add(3);
                isos.add(6);
                isos.add(6);
                isos.add(12);
                isos.add(12);
                isos.add(18);
                break;
            case 2:
            case -1:
                isos.add(-1);
                isos.add(2);
                isos.add(4);
                isos.add(6);
                isos.add(6);
                isos.add(12);
                isos.add(12);
                isos.add(12);
                isos.add(18);
                isos.add(18);
                break;
            default:
                isos.add(-1);
                isos.add(6);
                isos.add(12);
                isos.add(18);
                break;
        }

        return isos;
	}

    @Override
    public short getFallbackSetting() {
        if (isPlaying() && altAfAreaActive)
            return -11784;
        return -12195;
    }

    @Override
    public short getPictureStyle() {
        if (isPlaying() && altPictureStyleActive)
            return -11782;
        return -12191;
    }

    @Override
    protected boolean isContinuousAf(int af_mode) {
        return af_mode == CameraProperty.StillFocusMode_AFC.value;
    }

    @Override
    public boolean isFocusSupported(int af_mode) {
        return af_mode == CameraProperty.StillFocusMode_MF_fixed.value
                || af_mode == CameraProperty.StillFocusMode_MF_selection.value;
    }

    @Override
    protected void requestExposureLock(final ValueCallback callback) {
        if (camera != null)
            camera.sendOperation((short) -27595, 1, callback, false);
    }

    @Override
    protected void requestBulbRelease(final ValueCallback callback) {
        if (camera != null)
            camera.sendOperation((short) -27595, 0, callback, false);
    }
}
