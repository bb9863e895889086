/*
 * A CameraSessionRequest whose reset sends operation 0x5004 with no callback.
 */
package app.camera;

public class SessionOpenRequest extends CameraSessionRequest {

	SessionOpenRequest(CameraSession device) {
		super(device);
	}

	@Override
	public void reset() {
		device.sendSimpleOperation((short) 0x5004, null, false);
	}

}
