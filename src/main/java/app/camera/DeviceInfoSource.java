/*
 * Interface returning a validity flag, four descriptive strings and three arrays of short codes.
 */
package app.camera;

public interface DeviceInfoSource {
	public boolean isValid();
	public String getManufacturer();
	public String getModel();
	public String getVersion();
	public String getDeviceName();
	public short [] getOperations();
	public short [] getProperties();
	public short [] getEvents();
}
