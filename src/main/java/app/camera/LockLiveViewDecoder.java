/*
 * Differs from LiveViewDecoder only in reset, which sends 0x15 and 2 as the parameters of the
 * first two operations instead of 5 and 1.
 */
package app.camera;

class LockLiveViewDecoder extends LiveViewDecoder {

    LockLiveViewDecoder(CameraSession camera)
    {
        super(camera);
    }

    /**
     * An empty callback, so the results of the reset operations are ignored.
     */
    private static void applyAfLock(short errorCode) { }

    @Override
    public void reset() {
        ValueCallback dummyCallback = LockLiveViewDecoder::applyAfLock;
        if (this.camera.supportsOperation((short) 0x9114))
            this.camera.sendOperation((short) 0x9114, 0x15, dummyCallback, false);
        if (this.camera.supportsOperation((short) 0x9115))
            this.camera.sendOperation((short) 0x9115, 0x2, dummyCallback, false);
        if (this.camera.supportsOperation((short) 0x913D))
            this.camera.sendOperation((short) 0x913D, 0x4E, dummyCallback, true);
    }

}
