package app.camera;

/**
 * Resetting sends command 0x5004 with no parameters through the device.
 */
public class SessionOpenRequest extends CameraSessionRequest {

	SessionOpenRequest(CameraDevice device) {
		super(device);
	}

	@Override
	public void reset() {
		device.sendCommand((short) 0x5004, null);
	}

}
