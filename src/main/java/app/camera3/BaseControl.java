/*
 * Configures the shared live-view presenter for one camera family. Property -11909 serves as the
 * live-view switch written by setLiveViewOn and as the flag isMovieRecording reads. Property
 * -11843 gets a level chosen from the half-press mode in setFlashMode and is reset to 0 when live
 * view starts. A private flag becomes true in bindViews and false when that reset reports a status
 * other than OK, and isLiveViewActive returns it. Operation -28478 is sent with 1 on a focus
 * request and with 0 on enabling live view.
 */
package app.camera3;

import android.app.Activity;
import android.graphics.Bitmap;

import app.camera.CameraSession;
import app.solnevia.BufferAccessor;

import java.util.ArrayList;

class BaseControl extends NikonLiveViewPresenter {
    /**
     * Set true only in bindViews and false only in notifyFocusChanged.
     */
    private boolean focusLocked;

    public BaseControl(final Activity activity, final BaseCameraController.ControllerListener listener, final CameraSession camera) {
        super(activity, listener, camera);

        camera.requestPropertyDesc((short) -11843,
                currentValue -> onAfAreaMode(currentValue));
        camera.requestPropertyDesc((short) -11909,
                currentValue -> onIsoResult(currentValue));
    }

    private static void onAfAreaMode(short areaMode) {
    }

    private static void onIsoResult(short status) {
    }

    @Override
    public boolean isMovieRecording() {
        if (camera == null)
            return false;
        // Only a reading of exactly 1 counts as recording, so the 0 written by
        // setLiveViewOn(false) reads as not recording.
        return camera.getPropertyValue((short) -11909) == 1;
    }

    @Override
    public ArrayList<Integer> getAvailableIsos() {
        ArrayList<Integer> isos = new ArrayList<>();

        if (!bracketingAvailable)
            return null;

        int iso_choices = camera.getPropertyValue((short) -12202);

        if (iso_choices != 0
                && iso_choices != -1) {
            isos.add(-1);
            isos.add(1);
            isos.add(3);
            isos.add(4);
            isos.add(4);
            isos.add(5);
            isos.add(5);
        } else {
            isos.add(-1);
            isos.add(0);
            isos.add(2);
            isos.add(3);
            isos.add(3);
            isos.add(4);
            isos.add(4);
            isos.add(4);
            isos.add(5);
            isos.add(5);
        }
        return isos;
    }

    @Override
    public short getFallbackSetting() {
        if (isPlaying() && altAfAreaActive)
            return -11784;
        return 20508;
    }

    @Override
    public boolean isCompressionSettingActive() {
        return true;
    }

    @Override
    protected boolean isFocusMeteringSubject(short af_area_mode, int current_major) {
        return false;
    }

    @Override
    public void setLiveViewOn(boolean on) {
        if (camera == null)
            return;
        // This writes the same property that isMovieRecording reads. No callback is passed, so the
        // status of this write is not reported.
        camera.setProperty((short) -11909, on ? 1 : 0, null);
    }

    @Override
    public boolean isLiveViewActive() {
        return focusLocked;
    }

    @Override
    public short getPictureStyle() {
        if (isPlaying() && altPictureStyleActive)
            return -11782;
        return 20490;
    }

    @Override
    protected boolean allowsFocusAssist() {
        return false;
    }

    @Override
    public short getDefaultValue() {
        return -11909;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // Runs after the superclass binding, so the flag is true once views exist until a non-OK
        // status clears it.
        focusLocked = true;
    }

    @Override
    public float getZoomScale() {
        return 7.5f;
    }

    @Override
    public void requestFocusCallback() {
        // Sent before the superclass handling; enableLiveView sends the same operation with 0.
        camera.sendOperation((short) -28478, 1, null, true);
        super.requestFocusCallback();
    }

    @Override
    public void setFlashMode(int mode) {
        // Switching from off to on while continuous AF is active notifies the listener
        if (this.halfPressState == 0
                && mode == 1
                && isContinuousAf(camera.getPropertyValue(getPictureStyle())))
            handler.post(() -> notifyFocusLocked());

        this.halfPressState = mode;
        if (mode == 1) {
            camera.setProperty((short) -11843, 1024,
                    null);
        } else if (mode == 2) {
            camera.setProperty((short) -11843, 512,
                    null);
        } else {
            camera.setProperty((short) -11843, 0,
                    null);
        }
    }

    @Override
    public int setBracketMode(boolean off) {
        return 1;
    }

    @Override
    public Bitmap processPreview(Bitmap image) {
        return image;
    }

    @Override
    public boolean supportsTouch() {
        return true;
    }

    @Override
    protected boolean isPreviewDisabled() {
        return true;
    }

    @Override
    public void onStartLiveView() {
        // The status returned by this reset is what can clear focusLocked and raise an error.
        camera.setProperty((short) -11843, 0,
                s -> notifyFocusChanged(s));
    }

    private void notifyFocusChanged(final short s) {
        // 8193 (0x2001) is the PTP OK response; anything else clears the lock
        if (s != 8193)
            focusLocked = false;
        // showError is called only when a status other than OK was returned.
        if (s != 8193 && listener != null)
            listener.showError(BufferAccessor.formatInt(s));
    }

    @Override
    public void enableLiveView() {
        super.enableLiveView();
        // The superclass runs first, then argument 0 mirrors the 1 sent by requestFocusCallback.
        camera.sendOperation((short) -28478, 0, null, true);
    }

    /**
     * Posted through the handler from setFlashMode. It reports property -11870 with value 1, and
     * does nothing when no listener is set.
     */
    private void notifyFocusLocked() {
        if (listener != null)
            listener.onPropertyValue((short) -11870, 1);
    }

}
