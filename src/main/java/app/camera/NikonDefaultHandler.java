package app.camera;

/**
 * Standard PTP for Nikon cameras.
 */
class NikonDefaultHandler extends GenericHandler {
}
