/*
 * Implements the camera protocol on top of a command channel: it lists stored objects, streams
 * objects and live-view data, sets properties, and parses a packed shooting-info record. Object
 * listing first asks the channel for a folder's handles. When that comes back empty, it walks the
 * channel's object listings recursively and descends into nested containers. The highRes flag,
 * fixed at construction, picks the live-view quality index and the output value that closeSession
 * writes, while openSession writes the Off value to the same property. Parsed shooting values are
 * posted to the camera session instead of being stored on the calling thread.
 */
package app.camera;

import ptp.CommandChannel;

import app.transfer.DataSink;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;

import app.solnevia.BufferAccessor;

import app.exif.ExifListener;
import app.exif.ImageSink;
import app.exif.MetadataExtractingSink;
import app.exif.Mp4MetadataParser;

import app.properties.CameraValue;

import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

class BaseProtocol implements CameraProtocol {

    /**
     * Chosen at construction and read by readRawData, closeSession and the listing delay in
     * DelayedProtocol.
     */
    protected boolean highRes;

    BaseProtocol(boolean highRes) {
        this.highRes = highRes;
    }

    //Collect object handles below each top-level handle
    private List<Integer> collectHandles(CommandChannel c) throws CameraErrorException, DeviceException, TransportException {
        // Each root handle starts a walk with -1 as the child handle, and the results from all
        // roots go into one list in root order.
        List<Integer> handles = c.getRootHandles();
        List<Integer> objectHandles = new LinkedList<Integer>();

        Iterator<Integer> iter = handles.iterator();
        while (iter.hasNext()) {
            int handle = iter.next();
            collectChildHandles(c, handle, -1, objectHandles);
        }

        return objectHandles;
    }

    /**
     * Appends to objectHandles every non-container entry in the listing of (parentHandle, handle)
     * and recurses into nested containers with the same parentHandle. A null listing or a
     * CameraErrorException silently ends that branch, while device and transport errors propagate
     * to the caller.
     */
    private void collectChildHandles(CommandChannel c, int parentHandle, int handle, List<Integer> objectHandles) throws DeviceException, TransportException {
        BufferAccessor array;
        try {
            array = c.getObjectListing(parentHandle, handle);
            if (array == null)
            {
                return;
            }
        } catch (CameraErrorException e) {
            return;
        }
        // The listing starts with an entry count at offset 0, so a buffer of 4 bytes or less holds
        // no entries.
        if (array.getDataLength() > 4) {
            int offset = 0;
            int count = array.readIntLE(offset);
            offset += 4;
            for (int n = 0; n < count; n++) {
                // Each entry begins with its own length; a truncated entry stops the walk without
                // error and keeps the handles already collected.
                if (array.getDataLength() < offset + 4) {
                    return;
                }
                int chunkLength = array.readIntLE(offset);
                if (array.getDataLength() < offset + chunkLength) {
                    return;
                }
                // Entry layout relative to its start: length at +0, handle at +4, 8 skipped bytes,
                // then the type short at +12. For an entry at offset 4 of length 16, the handle is
                // read at 8, the type at 16, and the next entry starts at 20.
                int nextOffset = offset + chunkLength;
                offset += 4;
                int cHandle = array.readIntLE(offset);
                offset += 2 + 2 + 4;
                int type = array.readShortLE(offset);

                if (type == 0x3001)     // Nested container, descend into it
                {
                    collectChildHandles(c, parentHandle, cHandle, objectHandles);
                } else {
                    objectHandles.add(cHandle);
                }
                // Jumping by the declared length, not by the bytes consumed, lets entries carry
                // fields beyond the type.
                offset = nextOffset;
            }
        }
    }

    /**
     * Each store helper writes one parsed value into the session's property store under its own
     * fixed id; onInfoLoaded calls them through camera.post.
     */
    private static void storeOlcAperture(CameraSession camera, int val) {
        camera.storePropertyValue((short) 0xFFFFFF04, val);
    }

    private static void storeOlcShutterSpeed(CameraSession camera, int val) {
        camera.storePropertyValue((short) 0xFFFFFF03, val);
    }

    private static void storeOlcIso(CameraSession camera, int val) {
        camera.storePropertyValue((short) 0xFFFFFF05, val);
    }

    private static void storeOlcExposureLevel(CameraSession camera, int val) {
        camera.storePropertyValue((short) 0xFFFFFF06, val);
    }

    @Override
    public ImageSink openStream(OutputStream sink, ExifListener listener, short format) {
        // Only these two format codes get a metadata-reading wrapper, and any other format yields
        // null, so callers must handle a missing sink.
        if (format == (short) 0xB103) {
            return new MetadataExtractingSink(sink, listener);
        }
        if (format == (short) 0xB108) {
            return new Mp4MetadataParser(sink, listener);
        }
        return null;
    }

    @Override
    public void readObject(CommandChannel c, int handle, DataSink sink) throws CameraErrorException, DeviceException, TransportException {
        c.getObject(handle, sink);
    }

    @Override
    public byte[] readRawData(CommandChannel c) throws CameraErrorException, DeviceException, TransportException {
        // Quality index 0 is requested when highRes is set and 1 otherwise; HighResProtocol and
        // LowResProtocol fix the index instead.
        return c.getLiveViewData(highRes ? 0 : 1);
    }

    @Override
    public void setPropertyValue(CommandChannel c, short property, short newValue) throws CameraErrorException, DeviceException, TransportException {
        c.setPropertyValue(property, newValue);
    }

    @Override
    public void deleteObject(CommandChannel c) throws TransportException, DeviceException, CameraErrorException {
        // Writes the host's current time to the camera: first a daylight-saving flag from the
        // default time zone, then the current time in whole seconds since the epoch.
        Date now = new java.util.Date();
        TimeZone timeZone = TimeZone.getDefault();

        boolean daylightSavings = timeZone.inDaylightTime(now);

        // A failure to set the daylight flag is swallowed so the time value is still sent, but
        // errors from the time write do propagate.
        try {
            c.setPropertyValue((short) 0xD17E, daylightSavings ? 1 : 0);
        } catch (Exception ex) {
        }

        // Milliseconds are divided down to seconds and narrowed to int.
        int SecsSinceEpoch = (int) (now.getTime() / 1000);
        c.setPropertyValue((short) 0xD17C, SecsSinceEpoch);
    }

    @Override
    public List<Integer> getHandlesInFolder(CommandChannel c, int folderHandle) throws CameraErrorException, DeviceException, TransportException {
        // The direct handle list is used when non-empty. Otherwise the listing walk fills it in,
        // limited to the given folder, or covering every root when folderHandle is -1.
        List<Integer> handles = c.getObjectHandles(folderHandle, 0);
        if (handles.size() == 0)
        {
            if (folderHandle != -1) {
                // The walk appends into the list returned by getObjectHandles.
                collectChildHandles(c, folderHandle, -1, handles);
            } else {
                handles = collectHandles(c);
            }
        }
        return handles;
    }

    @Override
    public void openSession(CommandChannel c) throws TransportException, DeviceException, CameraErrorException {
        // Turns live-view output off at session start; closeSession writes an output mode back.
        c.setPropertyValue((short) 0xD1B0, CameraValue.EvfOutput_Off.code);
    }

    @Override
    public BufferAccessor getCurrentInfo(CommandChannel c) throws CameraErrorException, DeviceException, TransportException {
        // Only sends a request for the property, and the return value is always null, so no data
        // comes back through this call.
        c.requestProperty((short) 0xD17C);
        return null;
    }

    @Override
    public int hexByteCode(BufferAccessor objectInfo) {
        // Reads the 32-bit little-endian value at byte 4 of the object info record.
        return objectInfo.readIntLE(4);
    }

    @Override
    public List<BufferAccessor> getEvents(CommandChannel c) throws CameraErrorException, DeviceException, TransportException {
        return c.getEvents();
    }

    @Override
    public void setIntArrayProperty(CommandChannel c, short property, int[] parameters) throws CameraErrorException, DeviceException, TransportException {
        c.setPropertyValues(property, parameters);
    }

    @Override
    public void closeSession(CommandChannel c) throws TransportException, DeviceException, CameraErrorException {
        // Picks the high or low output value by the highRes flag chosen at construction.
        c.setPropertyValue((short) 0xD1B0, this.highRes ? CameraValue.EvfOutput_HighRes.code : CameraValue.EvfOutput_LowRes.code);
    }

    @Override
    public BufferAccessor getInfo(CommandChannel c, short property) throws CameraErrorException, DeviceException, TransportException {
        // Like getCurrentInfo, this sends a request for the property and always returns null.
        c.requestProperty(property);
        return null;
    }

    @Override
    public void onInfoLoaded(CameraSession camera, BufferAccessor data) {
        // Bits 1, 2, 3 and 6 announce TV, AV, ISO and the exposure level. Fields follow from
        // offset 16, and their widths depend on marker bytes, so pos must advance in exactly this
        // order.
        int flags = data.readIntLE(0xC);
        boolean hasTV = (flags & (1 << 1)) != 0;
        boolean hasAV = (flags & (1 << 2)) != 0;
        boolean hasISO = (flags & (1 << 3)) != 0;
        boolean hasExposureLevel = (flags & (1 << 6)) != 0;

        // Each value stays 0 when its flag bit is clear.
        int tv = 0;
        int pos = 16;
        if (hasTV) {
            // TV is a one-byte-wide value at offset 21, five bytes past the start of its field.
            tv = data.readIntLESized(pos + 5, 1);
            // After TV the position is 22, and one zero padding byte there is skipped.
            pos = 16 + 6;
            // The padding check is bounded by the data length, so a record that ends at 22 is not
            // read past its end.
            if (data.getDataLength() > pos) {
                if (data.byteAt(pos) == 0) {
                    pos++;
                }

            }
        }
        int av = 0;
        if (hasAV) {
            // A zero first byte marks a six-byte AV field with the value at +5; otherwise the
            // field is five bytes with the value at +4. For example, starting at 23 with a
            // non-zero byte, AV is read at 27 and pos becomes 28.
            if (data.byteAt(pos) == 0) {
                av = data.readIntLESized(pos + 5, 1);
                pos = pos + 6;
            } else {
                av = data.readIntLESized(pos + 4, 1);
                pos = pos + 5;
            }
        }
        int iso = 0;
        if (hasISO) {
            int isoMarker = data.readIntLE(pos);
            // Either marker value selects a five-byte ISO field with the value at +4, provided the
            // data extends past pos + 4. Otherwise, and for any other marker, the field is four
            // bytes with the value at +3.
            if (isoMarker == 0x00010100 || isoMarker == 0x00010200) {
                if (data.getDataLength() > pos + 4) {
                    iso = data.readIntLESized(pos + 4, 1);
                    pos = pos + 5;
                } else {
                    iso = data.readIntLESized(pos + 3, 1);
                    pos = pos + 4;
                }

            } else {
                iso = data.readIntLESized(pos + 3, 1);
                pos = pos + 4;
            }

        }
        int exposureLevel = 0;
        if (hasExposureLevel) {
            // A zero first byte gives a three-byte exposure field with the value at +3, otherwise
            // a two-byte field with the value at +2; pos is not used after this.
            if (data.byteAt(pos) == 0) {
                exposureLevel = data.readIntLESized(pos + 1 + 2, 1);
                pos = pos + 1 + 2;
            } else {
                exposureLevel = data.readIntLESized(pos + 2, 1);
                pos = pos + 2;
            }
        }
        // Values are stored on the camera's thread via post, in the order AV, TV, ISO, exposure level.
        if (hasAV) {
            // Copies into final locals so that the posted lambdas capture fixed values.
            final int av1 = av;
            camera.post(() -> {
                storeOlcAperture(camera, av1);
            });
        }
        if (hasTV) {
            final int tv1 = tv;
            camera.post(() -> {
                storeOlcShutterSpeed(camera, tv1);
            });
        }
        if (hasISO) {
            final int iso1 = iso;
            camera.post(() -> {
                storeOlcIso(camera, iso1);
            });
        }
        if (hasExposureLevel) {
            final int level1 = exposureLevel;
            camera.post(() -> {
                storeOlcExposureLevel(camera, level1);
            });
        }
    }

    @Override
    public void setStringProperty(CommandChannel c, short property, String newValue) {
    }

    @Override
    public void setByteProperty(CommandChannel c, short property, byte newValue) throws CameraErrorException, DeviceException, TransportException {
        c.setPropertyValue(property, newValue);
    }

    @Override
    public void setIntProperty(CommandChannel c, short property, int newValue) throws CameraErrorException, DeviceException, TransportException {
        c.setPropertyValue(property, newValue);
    }

}
