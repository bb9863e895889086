/*
 * Copies a preview image out of a stream that starts with a 108-byte header. The header is
 * buffered across chunks, some of its fields are printed to standard output, and readIntBE at 84
 * and 88 give the preview's file offset and length. The copy then skips to that offset and writes
 * the range across chunks, closing the output and calling the listener with null when done.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import app.solnevia.BufferAccessor;

public class PreviewExtractor implements ImageSink {
  private boolean headerRead;
  private int bytesToWrite;
  private int bytesToSkip;
  private int bytesConsumed;
  private OutputStream output;
  private ExifListener listener;
  private boolean finished;
  private TagBuffer headerBuffer;

  public PreviewExtractor(OutputStream output, ExifListener listener) {
    this.output = output;
    this.listener = listener;
    finished = false;
    headerBuffer = new TagBuffer();
    bytesConsumed = 0;
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  @Override
  public void write(int kind, long ts, long duration, byte[] bytes, int off, int len) {
    if (finished) {
      return;
    }

    // On the first call the buffer is idle, so it is started for 108 bytes below and given this
    // chunk; later calls continue it here.
    headerBuffer.feed(bytes, off, off+len);
    if (!headerBuffer.isComplete() && !headerBuffer.isActive()) {
      headerBuffer.start(108);
      headerBuffer.feed(bytes, off, off+len);
    }
    if (headerBuffer.isComplete() && !headerRead) {
      byte[] header = headerBuffer.getData();
      BufferAccessor accessor = new BufferAccessor(header);
      String fileId = new String(new byte [] { header[0], header[1], header[2], header[3],
          header[4], header[5], header[6], header[7],
          header[8], header[9], header[10], header[11],
          header[12], header[13], header[14], header[15] });
      System.out.println(fileId);
      System.out.println(BufferAccessor.formatInt(accessor.readIntBE(16)));
      System.out.println(BufferAccessor.formatInt(accessor.readIntLE(16)));
      System.out.println(new String(new byte[] {header[16], header[17], header[18], header[19]}));
      System.out.println(new String(new byte[] {header[20], header[21], header[22], header[23],
          header[24], header[25], header[26], header[27]}));
      String str = new String(header, 28, 32);
      System.out.println(str);
      // The header offset counts from the stream start, so subtracting the bytes before this chunk
      // makes it chunk-relative.
      bytesToSkip = accessor.readIntBE(84) - bytesConsumed;
      bytesToWrite = accessor.readIntBE(88);
      headerRead = true;
    }

    if (headerRead && bytesToSkip >= 0 && bytesToWrite >= 0) {
      // Example: offset 5000 with 4096-byte chunks leaves 904 to skip in the second chunk, where
      // copying starts.
      if (bytesToSkip > len) {
        bytesToSkip -= len;
      } else if (len-bytesToSkip >= bytesToWrite) {
        try {
          output.write(bytes, off+bytesToSkip, bytesToWrite);
          output.close();
          if (listener != null)
            listener.onExifInfo(null);
        } catch (IOException e) {
          e.printStackTrace();
          closeOutput();
        }
        finished = true;
        return;
      } else {
        try {
          output.write(bytes, off+bytesToSkip, len-bytesToSkip);
        } catch (IOException e) {
          e.printStackTrace();
          // A lost part would leave a corrupt preview, so the copy ends here.
          closeOutput();
          finished = true;
          return;
        }
        // The next chunk is copied from its first byte.
        bytesToWrite -= len - bytesToSkip;
        bytesToSkip = 0;
      }
    }

    // Not reached on the finishing or failing call, which return first.
    bytesConsumed += len;
  }

  @Override
  public int getOffset() {
    return bytesConsumed;
  }

  private void closeOutput() {
    try {
      output.close();
    } catch (IOException ignored) {
    }
  }
}
