package app.camera;

/**
 * Standard PTP for Sony cameras.
 */
class SonyHandler extends GenericHandler {
}
