/*
 * Writes each chunk's bytes, data[start, start+length), straight to the stream. It ignores index,
 * offset and total, so the stream gets bytes in call order.
 */
package app.transfer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataSink that writes every chunk to an OutputStream.
 */
public class StreamDataSink implements DataSink {
    private final OutputStream out;

    public StreamDataSink(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int index, long offset, long total, byte[] data, int start, int length) {
        try {
            out.write(data, start, length);
        } catch (IOException e) {
            // Wraps the IOException unchecked, because DataSink.write declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }
}
