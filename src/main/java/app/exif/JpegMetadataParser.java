/*
 * Extracts photo metadata from a JPEG byte stream that arrives in consecutive chunks, fills an
 * ExifInfo, and copies an embedded thumbnail to the given OutputStream. Each write call first
 * feeds the chunk to every TagBuffer, so a directory or value that spans chunks keeps collecting.
 * It then advances a chain of lookups: IFD0 gives the positions of the other directories, those
 * directories give the positions of rational values and of the thumbnail, and the values are
 * decoded once their bytes are in hand. Any position not yet reached is kept relative to the
 * current chunk and reduced by len on each call until it falls inside one. Once both thumbnail
 * start and length are known, the thumbnail bytes are written, the output is closed, the listener
 * gets the metadata and finished stops all further work.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Callers push chunks through write in stream order and can poll isFinished to stop early.
 */
public class JpegMetadataParser implements ImageSink {
  /**
   * Set while scanning the maker-note directory, which completes before the latitude and longitude
   * values are decoded, so the sign is known in time.
   */
  private boolean latSouth = false;
  private boolean longWest = false;
  /**
   * Total bytes of all earlier chunks, added at the end of write; subtracting it turns an absolute
   * position into one relative to the current chunk, e.g. value 5000 with streamOffset 4096 gives
   * 904.
   */
  private int streamOffset;
  private OutputStream output;
  private ExifListener listener;
  /**
   * Relative to the current chunk until copying starts, then 0; thumbLength counts the bytes still
   * to copy.
   */
  private int thumbStart;
  private int thumbLength;
  private boolean thumbStartFound;
  private boolean thumbLengthFound;
  private boolean orientationFound;
  /**
   * Fixed position in the first chunk where the two-byte IFD0 entry count is read.
   */
  private int ifd0Offset;
  private TagBuffer ifd0Buffer;
  private boolean interopFound;
  private boolean exifScanned;
  private TagBuffer exifBuffer;
  private boolean makerNoteFound;
  private boolean makerNoteScanned;
  private TagBuffer makerNoteBuffer;
  private TagBuffer thumbnailBuffer;
  private TagBuffer latBuffer;
  private TagBuffer longBuffer;
  private TagBuffer gBuffer;
  private TagBuffer fBuffer;
  private TagBuffer jBuffer;
  private TagBuffer hBuffer;
  private TagBuffer xmpBuffer;
  /**
   * Scratch arrays reused by the two readers; each call overwrites them, so a returned value must
   * be used before the next read.
   */
  private byte[] intBytes;
  private ByteBuffer intBuffer;
  private byte[] shortBytes;
  private ByteBuffer shortBuffer;
  private ExifInfo metadata;
  private boolean finished;

  /**
   * Position of the thumbnail directory, taken from the 4-byte link that follows the IFD0 entries.
   */
  private int thumbnailOffset;
  private int interopOffset;
  private int makerNoteOffset;
  private boolean widthFound;
  private boolean heightFound;
  private boolean gFound;
  private boolean fFound;
  private boolean jFound;
  private boolean hFound;
  private boolean latFound;
  private boolean longFound;
  private boolean xmpFound;

  private int fOffset;
  private int gOffset;
  private int jOffset;
  private int hOffset;
  private int latOffset;
  private int longOffset;
  private int xmpOffset;
  /**
   * nextIfdOffset points at that 4-byte link; pending means its position is known, read means the
   * link has been decoded.
   */
  private boolean nextIfdPending;
  private boolean nextIfdRead;
  private int nextIfdOffset;

  private boolean gDone;
  private boolean fDone;
  private boolean jDone;
  private boolean hDone;
  private boolean latDone;
  private boolean longDone;
  private boolean xmpDone;
  private boolean thumbnailScanned;

  public JpegMetadataParser(OutputStream output, ExifListener listener) {
    this.output = output;
    this.listener = listener;
    thumbStart = 0;
    thumbLength = 0;
    thumbStartFound = false;
    thumbLengthFound = false;
    orientationFound = false;
    ifd0Offset = 16; // Den har ca 4 noll bytes inskutna efter 12 bytes
    ifd0Buffer = new TagBuffer();
    interopFound = false;
    exifScanned = false;
    exifBuffer = new TagBuffer();
    makerNoteFound = false;
    makerNoteScanned = false;
    makerNoteBuffer = new TagBuffer();
    thumbnailBuffer = new TagBuffer();
    latBuffer = new TagBuffer();
    longBuffer = new TagBuffer();
    gBuffer = new TagBuffer();
    fBuffer = new TagBuffer();
    jBuffer = new TagBuffer();
    hBuffer = new TagBuffer();
    xmpBuffer = new TagBuffer();
    intBytes = new byte[4];
    intBuffer = ByteBuffer.wrap(intBytes);
    shortBytes = new byte[2];
    shortBuffer = ByteBuffer.wrap(shortBytes);
    metadata = new ExifInfo();
    finished = false;
  }

  /**
   * Copies 4 bytes into the scratch array and rewinds so getInt starts at index 0; the byte order
   * is set on every call. Example: bytes 10 00 00 00 give 16.
   */
  private int readIntLittleEndian(byte[] buf, int offset) {
    System.arraycopy(buf, offset, intBytes, 0, 4);
    ((Buffer) intBuffer).rewind();
    return intBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  /**
   * Returns a signed short; callers mask it with 0xFFFF when it is an entry count, so 0xFFFF gives
   * 65535, not -1.
   */
  private short readShortLittleEndian(byte[] buf, int offset) {
    System.arraycopy(buf, offset, shortBytes, 0, 2);
    ((Buffer) shortBuffer).rewind();
    return shortBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
  }

  /**
   * Used after a failed write so the stream still gets closed; a second failure is only printed.
   */
  private void closeQuietly() {
    try {
      output.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  @Override
  public void write(int page, long timestamp, long size, byte[] buf, int offset, int len) {
    if (finished) return;
    
    // Feeding comes first so a buffer started in an earlier call receives this chunk before its
    // completion is checked below.
    ifd0Buffer.feed(buf, offset, offset + len);
    exifBuffer.feed(buf, offset, offset + len);
    makerNoteBuffer.feed(buf, offset, offset + len);
    thumbnailBuffer.feed(buf, offset, offset + len);
    latBuffer.feed(buf, offset, offset + len);
    longBuffer.feed(buf, offset, offset + len);
    gBuffer.feed(buf, offset, offset + len);
    fBuffer.feed(buf, offset, offset + len);
    jBuffer.feed(buf, offset, offset + len);
    hBuffer.feed(buf, offset, offset + len);
    xmpBuffer.feed(buf, offset, offset + len);

    // Runs only on the first call. The entry count is read at ifd0Offset and each entry is 12
    // bytes. With 10 entries, length is 120 and the link to the next directory sits at 16 + 120 +
    // 2 = 138. Feeding begins after the 2-byte count.
    if (!ifd0Buffer.isComplete() && !ifd0Buffer.isActive()) {
      int length = (readShortLittleEndian(buf, ifd0Offset + offset) & 0xFFFF) * 12;
      ifd0Buffer.start(length);
      nextIfdOffset = ifd0Offset + length + 2;
      nextIfdPending = true;
      ifd0Buffer.feed(buf, ifd0Offset + 2 + offset, offset + len);
    }
    
    // Each 12-byte entry carries its tag in bytes 0 to 1 and its value or position in bytes 8 to
    // 11. The widthFound guard ends the rescan once a width entry has been seen.
    if (ifd0Buffer.isComplete() && !widthFound) {
      for (int i = 0; i < ifd0Buffer.getData().length; i = i + 12) {
        short tag = readShortLittleEndian(ifd0Buffer.getData(), i);
        int value = readIntLittleEndian(ifd0Buffer.getData(), i + 8);
        // Tags compare as signed shorts, so tags above 32767 appear here as negative numbers.
        if (tag == -30871) {
          interopOffset = value - streamOffset;
          interopFound = true;
        }
        if (tag == -30683) {
          makerNoteOffset = value - streamOffset;
          makerNoteFound = true;
        }
        if (tag == 274) {
          metadata.orientation = value;
          orientationFound = true;
        }
        if (tag == 256) {
          metadata.width = value;
          widthFound = true;
        }
        if (tag == 257) {
          metadata.height = value;
          heightFound = true;
        }
        if (tag == 700) {
          xmpOffset = value - streamOffset;
          xmpFound = true;
        }
      }
    }

    // If the link lies beyond this chunk, its position is moved into the next chunk's frame, e.g.
    // 138 with len 100 becomes 38.
    if (nextIfdPending && !nextIfdRead) {
      if (nextIfdOffset < len) {
        thumbnailOffset = readIntLittleEndian(buf, nextIfdOffset + offset) - streamOffset;
        nextIfdRead = true;
      } else {
        nextIfdOffset -= len;
      }
    }
    // The maker-note directory is started once its count falls inside a chunk. It is laid out like
    // IFD0: a 2-byte count and then 12-byte entries.
    if (makerNoteFound && !makerNoteBuffer.isComplete() && !makerNoteBuffer.isActive()) {
      if (makerNoteOffset + offset < len) {
        int length = (readShortLittleEndian(buf, makerNoteOffset + offset) & 0xFFFF) * 12;
        makerNoteBuffer.start(length);
        makerNoteBuffer.feed(buf, makerNoteOffset + 2 + offset, offset + len);
      } else {
        makerNoteOffset -= len;
      }
    }

    // Tags 2 and 4 give the positions of the three-rational latitude and longitude values. Tags 1
    // and 3 with values 83 and 87 set the sign flags used when those values are decoded.
    if (makerNoteBuffer.isComplete() && !makerNoteScanned) {
      for (int i = 0; i < makerNoteBuffer.getData().length; i = i + 12) {
        short tag = readShortLittleEndian(makerNoteBuffer.getData(), i);
        int value = readIntLittleEndian(makerNoteBuffer.getData(), i + 8);
        if (tag == 2) {
          latOffset = value - streamOffset;
          latFound = true;
        }
        if (tag == 4) {
          longOffset = value - streamOffset;
          longFound = true;
        }
        if (tag == 1 && value == 83) {
          latSouth = true;
        }
        if (tag == 3 && value == 87) {
          longWest = true;
        }
      }
      makerNoteScanned = true;
    }

    // The thumbnail directory cannot start until the link after IFD0 has been read, because that
    // link supplies thumbnailOffset.
    if (nextIfdRead && !thumbnailBuffer.isComplete() && !thumbnailBuffer.isActive()) {
      if (thumbnailOffset + offset < len) {
        int length = (readShortLittleEndian(buf, thumbnailOffset + offset) & 0xFFFF) * 12;
        thumbnailBuffer.start(length);
        thumbnailBuffer.feed(buf, thumbnailOffset + 2 + offset, offset + len);
      } else {
        thumbnailOffset -= len;
      }
    }

    // Tag 513 is a position, so it is made chunk-relative. Tag 514 is a byte count and is kept as
    // is.
    if (thumbnailBuffer.isComplete() && !thumbnailScanned) {
      for (int i = 0; i < thumbnailBuffer.getData().length; i = i + 12) {
        short tag = readShortLittleEndian(thumbnailBuffer.getData(), i);
        int value = readIntLittleEndian(thumbnailBuffer.getData(), i + 8);
        if (tag == 513) {
          thumbStart = value - streamOffset;
          thumbStartFound = true;
        }
        if (tag == 514) {
          thumbLength = value;
          thumbLengthFound = true;
        }
      }
      thumbnailScanned = true;
    }

    // Here the position is compared to len without adding offset, unlike the maker-note and
    // thumbnail checks.
    if (interopFound && !exifBuffer.isComplete() && !exifBuffer.isActive()) {
      if (interopOffset < len) {
        int length = (readShortLittleEndian(buf, interopOffset + offset) & 0xFFFF) * 12;
        exifBuffer.start(length);
        exifBuffer.feed(buf, interopOffset + 2 + offset, offset + len);
      } else {
        interopOffset -= len;
      }
    }

    // Tag -30670 only fills iso when the -30681 value is below 50, which includes the default 0
    // when that tag is absent. The four position tags lead to the 8-byte rationals decoded below.
    if (exifBuffer.isComplete() && !exifScanned) {
      for (int i = 0; i < exifBuffer.getData().length; i = i + 12) {
        short tag = readShortLittleEndian(exifBuffer.getData(), i);
        int value = readIntLittleEndian(exifBuffer.getData(), i + 8);
        if (tag == -30681) {
          metadata.iso = value;
        }
        if (tag == -30670) {
          if (metadata.iso < 50) {
            metadata.iso = value;
          }
        }
        if (tag == -32102) {
          fFound = true;
          fOffset = value - streamOffset;
        }
        if (tag == -32099) {
          gFound = true;
          gOffset = value - streamOffset;
        }
        if (tag == -28156) {
          jFound = true;
          jOffset = value - streamOffset;
        }
        if (tag == -28150) {
          hFound = true;
          hOffset = value - streamOffset;
        }
      }
      exifScanned = true;
    }

    // A rational is a 4-byte numerator followed by a 4-byte denominator. If all 8 bytes lie in
    // this chunk they are read directly; otherwise an 8-byte buffer collects them across chunks.
    // Example: 1/250 gives 0.004 seconds. fDone keeps both paths from running twice.
    if (fFound && !fBuffer.isComplete() && !fBuffer.isActive() && !fDone) {
      if (fOffset < len) {
        if (fOffset + 8 + offset < len) {
          int numerator = readIntLittleEndian(buf, fOffset + 0 + offset);
          int denominator = readIntLittleEndian(buf, fOffset + 4 + offset);
          metadata.exposureTime = (double) numerator / (double) denominator;
          fDone = true;
        } else {
          fBuffer.start(8);
          fBuffer.feed(buf, fOffset + offset, offset + len);
        }
      } else {
        fOffset -= len;
      }
    }

    // Finishes a value whose 8 bytes were split across chunks.
    if (fBuffer.isComplete() && !fDone) {
      int numerator = readIntLittleEndian(fBuffer.getData(), 0);
      int denominator = readIntLittleEndian(fBuffer.getData(), 4);
      metadata.exposureTime = (double) numerator / (double) denominator;
      fDone = true;
    }

    // Same two-path decoding as exposure time, storing exposure bias; a negative numerator gives a
    // negative bias.
    if (jFound && !jBuffer.isComplete() && !jBuffer.isActive() && !jDone) {
      if (jOffset < len) {
        if (jOffset + 8 + offset < len) {
          int numerator = readIntLittleEndian(buf, jOffset + 0 + offset);
          int denominator = readIntLittleEndian(buf, jOffset + 4 + offset);
          metadata.exposureBias = (double) numerator / (double) denominator;
          jDone = true;
        } else {
          jBuffer.start(8);
          jBuffer.feed(buf, jOffset + offset, offset + len);
        }
      } else {
        jOffset -= len;
      }
    }

    if (jBuffer.isComplete() && !jDone) {
      int numerator = readIntLittleEndian(jBuffer.getData(), 0);
      int denominator = readIntLittleEndian(jBuffer.getData(), 4);
      metadata.exposureBias = (double) numerator / (double) denominator;
      jDone = true;
    }

    // Same two-path decoding, storing the f-number.
    if (gFound && !gBuffer.isComplete() && !gBuffer.isActive() && !gDone) {
      if (gOffset < len) {
        if (gOffset + 8 + offset < len) {
          int numerator = readIntLittleEndian(buf, gOffset + 0 + offset);
          int denominator = readIntLittleEndian(buf, gOffset + 4 + offset);
          metadata.fNumber = (double) numerator / (double) denominator;
          gDone = true;
        } else {
          gBuffer.start(8);
          gBuffer.feed(buf, gOffset + offset, offset + len);
        }
      } else {
        gOffset -= len;
      }
    }

    if (gBuffer.isComplete() && !gDone) {
      int numerator = readIntLittleEndian(gBuffer.getData(), 0);
      int denominator = readIntLittleEndian(gBuffer.getData(), 4);
      metadata.fNumber = (double) numerator / (double) denominator;
      gDone = true;
    }

    // Same two-path decoding, storing the focal length.
    if (hFound && !hBuffer.isComplete() && !hBuffer.isActive() && !hDone) {
      if (hOffset < len) {
        if (hOffset + 8 + offset < len) {
          int numerator = readIntLittleEndian(buf, hOffset + 0 + offset);
          int denominator = readIntLittleEndian(buf, hOffset + 4 + offset);
          metadata.focalLength = (double) numerator / (double) denominator;
          hDone = true;
        } else {
          hBuffer.start(8);
          hBuffer.feed(buf, hOffset + offset, offset + len);
        }
      } else {
        hOffset -= len;
      }
    }

    if (hBuffer.isComplete() && !hDone) {
      int numerator = readIntLittleEndian(hBuffer.getData(), 0);
      int denominator = readIntLittleEndian(hBuffer.getData(), 4);
      metadata.focalLength = (double) numerator / (double) denominator;
      hDone = true;
    }

    // Latitude is three rationals, degrees, minutes and seconds, 24 bytes in all. Example: 59/1,
    // 20/1 and 30/1 give 59 + 20/60 + 30/3600 = 59.341666.... A zero denominator yields NaN or
    // infinity in double division rather than an exception, and that result is replaced by 0.0.
    // The southern flag is applied only to a finite result.
    if (latFound && !latBuffer.isComplete() && !latBuffer.isActive() && !latDone) {
      if (latOffset < len) {
        if (latOffset + 24 + offset < len) {
          int numerator = readIntLittleEndian(buf, latOffset + 0 + offset);
          int denominator = readIntLittleEndian(buf, latOffset + 4 + offset);
          int numerator2 = readIntLittleEndian(buf, latOffset + 8 + offset);
          int denominator2 = readIntLittleEndian(buf, latOffset + 12 + offset);
          int numerator3 = readIntLittleEndian(buf, latOffset + 16 + offset);
          int denominator3 = readIntLittleEndian(buf, latOffset + 20 + offset);
          metadata.latitude =
              (double) numerator / (double) denominator
                  + (double) numerator2 / (double) (denominator2 * 60.0)
                  + (double) numerator3 / (double) (denominator3 * 3600.0);
          if (Double.isNaN(metadata.latitude) || Double.isInfinite(metadata.latitude)) {
            metadata.latitude = 0.0;
          } else {
            if (latSouth) {
              metadata.latitude = -metadata.latitude;
            }
          }
          latDone = true;
        } else {
          latBuffer.start(24);
          latBuffer.feed(buf, latOffset + offset, offset + len);
        }
      } else {
        latOffset -= len;
      }
    }

    // Same formula, for latitude bytes collected across chunks.
    if (latBuffer.isComplete() && !latDone) {
      int numerator = readIntLittleEndian(latBuffer.getData(), 0);
      int denominator = readIntLittleEndian(latBuffer.getData(), 4);
      int numerator2 = readIntLittleEndian(latBuffer.getData(), 8);
      int denominator2 = readIntLittleEndian(latBuffer.getData(), 12);
      int numerator3 = readIntLittleEndian(latBuffer.getData(), 16);
      int denominator3 = readIntLittleEndian(latBuffer.getData(), 20);
      metadata.latitude =
          (double) numerator / (double) denominator
              + (double) numerator2 / (double) (denominator2 * 60.0)
              + (double) numerator3 / (double) (denominator3 * 3600.0);
      if (Double.isNaN(metadata.latitude) || Double.isInfinite(metadata.latitude)) {
        metadata.latitude = 0.0;
      } else {
        if (latSouth) {
          metadata.latitude = -metadata.latitude;
        }
      }
      latDone = true;
    }

    // Same three-rational decoding as latitude, negated when the west flag is set.
    if (longFound && !longBuffer.isComplete() && !longBuffer.isActive() && !longDone) {
      if (longOffset < len) {
        if (longOffset + 24 + offset < len) {
          int numerator = readIntLittleEndian(buf, longOffset + 0 + offset);
          int denominator = readIntLittleEndian(buf, longOffset + 4 + offset);
          int numerator2 = readIntLittleEndian(buf, longOffset + 8 + offset);
          int denominator2 = readIntLittleEndian(buf, longOffset + 12 + offset);
          int numerator3 = readIntLittleEndian(buf, longOffset + 16 + offset);
          int denominator3 = readIntLittleEndian(buf, longOffset + 20 + offset);
          metadata.longitude =
              (double) numerator / (double) denominator
                  + (double) numerator2 / (double) (denominator2 * 60.0)
                  + (double) numerator3 / (double) (denominator3 * 3600.0);
          if (Double.isNaN(metadata.longitude) || Double.isInfinite(metadata.longitude)) {
            metadata.longitude = 0.0;
          } else {
            if (longWest) {
              metadata.longitude = -metadata.longitude;
            }
          }
          longDone = true;
        } else {
          longBuffer.start(24);
          longBuffer.feed(buf, longOffset + offset, offset + len);
        }
      } else {
        longOffset -= len;
      }
    }

    // Same formula, for longitude bytes collected across chunks.
    if (longBuffer.isComplete() && !longDone) {
      int numerator = readIntLittleEndian(longBuffer.getData(), 0);
      int denominator = readIntLittleEndian(longBuffer.getData(), 4);
      int numerator2 = readIntLittleEndian(longBuffer.getData(), 8);
      int denominator2 = readIntLittleEndian(longBuffer.getData(), 12);
      int numerator3 = readIntLittleEndian(longBuffer.getData(), 16);
      int denominator3 = readIntLittleEndian(longBuffer.getData(), 20);
      metadata.longitude =
          (double) numerator / (double) denominator
              + (double) numerator2 / (double) (denominator2 * 60.0)
              + (double) numerator3 / (double) (denominator3 * 3600.0);
      if (Double.isNaN(metadata.longitude) || Double.isInfinite(metadata.longitude)) {
        metadata.longitude = 0.0;
      } else {
        if (longWest) {
          metadata.longitude = -metadata.longitude;
        }
      }
      longDone = true;
    }

    // Collects a fixed 512-byte window from the XMP position, so a rating placed later in the
    // packet is not seen.
    if (xmpFound && !xmpBuffer.isActive() && !xmpBuffer.isComplete() && !xmpDone) {
      if (xmpOffset < len) {
        xmpBuffer.start(512);
        xmpBuffer.feed(buf, xmpOffset + offset, offset + len);
      } else {
        xmpOffset -= len;
      }
    }

    // "<xmp:Rating>" is 12 characters long, so index + 12 is the first character of the value.
    // Subtracting 48 turns a digit character into its number, e.g. '3' gives 3. In the attribute
    // form, "xmp:Rating=" is 11 characters, so index + 12 skips the quote after '='. Only one
    // digit is read.
    if (xmpBuffer.isComplete() && !xmpDone) {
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
      xmpDone = true;
    }

    // Runs on every call once both values are known, including the call that found them, so
    // thumbStart is relative to the current chunk here.
    if (thumbStartFound && thumbLengthFound) {
      if (len < thumbStart) {
        // The entire buffer is before the thumbnail start. Skip it and
        // decrease start until it reaches 0.
        thumbStart -= len;
      } else if (len - thumbStart >= thumbLength) {
        // The buffer contains the rest of the thumbnail, and possibly
        // data after it, which is ignored.
        try {
          // Writes the remaining thumbLength bytes, which ends the job. finished is set even if
          // the write fails, so no later chunk is processed.
          output.write(buf, thumbStart + offset, thumbLength);
          output.close();
          if (listener != null) listener.onExifInfo(metadata);
        } catch (IOException e) {
          e.printStackTrace();
          closeQuietly();
        }
        finished = true;
        return;
      } else {
        // The buffer contains the start of the thumbnail. Write from the
        // start offset. Decrease thumbLength by the number of bytes written.
        int length = len - thumbStart;
        try {
          output.write(buf, thumbStart + offset, length);
        } catch (IOException e) {
          e.printStackTrace();
          closeQuietly();
          finished = true;
          return;
        }
        thumbLength -= length;
        thumbStart = 0;
      }
    }

    // Added last so every value - streamOffset conversion in this call uses the start of this
    // chunk. The finishing branch returns before this line.
    streamOffset += len;
  }

  @Override
  public int getOffset() {
    return streamOffset;
  }
}
