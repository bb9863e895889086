package app.camera;

/**
 * Told how a camera connection attempt goes: waiting for the user's approval on the camera,
 * refused, failed, or a message to show.
 */
public interface CameraConnectListener {
    void onAwaitingApproval();
    void onRejected();
    void onError(String message);
    void onMessage(String message);
}
