package ptp;

import app.errors.CameraErrorException;
import app.errors.DeviceException;
import app.errors.TransportException;
import app.solnevia.BufferAccessor;
import app.transfer.DataSink;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The PTP operations the app uses (ISO 15740 ones and Canon EOS extensions), each one
 * transaction on a Connection. Transactions are serialised.
 */
public class CommandChannel {
    private static final short GET_DEVICE_INFO = 0x1001;
    private static final short GET_OBJECT_HANDLES = 0x1007;
    private static final short GET_OBJECT_INFO = 0x1008;
    private static final short GET_OBJECT = 0x1009;
    private static final short GET_THUMB = 0x100A;
    private static final short GET_DEVICE_PROP_DESC = 0x1014;
    private static final short GET_DEVICE_PROP_VALUE = 0x1015;
    private static final short GET_PARTIAL_OBJECT = 0x101B;
    private static final short CANON_GET_OBJECT_LISTING = (short) 0x9109;
    private static final short CANON_SET_DEVICE_PROP_VALUE_EX = (short) 0x9110;
    private static final short CANON_GET_EVENT = (short) 0x9116;
    private static final short CANON_REQUEST_DEVICE_PROP_VALUE = (short) 0x9127;
    private static final short CANON_GET_VIEWFINDER_DATA = (short) 0x9153;
    private static final short GET_OBJECT_INFO_EX = (short) 0x9173;
    private static final short GET_PARTIAL_OBJECT_64 = (short) 0x9174;
    private static final int ALL_STORAGES = 0xFFFFFFFF;
    private static final int ROOT = 0xFFFFFFFF;
    /** Piece size of transferObject. */
    private static final int PIECE = 1024 * 1024;

    private final Connection connection;
    /** 65 for Wi-Fi and 1 for USB at CameraConnection's call sites; its meaning is not known. */
    private final int transportValue;

    public CommandChannel(Connection connection, int transportValue) {
        this.connection = connection;
        this.transportValue = transportValue;
    }

    /**
     * One transaction: request, data-out when dataOut is not null, data-in, response. Returns the
     * data-in, or null when the operation had no data phase.
     */
    public synchronized BufferAccessor transaction(short op, int[] params, byte[] dataOut) throws CameraErrorException, DeviceException, TransportException {
        Collector collector = new Collector();
        if (!run(op, params, dataOut, collector)) {
            return null;
        }
        return new BufferAccessor(collector.toByteArray());
    }

    /** A transaction whose data-in goes to sink; returns whether there was a data phase. */
    private synchronized boolean run(short op, int[] params, byte[] dataOut, DataSink sink) throws CameraErrorException, DeviceException, TransportException {
        Connection.Response response = connection.execute(op, params, dataOut, sink);
        if (response.code != Connection.RESPONSE_OK) {
            throw new CameraErrorException(response.code);
        }
        return response.hasData;
    }

    /** GetDeviceInfo; flag is accepted as the callers pass it (its meaning is not known). */
    public BufferAccessor getDeviceInfo(boolean flag) throws CameraErrorException, DeviceException, TransportException {
        return transaction(GET_DEVICE_INFO, null, null);
    }

    public BufferAccessor readObjectInfo(int handle) throws CameraErrorException, DeviceException, TransportException {
        return transaction(GET_OBJECT_INFO, new int[]{handle}, null);
    }

    public BufferAccessor getObjectInfoEx(int storageId, int handle) throws CameraErrorException, DeviceException, TransportException {
        return transaction(GET_OBJECT_INFO_EX, new int[]{storageId, handle}, null);
    }

    public BufferAccessor getPropertyValue(short code) throws CameraErrorException, DeviceException, TransportException {
        return transaction(GET_DEVICE_PROP_VALUE, new int[]{code & 0xFFFF}, null);
    }

    public BufferAccessor getPropertyDescription(short code) throws CameraErrorException, DeviceException, TransportException {
        return transaction(GET_DEVICE_PROP_DESC, new int[]{code & 0xFFFF}, null);
    }

    /** Canon RequestDevicePropValue: the value comes back as a GetEvent record. */
    public void requestProperty(short code) throws CameraErrorException, DeviceException, TransportException {
        transaction(CANON_REQUEST_DEVICE_PROP_VALUE, new int[]{code & 0xFFFF}, null);
    }

    /** Canon SetDevicePropValueEx with one value. */
    public void setPropertyValue(short code, int value) throws CameraErrorException, DeviceException, TransportException {
        setPropertyValues(code, new int[]{value});
    }

    /** Canon SetDevicePropValueEx: data [u32 size][u32 code][u32 values...]. */
    public void setPropertyValues(short code, int[] values) throws CameraErrorException, DeviceException, TransportException {
        ByteBuffer data = Connection.littleEndian(8 + 4 * values.length);
        data.putInt(8 + 4 * values.length).putInt(code & 0xFFFF);
        for (int v : values) {
            data.putInt(v);
        }
        transaction(CANON_SET_DEVICE_PROP_VALUE_EX, null, data.array());
    }

    /** Any operation without data-out; x is accepted as the callers pass it (its meaning is not known). */
    public void sendOperation(short op, int[] params, int x) throws CameraErrorException, DeviceException, TransportException {
        transaction(op, params, null);
    }

    public List<Integer> getAllObjectHandles() throws CameraErrorException, DeviceException, TransportException {
        return handles(new int[]{ALL_STORAGES, 0, 0});
    }

    public List<Integer> getObjectHandles(int parent, int format) throws CameraErrorException, DeviceException, TransportException {
        return handles(new int[]{ALL_STORAGES, format, parent});
    }

    public List<Integer> getRootHandles() throws CameraErrorException, DeviceException, TransportException {
        return handles(new int[]{ALL_STORAGES, 0, ROOT});
    }

    /** GetObjectHandles: a u32 count, then the handles. */
    private List<Integer> handles(int[] params) throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor data = transaction(GET_OBJECT_HANDLES, params, null);
        List<Integer> handles = new ArrayList<>();
        if (data == null) {
            return handles;
        }
        int count = data.readIntLE(0);
        if (count < 0 || count > (data.getDataLength() - 4) / 4) {
            throw new DeviceException("Malformed object handle array");
        }
        for (int i = 0; i < count; i++) {
            handles.add(data.readIntLE(4 + 4 * i));
        }
        return handles;
    }

    /** Canon object listing of handle below parent. */
    public BufferAccessor getObjectListing(int parent, int handle) throws CameraErrorException, DeviceException, TransportException {
        return transaction(CANON_GET_OBJECT_LISTING, new int[]{parent, handle}, null);
    }

    /**
     * Canon GetEvent: one accessor per record [u32 length][u32 code]..., up to the terminating
     * record (length 8, code 0) or the end of the data.
     */
    public List<BufferAccessor> getEvents() throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor data = transaction(CANON_GET_EVENT, null, null);
        List<BufferAccessor> records = new ArrayList<>();
        if (data == null) {
            return records;
        }
        int offset = 0;
        while (offset + 8 <= data.getDataLength()) {
            int length = data.readIntLE(offset);
            if (length == 8 && data.readIntLE(offset + 4) == 0) {
                break;
            }
            if (length < 8 || length > data.getDataLength() - offset) {
                throw new DeviceException("Malformed event record at " + offset);
            }
            records.add(new BufferAccessor(data.copyRange(offset, length)));
            offset += length;
        }
        return records;
    }

    /**
     * The events received on the event link since the last call, each [u16 code][u32 param1]
     * [u32 param2]...
     */
    public List<BufferAccessor> readEvents() throws DeviceException, TransportException {
        List<BufferAccessor> events = new ArrayList<>();
        for (byte[] record : connection.takeEvents()) {
            events.add(new BufferAccessor(record));
        }
        return events;
    }

    /** Canon GetViewFinderData with mode as its parameter. */
    public byte[] getLiveViewData(int mode) throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor data = transaction(CANON_GET_VIEWFINDER_DATA, new int[]{mode}, null);
        return data == null ? null : data.getData();
    }

    /** GetThumb of handle; count is accepted as the callers pass it (GetThumb has one parameter). */
    public BufferAccessor requestBytes(int handle, int count) throws CameraErrorException, DeviceException, TransportException {
        return transaction(GET_THUMB, new int[]{handle}, null);
    }

    /** GetObject, streamed to sink as it arrives. */
    public void getObject(int handle, DataSink sink) throws CameraErrorException, DeviceException, TransportException {
        run(GET_OBJECT, new int[]{handle}, null, sink);
    }

    /** The whole object in GetPartialObject pieces of 1 MiB; its size comes from GetObjectInfo. */
    public synchronized void transferObject(int handle, DataSink sink) throws CameraErrorException, DeviceException, TransportException {
        BufferAccessor info = readObjectInfo(handle);
        if (info == null || info.getDataLength() < 12) {
            throw new DeviceException("No object info for " + handle);
        }
        long size = info.readIntLE(8) & 0xFFFFFFFFL;
        long offset = 0;
        long[] received = new long[1];
        DataSink counting = (index, at, total, data, start, length) -> {
            received[0] += length;
            sink.write(index, at, total, data, start, length);
        };
        while (offset < size) {
            received[0] = 0;
            run(GET_PARTIAL_OBJECT, new int[]{handle, (int) offset, (int) Math.min(PIECE, size - offset)}, null, counting);
            if (received[0] == 0) {
                throw new DeviceException("Object " + handle + " ends at " + offset + " of " + size);
            }
            offset += received[0];
        }
    }

    public void getPartialObject(int handle, int offset, int size, DataSink sink) throws CameraErrorException, DeviceException, TransportException {
        run(GET_PARTIAL_OBJECT, new int[]{handle, offset, size}, null, sink);
    }

    public void getPartialObject64(int handle, long offset, int size, DataSink sink) throws CameraErrorException, DeviceException, TransportException {
        run(GET_PARTIAL_OBJECT_64, new int[]{handle, (int) offset, (int) (offset >>> 32), size}, null, sink);
    }

    /** Closes the session and the link. */
    public void close() {
        connection.disconnect();
    }

    /** Gathers a data-in phase. */
    private static final class Collector extends ByteArrayOutputStream implements DataSink {
        @Override
        public void write(int index, long offset, long total, byte[] data, int start, int length) {
            write(data, start, length);
        }
    }
}
