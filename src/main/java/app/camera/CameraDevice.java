/*
 * Contract for a connected camera: opening and closing a session, reading and writing device
 * properties, listing object handles and child handles, fetching object metadata, reading object
 * bytes whole, by range or into a file, deleting objects and polling events. Most calls declare
 * the three checked exceptions CameraErrorException, DeviceException and TransportException.
 * disconnect, close, isConnected, getDisplayName, openStream and getPriority declare none.
 * Extending ObjectInfoCreator means any implementation can also rebuild ObjectInfo values from a
 * Parcel.
 */
package app.camera;

import android.content.Context;

import app.solnevia.BufferAccessor;

import app.exif.ExifListener;
import app.exif.ImageSink;

import app.transfer.DataSink;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

interface CameraDevice extends ObjectInfoCreator {
    boolean isReady() throws CameraErrorException, DeviceException, TransportException;
    String getDisplayName(Context context, int batteryLevel);
    int getPropertyValue(short propertyCode) throws CameraErrorException, DeviceException, TransportException;
    List<Integer> listHandles() throws DeviceException, TransportException, CameraErrorException;
    BufferAccessor getCurrentInfo() throws DeviceException, TransportException, CameraErrorException;
    byte[] readBytes(int objectHandle, int count) throws DeviceException, CameraErrorException, TransportException;
    /**
     * Returns an ImageSink for the given stream and callback. Unlike the reading methods, it
     * declares no checked exception.
     */
    ImageSink openStream(OutputStream stream, ExifListener callback, short startOffset);
    void disconnect();
    void close();
    ObjectInfo getObjectInfo(int objectHandle) throws CameraErrorException, DeviceException, TransportException;
    /**
     * The offset here is an int, while readPart takes a long. Only readPart can address offsets
     * above 2,147,483,647.
     */
    void readRange(int objectHandle, int offset, int size, DataSink dataSink) throws DeviceException, CameraErrorException, TransportException;
    void setArrayProperty(short property, int[] values) throws CameraErrorException, DeviceException, TransportException;
    void openSession() throws DeviceException, TransportException, CameraErrorException;
    void deleteObject(int objectHandle) throws TransportException, DeviceException, CameraErrorException;
    void closeSession() throws DeviceException, TransportException, CameraErrorException;
    void setIntProperty(short property, int value) throws CameraErrorException, DeviceException, TransportException;
    void setStringProperty(short property, String str) throws CameraErrorException, DeviceException, TransportException;
    byte[] getEvents() throws CameraErrorException, DeviceException, TransportException;
    void setIntArrayProperty(short property, int[] values, int index) throws DeviceException, TransportException, CameraErrorException;
    void readPart(int objectHandle, long offset, int count, DataSink dataSink) throws DeviceException, CameraErrorException, TransportException;
    void resetDevice() throws DeviceException, TransportException, CameraErrorException;
    void readObjectToFile(int objectHandle, File output, DataSink dataSink, ExifListener callback) throws DeviceException, CameraErrorException, TransportException;
    void setPropertyPair(short property, short value) throws CameraErrorException, DeviceException, TransportException;
    void setByteProperty(short property, byte value) throws CameraErrorException, DeviceException, TransportException;
    List<Integer> getChildHandles(int objectHandle) throws DeviceException, TransportException, CameraErrorException;

    boolean isConnected();

    /**
     * Returns the caller's fallback unchanged unless overridden. CameraProtocol's own getPriority
     * default is a fixed 0 instead.
     */
    default int getPriority(int defaultValue) {
        return defaultValue;
    }
}
