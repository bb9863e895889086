package app.errors;

/**
 * Thrown when the camera answers an operation with an error code.
 */
public class CameraErrorException extends Exception {
    private final short code;

    public CameraErrorException(short code) {
        super("Camera error 0x" + Integer.toHexString(code & 0xFFFF));
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
