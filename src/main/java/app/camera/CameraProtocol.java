/*
 * Each method receives the CommandChannel to act on rather than holding one. Reading, property
 * writes, events, deletion and session open/close are left abstract for each model. The defaults
 * either forward to the channel or return fixed values: no ignored properties, priority 0, a 512
 * KiB buffer and a 3 MiB chunk. onInfoLoaded is an empty hook.
 */
package app.camera;

import app.solnevia.BufferAccessor;

import ptp.CommandChannel;

import app.exif.ExifListener;
import app.exif.ImageSink;

import app.transfer.DataSink;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import java.io.OutputStream;
import java.util.List;

/**
 * Per-model operations on a CommandChannel. The default methods forward to the connection's own
 * generic calls.
 */
interface CameraProtocol {
    byte[] readRawData(CommandChannel camera) throws CameraErrorException, DeviceException, TransportException;
    BufferAccessor getCurrentInfo(CommandChannel camera) throws CameraErrorException, DeviceException, TransportException;

    default BufferAccessor getInfo(CommandChannel camera, short prop) throws CameraErrorException, DeviceException, TransportException {
        return camera.getPropertyValue(prop);
    }

    default List<Integer> listHandles(CommandChannel camera) throws CameraErrorException, DeviceException, TransportException {
        return camera.getAllObjectHandles();
    }

    void setStringProperty(CommandChannel camera, short prop, String value) throws CameraErrorException, DeviceException, TransportException;
    List<BufferAccessor> getEvents(CommandChannel camera) throws CameraErrorException, DeviceException, TransportException;
    void setIntProperty(CommandChannel camera, short prop, int value) throws CameraErrorException, DeviceException, TransportException;

    /**
     * Unlike listHandles, this limits the query to the handles under one parent object.
     */
    default List<Integer> getHandlesInFolder(CommandChannel camera, int objectHandle) throws CameraErrorException, DeviceException, TransportException {
        return camera.getObjectHandles(objectHandle, 0);
    }

    void setPropertyValue(CommandChannel camera, short prop, short value) throws CameraErrorException, DeviceException, TransportException;
    void setIntArrayProperty(CommandChannel camera, short prop, int[] output) throws CameraErrorException, DeviceException, TransportException;
    void readObject(CommandChannel camera, int objecthandle, DataSink dataSink) throws CameraErrorException, DeviceException, TransportException;
    void deleteObject(CommandChannel camera) throws CameraErrorException, DeviceException, TransportException;
    void setByteProperty(CommandChannel camera, short prop, byte value) throws CameraErrorException, DeviceException, TransportException;

    ImageSink openStream(OutputStream stream, ExifListener callback, short byteOffset);

    /**
     * By default no property is ignored. RawCameraSupport overrides this to return true for two
     * codes.
     */
    default boolean hasIgnoredProperties(short prop) {
        return false;
    }

    /**
     * 512 × 1024 = 524,288 bytes. That is the same size ImageStreamServer caps each partial
     * response at, though that class uses its own constant.
     */
    default int getDefaultBufferSize() {
        return 512 * 1024;
    }

    int hexByteCode(BufferAccessor buffer);

    /**
     * Returns 0 unless overridden. RawImageSupport returns 2500 when the camera's current image
     * format is one of its raw values.
     */
    default int getPriority(CameraSession camera) {
        return 0;
    }

    void openSession(CommandChannel session) throws TransportException, DeviceException, CameraErrorException;
    void closeSession(CommandChannel session) throws TransportException, DeviceException, CameraErrorException;

    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, six times getDefaultBufferSize.
     */
    default int getChunkSize() {
        return 3 * 1024 * 1024;
    }

    /**
     * Empty by default, so implementations that need nothing once the info buffer is loaded can
     * leave it out.
     */
    default void onInfoLoaded(CameraSession camera, BufferAccessor manager) {

    }
}
