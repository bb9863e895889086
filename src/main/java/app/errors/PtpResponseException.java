package app.errors;

/**
 * Thrown when the camera turns down the PTP session's opening handshake.
 */
public class PtpResponseException extends Exception {
    public enum ResponseCode {
        NotAcknowledged,
        Failed
    }

    private final ResponseCode code;

    public PtpResponseException(ResponseCode code) {
        super("PTP handshake " + code);
        this.code = code;
    }

    public ResponseCode getCode() {
        return code;
    }
}
