/*
 * Pairs with the camera through an encrypted key exchange on nikonPairWrite, then reads its
 * identity and sends position and time. onProfileMatched enables notifications and sends a type-1
 * packet holding the session public key. The camera's type-2 packets get a type-3 encrypted reply,
 * and a type-4 packet completes the key agreement and starts the phone-name write and identity
 * reads. bondPending, set from scan results, decides whether setup finishes directly and whether a
 * disconnect leads to pairAndConnect; reconnecting, set by setDeviceInfoListener, suppresses that
 * step. Encrypted name and serial arrive on nikonKeyNotify and are delivered once through the
 * listener.
 */
package app.camera2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

import pairing.PacketCodec;
import pairing.Packet;
import pairing.Session;

import app.gatt.CharacteristicResult;
import app.gatt.CharacteristicValue;
import app.gatt.GattClient;
import app.gatt.WriteType;

import app.solnevia.BufferAccessor;

import app.log.Log2;

class NikonCamera extends DeviceProfile
{
	public static UUID nikonService = UUID.fromString("");
	public static UUID nikonPairWrite = UUID.fromString("");
	public static UUID nikonPairNotify = UUID.fromString("");
	public static UUID nikonKeyWrite = UUID.fromString("");
	public static UUID cameraNameCharacteristic = UUID.fromString("");
	public static UUID nikonKeyNotify = UUID.fromString("");
	public static UUID nikonNameNotify = UUID.fromString("");
	public static UUID nikonStatusCharacteristic = UUID.fromString("");
	public static UUID nikonLocationWrite = UUID.fromString("");
	public static UUID nikonSerialCharacteristic = UUID.fromString("");
	public static UUID nikonFeatureCharacteristic = UUID.fromString("");
	public static UUID nikonClockCharacteristic = UUID.fromString("");
	public static UUID nikonSerialNotify = UUID.fromString("");
	public static UUID nikonFeatureNotify = UUID.fromString("");
	public static UUID nikonAuxA = UUID.fromString("");
	public static UUID nikonAuxB = UUID.fromString("");
	public static UUID nikonAuxC = UUID.fromString("");
	public static UUID nikonAuxD = UUID.fromString("");
	public static UUID nikonAuxE = UUID.fromString("");
	public static UUID nikonAuxF = UUID.fromString("");
	public static UUID nikonDisconnectCode = UUID.fromString("");
	public static UUID nikonAuxH = UUID.fromString("");

	/**
	 * Appended at the end of writeValues, where it adds no bytes.
	 */
	private static final byte[] emptyBytes = {};

	// state
	private String cameraName;
	/**
	 * Decrypted from nikonKeyNotify along with cameraName and reset by setDeviceInfoListener. Both
	 * must be set before onWriteResult calls the listener.
	 */
	private String serialNumber;
	private BleManager.DeviceInfoListener callback;

	/**
	 * Created lazily by sendKeyExchange and kept for the link. sendEncryptedReply and the name and
	 * serial decryption all use it.
	 */
	Session session;
	/**
	 * Public key sent in the type-1 packet. It is non-null only after a sendKeyExchange that got a
	 * key, which is what sendEncryptedReply checks.
	 */
	byte[] sessionKey;
	/**
	 * Token sent with the public key, kept so the type-4 handler can pass it to setRemoteKey.
	 */
	byte[] pairingPayload;
	/**
	 * Set by setDeviceInfoListener so the next disconnect is not treated as a pending bond.
	 * Cleared by that disconnect or by onProfileMatched.
	 */
	boolean reconnecting;
	/**
	 * True unless the last scan result carried manufacturer data under id 921. While true, setup
	 * ends with finishSetup, and a disconnect triggers pairAndConnect.
	 */
	boolean bondPending;

	private void sendKeyExchange(GattClient gatt, byte[] pairingToken)
	{
		if (session == null)
		{
			session = new Session();
		}
		// The timestamp is the millisecond clock cut to its low 32 bits, set before the key is
		// fetched.
		session.setTimestamp((int)System.currentTimeMillis());
		byte[] key = session.getPublicKey();
		// With no key nothing is sent, and sessionKey and pairingPayload keep their previous
		// values.
		if (key == null)
		{
			return; // invalid
		}
		sessionKey = key;
		pairingPayload = pairingToken;

		Packet packet = new Packet();
		packet.setType((byte) 1);
		packet.setKey(key);
		packet.setPayload(pairingToken);

		byte[] encoded = PacketCodec.encode(packet);
		gatt.writeCharacteristic(nikonService, nikonPairWrite, encoded, WriteType.WITH_RESPONSE);
	}

	private void sendEncryptedReply(GattClient gatt, Packet payload)
	{
		// A type-2 packet that arrives before any key exchange is dropped.
		if (sessionKey == null)
		{
			return; // bad sequence
		}

		byte[] encryptedPayload = payload.getPayload();

		// The reply is built from the incoming packet's type and payload plus the stored key, then
		// sent as a type-3 packet carrying the same key.
		encryptedPayload = session.buildReply(payload.getType(), sessionKey, encryptedPayload);

		Packet packet = new Packet();
		packet.setType((byte) 3);
		packet.setKey(sessionKey);
		packet.setPayload(encryptedPayload);

		byte[] encoded = PacketCodec.encode(packet);

		gatt.writeCharacteristic(nikonService, nikonPairWrite, encoded, WriteType.WITH_RESPONSE);
	}

	@Override
	public void onScanResult(ScanResult result)
	{
		if (result == null) 
		{
			return;
		}
		SparseArray<byte[]> specificData = result.getScanRecord().getManufacturerSpecificData();
		// Defaults to pending; a result without a manufacturer-data entry under id 921 leaves it
		// pending.
		bondPending = true;

		if (specificData != null && (specificData.size() > 0)) {
			byte[] scanInfo = specificData.get(921);
			if (scanInfo != null) {
				bondPending = false;
			}
		}
	}

	@Override
	public String getNamePrefix()
	{
		return "Nikon";
	}

	@Override
	public UUID getServiceUuid()
	{
		return nikonService;
	}

	@Override
	public boolean needsAutoConnect()
	{
		return true;
	}

	@Override
	public boolean isBusy() {
		return true;
	}

	@Override
	public void onValueRead(GattClient gatt, UUID uuid, CharacteristicValue value)
	{
		if (uuid.equals(cameraNameCharacteristic))
		{
			Log2.log("cameraname: %s", value.getString());
		}
		else if (uuid.equals(nikonSerialNotify))
		{
			Log2.log("serial: %s", value.getString());
		}
		else if (uuid.equals(nikonFeatureCharacteristic))
		{
			// Byte 20 of the feature value, whose top bit sets connected; e.g. 0x85 gives true and
			// 0x05 gives false.
			int value_ = value.readUnsignedByte(20);
			// enabled
			connected = (value_ & 0x80) != 0;
			Log2.log("feature: %s", BufferAccessor.formatInt(value_));
		}
		else if (uuid.equals(nikonKeyNotify))
		{
			byte[] data = value.getBytes();
			System.out.println(BufferAccessor.formatBytes(data));
			// The value needs a 1-byte header, then 32 bytes decrypted into the camera name and 64
			// into the serial number, 97 bytes in all. Shorter values are ignored.
			if (data == null || data.length < 1 + 32 + 64)
			{
				return; // incomplete
			}
			byte[] serialPayload = new byte[32];
			byte[] payload = new byte[64];
			System.arraycopy(data, 1, serialPayload, 0, 32);
			System.arraycopy(data, 33, payload, 0, 64);
		
			System.out.println(BufferAccessor.formatBytes(serialPayload));
			System.out.println(BufferAccessor.formatBytes(payload));

			cameraName = new CharacteristicValue(session.decrypt(serialPayload)).getString();
			serialNumber = new CharacteristicValue(session.decrypt(payload)).getString();

			System.out.println(cameraName);
			System.out.println(serialNumber);
		}
		else if (uuid.equals(nikonPairWrite))
		{
			byte[] data = value.getBytes();
			Log2.log("pairing: %s", BufferAccessor.formatBytes(data));
			if (data == null || data.length == 0)
			{
				return; // empty
			}
			// The first byte is the packet type; types other than 2 and 4 are ignored.
			switch (data[0])
			{
				case 2:
				{
					sendEncryptedReply(gatt, PacketCodec.decode(data));
					break;
				}
				case 4:
				{
					Packet packet = PacketCodec.decode(data);

					// Completes the key agreement from the camera's key and the token sent in
					// sendKeyExchange, before any further reads or writes.
					session.setRemoteKey(packet.getPayload(), pairingPayload);
					gatt.readCharacteristic(nikonService, nikonAuxF);

					//write phone name
					final byte[] phoneName = ("Android_" + Build.MODEL).getBytes(StandardCharsets.US_ASCII);
					// The name is cut or zero-padded to exactly 32 bytes; e.g. Android_Pixel 7
					// fills 15 bytes and leaves 17 zeros.
					final byte[] phoneNameWrite = new byte[32];
					// always write 0x20 bytes
					System.arraycopy(phoneName, 0, phoneNameWrite, 0, Math.min(phoneName.length, 32));
					gatt.writeCharacteristic(nikonService, nikonKeyWrite, phoneNameWrite, WriteType.WITH_RESPONSE);

					// read camera name
					gatt.readCharacteristic(nikonService, cameraNameCharacteristic);
					gatt.readCharacteristic(nikonService, nikonFeatureCharacteristic);
					gatt.readCharacteristic(BleManager.DEVICE_INFO_SERVICE, BleManager.MODEL_NUMBER_UUID);
					gatt.readCharacteristic(BleManager.DEVICE_INFO_SERVICE, BleManager.FIRMWARE_REVISION_UUID);
					// A pending bond ends setup here without a ready check, and any later
					// disconnect then goes to pairAndConnect.
					if (bondPending) {
						gatt.finishSetup();
						return;
					}
					manager.postReadyCheck();
					break;
				}
			}
		}
	}

	@Override
	public void onWriteResult(GattClient gatt, byte[] data, BluetoothGattCharacteristic characteristic, CharacteristicResult result) 
	{
		UUID uuid = characteristic.getUuid();
		if (uuid.equals(nikonNameNotify)) {
			// Fires once name and serial are both present after the write to nikonNameNotify made
			// by setDeviceInfoListener. It then drops the listener, so the listener is called at
			// most once.
			if (cameraName != null && cameraName.length() > 0 && serialNumber != null && callback != null) {
				callback.onDeviceInfo(cameraName, serialNumber);
				callback = null;
			}
		}
	}

	@Override
	public void onDisconnected(GattClient gatt) 
	{
		// A disconnect after setDeviceInfoListener only clears the flag. Otherwise a pending bond
		// is cleared first, so pairAndConnect is requested at most once until a new scan result
		// sets it again.
		if (reconnecting) {
			reconnecting = false;
			return;
		}
		if (bondPending) {
			bondPending = false;
			manager.pairAndConnect(gatt.getName(), nikonDisconnectCode);
		}
	}

	@Override
	public void writeValues(GattClient gatt, float latitude, float longitude, float altitude)
	{
		// Layout, little-endian: a 2-byte 0x7F header, then a hemisphere letter plus degrees,
		// minutes, seconds and hundredths for latitude, and the same for longitude. Next come a
		// zero byte, an altitude sign letter and a 2-byte magnitude, a 2-byte year, then month,
		// day, hour, minute, second and hundredths, and finally 1. That fills 25 bytes; the other
		// 16 of the 41 stay zero.
		ByteBuffer data = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);

		data.putShort((short) 0x7F);

		byte deg;
		byte minute;
		byte second;
		byte hundredth;
		// Zero takes the else branch, so latitude 0 is sent as S with 0 degrees. Example: 12.5
		// gives N, 12, minutes 30, seconds 0 and hundredths 0; -12.5 gives S with the same
		// numbers.
		if (latitude > 0) 
		{
			// latitude is always positive but we have a flag
	    	data.put((byte) 'N'); //78	
			deg = (byte)Math.floor(latitude);
		}
		else
		{
			data.put((byte) 'S'); //83
			deg = (byte)Math.floor(-latitude);
		}
		float minf = (float)(Math.abs(latitude) - deg) * 60.0f;
		minute = (byte)Math.floor(minf);
		float secondf = (minf - minute) * 60.0f;
		second = (byte)Math.floor(secondf);
		hundredth = (byte)Math.round((secondf - second) * 100.0f);
		data.put((byte) deg);
		data.put((byte) minute);
		data.put((byte) second);
		data.put((byte) hundredth);

		// Same split for longitude, with zero sent as W.
		if (longitude > 0) 
		{
			data.put((byte) 'E'); //69
			deg = (byte)Math.floor(longitude);
		}
		else
		{
			data.put((byte) 'W'); //87
			deg = (byte)Math.floor(-longitude);
		}
		minf = (float)(Math.abs(longitude) - deg) * 60.0f;
		minute = (byte)Math.floor(minf);
		secondf = (minf - minute) * 60.0f;
		second = (byte)Math.floor(secondf);
		hundredth = (byte)Math.round((secondf - second) * 100.0f);
		data.put((byte) deg);
		data.put((byte) minute);
		data.put((byte) second);
		data.put((byte) hundredth);

		data.put((byte) '\0');

		if (altitude >= 0)
		{
			data.put((byte) 'P'); //80
		}
		else
		{
			data.put((byte) 'M'); //77
		}
		
		// The magnitude is truncated toward zero; e.g. 123.7 sends P and 123, and -5.2 sends M and
		// 5.
		data.putShort((short) Math.abs(altitude));

		Calendar calendar = Calendar.getInstance();
		short year = (short) calendar.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1.
		byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
		byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
		byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		byte min = (byte) calendar.get(Calendar.MINUTE);
		byte sec = (byte) calendar.get(Calendar.SECOND);
		// Milliseconds divided by 10 give hundredths; e.g. 456 ms becomes 45.
		byte dsec = (byte) (calendar.get(Calendar.MILLISECOND) / 10);
		data.putShort(year).put(month).put(day).put(hour).put(min).put(sec).put(dsec);

		data.put((byte) 1 );
		data.put(emptyBytes);
		byte[] gpsbytes = data.array();

		gatt.writeCharacteristic(nikonService, nikonLocationWrite, gpsbytes, WriteType.WITH_RESPONSE);
	}

	@Override
	public void onProfileMatched(GattClient gatt)
	{
		// Resets reconnecting and requests a 515-byte MTU. It then enables notifications,
		// including nikonPairWrite so the camera's type-2 and type-4 packets arrive, and starts
		// the key exchange.
		reconnecting = false;
		gatt.requestMtu(515);

		// turn on notifications
		gatt.setNotify(nikonService, nikonSerialCharacteristic, true);
		gatt.setNotify(nikonService, nikonClockCharacteristic, true);
		gatt.setNotify(nikonService, nikonPairWrite, true);

		System.out.println("bondstate: " + gatt.getBondState());

		byte[] hello = hexToBytes("");
		sendKeyExchange(gatt, hello);
	}

	@Override
	public void setDeviceInfoListener(GattClient gatt, BleManager.DeviceInfoListener callback)
	{
		this.callback = callback;
		cameraName = null;
		serialNumber = null;
		// Without discovered services, only the listener and the cleared fields are stored.
		if (gatt != null && gatt.isServicesDiscovered()) {
			gatt.readCharacteristic(nikonService, nikonSerialCharacteristic);
			gatt.writeCharacteristic(nikonService, nikonSerialCharacteristic, new byte[] { }, WriteType.WITH_RESPONSE);
			gatt.readCharacteristic(nikonService, nikonPairNotify);
			gatt.readCharacteristic(nikonService, nikonKeyNotify);
			gatt.writeCharacteristic(nikonService, nikonNameNotify, new byte[] { 1 }, WriteType.WITH_RESPONSE);
			// Marks the next disconnect as expected, so onDisconnected does not start
			// pairAndConnect.
			reconnecting = true;
			gatt.finishSetup();
		}
	}

}
