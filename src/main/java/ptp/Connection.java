/*
 * Frames PTP transactions and events for one camera, either as PTP/IP over two TCP sockets or as
 * PTP containers over a USB interface channel. The static factories pick the transport. handshake
 * must run first: it sets up the link, then calls openSession, which sends OpenSession through
 * execute. After that, execute serialises transactions on the instance monitor and hands each one
 * to the subclass exchange. takeEvents polls under a separate lock, so events and transactions can
 * run on different threads. An I/O or protocol error on either path calls closeLink, after which
 * both paths throw TransportException.
 */
package ptp;

import app.camera.UsbInterfaceChannel;
import app.config.PrefsStore;
import app.errors.DeviceException;
import app.errors.PtpResponseException;
import app.errors.TransportException;
import app.transfer.DataSink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The link to one camera and its PTP session: PTP/IP (CIPA DC-X005) over a command and an event
 * TCP connection, or PTP over the bulk and interrupt pipes of a USB still-image interface. It
 * frames transactions and events; CommandChannel gives the operations their meaning.
 */
public abstract class Connection {
    /**
     * Operation codes this class sends itself; every other operation code comes from callers of
     * execute.
     */
    static final short OPEN_SESSION = 0x1002;
    static final short CLOSE_SESSION = 0x1003;
    /**
     * Response codes openSession accepts: plain success, or a session that is already open, which
     * counts as success too.
     */
    static final short RESPONSE_OK = 0x2001;
    static final short SESSION_ALREADY_OPEN = 0x201E;
    /**
     * Only parameter of OpenSession; CloseSession in disconnect is sent with no parameters.
     */
    private static final int SESSION_ID = 1;

    /** Product or friendly name of the camera, known after the handshake. */
    String info;
    /** OpenSession goes with transaction id 0; the operations of the session count from 1. */
    private int nextTransactionId = 1;
    /** Events are read apart from transactions, so a long download does not hold them up. */
    private final Object eventLock = new Object();

    /** What the camera answered to one operation. */
    static final class Response {
        final short code;
        /** True when the operation had a data-in phase, even an empty one. */
        final boolean hasData;

        Response(short code, boolean hasData) {
            this.code = code;
            this.hasData = hasData;
        }
    }

    /**
     * A PTP/IP link to address, on the port of the "prefPtpPort" setting (15740 when unset or not a
     * port number). Nothing is sent before handshake.
     */
    public static Connection open(InetAddress address) {
        // Falls back when the setting is missing, unparsable or outside 1..65535. For example, "
        // 8080 " is trimmed and becomes 8080, while "0" or "70000" leave 15740.
        int port = IpConnection.DEFAULT_PORT;
        try {
            String value = PrefsStore.getPreference("prefPtpPort");
            if (value != null) {
                int p = Integer.parseInt(value.trim());
                if (p > 0 && p <= 0xFFFF) {
                    port = p;
                }
            }
        } catch (RuntimeException ex) {
            // No settings or no number: the usual port.
        }
        return new IpConnection(address, port);
    }

    /**
     * The channel is wrapped as it is; handshake fails unless it is open by then.
     */
    public static Connection fromChannel(UsbInterfaceChannel channel) {
        return new UsbConnection(channel);
    }

    /**
     * Sets up the link and opens PTP session 1. onAwaitingApproval runs once when a Wi-Fi camera
     * keeps the initiator waiting (it asks its user); a refusal throws NotAcknowledged, any other
     * failure Failed.
     */
    public abstract void handshake(byte[] guid, String friendlyName, Runnable onAwaitingApproval) throws PtpResponseException;

    public String getInfo() {
        return info;
    }

    public abstract boolean isConnected();

    /** Closes the session when the link is up (errors ignored), then the link. */
    public void disconnect() {
        // CloseSession is tried only while connected, since execute would throw otherwise; it uses
        // up a transaction id like any operation.
        if (isConnected()) {
            try {
                execute(CLOSE_SESSION, null, null, null);
            } catch (TransportException | DeviceException ex) {
                // The link is closed below in any case.
            }
        }
        // Runs even when execute has already closed the link on failure; both closeLink
        // implementations tolerate a second call.
        closeLink();
    }

    /** Second step of every handshake: OpenSession on the established link. */
    void openSession() throws PtpResponseException {
        Response response;
        try {
            // Through execute, OpenSession gets transaction id 0 and leaves the counter untouched.
            response = execute(OPEN_SESSION, new int[]{SESSION_ID}, null, null);
        } catch (TransportException | DeviceException ex) {
            // Closing here means a failed handshake never leaves isConnected true.
            closeLink();
            throw new PtpResponseException(PtpResponseException.ResponseCode.Failed);
        }
        // Any other code, such as a busy or parameter error, is turned into Failed and closes the
        // link.
        if (response.code != RESPONSE_OK && response.code != SESSION_ALREADY_OPEN) {
            closeLink();
            throw new PtpResponseException(PtpResponseException.ResponseCode.Failed);
        }
    }

    /**
     * Runs one transaction: the request, dataOut when not null, the data-in handed to sink chunk by
     * chunk (dropped when sink is null), and the response. An I/O failure, a malformed packet or a
     * failing sink leaves the stream out of step, so the link is closed.
     */
    synchronized Response execute(short op, int[] params, byte[] dataOut, DataSink sink) throws TransportException, DeviceException {
        if (!isConnected()) {
            throw new TransportException("Not connected");
        }
        // The counter moves only for other operations. After OpenSession (id 0), the next calls
        // get 1, 2, 3. An id is used up even when its exchange then fails.
        int transactionId = op == OPEN_SESSION ? 0 : nextTransactionId++;
        try {
            // Null params become an empty array, so both exchange implementations can loop over
            // them without a check.
            return exchange(op, transactionId, params == null ? new int[0] : params, dataOut, sink);
        } catch (IOException ex) {
            closeLink();
            // op & 0xFFFF prints a negative short such as 0x9001 as 9001, not as ffff9001.
            throw new TransportException("I/O in operation 0x" + Integer.toHexString(op & 0xFFFF) + ": " + ex);
        } catch (DeviceException | RuntimeException ex) {
            // A sink that fails mid-stream also leaves the rest of the transaction unread.
            closeLink();
            // Rethrown unchanged, so callers see the original DeviceException or runtime error
            // after the link is closed.
            throw ex;
        }
    }

    /**
     * The events received since the last call, each as [u16 code][u32 param]... (PTP/IP event
     * connection or USB interrupt endpoint).
     */
    List<byte[]> takeEvents() throws TransportException, DeviceException {
        // Not the instance monitor, so takeEvents does not wait while a long execute holds it.
        synchronized (eventLock) {
            if (!isConnected()) {
                throw new TransportException("Not connected");
            }
            try {
                // Returns an empty list when nothing is pending. Both implementations read only
                // what is already buffered, or what arrives within a short timeout.
                return pollEvents();
            } catch (IOException ex) {
                closeLink();
                throw new TransportException("I/O on events: " + ex);
            } catch (DeviceException ex) {
                closeLink();
                throw ex;
            }
        }
    }

    /**
     * Sends the request and any dataOut, streams any data-in to sink, and returns the response.
     * Exceptions go to execute, which closes the link.
     */
    abstract Response exchange(short op, int transactionId, int[] params, byte[] dataOut, DataSink sink) throws IOException, DeviceException;

    abstract List<byte[]> pollEvents() throws IOException, DeviceException;

    /**
     * Must clear isConnected and release the link. It may run more than once, from the transaction
     * thread or the event thread.
     */
    abstract void closeLink();

    /**
     * Every PTP and PTP/IP field is little-endian; the backing array is exactly size bytes.
     */
    static ByteBuffer littleEndian(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An event record [u16 code][params] from a code and the bytes holding the parameters. */
    static byte[] eventRecord(ByteBuffer packet, int codeAt, int paramsAt, int end) {
        // Length is 2 for the code plus the parameter bytes; an end before paramsAt yields the
        // code alone. For example, a 14-byte PTP/IP event payload read from 6 gives 2 + 8 = 10
        // bytes: the code and two u32 params.
        ByteBuffer record = littleEndian(2 + Math.max(0, end - paramsAt));
        // Absolute gets leave the packet's position alone; both buffers are little-endian, so the
        // code's bytes keep their order.
        record.putShort(packet.getShort(codeAt));
        for (int i = paramsAt; i < end; i++) {
            record.put(packet.get(i));
        }
        return record.array();
    }

    /** PTP/IP: a command and an event TCP connection to the camera's responder. */
    private static final class IpConnection extends Connection {
        static final int DEFAULT_PORT = 15740;
        /**
         * PTP/IP packet types, carried in the second u32 of every packet header.
         */
        private static final int INIT_COMMAND_REQUEST = 1;
        private static final int INIT_COMMAND_ACK = 2;
        private static final int INIT_EVENT_REQUEST = 3;
        private static final int INIT_EVENT_ACK = 4;
        private static final int INIT_FAIL = 5;
        private static final int OPERATION_REQUEST = 6;
        private static final int OPERATION_RESPONSE = 7;
        private static final int EVENT = 8;
        private static final int START_DATA = 9;
        private static final int DATA = 10;
        private static final int END_DATA = 12;
        private static final int PROBE_REQUEST = 13;
        private static final int PROBE_RESPONSE = 14;
        /**
         * Sent as the last field of the Init Command Request.
         */
        private static final int PROTOCOL_VERSION = 0x00010000;
        private static final int CONNECT_TIMEOUT = 5000;
        /** How long the Init Command Ack may take before the user is told to approve on the camera. */
        private static final int APPROVAL_NOTICE = 2000;
        /**
         * Total wait in ms for the first answer to the Init Command Request, counted from when
         * readHeaderAwaitingApproval starts.
         */
        private static final int APPROVAL_LIMIT = 60000;
        /**
         * Read timeout of both sockets for everything except the approval wait.
         */
        private static final int READ_TIMEOUT = 30000;
        /** Largest non-data packet accepted; data packets are streamed, whatever their size. */
        private static final int MAX_CONTROL_PACKET = 1 << 20;

        private final InetAddress address;
        private final int port;
        /**
         * Reused for streaming data packets; only exchange uses it, under execute's lock.
         */
        private final byte[] chunk = new byte[64 * 1024];
        private Socket command;
        private Socket event;
        private DataInputStream commandIn;
        private OutputStream commandOut;
        private DataInputStream eventIn;
        private OutputStream eventOut;
        /**
         * Set only once both connections are initialised. It is volatile because execute and
         * takeEvents read it under different locks.
         */
        private volatile boolean open;

        IpConnection(InetAddress address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public void handshake(byte[] guid, String friendlyName, Runnable onAwaitingApproval) throws PtpResponseException {
            try {
                // The command connection comes first, because the event connection must quote the
                // connection number from the Init Command Ack.
                command = connect();
                commandIn = new DataInputStream(new BufferedInputStream(command.getInputStream()));
                commandOut = new BufferedOutputStream(command.getOutputStream());
                // The name is NUL-terminated UTF-16LE; a null name sends just the 2-byte
                // terminator.
                byte[] name = ((friendlyName == null ? "" : friendlyName) + "\0").getBytes(StandardCharsets.UTF_16LE);
                // Payload is the 16-byte GUID, the name and a u32 version. For example, the name
                // "Cam" gives 16 + 8 + 4 = 28 bytes.
                ByteBuffer request = littleEndian(16 + name.length + 4);
                // copyOf zero-pads a shorter GUID and cuts a longer one to 16 bytes; null is
                // replaced by a zero-filled array of 16 bytes.
                request.put(guid == null ? new byte[16] : Arrays.copyOf(guid, 16)).put(name).putInt(PROTOCOL_VERSION);
                writePacket(commandOut, INIT_COMMAND_REQUEST, request.array());
                // Without flush, the BufferedOutputStream would keep the request, and the camera
                // would never answer.
                commandOut.flush();

                int[] header = readHeaderAwaitingApproval(onAwaitingApproval);
                // The payload is read and bounds-checked before its type is judged, so a Fail
                // packet is consumed whole.
                ByteBuffer ack = readPayload(commandIn, header[0]);
                // A refusal by the camera is reported as NotAcknowledged, apart from every other
                // failure.
                if (header[1] == INIT_FAIL) {
                    closeLink();
                    throw new PtpResponseException(PtpResponseException.ResponseCode.NotAcknowledged);
                }
                // The connection number is read at 0 and the name from 20, so a payload under 20
                // bytes cannot be an ack.
                if (header[1] != INIT_COMMAND_ACK || ack.capacity() < 20) {
                    throw new IOException("No Init Command Ack");
                }
                int connectionNumber = ack.getInt(0);
                info = readName(ack, 20);

                // The event connection uses the same address and port.
                event = connect();
                eventIn = new DataInputStream(new BufferedInputStream(event.getInputStream()));
                eventOut = new BufferedOutputStream(event.getOutputStream());
                writePacket(eventOut, INIT_EVENT_REQUEST, littleEndian(4).putInt(connectionNumber).array());
                eventOut.flush();
                // The event ack gets the ordinary READ_TIMEOUT, with no approval wait.
                header = readHeader(eventIn);
                // The payload is discarded, but it is read so the event stream starts at a packet
                // boundary.
                readPayload(eventIn, header[0]);
                if (header[1] != INIT_EVENT_ACK) {
                    throw new IOException("No Init Event Ack");
                }
                // Set only now; openSession below goes through execute, which needs isConnected
                // true.
                open = true;
            } catch (IOException | DeviceException ex) {
                // Closes whatever was made so far, including a half-made event connection.
                closeLink();
                throw new PtpResponseException(PtpResponseException.ResponseCode.Failed);
            }
            // Outside the try because openSession closes the link and throws on its own.
            openSession();
        }

        private Socket connect() throws IOException {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            // Nagle is off because every request is a small packet the camera must see before it
            // replies.
            socket.setTcpNoDelay(true);
            // readHeaderAwaitingApproval shortens this timeout on the command socket for a while
            // and then restores it.
            socket.setSoTimeout(READ_TIMEOUT);
            return socket;
        }

        /**
         * Waits for the first answer header: after APPROVAL_NOTICE the callback runs once and the
         * wait goes on up to APPROVAL_LIMIT.
         */
        private int[] readHeaderAwaitingApproval(Runnable onAwaitingApproval) throws IOException, DeviceException {
            long deadline = System.currentTimeMillis() + APPROVAL_LIMIT;
            boolean told = false;
            byte[] header = new byte[8];
            int n = 0;
            // With the short timeout, the read wakes about every 2 s, so the deadline and the
            // one-time notice can be checked.
            command.setSoTimeout(APPROVAL_NOTICE);
            while (n < header.length) {
                try {
                    // Bytes already read are kept through timeouts, so a header that arrives in
                    // pieces is still assembled.
                    int r = commandIn.read(header, n, header.length - n);
                    if (r < 0) {
                        throw new IOException("Closed by the camera");
                    }
                    n += r;
                } catch (SocketTimeoutException ex) {
                    // The deadline is checked only on a timeout. A camera answering after 45 s
                    // passes; one silent for 60 s rethrows SocketTimeoutException, an IOException,
                    // which handshake turns into Failed.
                    if (System.currentTimeMillis() >= deadline) {
                        throw ex;
                    }
                    // Runs on the first timeout, about 2 s in, and never again.
                    if (!told && onAwaitingApproval != null) {
                        told = true;
                        onAwaitingApproval.run();
                    }
                }
            }
            // Later reads on the command socket get the normal timeout back.
            command.setSoTimeout(READ_TIMEOUT);
            return checkHeader(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN));
        }

        @Override
        public boolean isConnected() {
            return open;
        }

        @Override
        Response exchange(short op, int transactionId, int[] params, byte[] dataOut, DataSink sink) throws IOException, DeviceException {
            // Payload is a u32 flag, u16 op, u32 transaction id, then the u32 params. For example,
            // two params give 10 + 8 = 18 bytes.
            ByteBuffer request = littleEndian(10 + 4 * params.length);
            // The flag is 1 when nothing is sent and 2 when dataOut follows.
            request.putInt(dataOut == null ? 1 : 2).putShort(op).putInt(transactionId);
            for (int p : params) {
                request.putInt(p);
            }
            writePacket(commandOut, OPERATION_REQUEST, request.array());
            if (dataOut != null) {
                // Start Data carries the transaction id and the u64 total length.
                writePacket(commandOut, START_DATA, littleEndian(12).putInt(transactionId).putLong(dataOut.length).array());
                // The whole of dataOut goes in one End Data packet, with no Data packets before
                // it.
                ByteBuffer end = littleEndian(4 + dataOut.length).putInt(transactionId).put(dataOut);
                writePacket(commandOut, END_DATA, end.array());
            }
            // One flush sends the request and any data together.
            commandOut.flush();

            boolean hasData = false;
            while (true) {
                int[] header = readHeader(commandIn);
                int type = header[1];
                // Start Data must carry this transaction's id, or the exchange fails.
                if (type == START_DATA) {
                    ByteBuffer start = readPayload(commandIn, header[0]);
                    checkTransaction(start, 0, transactionId);
                    hasData = true;
                } else if ((type == DATA || type == END_DATA) && hasData) {
                    // The packet length is read as unsigned, minus the 8-byte header. A length of
                    // 0x80000010 gives 2147483656, so data packets beyond the int range still
                    // stream.
                    long remaining = (header[0] & 0xFFFFFFFFL) - 8;
                    if (remaining < 4) {
                        throw new DeviceException("Short data packet");
                    }
                    // Only the 4-byte transaction id goes through chunk before streaming, so data
                    // packets never meet MAX_CONTROL_PACKET.
                    commandIn.readFully(chunk, 0, 4);
                    checkTransaction(ByteBuffer.wrap(chunk, 0, 4).order(ByteOrder.LITTLE_ENDIAN), 0, transactionId);
                    remaining -= 4;
                    while (remaining > 0) {
                        // Never reads past the packet's end, so the next header stays aligned. For
                        // example, remaining 100000 is read as up to 65536 bytes, then the rest.
                        int n = commandIn.read(chunk, 0, (int) Math.min(chunk.length, remaining));
                        if (n < 0) {
                            throw new IOException("Closed by the camera");
                        }
                        if (sink != null) {
                            // The sink receives each piece as soon as it is read, with 0 for its
                            // first three arguments.
                            sink.write(0, 0, 0, chunk, 0, n);
                        }
                        remaining -= n;
                    }
                } else if (type == OPERATION_RESPONSE) {
                    ByteBuffer response = readPayload(commandIn, header[0]);
                    // A response needs at least a u16 code and a u32 transaction id, which is 6
                    // bytes.
                    if (response.capacity() < 6) {
                        throw new DeviceException("Short operation response");
                    }
                    checkTransaction(response, 2, transactionId);
                    // Response parameters are ignored; only the code, and whether data came, are
                    // returned.
                    return new Response(response.getShort(0), hasData);
                } else {
                    // Any other type ends the exchange, and execute then closes the link.
                    throw new DeviceException("Unexpected PTP/IP packet type " + type);
                }
            }
        }

        @Override
        List<byte[]> pollEvents() throws IOException, DeviceException {
            List<byte[]> events = new ArrayList<>();
            // available() counts only bytes already received, so no wait starts for a new packet.
            // Once a header is read, finishing its packet may block up to READ_TIMEOUT.
            while (eventIn.available() > 0) {
                int[] header = readHeader(eventIn);
                ByteBuffer packet = readPayload(eventIn, header[0]);
                // An event shorter than a code plus a transaction id is dropped without notice.
                if (header[1] == EVENT && packet.capacity() >= 6) {
                    // [u16 code][u32 transaction id][params]: the id is left out of the record.
                    events.add(eventRecord(packet, 0, 6, packet.capacity()));
                } else if (header[1] == PROBE_REQUEST) {
                    // A Probe Request is answered at once with an empty Probe Response; other
                    // packet types are read and thrown away.
                    writePacket(eventOut, PROBE_RESPONSE, new byte[0]);
                    eventOut.flush();
                }
            }
            return events;
        }

        @Override
        void closeLink() {
            // open is cleared before the sockets close, so other threads stop starting new work.
            open = false;
            close(event);
            close(command);
        }

        private static void close(Socket socket) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    // Nothing left to do with it.
                }
            }
        }

        private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
            // The header is the u32 total length, including its own 8 bytes, then the u32 type; an
            // empty packet is 8 bytes long. Callers flush.
            out.write(littleEndian(8).putInt(8 + payload.length).putInt(type).array());
            out.write(payload);
        }

        /** Returns {length, type} of the next packet. */
        private static int[] readHeader(DataInputStream in) throws IOException, DeviceException {
            byte[] header = new byte[8];
            in.readFully(header);
            return checkHeader(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN));
        }

        private static int[] checkHeader(ByteBuffer header) throws DeviceException {
            int length = header.getInt(0);
            // Lengths 0 to 7 are rejected. Negative values pass, so exchange can read them as
            // unsigned sizes of large data packets.
            if (length >= 0 && length < 8) {
                throw new DeviceException("Bad PTP/IP packet length " + length);
            }
            return new int[]{length, header.getInt(4)};
        }

        /** Reads the payload of a non-data packet of the given total length. */
        private static ByteBuffer readPayload(DataInputStream in, int length) throws IOException, DeviceException {
            // A control packet must total 8 bytes to 1 MiB; a negative length that checkHeader let
            // through fails here.
            if (length < 8 || length > MAX_CONTROL_PACKET) {
                throw new DeviceException("Bad PTP/IP packet length " + length);
            }
            byte[] payload = new byte[length - 8];
            in.readFully(payload);
            return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        }

        private static void checkTransaction(ByteBuffer packet, int at, int transactionId) throws DeviceException {
            // Also fails when the buffer is too short to hold an id at that offset.
            if (packet.capacity() < at + 4 || packet.getInt(at) != transactionId) {
                throw new DeviceException("Transaction id mismatch");
            }
        }

        /** A NUL-terminated UTF-16LE name starting at offset. */
        private static String readName(ByteBuffer packet, int offset) {
            StringBuilder name = new StringBuilder();
            // Stops at the first NUL, or when fewer than two bytes remain, so an unterminated name
            // runs to the buffer's end.
            for (int i = offset; i + 1 < packet.capacity(); i += 2) {
                char c = packet.getChar(i);
                if (c == 0) {
                    break;
                }
                name.append(c);
            }
            return name.toString();
        }
    }

    /** PTP over USB: containers on the bulk pipes, events from the interrupt pipe. */
    private static final class UsbConnection extends Connection {
        /**
         * Container types, held in the u16 at offset 4 of every container.
         */
        private static final short COMMAND = 1;
        private static final short DATA = 2;
        private static final short RESPONSE = 3;
        private static final short EVENT = 4;
        /**
         * Container header: u32 length, u16 type, u16 code, u32 transaction id.
         */
        private static final int HEADER = 12;
        private static final int TIMEOUT = 30000;
        /**
         * Interrupt reads wait only 10 ms, so pollEvents returns soon when nothing is queued.
         */
        private static final int EVENT_TIMEOUT = 10;

        private final UsbInterfaceChannel channel;
        /**
         * Every bulk read fills this buffer from index 0, so a container's header must be used
         * before the next read.
         */
        private final byte[] buffer = new byte[16384];
        private final byte[] eventBuffer = new byte[64];
        private volatile boolean open;
        /**
         * Guards channel.close against repeated and concurrent calls; it is read and written only
         * under the channel's monitor.
         */
        private boolean closed;

        UsbConnection(UsbInterfaceChannel channel) {
            this.channel = channel;
        }

        @Override
        public void handshake(byte[] guid, String friendlyName, Runnable onAwaitingApproval) throws PtpResponseException {
            // USB has no name exchange, so the given friendly name becomes info.
            info = friendlyName;
            // The channel must already be open; nothing is sent before OpenSession.
            if (!channel.isOpen()) {
                closeLink();
                throw new PtpResponseException(PtpResponseException.ResponseCode.Failed);
            }
            open = true;
            openSession();
        }

        @Override
        public boolean isConnected() {
            return open;
        }

        @Override
        Response exchange(short op, int transactionId, int[] params, byte[] dataOut, DataSink sink) throws IOException, DeviceException {
            // A command container is the 12-byte header plus the u32 params; for example, three
            // params make 24 bytes.
            ByteBuffer request = container(HEADER + 4 * params.length, COMMAND, op, transactionId);
            for (int p : params) {
                request.putInt(p);
            }
            send(request.array());
            if (dataOut != null) {
                // Data-out goes as one container, whose header repeats the op code and transaction
                // id.
                send(container(HEADER + dataOut.length, DATA, op, transactionId).put(dataOut).array());
            }

            // The first container back is either the data phase or, when there is no data, the
            // response.
            int n = receiveContainer();
            ByteBuffer header = ByteBuffer.wrap(buffer, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            boolean hasData = header.getShort(4) == DATA;
            if (hasData) {
                checkTransaction(header, transactionId);
                // Data size is the container's unsigned length minus its 12-byte header.
                long remaining = (header.getInt(0) & 0xFFFFFFFFL) - HEADER;
                // The first transfer holds the header and the start of the data. For example, a
                // length of 20000 read as a 16384-byte transfer gives first = 16372, which leaves
                // 3616. The result is never negative.
                int first = (int) Math.min(n - HEADER, Math.max(0, remaining));
                if (first > 0 && sink != null) {
                    sink.write(0, 0, 0, buffer, HEADER, first);
                }
                remaining -= first;
                while (remaining > 0) {
                    // receive skips zero-length transfers, so a ZLP inside the data phase is not
                    // counted.
                    n = receive();
                    // Bytes past the container's end in the last transfer are not passed to the
                    // sink.
                    int part = (int) Math.min(n, remaining);
                    if (sink != null) {
                        sink.write(0, 0, 0, buffer, 0, part);
                    }
                    remaining -= part;
                }
                // The response container must follow the data phase.
                n = receiveContainer();
                header = ByteBuffer.wrap(buffer, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            }
            if (header.getShort(4) != RESPONSE) {
                throw new DeviceException("Unexpected USB container type " + header.getShort(4));
            }
            checkTransaction(header, transactionId);
            // The response code sits at offset 6; response parameters are ignored.
            return new Response(header.getShort(6), hasData);
        }

        private static ByteBuffer container(int length, short type, short code, int transactionId) {
            // Writes the header and leaves the position at 12, so callers append the params or
            // data.
            return littleEndian(length).putInt(length).putShort(type).putShort(code).putInt(transactionId);
        }

        private void send(byte[] container) throws IOException {
            if (!channel.write(container, container.length, TIMEOUT)) {
                throw new IOException("USB write failed");
            }
        }

        /** Reads the next non-empty transfer (a zero-length packet may end a data phase). */
        private int receive() throws IOException, DeviceException {
            // Makes up to three reads: a zero-length transfer is skipped and a negative count is
            // an I/O error. Three empty reads in a row fail.
            for (int tries = 0; tries < 3; tries++) {
                int n = channel.read(buffer, TIMEOUT);
                if (n < 0) {
                    throw new IOException("USB read failed");
                }
                if (n > 0) {
                    return n;
                }
            }
            throw new DeviceException("No USB container");
        }

        /** Reads a transfer that starts a container, at least its 12-byte header. */
        private int receiveContainer() throws IOException, DeviceException {
            int n = receive();
            if (n < HEADER) {
                throw new DeviceException("Short USB container");
            }
            return n;
        }

        private static void checkTransaction(ByteBuffer header, int transactionId) throws DeviceException {
            // The transaction id sits at offset 8 of the container header.
            if (header.getInt(8) != transactionId) {
                throw new DeviceException("Transaction id mismatch");
            }
        }

        @Override
        List<byte[]> pollEvents() {
            List<byte[]> events = new ArrayList<>();
            int n;
            // Loops while readEvent returns a count of zero or more. A read shorter than the
            // header is skipped, and the loop goes on.
            while ((n = channel.readEvent(eventBuffer, EVENT_TIMEOUT)) >= 0) {
                ByteBuffer container = ByteBuffer.wrap(eventBuffer, 0, n).order(ByteOrder.LITTLE_ENDIAN);
                if (n >= HEADER && container.getShort(4) == EVENT) {
                    // [u32 length][u16 type][u16 code][u32 transaction id][params]
                    int end = Math.min(n, container.getInt(0));
                    events.add(eventRecord(container, 6, HEADER, end));
                }
            }
            return events;
        }

        @Override
        void closeLink() {
            // Cleared before the lock is taken, so isConnected turns false at once.
            open = false;
            // The transaction thread and the event thread may both close at the same time; the
            // channel's monitor lets only one call close.
            synchronized (channel) {
                if (!closed) {
                    closed = true;
                    channel.close();
                }
            }
        }
    }
}
