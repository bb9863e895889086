/*
 * Pulls binary frames from an HTTP stream that HttpUtil.openStream opens, returning one
 * header-plus-payload array per readFrame call. open must run first: it sets the stream and resets
 * both timing baselines to -1. Every frame begins with a 136-byte header: byte 0 is 0xFF, byte 1
 * the type, bytes 12–14 a big-endian payload size and byte 15 a padding count. The buffer and
 * chunkBuffer fields are reused across calls, and the timing fields persist between frames until
 * the next open.
 */
package app.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FrameReader {
    private static final String TAG = "b";

    private InputStream stream = null;
    private boolean open = false;

    /**
     * Set from the first type 0x01 frame after open; the local clock reading taken at that moment
     * goes into localStartMillis.
     */
    private long remoteBaseMillis;
    private long localStartMillis;
    /**
     * True right after a drifting frame was dropped, so the next type 0x01 frame is accepted
     * unconditionally and clears it.
     */
    private boolean resyncing;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] chunkBuffer = new byte[1024];

    /**
     * Big-endian unsigned read; bytes 0x00 0x01 0x02 with length 3 give 258.
     */
    private static int readInt(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = offset; i < offset + length; i++) {
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    /**
     * Appends up to length bytes to buffer but returns the whole buffer, so callers reset it
     * first; at end of stream it returns fewer bytes than asked.
     */
    private byte[] readBuffered(InputStream stream, int length) throws IOException {
        int base = buffer.size();
        while (buffer.size() - base < length) {
            int size = Math.min(chunkBuffer.length, length - (buffer.size() - base));
            int offset = stream.read(chunkBuffer, 0, size);
            if (offset < 0) break;
            buffer.write(chunkBuffer, 0, offset);
        }
        return buffer.toByteArray();
    }

    /**
     * Stops quietly at end of stream, so a truncated payload yields a shorter frame rather than an
     * exception.
     */
    private void bufferBytes(InputStream stream, int length) throws IOException {
        int base = buffer.size();
        while (length > 0) {
            int size = Math.min(chunkBuffer.length, length);
            int offset = stream.read(chunkBuffer, 0, size);
            if (offset < 0) break;
            length -= offset;
            buffer.write(chunkBuffer, 0, offset);
        }
    }

    private void discardBytes(InputStream stream, int length) throws IOException {
        while (length > 0) {
            int size = Math.min(chunkBuffer.length, length);
            int offset = stream.read(chunkBuffer, 0, size);
            if (offset < 0) break;
            length -= offset;
        }
    }

    public void close() {
        try {
            // open is cleared before the close attempt, so isOpen reports false even if closing
            // throws.
            this.open = false;
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (IOException e) {
            Log.w(TAG, "Close() IOException.");
        }
    }

    public boolean isOpen() {
        return this.open;
    }

    /**
     * Loops until a type 0x01, 0x02 or 0x11 frame is buffered; other types are consumed and
     * skipped, payload and padding included.
     */
    public byte[] readFrame() throws IOException {
        boolean matched = false;
        while (stream != null && !matched) {
            buffer.reset();
            // The fixed header is 136 bytes; a short read here means the stream ended mid-header.
            byte[] header = readBuffered(stream, 135 + 1);
            if (header == null || header.length != 135 + 1) {
                throw new IOException("Cannot read stream for common header.");
            }
            if (header[0] != (byte) 0xFF) {
                throw new IOException("Unexpected data format. (Start byte)");
            }
            switch (header[1]) {
                case 0x01:
                    // Bytes 4–7 form the sender's timestamp, most significant byte first.
                    long remoteTimestamp = (header[7] & 0xFF) | ((header[6] & 0xFF) << 8) | ((header[5] & 0xFF) << 16) | ((header[4] & 0xFF) << 24);
                    if (remoteBaseMillis == -1) {
                        remoteBaseMillis = remoteTimestamp;
                    }
                    if (localStartMillis == -1) {
                        localStartMillis = System.currentTimeMillis();
                    }
                    // Compares elapsed local time with elapsed remote time; e.g. local 1000 ms
                    // against remote 1400 ms differs by 400, over 300, so this frame is dropped
                    // unless the previous one already was.
                    if (Math.abs((System.currentTimeMillis() - localStartMillis) - (remoteTimestamp - remoteBaseMillis)) <= 300 || resyncing) {
                        resyncing = false;
                    } else {
                        resyncing = true;
                        int dataSize = readInt(header, 12, 3);
                        int padding = readInt(header, 15, 1);
                        // The payload and padding are consumed without buffering; the break then
                        // reloops for the next header.
                        discardBytes(stream, dataSize + padding);
                        break;
                    }
                // A type 0x01 frame that passes the drift check falls through here on purpose and
                // is validated and buffered like 0x02 and 0x11.
                case 0x02:
                case 0x11:
                    // Bytes 8–11 must hold this fixed start code for every accepted frame type.
                    if (header[8] != 0x24 || header[9] != 0x35 || header[10] != 0x68 || header[11] != 0x79) {
                        throw new IOException("Unexpected data format. (Start code)");
                    }
                    int dataSize = readInt(header, 12, 3);
                    int padding = readInt(header, 15, 1);
                    bufferBytes(stream, dataSize + padding);
                    matched = true;
                    break;
                case 0x12:
                    // Type 0x12 skips a fixed 32 bytes, ignoring the size and padding fields.
                    discardBytes(stream, 32); // skip 32 bytes
                    break;
                default:
                    discardBytes(stream, readInt(header, 12, 3) + readInt(header, 15, 1));
                    break;
            }
        }
        // Holds the 136-byte header followed by payload and padding.
        return buffer.toByteArray();
    }

    public void open(String resource) throws IOException {
        // Size fields and timestamps are interpreted relative to this fresh stream, which is why
        // both baselines are reset below.
        this.stream = HttpUtil.openStream(resource);
        this.open = true;
        this.localStartMillis = -1;
        this.remoteBaseMillis = -1;
    }
}
