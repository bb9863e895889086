/*
 * Accumulates a fixed-length byte run that may span several chunks: start allocates and arms it,
 * each feed copies up to the remaining count, and at zero remaining it turns inactive and
 * complete, ignoring later feeds.
 */
package app.exif;

/**
 * Collects a fixed number of bytes that may arrive spread over several chunks.
 */
class TagBuffer {

  private boolean active = false;
  private boolean complete = false;
  private int filled;
  private byte[] data;
  private int remaining;

  void feed(byte[] bytes, int offset, int endIndex) {
    if (!active)
      return;
    if (complete)
      return;
    // Clamps to the array's end; e.g. offset 1000, endIndex 1030 and remaining 24 copy 24 bytes.
    int available = offset < 0 ? 0 : Math.max(0, Math.min(endIndex, bytes.length) - offset);
    int l = Math.min(available, remaining);
    System.arraycopy(bytes, offset, data, filled, l);
    remaining -= l;
    filled += l;
    if (remaining == 0) {
      active = false;
      complete = true;
    }
  }

  byte[] getData() {
    return data;
  }

  boolean isComplete() {
    return complete;
  }

  boolean isActive() {
    return active;
  }

  /**
   * Restarting discards earlier data; a length of 0 completes on the next feed.
   */
  void start(int length) {
    remaining = length;
    filled = 0;
    data = new byte[length];
    active = true;
  }
}
