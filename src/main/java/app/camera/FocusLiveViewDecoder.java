/*
 * Varies the operation sequences of LiveViewDecoder. Its reset sends 0x15 instead of 5 as the
 * first parameter. When the camera supports both 0x9128 and 0x9129, setListener sends four
 * operations instead of the base's single one.
 */
package app.camera;

class FocusLiveViewDecoder extends LiveViewDecoder {

    FocusLiveViewDecoder(CameraSession camera)
    {
        super(camera);
    }

    /**
     * The apply callbacks do nothing, so only the caller-supplied callback on the final operation
     * acts on a result.
     */
    private static void applyAfSelect(short val) { }
    private static void applyAfFrame(short val) { }
    private static void applyAfPoint(short val) { }
    private static void applyAfMode(short val) { }

    @Override
    public void reset() {
        ValueCallback dummyCallback = FocusLiveViewDecoder::applyAfMode;
        if (camera.supportsOperation((short) 0x9114)) {
            camera.sendOperation((short) 0x9114, 0x15, dummyCallback, false);
        }
        if (camera.supportsOperation((short) 0x9115)) {
            camera.sendOperation((short) 0x9115, 1, dummyCallback, false);
        }
        if (camera.supportsOperation((short) 0x913D)) {
            camera.sendOperation((short) 0x913D, 0x4E, dummyCallback, true);
        }
    }

    @Override
    public void setListener(ValueCallback cb) {
        // The caller's callback is attached only to the last of the four operations. If either
        // operation is unsupported, the base path through 0x910F or 0x100E is used.
        if (camera.supportsOperation((short) 0x9128) && camera.supportsOperation((short) 0x9129)) {
            camera.sendOperation((short) 0x9128, 1, FocusLiveViewDecoder::applyAfSelect, true);
            camera.sendOperation((short) 0x9128, 2, FocusLiveViewDecoder::applyAfFrame, true);
            camera.sendOperation((short) 0x9129, 2, FocusLiveViewDecoder::applyAfPoint, true);
            camera.sendOperation((short) 0x9129, 1, cb, true);
        }
        else {
            super.setListener(cb);
        }
    }

}
