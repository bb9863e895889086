/*
 * Keeps CanonLiveView's behavior but reports preview support as off; createController picks it for
 * the listed Canon bodies.
 */
package app.camera3;

import android.app.Activity;

import app.camera.CameraSession;

class CanonEosDslrController extends CanonLiveView {
    public CanonEosDslrController(Activity a, ControllerListener l, CameraSession c) {
        super(a, l, c);
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }
}
