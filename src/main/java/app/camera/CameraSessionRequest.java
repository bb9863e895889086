package app.camera;

/**
 * The model driver of a camera that has no live view of its own: captures with InitiateCapture
 * through the session; reset() is where a subclass sends what opening its session needs.
 */
abstract class CameraSessionRequest implements CameraEventListener {
    protected final CameraSession device;

    CameraSessionRequest(CameraSession device) {
        this.device = device;
    }

    @Override
    public ThumbnailData createCodec(byte[] data, boolean playable, boolean loading) {
        return null;
    }

    @Override
    public void setListener(ValueCallback cb) {
        device.sendSimpleOperation((short) 0x100E, cb, false);
    }

    @Override
    public boolean isOpen() {
        return device.supportsOperation((short) 0x100E);
    }
}
