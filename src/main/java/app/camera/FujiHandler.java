package app.camera;

/**
 * Standard PTP for Fuji cameras.
 */
class FujiHandler extends GenericHandler {
}
