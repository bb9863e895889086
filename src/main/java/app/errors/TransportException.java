package app.errors;

/**
 * Thrown when the link to the camera fails.
 */
public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }
}
