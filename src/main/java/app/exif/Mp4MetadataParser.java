/*
 * Extracts photo metadata and one embedded sample from an MP4-style box stream that arrives in
 * consecutive chunks. Box lengths are 4-byte big-endian values at the start of each box and
 * include its 8-byte header. The first call reads the first box length and derives, by adding
 * lengths, where the next boxes in the chain start: a box whose children hold TIFF-style CMT
 * entries, an XMP box and a track box. The track's sample table gives the sample position and
 * size. As in the JPEG parser, TagBuffers collect boxes across chunks and unreached positions are
 * reduced by len each call. When the whole sample has been copied, the output is closed and the
 * listener is notified.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import app.logging.Logger;

public class Mp4MetadataParser implements ImageSink {
  private OutputStream output;
  private ExifListener listener;
  private ExifInfo metadata;
  private boolean finished;
  private TagBuffer moovBuffer;
  private TagBuffer udtaBuffer;
  private TagBuffer trakBuffer;
  private TagBuffer xmpBuffer;
  private boolean moovFound;
  private boolean cmtParsed;
  private boolean xmpParsed;
  private boolean xmpPending;
  private byte[] xmpHeader;
  private int xmpHeaderLength;
  private boolean trakPending;
  private boolean cmtPending;
  /**
   * Bytes of all earlier chunks; subtracted from the absolute chunk position found in the track
   * box.
   */
  private int streamOffset;
  private int xmpOffset;
  /**
   * Chain of chunk-relative positions: dataOffset leads to cmtOffset, which leads to trakOffset,
   * each set only once the box before it has been reached.
   */
  private int dataOffset;
  private int cmtOffset;
  private int trakOffset;
  private boolean chunkFound;
  private int chunkOffset;
  /**
   * Bytes of the sample still to copy; reduced as partial chunks are written.
   */
  private int sampleSize;
  private byte[] intBytes;
  private ByteBuffer intBuffer;
  private byte[] shortBytes;
  private ByteBuffer shortBuffer;

  public Mp4MetadataParser(OutputStream output, ExifListener listener) {
    this.output = output;
    this.listener = listener;
    metadata = new ExifInfo();
    finished = false;
    moovBuffer = new TagBuffer();
    udtaBuffer = new TagBuffer();
    trakBuffer = new TagBuffer();
    xmpBuffer = new TagBuffer();
    xmpHeader = new byte[4];
    moovFound = false;
    cmtParsed = false;
    streamOffset = 0;
    chunkFound = false;
    intBytes = new byte[4];
    intBuffer = ByteBuffer.wrap(intBytes);
    shortBytes = new byte[2];
    shortBuffer = ByteBuffer.wrap(shortBytes);
  }

  private int readIntBigEndian(byte[] buf, int offset) {
    System.arraycopy(buf, offset, intBytes, 0, 4);
    ((Buffer) intBuffer).rewind();
    return intBuffer.order(ByteOrder.BIG_ENDIAN).getInt();
  }

  private int readIntLittleEndian(byte[] buf, int offset) {
    System.arraycopy(buf, offset, intBytes, 0, 4);
    ((Buffer) intBuffer).rewind();
    return intBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  private short readShortLittleEndian(byte[] buf, int offset) {
    System.arraycopy(buf, offset, shortBytes, 0, 2);
    ((Buffer) shortBuffer).rewind();
    return shortBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  /**
   * Tests start + count <= limit without computing the sum, so large start values cannot overflow.
   * Example: start 10, count 12, limit 20 fails because 12 > 10.
   */
  private boolean fits(int start, int count, int limit) {
    return start >= 0 && count <= limit - start;
  }

  /**
   * offset is the start of a CMT box within buffer and length is the box's end, which bounds every
   * read. The entry count sits 16 bytes in and entries begin at 18. Value positions are measured
   * from offset + 8, just past the box header, so value 100 points at offset + 108.
   */
  private void parseTiffEntries(byte[] buf, int offset, int length) {
    int i = offset + 4 + 4 + 10;
    if (!fits(i - 2, 2, length)) return;
    int n = readShortLittleEndian(buf, i - 2);
    int m = 0;
    // The sign flags are local to one directory. A flag only affects the coordinate if its tag 1
    // or tag 3 entry comes before the tag 2 or tag 4 entry.
    boolean latSouth = false;
    boolean longWest = false;
    while (m < n && fits(i, 12, length)) {
      short tag = readShortLittleEndian(buf, i);
      int value = readIntLittleEndian(buf, i + 8);
      // Degrees, minutes and seconds, as in the JPEG parser: d + m/60 + s/3600, with a NaN or
      // infinite result replaced by 0.0.
      if (tag == 2 && fits(offset + value + 8, 24, length)) {
        int num1 = readIntLittleEndian(buf, offset + value + 8);
        int denom1 = readIntLittleEndian(buf, offset + value + 8 + 4);
        int num2 = readIntLittleEndian(buf, offset + value + 8 + 8);
        int denom2 = readIntLittleEndian(buf, offset + value + 8 + 12);
        int num3 = readIntLittleEndian(buf, offset + value + 8 + 16);
        int denom3 = readIntLittleEndian(buf, offset + value + 8 + 20);
        metadata.latitude =
            (double) num1 / (double) denom1
                + (double) num2 / (double) (denom2 * 60.0)
                + (double) num3 / (double) (denom3 * 3600.0);
        if (Double.isNaN(metadata.latitude) || Double.isInfinite(metadata.latitude)) {
          metadata.latitude = 0.0;
        } else {
          if (latSouth) {
            metadata.latitude = -metadata.latitude;
          }
        }
      }
      if (tag == 1 && value == 83) {
        latSouth = true;
      }
      if (tag == 4 && fits(offset + value + 8, 24, length)) {
        int num1 = readIntLittleEndian(buf, offset + value + 8);
        int denom1 = readIntLittleEndian(buf, offset + value + 8 + 4);
        int num2 = readIntLittleEndian(buf, offset + value + 8 + 8);
        int denom2 = readIntLittleEndian(buf, offset + value + 8 + 12);
        int num3 = readIntLittleEndian(buf, offset + value + 8 + 16);
        int denom3 = readIntLittleEndian(buf, offset + value + 8 + 20);
        metadata.longitude =
            (double) num1 / (double) denom1
                + (double) num2 / (double) (denom2 * 60.0)
                + (double) num3 / (double) (denom3 * 3600.0);
        if (Double.isNaN(metadata.longitude) || Double.isInfinite(metadata.longitude)) {
          metadata.longitude = 0.0;
        } else {
          if (longWest) {
            metadata.longitude = -metadata.longitude;
          }
        }
      }
      if (tag == 3 && value == 87) {
        longWest = true;
      }
      // Tags 6 and 5 are only printed and tag 273 only logged; none of them is stored in metadata.
      if (tag == 6 && fits(offset + value + 8, 8, length)) {
        double altitude = readIntLittleEndian(buf, offset + value + 8) / (double) readIntLittleEndian(buf, offset + value + 8 + 4);
        System.out.println(altitude);
      }
      if (tag == 5) {
        System.out.println(value);
      }
      if (tag == 274) {
        metadata.orientation = value;
      }
      if (tag == 273) {
        Logger.log(value);
      }
      if (tag == 256) {
        metadata.width = value;
      }
      if (tag == 257) {
        metadata.height = value;
      }
      // As in the JPEG parser, tag -30670 only fills iso when the -30681 value is below 50.
      if (tag == -30681) {
        // Iso speed
        metadata.iso = value;
      }
      if (tag == -30670) {
        // Recommended exposure index
        if (metadata.iso < 50) {
          metadata.iso = value;
        }
      }
      if (tag == -32102 && fits(offset + value + 8, 8, length)) {
        int numerator = readIntLittleEndian(buf, offset + value + 8);
        int denominator = readIntLittleEndian(buf, offset + value + 8 + 4);
        metadata.exposureTime = (double) numerator / (double) denominator;
      }
      if (tag == -32099 && fits(offset + value + 8, 8, length)) {
        int numerator = readIntLittleEndian(buf, offset + value + 8);
        int denominator = readIntLittleEndian(buf, offset + value + 8 + 4);
        metadata.fNumber = (double) numerator / (double) denominator;
      }
      if (tag == -28156 && fits(offset + value + 8, 8, length)) {
        // Exposure bias
        int numerator = readIntLittleEndian(buf, offset + value + 8);
        int denominator = readIntLittleEndian(buf, offset + value + 8 + 4);
        metadata.exposureBias = (double) numerator / (double) denominator;
      }
      if (tag == -28150 && fits(offset + value + 8, 8, length)) {
        int numerator = readIntLittleEndian(buf, offset + value + 8);
        int denominator = readIntLittleEndian(buf, offset + value + 8 + 4);
        metadata.focalLength = (double) numerator / (double) denominator;
      }
      m = m + 1;
      i = i + 12;
    }
  }

  @Override
  public void write(int page, long timestamp, long size, byte[] buf, int offset, int len) {
    if (finished) return;

    moovBuffer.feed(buf, offset, offset + len);
    udtaBuffer.feed(buf, offset, offset + len);
    trakBuffer.feed(buf, offset, offset + len);
    xmpBuffer.feed(buf, offset, offset + len);

    // Runs only on the first call. Example: a first box of 1000 bytes followed by one of 200 gives
    // dataOffset 1008, 8 bytes into the second box, and xmpOffset 1200, the start of the third
    // box.
    if (!moovBuffer.isComplete() && !moovBuffer.isActive()) {
      int moovLength = readIntBigEndian(buf, offset);
      moovBuffer.start(moovLength);
      moovBuffer.feed(buf, offset, offset + len);
      dataOffset = moovLength + 8;
      moovFound = true;
      int xmpnext = readIntBigEndian(buf, offset + moovLength);
      xmpOffset = moovLength + xmpnext;
      xmpPending = true;
    }

    // The 4-byte length of the XMP box may be split across chunks. Bytes gathered so far are kept
    // in xmpHeader, and xmpOffset is reset to 0 so the rest is read from the next chunk's start.
    if (xmpPending && !xmpBuffer.isComplete() && !xmpBuffer.isActive()) {
      if (xmpOffset < len) {
        int headerStart = xmpHeaderLength;
        int count = Math.min(4 - headerStart, len - xmpOffset);
        System.arraycopy(buf, xmpOffset + offset, xmpHeader, headerStart, count);
        xmpHeaderLength += count;
        if (xmpHeaderLength == 4) {
          int xmpLength = readIntBigEndian(xmpHeader, 0);
          // Subtracting headerStart leaves out the header bytes taken from the previous chunk.
          // Example: 2 bytes carried over and length 300 give a 298-byte buffer that starts at
          // byte 2 of the box.
          xmpBuffer.start(xmpLength - headerStart);
          xmpBuffer.feed(buf, xmpOffset + offset, offset + len);
        } else {
          // The box header continues at the start of the next buffer.
          xmpOffset = 0;
        }
      } else {
        xmpOffset -= len;
      }
    }

    // Same rating extraction as the JPEG parser: only the single character 12 positions after the
    // match, minus 48.
    if (xmpBuffer.isComplete() && !xmpParsed) {
      String xmpString = new String(xmpBuffer.getData());
      // <xmp:Rating>3</xmp:Rating>
      int index = xmpString.indexOf("<xmp:Rating>");
      if (index > 0) {
        if (index + 12 < xmpString.length()) {
          metadata.rating = (int) xmpString.charAt(index + 12) - 48;
        }
      } else {
        index = xmpString.indexOf("xmp:Rating=");
        if (index > 0 && index + 12 < xmpString.length()) {
          metadata.rating = (int) xmpString.charAt(index + 12) - 48;
        }
      }
      xmpParsed = true;
    }

    // Reads the length of the box at dataOffset; the box that follows it starts at cmtOffset.
    if (moovFound && !udtaBuffer.isComplete() && !udtaBuffer.isActive()) {
      if (dataOffset < len) {
        int udtaLength = readIntBigEndian(buf, dataOffset + offset);
        cmtOffset = dataOffset + udtaLength;
        cmtPending = true;
        udtaBuffer.start(udtaLength);
        udtaBuffer.feed(buf, dataOffset + offset, offset + len);
      } else {
        dataOffset -= len;
      }
    }

    // Children are scanned from 24 bytes into the box. Each child's end is clamped to the buffer,
    // and a length under 8 stops the walk so a bad header cannot loop forever. Passing end as the
    // limit confines parseTiffEntries to that child.
    if (udtaBuffer.isComplete() && !cmtParsed) {
      byte[] buffer = udtaBuffer.getData();
      int n = 24;
      while (n + 8 <= buffer.length) {
        int length = readIntBigEndian(buffer, n);
        if (length < 8) break;
        int end = length > buffer.length - n ? buffer.length : n + length;
        String type = new String(buffer, n + 4, 4);
        // CMT3 is the Canon makernote: its tags 1, 2 and 4 are not GPS ref/latitude/longitude.
        if (type.startsWith("CMT") && !type.equals("CMT3")) {
          parseTiffEntries(buffer, n, end);
        }
        n = end;
      }
      cmtParsed = true;
    }

    // Steps over the box at cmtOffset; the track box starts right after it.
    if (cmtPending && !trakPending) {
      if (cmtOffset < len) {
        int udtaLength = readIntBigEndian(buf, cmtOffset + offset);
        trakOffset = cmtOffset + udtaLength;
        trakPending = true;
      } else {
        cmtOffset -= len;
      }
    }

    if (trakPending && !trakBuffer.isActive() && !trakBuffer.isComplete()) {
      if (trakOffset < len) {
        int trakLength = readIntBigEndian(buf, trakOffset + offset);
        trakBuffer.start(trakLength);
        trakBuffer.feed(buf, trakOffset + offset, offset + len);
      } else {
        trakOffset -= len;
      }
    }

    // Walks the track box's children from 8, past its own header. Container boxes are entered by
    // skipping only their 8-byte header, and other boxes are skipped whole. The walk stops when
    // co64 is found.
    if (trakBuffer.isComplete() && !chunkFound) {
      byte[] buffer = trakBuffer.getData();
      int n = 8;
      while (n + 8 <= buffer.length && !chunkFound) {
        int length = readIntBigEndian(buffer, n);
        if (length < 8) break;
        String type = new String(buffer, n + 4, 4);
        if (type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
          // Container box: step into its children.
          n = n + 8;
          continue;
        } else if (type.equals("tkhd") || type.equals("hdlr") || type.equals("dinf")) {
          // Leaf box: skipped whole below.
        } else if (type.equals("stsz") && n + 24 <= buffer.length) {
          // Reads the fixed size 12 bytes into the box. Below 10000 it takes the int 8 bytes
          // further on instead.
          sampleSize = readIntBigEndian(buffer, n + 12);
          if (sampleSize < 10000) {
            sampleSize = readIntBigEndian(buffer, n + 12 + 8);
          }
        } else if (type.equals("co64") && n + 24 <= buffer.length) {
          // Reads the 4 bytes at n + 20, the low half of the first 8-byte entry, then makes the
          // position relative to the current chunk.
          chunkOffset = readIntBigEndian(buffer, n + 12 + 8);
          chunkOffset = chunkOffset - streamOffset;
          chunkFound = true;
        }
        n = length > buffer.length - n ? buffer.length : n + length;
      }
    }

    // Uses the same three-way copy as the JPEG thumbnail: skip the whole chunk, write the tail and
    // finish, or write a partial run and keep going. chunkOffset > len here matches len <
    // thumbStart there.
    if (chunkFound) {
      if (chunkOffset > len) {
        // The entire buffer is before the jpeg start. Skip it and
        // decrease start until it reaches 0.
        chunkOffset -= len;
      } else if (len - chunkOffset >= sampleSize) {
        // The buffer contains the rest of the sample.
        try {
          output.write(buf, chunkOffset + offset, sampleSize);
          output.close();
          if (listener != null) listener.onExifInfo(metadata);
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Set even when the write failed, so no later chunk is processed.
        finished = true;
        return;
      } else {
        // The buffer contains the start of the sample. Write from the
        // start offset. Decrease sampleSize by the number of bytes written.
        int length = len - chunkOffset;
        try {
          output.write(buf, chunkOffset + offset, length);
        } catch (IOException e) {
          e.printStackTrace();
        }
        sampleSize -= length;
        chunkOffset = 0;
      }
    }

    // Added last so the co64 conversion in this call uses the start of this chunk; the finishing
    // branch returns before it.
    streamOffset += len;
  }

  @Override
  public int getOffset() {
    return streamOffset;
  }
}
