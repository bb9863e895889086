/*
 * Writes camera properties and relays events and object reads for a camera reached through a
 * CommandChannel. Every property setter encodes its value little-endian and sends it with
 * operation 0x1016, the property code being the only parameter. The class keeps no state, so calls
 * may come in any order; the raw-data, info and stream methods return null, and opening and
 * closing a session do nothing.
 */
package app.camera;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;
import app.exif.ExifListener;
import app.exif.ImageSink;
import app.solnevia.BufferAccessor;
import app.solnevia.ValueRecord;
import app.transfer.DataSink;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ptp.CommandChannel;

/**
 * Standard PTP: properties through Get/SetDevicePropValue, events from the event channel, no live
 * view and no preview parser.
 */
class GenericHandler implements CameraProtocol {

    @Override
    public byte[] readRawData(CommandChannel camera) {
        return null;
    }

    @Override
    public BufferAccessor getCurrentInfo(CommandChannel camera) {
        return null;
    }

    @Override
    public void setStringProperty(CommandChannel camera, short prop, String value) throws CameraErrorException, DeviceException, TransportException {
        // The payload is a count byte (characters plus the terminator), then each character as two
        // bytes, low byte first; "AB" becomes 03 41 00 42 00 00 00.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(value.length() + 1);
        for (char ch : (value + '\0').toCharArray()) {
            data.write(ch);
            data.write(ch >> 8);
        }
        // Masking keeps codes above 0x7FFF from sign-extending: (short) 0xD001 goes out as
        // 0x0000D001, not 0xFFFFD001.
        camera.transaction((short) 0x1016, new int[]{prop & 0xFFFF}, data.toByteArray());
    }

    @Override
    public List<BufferAccessor> getEvents(CommandChannel camera) throws DeviceException, TransportException {
        return camera.readEvents();
    }

    /**
     * The value is sent in the width of the property's data type (PTP types 1-6), 4 bytes otherwise.
     */
    @Override
    public void setIntProperty(CommandChannel camera, short prop, int value) throws CameraErrorException, DeviceException, TransportException {
        int type = new ValueRecord(camera.getPropertyDescription(prop)).readTypeCode();
        // Type codes 1-2 take one byte and 3-4 take two; any other code, 5 and 6 included, takes
        // four.
        int size = type == 1 || type == 2 ? 1 : type == 3 || type == 4 ? 2 : 4;
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes past size are dropped: with type 4, value 0x12345 sends 45 23.
            data[i] = (byte) (value >> (8 * i));
        }
        camera.transaction((short) 0x1016, new int[]{prop & 0xFFFF}, data);
    }

    @Override
    public void setPropertyValue(CommandChannel camera, short prop, short value) throws CameraErrorException, DeviceException, TransportException {
        // The short widens with its sign, but only the low bytes are sent, so one- and two-byte
        // properties still get the original bits.
        setIntProperty(camera, prop, value);
    }

    @Override
    public void setIntArrayProperty(CommandChannel camera, short prop, int[] values) throws CameraErrorException, DeviceException, TransportException {
        byte[] data = new byte[4 + values.length * 4];
        // i = -1 puts the element count in the first four bytes; {5} becomes 01 00 00 00 05 00 00
        // 00, and an empty array sends only the zero count.
        for (int i = -1; i < values.length; i++) {
            int v = i < 0 ? values.length : values[i];
            for (int b = 0; b < 4; b++) {
                data[4 + i * 4 + b] = (byte) (v >> (8 * b));
            }
        }
        camera.transaction((short) 0x1016, new int[]{prop & 0xFFFF}, data);
    }

    @Override
    public void readObject(CommandChannel camera, int objecthandle, DataSink dataSink) throws CameraErrorException, DeviceException, TransportException {
        camera.getObject(objecthandle, dataSink);
    }

    /**
     * Sets the camera clock: the standard DateTime property 0x5011.
     */
    @Override
    public void deleteObject(CommandChannel camera) throws CameraErrorException, DeviceException, TransportException {
        // The current time is formatted in the default time zone; Locale.ENGLISH keeps the digits
        // ASCII.
        setStringProperty(camera, (short) 0x5011, new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH).format(new Date()));
    }

    @Override
    public void setByteProperty(CommandChannel camera, short prop, byte value) throws CameraErrorException, DeviceException, TransportException {
        camera.transaction((short) 0x1016, new int[]{prop & 0xFFFF}, new byte[]{value});
    }

    @Override
    public ImageSink openStream(OutputStream stream, ExifListener callback, short byteOffset) {
        return null;
    }

    /**
     * Event-channel records hold the event code in their first two bytes.
     */
    @Override
    public int hexByteCode(BufferAccessor buffer) {
        return buffer.readShortLE(0);
    }

    @Override
    public void openSession(CommandChannel session) {
    }

    @Override
    public void closeSession(CommandChannel session) {
    }
}
