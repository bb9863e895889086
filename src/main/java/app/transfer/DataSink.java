package app.transfer;

/**
 * Receives the bytes of an object as they arrive from the camera, one chunk at a time.
 */
public interface DataSink {
  void write(int index, long offset, long total, byte[] data, int start, int length);
}
