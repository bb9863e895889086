/*
 * Runs the Bluetooth LE exchange with the camera. onProfileMatched subscribes to pairing and time
 * notifications and announces the phone model. sendSetupCommands then runs either at once, if the
 * device is already bonded, or when the pairing characteristic is read. Status reads update the
 * inherited connected and busy flags, and the Wi-Fi name and password reads fill ssid and
 * password. setDeviceInfoListener arms a one-shot listener, which onWriteResult fires after a
 * write to wifiNotifyCharacteristic once both values are present. writeValues packs time and
 * position into a command on the time service.
 */
package app.camera2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.log.Log2;

import app.gatt.BondState;
import app.gatt.CharacteristicResult;
import app.gatt.CharacteristicValue;
import app.gatt.GattClient;
import app.gatt.WriteType;

class CanonCamera extends DeviceProfile
{
	/**
	 * Returned by getServiceUuid, and it also carries the pairing reads and the pairingValueWrite
	 * frames sent during setup.
	 */
	public static UUID pairingService = UUID.fromString("");

	//pairing
	public static UUID pairingCharacteristic = UUID.fromString("");

	public static UUID pairingNameWrite = UUID.fromString("");
	public static UUID pairingValueWrite = UUID.fromString("");
	public static UUID pairingNameRead = UUID.fromString("");

	public static UUID wifiService = UUID.fromString("");

	public static UUID wifiNameRead = UUID.fromString("");
	public static UUID wifiNotifyCharacteristic = UUID.fromString("");
	public static UUID wifiNotifyEnable = UUID.fromString("");
	public static UUID wifiNameCharacteristic = UUID.fromString("");
	public static UUID wifiNameWrite = UUID.fromString("");
	public static UUID passwordCharacteristic = UUID.fromString("");

	public static UUID cameraService = UUID.fromString("");
	public static UUID cameraControlWrite = UUID.fromString("");
	public static UUID cameraNotifyEnable = UUID.fromString("");
	public static UUID cameraStatusRead = UUID.fromString("");
	public static UUID cameraNotifyCharacteristic = UUID.fromString("");
	public static UUID cameraStatusWrite = UUID.fromString("");
	public static UUID cameraModeCharacteristic = UUID.fromString("");
	public static UUID cameraStatusNotify = UUID.fromString("");
	public static UUID cameraModeNotify = UUID.fromString("");

	// time
	public static UUID timeService = UUID.fromString("");
	public static UUID timeWriteCharacteristic = UUID.fromString("");
	public static UUID timeNotifyCharacteristic = UUID.fromString("");
	public static UUID statusCharacteristic = UUID.fromString("");

	// state
	private String ssid;
	/**
	 * Filled by onValueRead from the Wi-Fi characteristics. setDeviceInfoListener resets them to
	 * null, so values from an earlier request are never handed to a new listener.
	 */
	private String password;
	/**
	 * One-shot listener: set by setDeviceInfoListener and cleared by onWriteResult right after it
	 * is called, so each registration yields at most one onDeviceInfo call.
	 */
	private BleManager.DeviceInfoListener callback;

	/**
	 * Post-pairing sequence: it reads the pairing values, enables Wi-Fi and camera notifications
	 * and reads the current time-service state. It then writes a series of pairing frames and ends
	 * by asking the manager for a ready check. Reached from onProfileMatched when already bonded,
	 * and from onValueRead when the pairing characteristic is read.
	 */
	private void sendSetupCommands(GattClient gatt)
	{		
		gatt.readCharacteristic(pairingService, pairingNameRead);
		gatt.readCharacteristic(pairingService, pairingNameWrite);

		gatt.setNotify(wifiService, wifiNotifyEnable, true);
		gatt.setNotify(wifiService, wifiNotifyCharacteristic, true);
		gatt.readCharacteristic(cameraService, cameraControlWrite);

		//camera
		gatt.setNotify(cameraService, cameraControlWrite, true);
		gatt.setNotify(cameraService, cameraNotifyEnable, true);
		gatt.setNotify(cameraService, cameraNotifyCharacteristic, true);
		gatt.setNotify(cameraService, cameraModeCharacteristic, true);
		gatt.setNotify(cameraService, cameraModeNotify, true);

		// read current status
		gatt.readCharacteristic(timeService, timeWriteCharacteristic);
		// This read lands in onValueRead, which sets connected and busy from its value.
		gatt.readCharacteristic(timeService, statusCharacteristic);

		byte[] pairingDone_00 = hexToBytes("");
		gatt.writeCharacteristic(pairingService, pairingValueWrite, pairingDone_00, WriteType.WITH_RESPONSE);

		byte[] android_0A = new byte[] { 0x04 };

		// The frame is one prefix byte followed by the model name in ASCII; non-ASCII characters
		// become the charset's replacement byte. For a model named Pixel 7 the write is 8 bytes:
		// 0x04, then the 7 name bytes.
		byte[] android_0A_name = Build.MODEL.getBytes(StandardCharsets.US_ASCII);
		byte[] android_0A_write = new byte[1 + android_0A_name.length];
		System.arraycopy(android_0A, 0, android_0A_write, 0, android_0A.length);
		System.arraycopy(android_0A_name, 0, android_0A_write, android_0A.length, android_0A_name.length);
		gatt.writeCharacteristic(pairingService, pairingValueWrite, android_0A_write, WriteType.WITH_RESPONSE);

		byte[] pairingProfileName_02 = new byte[] { };
		gatt.writeCharacteristic(pairingService, pairingValueWrite, pairingProfileName_02, WriteType.WITH_RESPONSE);

		final byte[] NewConnection_010A = new byte[] { 0x0a };
		// Writes to wifiNotifyCharacteristic also reach onWriteResult, which may deliver the Wi-Fi
		// details if a listener is waiting.
		gatt.writeCharacteristic(wifiService, wifiNotifyCharacteristic, NewConnection_010A, WriteType.WITH_RESPONSE);

		byte[] cameraIPaddress = new byte[] { 0x01 };
		gatt.writeCharacteristic(pairingService, pairingValueWrite, cameraIPaddress, WriteType.WITH_RESPONSE);

		// check ready
		manager.postReadyCheck();
	}

	/**
	 * Static because it uses only the static UUIDs. Its write result is what lets onWriteResult
	 * hand ssid and password to the listener.
	 */
	private static void sendWakeup(GattClient gatt)
	{
		final byte[] NewConnection_0101 = new byte[] { 0x01 };
		gatt.writeCharacteristic(wifiService,
								 wifiNotifyCharacteristic,
								 NewConnection_0101,
								 WriteType.WITH_RESPONSE);
	}

	/**
	 * Encodes the float as its 4-byte IEEE 754 pattern, low byte first; e.g. 1.0f (0x3F800000)
	 * becomes 00 00 80 3F.
	 */
	private byte[] toLittleEndianFloat(float value)
	{
		byte[] bytes = new byte[4];
		ByteBuffer
			.wrap(bytes)
			.order(ByteOrder.LITTLE_ENDIAN)
			.putFloat(value);

		return bytes;
	}

	@Override
	public String getNamePrefix()
	{
		return "Canon";
	}

	@Override
	public UUID getServiceUuid()
	{
		return pairingService;
	}

	@Override
	public void onValueRead(GattClient gatt, UUID uuid, CharacteristicValue value)
	{
		// Any status read marks the link connected. A single-byte value of 0x02 or 0x03 means busy
		// and is answered by writing 0x01 to timeNotifyCharacteristic; any other length or value
		// clears busy.
		if (uuid.equals(statusCharacteristic))
		{
			byte[] data = value.getBytes();
			connected = true;
			if (data.length == 1 && (data[0] == 0x03 || data[0] == 0x02))
			{
				busy = true;
				gatt.writeCharacteristic(timeService, timeNotifyCharacteristic, new byte[] { 0x01 }, WriteType.WITH_RESPONSE);
			}
			else
			{
				busy = false;
			}
		}
		else if (uuid.equals(wifiNameCharacteristic))
		{
			ssid = value.getString(); 
			Log2.log("WIFI: %s", ssid);
		}
		else if (uuid.equals(passwordCharacteristic))
		{
			// The password may be empty, since onWriteResult only requires it to be non-null.
			password = value.getString();
		}
		else if (uuid.equals(pairingCharacteristic))
		{
			// set up everything
			System.out.println("pairing complete");
			// Reading the pairing characteristic is the completion signal for devices that were
			// not bonded when onProfileMatched ran.
			sendSetupCommands(gatt);
		}
	}

	@Override
	public void onWriteResult(GattClient gatt, byte[] data, BluetoothGattCharacteristic characteristic, CharacteristicResult result) 
	{
		UUID uuid = characteristic.getUuid();
		if (uuid.equals(wifiNotifyCharacteristic)) {
			// Delivery needs a non-empty ssid, a non-null password and a pending listener.
			// Otherwise the write is ignored, and a later write to the same characteristic can
			// still deliver.
			if (ssid != null && ssid.length() > 0 && password != null && callback != null) {
				callback.onDeviceInfo(ssid, password);
				callback = null;
			}
		}
	}

	@Override
	public void writeValues(GattClient gatt, float myLatitude, float myLongitude, float myAltitude)
	{
		// Unix time in whole seconds, truncated to a 32-bit int.
		int time = (int) (System.currentTimeMillis() / 1000);
		// Latitude and longitude are encoded as magnitudes, so their sign is not carried; altitude
		// keeps its sign.
		byte[] latitude = toLittleEndianFloat(Math.abs(myLatitude));
		byte[] longitude = toLittleEndianFloat(Math.abs(myLongitude));
		byte[] altitude = toLittleEndianFloat(myAltitude);		
		byte[] timestamp = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(time).array();
		byte[] command = {};

		System.arraycopy(latitude, 0, command, 2, latitude.length);
		System.arraycopy(longitude, 0, command, 7, longitude.length);
		System.arraycopy(altitude, 0, command, 12, altitude.length);
		System.arraycopy(timestamp, 0, command, 16, timestamp.length);

		gatt.writeCharacteristic(timeService, timeNotifyCharacteristic, command, WriteType.WITHOUT_RESPONSE);
	}

	@Override
	public void onProfileMatched(GattClient gatt)
	{
		// busy and connected are reset for the new link before subscribing, so flags from an
		// earlier link do not carry over; status reads set them again.
		gatt.requestMtu(185);
		busy = false;
		connected = false;
		gatt.setNotify(pairingService, pairingCharacteristic, true);
		gatt.setNotify(timeService, timeNotifyCharacteristic, true);
		gatt.setNotify(timeService, timeWriteCharacteristic, true);
		gatt.setNotify(timeService, statusCharacteristic, true);

		// connect
		byte[] android_01 = new byte[] { 0x01 };
		// Same prefix-plus-ASCII-model layout as in sendSetupCommands, with 0x01 as the prefix,
		// written to pairingCharacteristic rather than pairingValueWrite.
		byte[] android_01_name = Build.MODEL.getBytes(StandardCharsets.US_ASCII);
		byte[] android_01_write = new byte[1 + android_01_name.length];
		System.arraycopy(android_01, 0, android_01_write, 0, android_01.length);
		System.arraycopy(android_01_name, 0, android_01_write, android_01.length, android_01_name.length);
		gatt.writeCharacteristic(pairingService, pairingCharacteristic, android_01_write, WriteType.WITH_RESPONSE);
		
		// A bonded device gets the setup sequence now. Otherwise setup waits for the pairing
		// characteristic read handled in onValueRead.
		if (gatt.getBondState() == BondState.BONDED) {
			sendSetupCommands(gatt);
		}
	}

	@Override
	public void setDeviceInfoListener(GattClient gatt, BleManager.DeviceInfoListener callback)
	{
		// Clearing ssid and password first makes onWriteResult wait for fresh reads.
		this.callback = callback;
		ssid = null;
		password = null;

		// Without discovered services nothing is requested, and the listener waits until a later
		// write to wifiNotifyCharacteristic finds both values.
		if (gatt != null && gatt.isServicesDiscovered())
		{
			gatt.readCharacteristic(wifiService, wifiNameCharacteristic);
			gatt.readCharacteristic(wifiService, passwordCharacteristic);
			gatt.readCharacteristic(wifiService, wifiNameWrite);
			gatt.readCharacteristic(wifiService, wifiNameRead);
			gatt.setNotify(wifiService, wifiNameCharacteristic, true);
			gatt.setNotify(wifiService, passwordCharacteristic, true);

			// The wake-up write is delayed one second through the inherited handler. Its write
			// result triggers delivery, so the reads above need to have been answered by then.
			handler.postDelayed(() -> sendWakeup(gatt), 1_000);
		}
	}
}
