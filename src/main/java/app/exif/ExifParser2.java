/*
 * Reads a TIFF-structured byte stream chunk by chunk, fills an ExifInfo with orientation, ISO,
 * exposure, aperture, focal length, GPS, size and rating, and copies the embedded JPEG that
 * SubIFD0 points to into the output. Each write call feeds every TagBuffer, then runs fixed steps
 * in order: detect the byte order, read IFD0, follow its pointers to the sub-IFDs, EXIF and GPS
 * directories and XMP, read the values those point to, and copy JPEG bytes last. File offsets
 * become chunk-relative by subtracting bytesConsumed, then shrink by each chunk's length until
 * they land inside a chunk.
 */
package app.exif;

import app.solnevia.BufferAccessor;
import app.logging.Logger;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Instances serve one stream: every flag only moves from false to true and nothing resets them, so
 * a new stream needs a new parser.
 */
public class ExifParser2 implements ImageSink {
  /**
   * Set while scanning the GPS directory; that scan also sets the latitude and longitude offsets,
   * so the sign is already known when those values are computed later.
   */
  private boolean gpsLatSouth = false;
  private boolean gpsLonWest = false;
  private OutputStream output;
  private ExifListener listener;
  /**
   * Scratch arrays backing intBuffer and shortBuffer; each readInt or readShort call overwrites
   * them.
   */
  private byte[] intBytes;
  private ByteBuffer intBuffer;
  private byte[] shortBytes;
  private ByteBuffer shortBuffer;
  /**
   * Chunk-relative start of the embedded JPEG, reduced by each skipped chunk and set to 0 once
   * copying begins; jpegLength is the byte count still to write. Both are -1 until their SubIFD0
   * entries are seen.
   */
  private int jpegStart;
  private int jpegLength;
  private boolean jpegStartFound;
  private boolean jpegFound;
  private boolean metadataHeaderRead;
  /**
   * Position of IFD0's entry count in the first chunk, just past the 8-byte TIFF header, so byte 0
   * of the stream is expected to be that header.
   */
  private int tiffBase;
  private TagBuffer ifd0Buffer;
  private TagBuffer exifBuffer;
  private TagBuffer gpsBuffer;
  private TagBuffer gpsLatBuffer;
  private TagBuffer gpsLonBuffer;
  private TagBuffer apertureBuffer;
  private TagBuffer thumbBuffer;
  private TagBuffer userCommentBuffer;
  private TagBuffer makerNoteBuffer;
  private TagBuffer subIfd0Buffer;
  private TagBuffer subIfd1Buffer;
  private TagBuffer xmpBuffer;

  /**
   * Bytes passed to write before the current call; it grows only at the end of write, so a file
   * offset minus this value is relative to the current chunk.
   */
  private int bytesConsumed;

  /**
   * Stays big endian until the first non-empty chunk is seen; readInt and readShort apply it on
   * each read.
   */
  private ByteOrder byteOrder;
  private boolean byteOrderDetected;
  private ExifInfo info;
  private boolean finished;

  /**
   * Each offset field follows one rule: set to file offset minus bytesConsumed when its tag is
   * read, then reduced by length for every chunk it misses. ifdOffset0 points at the array named
   * by tag 0x014a, whose first 4 bytes give SubIFD0 and next 4 SubIFD1.
   */
  private int ifdOffset0;
  private boolean ifd0Located;
  private int exifOffset;
  private boolean exifLocated;
  private boolean exifParsed;
  private int gpsOffset;
  private boolean gpsLocated;
  private boolean gpsParsed;
  /**
   * thumbOffset, apertureOffset, userCommentOffset and makerNoteOffset point at 8-byte rationals
   * that become exposureTime, fNumber, exposureBias and focalLength; the GPS offsets point at
   * three rationals each.
   */
  private int thumbOffset;
  private boolean thumbFound;
  private boolean exposureDone;
  private int apertureOffset;
  private boolean apertureFound;
  private boolean apertureParsed;
  private int userCommentOffset;
  private boolean hasUserComment;
  private boolean userCommentParsed;
  private int makerNoteOffset;
  private boolean hasMakerNote;
  private boolean makerNoteParsed;
  private int gpsLatOffset;
  private boolean hasGpsLat;
  private boolean gpsLatParsed;
  private int gpsLonOffset;
  private boolean hasGpsLon;
  private boolean gpsLonParsed;
  private int subIfd0Offset;
  private int subIfd1Offset;
  private boolean subIfd0Located;
  private boolean subIfd1Located;
  private int xmpOffset;
  private boolean hasXmp;
  private boolean xmpParsed;
  private boolean subIfd1Read;
  private boolean subIfd1HeightRead;

  /**
   * The listener may be null; this parser closes output after the JPEG is copied or after a failed
   * write.
   */
  public ExifParser2(OutputStream output, ExifListener listener) {
    this.output = output;
    this.listener = listener;

    intBytes = new byte[4];
    intBuffer = ByteBuffer.wrap(intBytes);
    shortBytes = new byte[2];
    shortBuffer = ByteBuffer.wrap(shortBytes);

    jpegStart = -1;
    jpegLength = -1;
    jpegStartFound = false;
    jpegFound = false;
    metadataHeaderRead = false;
    exifLocated = false;
    exifParsed = false;
    tiffBase = 8;

    ifd0Buffer = new TagBuffer();
    exifBuffer = new TagBuffer();
    gpsBuffer = new TagBuffer();
    gpsLatBuffer = new TagBuffer();
    gpsLonBuffer = new TagBuffer();
    apertureBuffer = new TagBuffer();
    thumbBuffer = new TagBuffer();
    userCommentBuffer = new TagBuffer();
    makerNoteBuffer = new TagBuffer();
    subIfd0Buffer = new TagBuffer();
    subIfd1Buffer = new TagBuffer();
    xmpBuffer = new TagBuffer();
    bytesConsumed = 0;

    byteOrder = ByteOrder.BIG_ENDIAN;
    byteOrderDetected = false;

    info = new ExifInfo();
    finished = false;
  }

  /**
   * Returns 0 instead of throwing when fewer than 4 bytes remain from start, so an entry cut off
   * at the end of the data reads as 0.
   */
  private int readInt(byte[] data, int start) {
    if (start < 0 || start > data.length - 4) {
      return 0;
    }
    System.arraycopy(data, start, intBytes, 0, 4);
    ((Buffer) intBuffer).rewind();
    return intBuffer.order(byteOrder).getInt();
  }

  /**
   * Same bounds rule as readInt for 2 bytes; callers mask with 0xffff to treat counts as unsigned.
   */
  private short readShort(byte[] data, int start) {
    if (start < 0 || start > data.length - 2) {
      return 0;
    }
    System.arraycopy(data, start, shortBytes, 0, 2);
    ((Buffer) shortBuffer).rewind();
    return shortBuffer.order(byteOrder).getShort();
  }

  /**
   * Used after a failed write; a failure to close is only printed.
   */
  private void closeOutput() {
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
  public void write(int track, long type, long pts, byte[] bytes, int start, int length) {
    if (finished) {
      return;
    }
    // Continues any buffer started in an earlier call; this runs before the starts below, so a
    // buffer started in this call receives only the slice given at its start.
    ifd0Buffer.feed(bytes, start, start+length);
    exifBuffer.feed(bytes, start, start+length);
    gpsBuffer.feed(bytes, start, start+length);
    gpsLatBuffer.feed(bytes, start, start + length);
    gpsLonBuffer.feed(bytes, start, start + length);
    apertureBuffer.feed(bytes, start, start + length);
    thumbBuffer.feed(bytes, start, start + length);
    userCommentBuffer.feed(bytes, start, start + length);
    makerNoteBuffer.feed(bytes, start, start + length);
    subIfd0Buffer.feed(bytes, start, start + length);
    subIfd1Buffer.feed(bytes, start, start + length);
    xmpBuffer.feed(bytes, start, start + length);
    
    // The TIFF header begins with "MM" (big endian) or "II" (little endian)
    if (!byteOrderDetected && length > 0) {
      if (bytes[start] == 'M') {
        byteOrder = ByteOrder.BIG_ENDIAN;
      }
      if (bytes[start] == 'I') {
        byteOrder = ByteOrder.LITTLE_ENDIAN;
      }
      // Set even when the byte is neither letter, which leaves big endian; only the first
      // non-empty chunk is examined.
      byteOrderDetected = true;
    }

    // Reads the entry count at byte 8 with the byte order just detected and collects 12 bytes per
    // entry: tag (2), type (2), count (4), then a 4-byte value or offset read at i + 8. Example:
    // 10 entries make 120 bytes.
    if (!ifd0Buffer.isComplete() && !ifd0Buffer.isActive()) {
      int numEntries = readShort(bytes, start + tiffBase) & 0xffff;
      int loc = numEntries * 12;
      ifd0Buffer.start(loc);
      ifd0Buffer.feed(bytes, start+tiffBase+2, start+length);
    }

    if (ifd0Buffer.isComplete() && !ifd0Located) {
      for (int i = 0; i < ifd0Buffer.getData().length; i += 12) {
        short tag = readShort(ifd0Buffer.getData(), i);
        int value = readInt(ifd0Buffer.getData(), i + 8);
        if (tag == 0x014a) {
          ifdOffset0 = value - bytesConsumed;
          ifd0Located = true;
        }
        if (tag == (short)0x8769) {
          exifOffset = value - bytesConsumed;
          exifLocated = true;
        }
        if (tag == 0x0112) {
          // A 2-byte value in big-endian order lies in the upper half of the 4-byte field:
          // orientation 6 reads as 0x00060000 = 393216, above 1000, and shifting by 16 gives 6;
          // little endian reads 6 directly.
          info.orientation = value > 1000 ? (value >> 16) : value;
          metadataHeaderRead = true;
        }
        if (tag == (short)0x8825) {
          gpsOffset = value - bytesConsumed;
          gpsLocated = true;
        }
        if (tag == 0x02bc) {
          xmpOffset = value - bytesConsumed;
          hasXmp = true;
        }
      }
    }

    // Needs the array's first 4 bytes to start inside this chunk; otherwise the offset moves down
    // by this chunk's length.
    if (ifd0Located && !subIfd0Located) {
      if (ifdOffset0 >= 0 && ifdOffset0 < length) {
        subIfd0Offset = readInt(bytes, start + ifdOffset0) - bytesConsumed;
        subIfd0Located = true;
      } else {
        ifdOffset0 -= length;
      }
    }

    // Runs once SubIFD0 is known and requires all 8 bytes of the array in this chunk.
    if (ifd0Located && !subIfd1Located && subIfd0Located) {
      if (ifdOffset0 + 4 >= 0 && ifdOffset0 + 8 <= length) {
        subIfd1Offset = readInt(bytes, start + ifdOffset0 + 4) - bytesConsumed;
        subIfd1Located = true;
      } else {
        ifdOffset0 -= length;
      }
    }

    // The 2-byte entry count is read straight from this chunk once the offset lands in it; the
    // entries themselves may span later chunks.
    if (subIfd0Located && !subIfd0Buffer.isComplete() && !subIfd0Buffer.isActive()) {
      if (subIfd0Offset >= 0 && subIfd0Offset < length) {
        int numEntries = readShort(bytes, start + subIfd0Offset) & 0xffff;
        int loc = numEntries * 12;
        subIfd0Buffer.start(loc);
        subIfd0Buffer.feed(bytes, start+subIfd0Offset+2, start+length);
      } else {
        subIfd0Offset -= length;
      }
    }

    // Repeats on later calls until a 0x0201 entry is seen. 0x0201 gives the JPEG start as a file
    // offset and 0x0202 its length, which is used unchanged.
    if (subIfd0Buffer.isComplete() && !jpegStartFound) {
      Logger.log("subifd0");
      for (int i = 0; i < subIfd0Buffer.getData().length; i += 12) {
        short tag = readShort(subIfd0Buffer.getData(), i);
        int value = readInt(subIfd0Buffer.getData(), i + 8);
        Logger.log("tag: " + BufferAccessor.formatInt(tag) + " value: " + value);
        if (tag == 0x0201) {
          jpegStart = value - bytesConsumed;
          jpegStartFound = true;
        }
        if (tag == 0x0202) {
          jpegLength = value;
          jpegFound = true;
        }
      }
    }

    if (subIfd1Located && !subIfd1Buffer.isComplete() && !subIfd1Buffer.isActive()) {
      if (subIfd1Offset >= 0 && subIfd1Offset < length) {
        int numEntries = readShort(bytes, start + subIfd1Offset) & 0xffff;
        int loc = numEntries * 12;
        subIfd1Buffer.start(loc);
        subIfd1Buffer.feed(bytes, start+subIfd1Offset+2, start+length);
      } else {
        subIfd1Offset -= length;
      }
    }

    // Repeats on later calls until a 0x0100 entry sets subIfd1Read; width and height take the raw
    // 4-byte value field.
    if (subIfd1Buffer.isComplete() && !subIfd1Read) {
      Logger.log("subifd1");
      for (int i = 0; i < subIfd1Buffer.getData().length; i += 12) {
        short tag = readShort(subIfd1Buffer.getData(), i);
        int value = readInt(subIfd1Buffer.getData(), i + 8);
        Logger.log("tag: " + BufferAccessor.formatInt(tag) + " value: " + value);
        if (tag == 0x0100) {
          info.width = value;
          subIfd1Read = true;
        }
        if (tag == 0x0101) {
          info.height = value;
          subIfd1HeightRead = true;
        }
      }
    }

    if (exifLocated && !exifBuffer.isComplete() && !exifBuffer.isActive()) {
      if (exifOffset >= 0 && exifOffset < length) {
        int numEntries = readShort(bytes, exifOffset + start) & 0xffff;
        int loc = numEntries * 12;
        exifBuffer.start(loc);
        exifBuffer.feed(bytes, exifOffset+2+start, start+length);
      } else {
        // Example: pointer 2000 seen in a first 1024-byte chunk stays 2000, becomes 976 here, and
        // in the next 1024-byte chunk 976 < 1024, so the count is read at stream byte 2000.
        exifOffset -= length;
      }
    }

    if (exifBuffer.isComplete() && !exifParsed) {
      Logger.log("exif");
      for (int i = 0; i < exifBuffer.getData().length; i += 12) {
        short tag = readShort(exifBuffer.getData(), i);
        int value = readInt(exifBuffer.getData(), i + 8);
        Logger.log("tag: " + BufferAccessor.formatInt(tag) + " value: " + value);
        if (tag == (short)0x8827) {
          // Same upper-half rule as orientation: ISO 200 in big endian reads as 13107200, above
          // 2<<15 = 65536, and shifting by 16 gives 200.
          info.iso = value > (2<<15) ? (value >> 16) : value;
        }
        if (tag == (short)0x8832) {
          // Replaces iso only while the value held so far is below 50, including 0 when no 0x8827
          // entry has been read.
          if (info.iso < 50)
            info.iso = value;
        }
        if (tag == (short)0x920a) {
          // These four value fields are offsets to rationals read by the steps below.
          hasMakerNote = true;
          makerNoteOffset = value - bytesConsumed;
        }
        if (tag == (short)0x9204) {
          hasUserComment = true;
          userCommentOffset = value - bytesConsumed;
        }
        if (tag == (short)0x829d) {
          apertureFound = true;
          apertureOffset = value - bytesConsumed;
        }
        if (tag == (short)0x829a) {
          thumbFound = true;
          thumbOffset = value - bytesConsumed;
        }
      }
      // Set after one pass whether or not any tag matched, unlike the SubIFD scans.
      exifParsed = true;
    }

    if (gpsLocated && !gpsBuffer.isComplete() && !gpsBuffer.isActive()) {
      if (gpsOffset >= 0 && gpsOffset < length) {
        int numEntries = readShort(bytes, gpsOffset+start) & 0xffff;
        int loc = numEntries * 12;
        gpsBuffer.start(loc);
        gpsBuffer.feed(bytes, gpsOffset+2+start, start+length);
      } else {
        gpsOffset -= length;
      }
    }

    if (gpsBuffer.isComplete() && !gpsParsed) {
      for (int i = 0; i < gpsBuffer.getData().length; i += 12) {
        short tag = readShort(gpsBuffer.getData(), i);
        int value = readInt(gpsBuffer.getData(), i + 8);
        
        if (tag == 0x02) {
          gpsLatOffset = value - bytesConsumed;
          hasGpsLat = true;
        }
        if (tag == 0x04) {
          gpsLonOffset = value - bytesConsumed;
          hasGpsLon = true;
        }
        // The reference is the first ASCII byte of the value field, in either byte order.
        if (tag == 0x01 && gpsBuffer.getData()[i + 8] == 'S') {
          gpsLatSouth = true;
        }
        if (tag == 0x03 && gpsBuffer.getData()[i + 8] == 'W') {
          gpsLonWest = true;
        }
      }
      gpsParsed = true;
    }

    // Reads numerator then denominator directly when the start + 8 check against length passes;
    // otherwise starts an 8-byte buffer at the offset for later chunks to complete. exposureBias,
    // fNumber and focalLength follow the same two-step shape.
    if (thumbFound && !thumbBuffer.isComplete() && !thumbBuffer.isActive() && !exposureDone) {
      if (thumbOffset >= 0 && thumbOffset < length) {
        if (thumbOffset + 8 + start < length) {
          int dividend = readInt(bytes, thumbOffset + 0 + start);
          int divisor = readInt(bytes, thumbOffset + 4 + start);
          // Example: 1/250 gives 0.004; a zero divisor gives Infinity or NaN, stored as is.
          info.exposureTime = ((double)dividend / (double)divisor);
          exposureDone = true;
        } else {
          thumbBuffer.start(8);
          thumbBuffer.feed(bytes, thumbOffset+start, start+length);
        }
      } else {
        thumbOffset -= length;
      }
    }

    // Finishes the value when its 8 bytes spanned chunks.
    if (thumbBuffer.isComplete() && !exposureDone) {
      int dividend = readInt(thumbBuffer.getData(), 0);
      int divisor = readInt(thumbBuffer.getData(), 4);
      info.exposureTime = ((double)dividend / (double)divisor);
      exposureDone = true;
    }

    if (hasUserComment && !userCommentBuffer.isComplete() && !userCommentBuffer.isActive() && !userCommentParsed) {
      if (userCommentOffset >= 0 && userCommentOffset < length) {
        if (userCommentOffset + 8 + start < length) {
          int dividend = readInt(bytes, userCommentOffset + 0 + start);
          int divisor = readInt(bytes, userCommentOffset + 4 + start);
          info.exposureBias = ((double)dividend / (double)divisor);
          userCommentParsed = true;
        } else {
          userCommentBuffer.start(8);
          userCommentBuffer.feed(bytes, userCommentOffset+start, start+length);
        }
      } else {
        userCommentOffset -= length;
      }
    }

    if (userCommentBuffer.isComplete() && !userCommentParsed) {
      int dividend = readInt(userCommentBuffer.getData(), 0);
      int divisor = readInt(userCommentBuffer.getData(), 4);
      info.exposureBias = ((double)dividend / (double)divisor);
      userCommentParsed = true;
    }

    if (apertureFound && !apertureBuffer.isComplete() && !apertureBuffer.isActive() && !apertureParsed) {
      if (apertureOffset >= 0 && apertureOffset < length) {
        if (apertureOffset + 8 + start < length) {
          int dividend = readInt(bytes, apertureOffset + 0 + start);
          int divisor = readInt(bytes, apertureOffset + 4 + start);
          info.fNumber = ((double)dividend / (double)divisor);
          apertureParsed = true;
        } else {
          apertureBuffer.start(8);
          apertureBuffer.feed(bytes, apertureOffset+start, start+length);
        }
      } else {
        apertureOffset -= length;
      }
    }

    if (apertureBuffer.isComplete() && !apertureParsed) {
      int dividend = readInt(apertureBuffer.getData(), 0);
      int divisor = readInt(apertureBuffer.getData(), 4);
      info.fNumber = ((double)dividend / (double)divisor);
      apertureParsed = true;
    }

    if (hasMakerNote && !makerNoteBuffer.isComplete() && !makerNoteBuffer.isActive() && !makerNoteParsed) {
      if (makerNoteOffset >= 0 && makerNoteOffset < length) {
        if (makerNoteOffset + 8 + start < length) {
          int dividend = readInt(bytes, makerNoteOffset + 0 + start);
          int divisor = readInt(bytes, makerNoteOffset + 4 + start);
          info.focalLength = ((double)dividend / (double)divisor);
          makerNoteParsed = true;
        } else {
          makerNoteBuffer.start(8);
          makerNoteBuffer.feed(bytes, makerNoteOffset+start, start+length);
        }
      } else {
        makerNoteOffset -= length;
      }
    }

    if (makerNoteBuffer.isComplete() && !makerNoteParsed) {
      int dividend = readInt(makerNoteBuffer.getData(), 0);
      int divisor = readInt(makerNoteBuffer.getData(), 4);
      info.focalLength = ((double)dividend / (double)divisor);
      makerNoteParsed = true;
    }

    // Latitude needs 24 bytes, so the direct read and the buffer both use 24.
    if (hasGpsLat && !gpsLatBuffer.isComplete() && !gpsLatBuffer.isActive() && !gpsLatParsed) {
      if (gpsLatOffset >= 0 && gpsLatOffset < length) {
        if (gpsLatOffset + 24 + start < length) {
          int dividend1 = readInt(bytes, gpsLatOffset + 0 + start);
          int divisor1 = readInt(bytes, gpsLatOffset + 4 + start);
          int dividend2 = readInt(bytes, gpsLatOffset + 8 + start);
          int divisor2 = readInt(bytes, gpsLatOffset + 12 + start);
          int dividend3 = readInt(bytes, gpsLatOffset + 16 + start);
          int divisor3 = readInt(bytes, gpsLatOffset + 20 + start);

          // degrees, minutes and seconds as three rationals
          info.latitude = ((double)dividend1 / (double)divisor1) +
            ((double)dividend2 / (60.0 * (double)divisor2)) +
            ((double)dividend3 / (3600.0 * (double)divisor3));
          // Example: 37/1, 46/1 and 3000/100 give 37 + 46/60 + 30/3600 = 37.775. A zero divisor
          // makes the sum NaN or infinite, which becomes 0.0 and is not negated.
          if (Double.isNaN(info.latitude) || Double.isInfinite(info.latitude)) {
            info.latitude = 0.0;
          } else if (gpsLatSouth) {
            info.latitude = -info.latitude;
          }

          gpsLatParsed = true;
        } else {
          gpsLatBuffer.start(24);
          gpsLatBuffer.feed(bytes, gpsLatOffset+start, start + length);
        }
      } else {
        gpsLatOffset -= length;
      }
    }

    // Same calculation from the buffered 24 bytes when the rationals spanned chunks.
    if (gpsLatBuffer.isComplete() && !gpsLatParsed) {
      int dividend1 = readInt(gpsLatBuffer.getData(), 0);
      int divisor1 = readInt(gpsLatBuffer.getData(), 4);
      int dividend2 = readInt(gpsLatBuffer.getData(), 8);
      int divisor2 = readInt(gpsLatBuffer.getData(), 12);
      int dividend3 = readInt(gpsLatBuffer.getData(), 16);
      int divisor3 = readInt(gpsLatBuffer.getData(), 20);

      info.latitude = ((double)dividend1 / (double)divisor1) +
        ((double)dividend2 / (60.0 * (double)divisor2)) +
        ((double)dividend3 / (3600.0 * (double)divisor3));
      if (Double.isNaN(info.latitude) || Double.isInfinite(info.latitude)) {
        info.latitude = 0.0;
      } else if (gpsLatSouth) {
        info.latitude = -info.latitude;
      }

      gpsLatParsed = true;
    }

    // Mirrors the latitude steps, negating for a west reference.
    if (hasGpsLon && !gpsLonBuffer.isComplete() && !gpsLonBuffer.isActive() && !gpsLonParsed) {
      if (gpsLonOffset >= 0 && gpsLonOffset < length) {
        if (gpsLonOffset + 24 + start < length) {
          int dividend1 = readInt(bytes, gpsLonOffset + 0 + start);
          int divisor1 = readInt(bytes, gpsLonOffset + 4 + start);
          int dividend2 = readInt(bytes, gpsLonOffset + 8 + start);
          int divisor2 = readInt(bytes, gpsLonOffset + 12 + start);
          int dividend3 = readInt(bytes, gpsLonOffset + 16 + start);
          int divisor3 = readInt(bytes, gpsLonOffset + 20 + start);

          info.longitude = ((double)dividend1 / (double)divisor1) +
            ((double)dividend2 / (60.0 * (double)divisor2)) +
            ((double)dividend3 / (3600.0 * (double)divisor3));
          if (Double.isNaN(info.longitude) || Double.isInfinite(info.longitude)) {
            info.longitude = 0.0;
          } else if (gpsLonWest) {
            info.longitude = -info.longitude;
          }

          gpsLonParsed = true;
        } else {
          gpsLonBuffer.start(24);
          gpsLonBuffer.feed(bytes, gpsLonOffset+start, start + length);
        }
      } else {
        gpsLonOffset -= length;
      }
    }

    if (gpsLonBuffer.isComplete() && !gpsLonParsed) {
      int dividend1 = readInt(gpsLonBuffer.getData(), 0);
      int divisor1 = readInt(gpsLonBuffer.getData(), 4);
      int dividend2 = readInt(gpsLonBuffer.getData(), 8);
      int divisor2 = readInt(gpsLonBuffer.getData(), 12);
      int dividend3 = readInt(gpsLonBuffer.getData(), 16);
      int divisor3 = readInt(gpsLonBuffer.getData(), 20);

      info.longitude = ((double)dividend1 / (double)divisor1) +
        ((double)dividend2 / (60.0 * (double)divisor2)) +
        ((double)dividend3 / (3600.0 * (double)divisor3));
      if (Double.isNaN(info.longitude) || Double.isInfinite(info.longitude)) {
        info.longitude = 0.0;
      } else if (gpsLonWest) {
        info.longitude = -info.longitude;
      }

      gpsLonParsed = true;
    }

    if (hasXmp && !xmpBuffer.isComplete() && !xmpBuffer.isActive() && !xmpParsed) {
      if (xmpOffset >= 0 && xmpOffset < length) {
        // Collects a fixed 512 bytes from the XMP offset, so a rating beyond them is not seen.
        xmpBuffer.start(512);
        xmpBuffer.feed(bytes, xmpOffset+start, start + length);
      } else {
        xmpOffset -= length;
      }
    }

    if (xmpBuffer.isComplete() && !xmpParsed) {
      String xml = new String(xmpBuffer.getData());
      // Example: in "<xmp:Rating>4" the tag is 12 characters, so the digit is at offset + 12 and
      // '4' - '0' gives 4; only one character is read.
      int offset = xml.indexOf("<xmp:Rating>");
      // A match at index 0 counts as no match and falls through to the attribute form.
      if (offset > 0) {
        if (offset + 12 < xml.length())
          info.rating = xml.charAt(offset+12) - '0';
      } else {
        // 11 is the length of "xmp:Rating=", which is followed by the opening quote.
        offset = xml.indexOf("xmp:Rating=");
        if (offset > 0 && offset + 12 < xml.length()) {
          info.rating = xml.charAt(offset+12) - '0';
        }
      }
      xmpParsed = true;
    }

    // Copy the embedded JPEG to the output, possibly across several chunks
    if (jpegStartFound && jpegFound && jpegStart >= 0 && jpegLength >= 0) {
      // The whole chunk lies before the JPEG, so it is only skipped.
      if (length < jpegStart) {
        jpegStart -= length;
      } else if (length - jpegStart >= jpegLength) {
        // Closes the output before calling the listener; if write or close throws, the listener is
        // not called, but finished is set either way so later calls return at once.
        try {
          output.write(bytes, start+jpegStart, jpegLength);
          output.close();
          if (listener != null)
            listener.onExifInfo(info);
        } catch (IOException e) {
          e.printStackTrace();
          closeOutput();
        }
        finished = true;
        jpegStart = 0;
      } else {
        // Example: jpegStart 100 and jpegLength 5000 with 4096-byte chunks writes 3996 here,
        // leaving 1004; the next chunk meets 4096 >= 1004, writes 1004 and finishes. jpegStart 0
        // makes it copy from its first byte.
        int bytesWritten = length - jpegStart;
        try {
          output.write(bytes, start+jpegStart, bytesWritten);
        } catch (IOException e) {
          e.printStackTrace();
          closeOutput();
          finished = true;
        }
        jpegLength -= bytesWritten;
        jpegStart = 0;
      }
    }

    // Added after every step, so offsets computed in this call stay relative to this chunk; the
    // finishing call still counts its chunk.
    bytesConsumed += length;
  }

  /**
   * Stops growing once finished, since later writes return before counting.
   */
  @Override
  public int getOffset() {
    return bytesConsumed;
  }
}
