// Stand-in for a Canon EOS camera's PTP/IP responder (CIPA DC-X005) on Wi-Fi, bound to 127.0.0.1
// only: the Init handshake with the camera user's approval, the command connection answered by a
// PtpCamera, and the event connection. Used by tests, and by main for the demo.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts initiators on 127.0.0.1:port (0 = any free port) and serves each over its command and
 * event connections.
 */
public class PtpIpCameraServer {
    /** How the camera's user answers a new initiator. */
    public enum Approval { AT_ONCE, WAIT, REJECT }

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
    private static final int FAIL_REJECTED = 1;
    private static final int PIECE = 64 * 1024;
    private static final byte[] GUID = {0x43, 0x61, 0x6E, 0x6F, 0x6E, 0x39, 0x30, 0x44, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};

    private final PtpCamera camera;
    private final int port;
    private ServerSocket server;
    private volatile boolean running;
    private Approval approval = Approval.AT_ONCE;
    private boolean approved;
    private int nextConnectionNumber = 1;
    /** Event connection output by connection number; null until the event connection comes. */
    private final Map<Integer, OutputStream> eventLinks = new HashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public PtpIpCameraServer(PtpCamera camera, int port) {
        this.camera = camera;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        running = true;
        Thread acceptor = new Thread(this::accept, "ptpip-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        try {
            server.close();
        } catch (IOException ex) {
            // Closing anyway.
        }
        for (Socket socket : sockets) {
            close(socket);
        }
    }

    /** How later Init Command Requests are answered. */
    public synchronized void setApproval(Approval approval) {
        this.approval = approval;
        approved = false;
    }

    /** The user approves on the camera: a waiting handshake (and later ones) go through. */
    public synchronized void approve() {
        approved = true;
        notifyAll();
    }

    private synchronized boolean awaitApproval() throws InterruptedException {
        while (running && approval == Approval.WAIT && !approved) {
            wait();
        }
        return running && approval != Approval.REJECT;
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "ptpip-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ex) {
                // Closed by stop, or a failed accept: the loop condition decides.
            }
        }
    }

    /** The first packet tells a command connection from an event connection. */
    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            int[] header = readHeader(in);
            byte[] payload = readPayload(in, header[0]);
            if (header[1] == INIT_COMMAND_REQUEST) {
                // The Init Command Request payload, which under PTP/IP carries the initiator's
                // GUID, friendly name and protocol version, is read but ignored here, so every
                // initiator is handled alike whatever it sends; only the approval setting decides.
                serveCommands(in, out);
            } else if (header[1] == INIT_EVENT_REQUEST && payload.length >= 4) {
                serveEvents(in, out, PtpCamera.le32(payload, 0));
            }
        } catch (IOException | InterruptedException ex) {
            // The initiator went away, or the server stops.
        } finally {
            close(socket);
            sockets.remove(socket);
        }
    }

    private void serveCommands(DataInputStream in, OutputStream out) throws IOException, InterruptedException {
        if (!awaitApproval()) {
            writePacket(out, INIT_FAIL, new PtpCamera.Out().u32(FAIL_REJECTED).toByteArray());
            out.flush();
            return;
        }
        int number;
        synchronized (eventLinks) {
            number = nextConnectionNumber++;
            eventLinks.put(number, null);
        }
        writePacket(out, INIT_COMMAND_ACK, new PtpCamera.Out().u32(number).bytes(GUID).string16z(camera.getModel())
                .u32(0x00010000).toByteArray());
        out.flush();
        try {
            while (true) {
                int[] header = readHeader(in);
                byte[] request = readPayload(in, header[0]);
                // Any packet other than an Operation Request on the command connection is dropped
                // without an answer. This includes the Cancel packet that PTP/IP uses to abort a
                // transaction.
                if (header[1] != OPERATION_REQUEST || request.length < 10) {
                    continue;
                }
                int op = (request[4] & 0xFF) | (request[5] & 0xFF) << 8;
                int transactionId = PtpCamera.le32(request, 6);
                int[] params = new int[(request.length - 10) / 4];
                for (int i = 0; i < params.length; i++) {
                    params[i] = PtpCamera.le32(request, 10 + 4 * i);
                }
                byte[] dataOut = PtpCamera.le32(request, 0) == 2 ? readDataOut(in) : null;
                PtpCamera.Result result = camera.execute(op, params, dataOut);
                sendEvents(number);
                if (result.data != null) {
                    sendData(out, transactionId, result.data);
                }
                PtpCamera.Out response = new PtpCamera.Out().u16(result.code).u32(transactionId);
                for (int p : result.params) {
                    response.u32(p);
                }
                writePacket(out, OPERATION_RESPONSE, response.toByteArray());
                out.flush();
            }
        } finally {
            synchronized (eventLinks) {
                eventLinks.remove(number);
            }
            camera.endSession();
        }
    }

    /** Start Data, then Data / End Data packets up to the End Data; returns the payload. */
    private static byte[] readDataOut(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] header = readHeader(in);
        readPayload(in, header[0]);
        if (header[1] != START_DATA) {
            throw new IOException("No Start Data");
        }
        do {
            header = readHeader(in);
            byte[] packet = readPayload(in, header[0]);
            // A Cancel packet arriving during the data phase ends this connection with an
            // IOException. Under PTP/IP, that packet aborts only the running transaction.
            if (header[1] != DATA && header[1] != END_DATA) {
                throw new IOException("Unexpected packet in data phase");
            }
            data.write(packet, 4, packet.length - 4);
        } while (header[1] != END_DATA);
        return data.toByteArray();
    }

    /** Start Data with the total, Data packets of PIECE bytes, the rest in End Data. */
    private static void sendData(OutputStream out, int transactionId, byte[] data) throws IOException {
        writePacket(out, START_DATA, new PtpCamera.Out().u32(transactionId).u64(data.length).toByteArray());
        int offset = 0;
        while (data.length - offset > PIECE) {
            writePacket(out, DATA, new PtpCamera.Out().u32(transactionId).part(data, offset, PIECE).toByteArray());
            offset += PIECE;
        }
        writePacket(out, END_DATA, new PtpCamera.Out().u32(transactionId).part(data, offset, data.length - offset).toByteArray());
    }

    /** The camera's standard events go out on the event connection before the response. */
    private void sendEvents(int number) throws IOException {
        OutputStream events;
        synchronized (eventLinks) {
            events = eventLinks.get(number);
        }
        for (int[] event : camera.takeEvents()) {
            if (events == null) {
                continue;
            }
            PtpCamera.Out packet = new PtpCamera.Out().u16(event[0]).u32(0xFFFFFFFF);
            for (int i = 1; i < event.length; i++) {
                packet.u32(event[i]);
            }
            synchronized (events) {
                writePacket(events, EVENT, packet.toByteArray());
                events.flush();
            }
        }
    }

    private void serveEvents(DataInputStream in, OutputStream out, int number) throws IOException {
        synchronized (eventLinks) {
            if (!eventLinks.containsKey(number)) {
                writePacket(out, INIT_FAIL, new PtpCamera.Out().u32(FAIL_REJECTED).toByteArray());
                out.flush();
                return;
            }
            writePacket(out, INIT_EVENT_ACK, new byte[0]);
            out.flush();
            eventLinks.put(number, out);
        }
        while (true) {
            int[] header = readHeader(in);
            readPayload(in, header[0]);
            if (header[1] == PROBE_REQUEST) {
                synchronized (out) {
                    writePacket(out, PROBE_RESPONSE, new byte[0]);
                    out.flush();
                }
            }
        }
    }

    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(new PtpCamera.Out().u32(8 + payload.length).u32(type).toByteArray());
        out.write(payload);
    }

    private static int[] readHeader(DataInputStream in) throws IOException {
        byte[] header = new byte[8];
        in.readFully(header);
        return new int[]{PtpCamera.le32(header, 0), PtpCamera.le32(header, 4)};
    }

    private static byte[] readPayload(DataInputStream in, int length) throws IOException {
        if (length < 8) {
            throw new IOException("Bad packet length " + length);
        }
        byte[] payload = new byte[length - 8];
        in.readFully(payload);
        return payload;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ex) {
            // Already gone.
        }
    }

    /** The demo camera on 127.0.0.1, port args[0] (default 15740), until the process is killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 15740;
        PtpIpCameraServer server = new PtpIpCameraServer(new PtpCamera(), port);
        server.start();
        System.out.println("PTP/IP camera stand-in (" + server.camera.getModel() + ") on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
