/*
 * Adjusts CanonLiveView for EOS M bodies. Focus check, overlays and timelapse are reported off,
 * and the full shutter press is sent as operation -28376, resent until the camera replies 8193,
 * then the given task runs.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;
import app.camera.ValueCallback;

class CanonEosMController extends CanonLiveView {

    public CanonEosMController(Activity a, ControllerListener l, CameraSession c) {
        super(a, l, c);
    }

    /**
     * Delayed first send for pressShutterFull; the null check covers a release during the wait.
     */
    private void sendDelayed(ValueCallback cb) {
        if (camera == null) return;
        camera.sendOperation((short) -28376, 2, 1, cb, true);
    }

    @Override
    public boolean supportsFocusCheck() {
        return false;
    }

    @Override
    public boolean allowsOverlay() {
        return false;
    }

    @Override
    public boolean supportsTimelapse() {
        return false;
    }

    // Resends the command until the camera accepts it; commands are spaced at least 500 ms apart
    @Override
    protected void pressShutterFull(Runnable r) {
        if (camera == null) return;
        ValueCallback cb = new ValueCallback() {
            @Override
            public void accept(short status) {
                if (camera == null) return;
                if (status != 8193) {
                    // Retries go out straight from the reply, so only the first send is spaced.
                    camera.sendOperation((short) -28376, 2, 1, this, true);
                } else {
                    if (r != null) r.run();
                }
            }
        };

        long diff = System.currentTimeMillis() - lastCommandTime;

        if (diff >= 500) {
            lastCommandTime = System.currentTimeMillis();
            camera.sendOperation((short) -28376, 2, 1, cb, true);
        } else {
            // When delayed, lastCommandTime moves to the future slot. If the last command went out
            // 200 ms ago, the send waits 300 ms and lastCommandTime becomes now plus 300; a call
            // 100 ms later then gets diff -200 and waits 700 ms, landing 500 ms after that slot.
            lastCommandTime = System.currentTimeMillis() + (500 - diff);
            handler.postDelayed(() -> sendDelayed(cb), 500 - diff);
        }
    }
}
