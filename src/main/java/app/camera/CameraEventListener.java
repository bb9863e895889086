/*
 * Listener contract where only createCodec, setListener and isOpen must be implemented. Every
 * other method has a default returning false, true, an empty string, a fixed ratio, or doing
 * nothing.
 */
package app.camera;

interface CameraEventListener {
    ThumbnailData createCodec(byte[] data, boolean playable, boolean loading);
    void setListener(ValueCallback cb);
    boolean isOpen();

    default boolean isBusy() {
        return false;
    }

    default boolean isSupported() {
        return true;
    }

    default boolean isCancelable() {
        return false;
    }

    default void reset() {

    }

    default void close() {

    }

    default String getStatus() {
        return "";
    }

    default double getRatio() {
        return 0.29;
    }

    default boolean isPaused() {
        return false;
    }

    default boolean isActive() {
        return false;
    }

    default boolean isLocked() {
        return false;
    }

    /**
     * Delegates to isActive, so an implementation that overrides only isActive also changes this
     * result.
     */
    default boolean isFinished() {
        return isActive();
    }

    default boolean supportsProperty(short prop, String info) {
        return false;
    }
}
