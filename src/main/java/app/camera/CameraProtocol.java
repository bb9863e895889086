package app.camera;

import app.solnevia.BufferAccessor;

import app.connection.DeviceConnection;

import app.exif.ExifListener;
import app.exif.ImageSink;

import app.transfer.DataSink;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import java.io.OutputStream;
import java.util.List;

/**
 * Per-model operations on a DeviceConnection. The default methods forward to the connection's own
 * generic calls.
 */
interface CameraProtocol {
    byte[] readThumbnail(DeviceConnection camera) throws CameraErrorException, DeviceException, TransportException;
    BufferAccessor getObjectInfo(DeviceConnection camera) throws CameraErrorException, DeviceException, TransportException;

    default BufferAccessor getInfo(DeviceConnection camera, short prop) throws CameraErrorException, DeviceException, TransportException {
        return camera.getPropertyInfo(prop);
    }

    default List<Integer> getAllHandles(DeviceConnection camera) throws CameraErrorException, DeviceException, TransportException {
        return camera.getAllObjectHandles();
    }

    void setStringProperty(DeviceConnection camera, short prop, String value) throws CameraErrorException, DeviceException, TransportException;
    List<BufferAccessor> listObjectInfos(DeviceConnection camera) throws CameraErrorException, DeviceException, TransportException;
    void setIntProperty(DeviceConnection camera, short prop, int value) throws CameraErrorException, DeviceException, TransportException;

    default List<Integer> getHandlesInFolder(DeviceConnection camera, int objectHandle) throws CameraErrorException, DeviceException, TransportException {
        return camera.getObjectHandles(objectHandle, 0);
    }

    void setPropertyValue(DeviceConnection camera, short prop, short value) throws CameraErrorException, DeviceException, TransportException;
    void getIntArrayProperty(DeviceConnection camera, short prop, int[] output) throws CameraErrorException, DeviceException, TransportException;
    void readObject(DeviceConnection camera, int objecthandle, DataSink dataSink) throws CameraErrorException, DeviceException, TransportException;
    void deleteObject(DeviceConnection camera) throws CameraErrorException, DeviceException, TransportException;
    void setByteProperty(DeviceConnection camera, short prop, byte value) throws CameraErrorException, DeviceException, TransportException;

    ImageSink openStream(OutputStream stream, ExifListener callback, short byteOffset);

    /**
     * No property is supported by default; subclasses list their own codes.
     */
    default boolean supportsProperty(short prop) {
        return false;
    }

    /**
     * 512 KiB (524,288 bytes), the same size as the per-request cap in
     * ImageStreamServer.servePartial.
     */
    default int getDefaultBufferSize() {
        return 512 * 1024;
    }

    int getFormat(BufferAccessor buffer);

    /**
     * Default rank is 0. RawImageSupport returns 2500 when the current image format is one of its
     * raw codes.
     */
    default int getSortOrder(CameraSession camera) {
        return 0;
    }

    void openSession(DeviceConnection session) throws TransportException, DeviceException, CameraErrorException;
    void closeSession(DeviceConnection session) throws TransportException, DeviceException, CameraErrorException;

    /**
     * 3 MiB (3,145,728 bytes). This value is independent of getDefaultBufferSize.
     */
    default int getChunkSize() {
        return 3 * 1024 * 1024;
    }

    /**
     * No-op hook; implementations override it to react once info has been loaded.
     */
    default void onInfoLoaded(CameraSession camera, BufferAccessor manager) {

    }
}
