// Stand-in for a camera's still-image interface on USB (class 6, PTP's USB bulk transport of ISO
// 15740): command and data containers from the host's bulk-out transfers, the data and response
// containers for its bulk-in transfers, event containers for the interrupt pipe, answered by a
// PtpCamera. No Android in it: the tests put it behind Robolectric's USB device.
package standin;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The device side of the pipes: bulkOut takes what the host sends, bulkIn and interruptIn give what
 * the host reads, transfer by transfer.
 */
public class PtpUsbCamera {
    private static final int HEADER = 12;
    private static final int COMMAND = 1;
    private static final int DATA = 2;
    private static final int RESPONSE = 3;
    private static final int EVENT = 4;

    private final PtpCamera camera;
    private final int maxPacketSize;
    /** The container being received, and how much of it has come. */
    private byte[] incoming;
    private int filled;
    /** The command waiting to run, and its data-out (null when it has none). */
    private byte[] command;
    private byte[] dataOut;
    /** Containers for bulk-in; the one being sent and how much of it has gone. */
    private final Deque<byte[]> bulkIn = new ArrayDeque<>();
    private byte[] sending;
    private int sent;
    private final Deque<byte[]> events = new ArrayDeque<>();

    public PtpUsbCamera(PtpCamera camera, int maxPacketSize) {
        this.camera = camera;
        this.maxPacketSize = maxPacketSize;
    }

    /** One bulk-out transfer: a container, a piece of one (the first starts with its length), or a zero-length packet. */
    public synchronized void bulkOut(byte[] data, int offset, int length) {
        while (length > 0) {
            if (incoming == null) {
                incoming = new byte[Math.max(HEADER, PtpCamera.le32(data, offset))];
                filled = 0;
            }
            int n = Math.min(length, incoming.length - filled);
            System.arraycopy(data, offset, incoming, filled, n);
            filled += n;
            offset += n;
            length -= n;
            if (filled == incoming.length) {
                int type = (incoming[4] & 0xFF) | (incoming[5] & 0xFF) << 8;
                if (type == COMMAND) {
                    command = incoming;
                    dataOut = null;
                } else if (type == DATA) {
                    dataOut = Arrays.copyOfRange(incoming, HEADER, incoming.length);
                }
                incoming = null;
            }
        }
    }

    /**
     * One bulk-in transfer of up to length bytes; null when the camera has nothing to send (the
     * host's transfer times out). The command received runs when the host turns to read. Each
     * container is its own transfers, as a short packet ends a transfer; one that fills the host's
     * buffer to its end on a packet boundary is followed by a zero-length packet.
     */
    public synchronized byte[] bulkIn(int length) {
        if (sending == null) {
            if (command != null) {
                run();
            }
            sending = bulkIn.poll();
            sent = 0;
            if (sending == null) {
                return null;
            }
        }
        int n = Math.min(length, sending.length - sent);
        byte[] transfer = Arrays.copyOfRange(sending, sent, sent + n);
        sent += n;
        if (sent == sending.length) {
            boolean zeroLengthPacket = n == length && n > 0 && sending.length % maxPacketSize == 0;
            sending = zeroLengthPacket ? new byte[0] : null;
            sent = 0;
        }
        return transfer;
    }

    /** The next event container on the interrupt pipe, or null when there is none. */
    public synchronized byte[] interruptIn() {
        return events.poll();
    }

    /** The host let go of the device, and with it the session. */
    public void close() {
        camera.endSession();
    }

    private void run() {
        int op = (command[6] & 0xFF) | (command[7] & 0xFF) << 8;
        int transactionId = PtpCamera.le32(command, 8);
        int[] params = new int[(command.length - HEADER) / 4];
        for (int i = 0; i < params.length; i++) {
            params[i] = PtpCamera.le32(command, HEADER + 4 * i);
        }
        PtpCamera.Result result = camera.execute(op, params, dataOut);
        command = null;
        dataOut = null;
        for (int[] event : camera.takeEvents()) {
            PtpCamera.Out container = new PtpCamera.Out().u32(HEADER + 4 * (event.length - 1)).u16(EVENT).u16(event[0]).u32(0xFFFFFFFF);
            for (int i = 1; i < event.length; i++) {
                container.u32(event[i]);
            }
            events.add(container.toByteArray());
        }
        if (result.data != null) {
            bulkIn.add(new PtpCamera.Out().u32(HEADER + result.data.length).u16(DATA).u16(op).u32(transactionId)
                    .bytes(result.data).toByteArray());
        }
        PtpCamera.Out response = new PtpCamera.Out().u32(HEADER + 4 * result.params.length).u16(RESPONSE).u16(result.code)
                .u32(transactionId);
        for (int p : result.params) {
            response.u32(p);
        }
        bulkIn.add(response.toByteArray());
    }
}
