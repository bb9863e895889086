package app.errors;

/**
 * Thrown when the camera refuses or cannot do what was asked.
 */
public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
