/*
 * Parses EXIF metadata laid out as TIFF directories from a stream delivered in chunks through
 * write, fills an ExifInfo, and copies the JPEG region named by the JPEG offset and length tags to
 * the output stream. Each call first feeds the chunk to every collecting TagBuffer, then reads
 * IFD0, which yields pointers to the sub-IFD, EXIF IFD, GPS IFD, XMP block and JPEG region; those
 * directories in turn yield pointers to rationals and coordinates. Every pointer is turned into an
 * offset within the current chunk by subtracting position, then shrinks by each chunk's length
 * until it falls inside one, and anything crossing a chunk boundary is gathered in its TagBuffer.
 * Once the last JPEG byte is written the output is closed, the listener gets exifInfo and finished
 * stops all further parsing.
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
 * Each item below uses a group of fields: a has flag once its pointer is known, the offset itself,
 * a done flag once its value is read, and a TagBuffer for when the item crosses a chunk boundary.
 */
public class ExifStreamParser implements ImageSink {

  private ExifInfo exifInfo;

  private ByteOrder byteOrder;
  private boolean byteOrderSet;

  private boolean exifDone;
  private boolean hasExifIfd;
  private boolean ifd0Done;

  private boolean hasJpegOffset;
  /**
   * Starts at -1 and, once set, counts from the start of the current chunk; the JPEG copy runs
   * only while it is non-negative.
   */
  private int jpegOffset;

  private boolean hasJpegLength;
  private int jpegLength;

  private OutputStream output;
  private ExifListener listener;

  /**
   * Scratch arrays wrapped by intBuffer and shortBuffer, reused by every read so no buffer is
   * allocated per value.
   */
  private byte[] intBytes;
  private ByteBuffer intBuffer;

  private byte[] shortBytes;
  private ByteBuffer shortBuffer;

  /**
   * IFD0's 16-bit entry count is read at this fixed byte of the first chunk, with its 12-byte
   * entries right after it.
   */
  private int ifdEntryOffset;
  private int exifIfdOffset;

  private boolean hasLat;
  private int latOffset;
  private boolean latDone;

  private boolean hasLon;
  private int lonOffset;
  private boolean lonNegative = false;
  private boolean latNegative = false;
  private boolean lonDone;
  /**
   * Total length of all earlier chunks; a pointer minus this gives its offset within the chunk
   * being parsed.
   */
  private int position;

  private boolean hasGpsIfd;
  private int gpsIfdOffset;
  private boolean gpsDone;

  private boolean hasExposure;
  private int exposureOffset;
  private boolean exposureDone;

  private boolean hasAperture;
  private int apertureOffset;
  private boolean apertureDone;

  private boolean hasFocal;
  private int focalOffset;
  private boolean focalDone;

  private boolean hasIso;
  private int isoOffset;
  private boolean isoDone;

  private boolean hasSubIfd;
  private boolean hasSubIfdOffset;
  private int subIfdOffset;

  private boolean hasXmp;
  private int xmpOffset;
  private boolean xmpDone;

  private TagBuffer ifd0Buffer;
  private TagBuffer exifBuffer;
  private TagBuffer gpsBuffer;

  private boolean finished;

  private TagBuffer subIfdBuffer;
  private TagBuffer latBuffer;
  private TagBuffer lonBuffer;
  private TagBuffer apertureBuffer;
  private TagBuffer exposureBuffer;
  private TagBuffer focalBuffer;
  private TagBuffer isoBuffer;
  private TagBuffer xmpBuffer;

  public ExifStreamParser(OutputStream outputStream, ExifListener listener) {
    this.output = outputStream;
    this.listener = listener;
    intBytes = new byte[4];
    intBuffer = ByteBuffer.wrap(intBytes);
    shortBytes = new byte[2];
    shortBuffer = ByteBuffer.wrap(shortBytes);
    jpegOffset = -1;
    jpegLength = -1;
    hasJpegOffset = false;
    hasJpegLength = false;
    hasExifIfd = false;
    exifDone = false;
    ifdEntryOffset = 8;
    position = 0;
    byteOrder = ByteOrder.BIG_ENDIAN;
    byteOrderSet = false;

    ifd0Buffer = new TagBuffer();
    exifBuffer = new TagBuffer();
    gpsBuffer = new TagBuffer();

    subIfdBuffer = new TagBuffer();
    latBuffer = new TagBuffer();
    lonBuffer = new TagBuffer();
    apertureBuffer = new TagBuffer();
    exposureBuffer = new TagBuffer();
    focalBuffer = new TagBuffer();
    isoBuffer = new TagBuffer();
    xmpBuffer = new TagBuffer();

    exifInfo = new ExifInfo();

    finished = false;
  }

  @Override
  public boolean isFinished() {
    return finished;
  }

  /**
   * Reads a 4-byte int at offset in byteOrder; an offset leaving fewer than 4 bytes in the array
   * returns 0 instead of throwing, so a truncated entry reads as 0.
   */
  private int readInt(byte[] bytes, int offset) {
    if (offset < 0 || offset > bytes.length - 4) {
      return 0;
    }
    System.arraycopy(bytes, offset, intBytes, 0, 4);
    ((Buffer) intBuffer).rewind();
    return intBuffer.order(byteOrder).getInt();
  }

  /**
   * Same as readInt for two bytes; callers mask with 0xFFFF where a count is needed, since a count
   * of 32768 or more would otherwise come out negative.
   */
  private short readShort(byte[] bytes, int offset) {
    if (offset < 0 || offset > bytes.length - 2) {
      return 0;
    }
    System.arraycopy(bytes, offset, shortBytes, 0, 2);
    ((Buffer) shortBuffer).rewind();
    return shortBuffer.order(byteOrder).getShort();
  }

  /**
   * endIndex is used as the chunk's length: data runs from bytes[offset] to bytes[offset +
   * endIndex] and position advances by endIndex. The steps run in a fixed order because later ones
   * use offsets and flags set by earlier ones in the same call.
   */
  @Override
  public void write(int streamId, long frames, long pts, byte[] bytes, int offset,
      int endIndex) {
    if (finished)
      return;
    // Buffers already collecting get the new chunk first; feed ignores inactive or complete
    // buffers, and a buffer started later in this call feeds itself from its own start offset, so
    // no bytes are copied twice.
    ifd0Buffer.feed(bytes, offset, offset + endIndex);
    subIfdBuffer.feed(bytes, offset, offset + endIndex);
    exifBuffer.feed(bytes, offset, offset + endIndex);
    gpsBuffer.feed(bytes, offset, offset + endIndex);
    latBuffer.feed(bytes, offset, offset + endIndex);
    lonBuffer.feed(bytes, offset, offset + endIndex);
    apertureBuffer.feed(bytes, offset, offset + endIndex);
    exposureBuffer.feed(bytes, offset, offset + endIndex);
    focalBuffer.feed(bytes, offset, offset + endIndex);
    isoBuffer.feed(bytes, offset, offset + endIndex);
    xmpBuffer.feed(bytes, offset, offset + endIndex);

    // Only the first byte of the first chunk decides the order: 77 gives big-endian, 73
    // little-endian, anything else keeps the default. This must come before every read below.
    if (!byteOrderSet) {
      if (bytes[offset] == 77) {
        byteOrder = ByteOrder.BIG_ENDIAN;
      }
      if (bytes[offset] == 73) {
        byteOrder = ByteOrder.LITTLE_ENDIAN;
      }
      byteOrderSet = true;
    }

    // Runs on the first chunk only: the count at byte 8 sizes the buffer at 12 bytes per entry,
    // e.g. 10 entries start a 120-byte buffer fed from byte 10, with later chunks supplying the
    // rest.
    if (!ifd0Buffer.isComplete() && !ifd0Buffer.isActive()) {
      int len = readShort(bytes, offset + ifdEntryOffset) & 0xFFFF;
      ifd0Buffer.start(len * 12);
      ifd0Buffer.feed(bytes, offset + ifdEntryOffset + 2, offset + endIndex);
    }

    if (ifd0Buffer.isComplete() && !ifd0Done) {
      Logger.log("ifd0");
      // read directory
      int index = 0;
      // Each entry has its tag as a signed short at its start and its value as an int 8 bytes in;
      // tags of 0x8000 and up read as negative shorts, hence the negative literals.
      while (index < ifd0Buffer.getData().length) {
        short tag = readShort(ifd0Buffer.getData(), index);
        int value = readInt(ifd0Buffer.getData(), index + 8);
        Logger.log("tag: " + BufferAccessor.formatInt(tag) + " value: " + value);
        if (tag == 0x014a) {
          // On the first chunk position is 0, so the offset equals the pointer.
          subIfdOffset = value - position;
          hasSubIfdOffset = true;
        }
        if (tag == -30871) {
          exifIfdOffset = value - position;
          hasExifIfd = true;
        }
        if (tag == 0x0112) {
          // A 16-bit value in the 4-byte slot reads under big-endian order as an int shifted up 16
          // bits; e.g. 6 reads as 393216, which is over 1000, and shifting back gives 6, while
          // little-endian reads 6 directly.
          exifInfo.orientation = value > 1000 ? (value >> 16) : value;
        }
        if (tag == -0x77DB) {
          gpsIfdOffset = value - position;
          hasGpsIfd = true;
        }
        if (tag == 0x0201) { // JPEG Offset
          jpegOffset = value - position;
          hasJpegOffset = true;
        }
        if (tag == 0x0202) { // JPEG Length
          jpegLength = value;
          hasJpegLength = true;
        }
        if (tag == 0x02bc) {
          xmpOffset = value - position;
          hasXmp = true;
        }
        index += 12;
      }
      ifd0Done = true;
    }

    // Collection starts only in a chunk containing the offset; otherwise the offset drops by this
    // chunk's length. E.g. pointer 2000 with 1024-byte chunks becomes 976 after the first chunk
    // and is read 976 bytes into the second.
    if (hasSubIfdOffset && !subIfdBuffer.isComplete() && !subIfdBuffer.isActive()) {
      if (subIfdOffset < endIndex) {
        int len = readShort(bytes, offset + subIfdOffset) & 0xFFFF;
        subIfdBuffer.start(len * 12);
        subIfdBuffer.feed(bytes, offset + subIfdOffset + 2, offset + endIndex);
      } else {
        subIfdOffset -= endIndex;
      }
    }

    // Parsed after IFD0, so its JPEG tags, when present, replace the values IFD0 gave.
    if (subIfdBuffer.isComplete() && !hasSubIfd) {
      Logger.log("subifd0");
      // read directory
      int index = 0;
      while (index < subIfdBuffer.getData().length) {
        short tag = readShort(subIfdBuffer.getData(), index);
        int value = readInt(subIfdBuffer.getData(), index + 8);
        Logger.log("tag: " + BufferAccessor.formatInt(tag) + " value: " + value);
        if (tag == 0x0201) { // JPEG Offset
          jpegOffset = value - position;
          hasJpegOffset = true;
        }
        if (tag == 0x0202) { // JPEG Length
          jpegLength = value;
          hasJpegLength = true;
        }
        if (tag == 0x0100) {
          exifInfo.width = value;
        }
        if (tag == 0x0101) {
          exifInfo.height = value;
        }
        index += 12;
      }
      hasSubIfd = true;
    }

    // Located the same way as the sub-IFD: started in the chunk that contains it, otherwise
    // shifted down by each chunk's length.
    if (hasExifIfd && !exifBuffer.isComplete() && !exifBuffer.isActive()) {
      if (exifIfdOffset < endIndex) {
        int len = readShort(bytes, offset + exifIfdOffset) & 0xFFFF;
        exifBuffer.start(len * 12);
        exifBuffer.feed(bytes, offset + exifIfdOffset + 2, offset + endIndex);
      } else {
        exifIfdOffset -= endIndex;
      }
    }

    if (exifBuffer.isComplete() && !exifDone) {
      Logger.log("exif");
      // read directory
      int index = 0;
      while (index < exifBuffer.getData().length) {
        short tag = readShort(exifBuffer.getData(), index);
        int value = readInt(exifBuffer.getData(), index + 8);
        Logger.log("tag: " + BufferAccessor.formatInt(tag) + " value: " + value);
        if (tag == -0x77D9) { // Exif tag ISO
          // 2<<15 is 65536; a larger value is taken as a 16-bit count in the upper half under
          // big-endian order, e.g. 26214400 >> 16 gives 400.
          exifInfo.iso = value > (2<<15) ? (value >> 16) : value;
        }
        if (tag == -0x77CE) { // fallback ISO value
          // This value is kept only if iso is still below 50 when its entry is reached, while the
          // tag above overwrites iso in any case.
          if (exifInfo.iso < 50) {
            exifInfo.iso = value;
          }
        }

        // These entries hold pointers to 8-byte rationals, so only offsets are kept here; the
        // values are read below once their chunk arrives.
        if (tag == -0x7D66) {
          hasExposure = true;
          exposureOffset = value - position;
        }

        if (tag == -0x7D63) {
          hasAperture = true;
          apertureOffset = value - position;
        }

        if (tag == -0x6DFC) {
          hasFocal = true;
          focalOffset = value - position;
        }

        if (tag == -0x6DF6) {
          hasIso = true;
          isoOffset = value - position;
        }

        if (tag == 0x02bc) {
          xmpOffset = value - position;
          hasXmp = true;
        }

        index += 12;
      }
      exifDone = true;
    }

    if (hasGpsIfd && !gpsBuffer.isComplete() && !gpsBuffer.isActive()) {
      if (gpsIfdOffset < endIndex) {
        int len = readShort(bytes, offset + gpsIfdOffset) & 0xFFFF;
        gpsBuffer.start(len * 12);
        gpsBuffer.feed(bytes, offset + gpsIfdOffset + 2, offset + endIndex);
      } else {
        gpsIfdOffset -= endIndex;
      }
    }

    // GPS entries give pointers to the latitude and longitude rationals (tags 2 and 4), and in
    // tags 1 and 3 an ASCII value held inline in the value slot, so its first byte is checked
    // directly in either byte order.
    if (gpsBuffer.isComplete() && !gpsDone) {
      // read directory
      int index = 0;
      while (index < gpsBuffer.getData().length) {
        short tag = readShort(gpsBuffer.getData(), index);
        int value = readInt(gpsBuffer.getData(), index + 8);
        if (tag == 0x02) {
          latOffset = value - position;
          hasLat = true;
        }
        if (tag == 0x04) {
          lonOffset = value - position;
          hasLon = true;
        }
        if (tag == 1) {
          if (gpsBuffer.getData()[index + 8] == 83) { // first ASCII byte, either byte order
            // The sign flags are set while this directory is parsed, before any coordinate is
            // computed below, so the sign is known when it is applied.
            latNegative = true;
          }
        }
        if (tag == 3) {
          if (gpsBuffer.getData()[index + 8] == 87) {
            lonNegative = true;
          }
        }
        index += 12;
      }
      gpsDone = true;
    }

    // Each rational is two 4-byte ints, numerator then denominator, read in byteOrder.
    int rationalLength = 8; // 2 * long int
    // A rational fully inside this chunk is read directly; one crossing the chunk's end is
    // collected in exposureBuffer and finished below; one past the chunk has its offset shifted
    // down for the next chunk.
    if (hasExposure && !exposureBuffer.isComplete() && !exposureBuffer.isActive() && !exposureDone) {
      if (exposureOffset < endIndex) {
        if (exposureOffset + rationalLength + offset < endIndex) {
          int num = readInt(bytes, exposureOffset + offset);
          int denom = readInt(bytes, exposureOffset + 4 + offset);
          // Dividing as doubles makes a zero denominator give infinity or NaN rather than an
          // exception; e.g. 1/250 gives 0.004.
          double d = (double) num / denom;
          exifInfo.exposureTime = d;
          exposureDone = true;
        } else {
          exposureBuffer.start(rationalLength);
          exposureBuffer.feed(bytes, exposureOffset + offset, offset + endIndex);
        }
      } else {
        exposureOffset -= endIndex;
      }
    }

    // Finishes a rational split over chunks, with the same result as the direct read.
    if (exposureBuffer.isComplete() && !exposureDone) {
      // read exposure
      int num = readInt(exposureBuffer.getData(), 0);
      int denom = readInt(exposureBuffer.getData(), 4);
      double d = (double) num / denom;
      exifInfo.exposureTime = d;
      exposureDone = true;
    }

    if (hasAperture && !apertureBuffer.isComplete() && !apertureBuffer.isActive() && !apertureDone) {
      if (apertureOffset < endIndex) {
        if (apertureOffset + rationalLength + offset < endIndex) {
          int num = readInt(bytes, apertureOffset + offset);
          int denom = readInt(bytes, apertureOffset + 4 + offset);
          double d = (double) num / denom;
          exifInfo.fNumber = d;
          apertureDone = true;
        } else {
          apertureBuffer.start(rationalLength);
          apertureBuffer.feed(bytes, apertureOffset + offset, offset + endIndex);
        }
      } else {
        apertureOffset -= endIndex;
      }
    }

    if (apertureBuffer.isComplete() && !apertureDone) {
      // read aperture
      int num = readInt(apertureBuffer.getData(), 0);
      int denom = readInt(apertureBuffer.getData(), 4);
      double d = (double) num / denom;
      exifInfo.fNumber = d;
      apertureDone = true;
    }

    if (hasFocal && !focalBuffer.isComplete() && !focalBuffer.isActive() && !focalDone) {
      if (focalOffset < endIndex) {
        if (focalOffset + rationalLength + offset < endIndex) {
          int num = readInt(bytes, focalOffset + offset);
          int denom = readInt(bytes, focalOffset + 4 + offset);
          double d = (double) num / denom;
          // The rational at focalOffset is stored as exifInfo.exposureBias.
          exifInfo.exposureBias = d;
          focalDone = true;
        } else {
          focalBuffer.start(rationalLength);
          focalBuffer.feed(bytes, focalOffset + offset, offset + endIndex);
        }
      } else {
        focalOffset -= endIndex;
      }
    }

    if (focalBuffer.isComplete() && !focalDone) {
      // read exposure bias
      int num = readInt(focalBuffer.getData(), 0);
      int denom = readInt(focalBuffer.getData(), 4);
      double d = (double) num / denom;
      exifInfo.exposureBias = d;
      focalDone = true;
    }

    if (hasIso && !isoBuffer.isComplete() && !isoBuffer.isActive() && !isoDone) {
      if (isoOffset < endIndex) {
        if (isoOffset + rationalLength + offset < endIndex) {
          int num = readInt(bytes, isoOffset + offset);
          int denom = readInt(bytes, isoOffset + 4 + offset);
          double d = (double) num / denom;
          // The rational at isoOffset is stored as exifInfo.focalLength.
          exifInfo.focalLength = d;
          isoDone = true;
        } else {
          isoBuffer.start(rationalLength);
          isoBuffer.feed(bytes, isoOffset + offset, offset + endIndex);
        }
      } else {
        isoOffset -= endIndex;
      }
    }

    if (isoBuffer.isComplete() && !isoDone) {
      // read focal length
      int num = readInt(isoBuffer.getData(), 0);
      int denom = readInt(isoBuffer.getData(), 4);
      double d = (double) num / denom;
      exifInfo.focalLength = d;
      isoDone = true;
    }

    if (hasLat && !latBuffer.isComplete() && !latBuffer.isActive() && !latDone) {
      if (latOffset < endIndex) {
        // Three rationals, 24 bytes, combined as degrees, minutes and seconds.
        if (latOffset + 3 * rationalLength + offset < endIndex) {
          int d1Numerator = readInt(bytes, latOffset + offset);
          int d1Denom = readInt(bytes, latOffset + 4 + offset);
          int d2Numerator = readInt(bytes, latOffset + 8 + offset);
          int d2Denom = readInt(bytes, latOffset + 12 + offset);
          int d3Numerator = readInt(bytes, latOffset + 16 + offset);
          int d3Denom = readInt(bytes, latOffset + 20 + offset);
          double d1 = (double) d1Numerator / d1Denom;
          double d2 = (double) d2Numerator / d2Denom;
          double d3 = (double) d3Numerator / d3Denom;
          // E.g. 40/1, 26/1 and 4632/100 give 40 + 26/60 + 46.32/3600 = 40.4462, negated when
          // latNegative is set.
          exifInfo.latitude = d1 + d2 / 60.0 + d3 / 3600.0;
          // A zero denominator makes the sum NaN or infinite; it is then stored as 0.0 with no
          // sign applied.
          if (Double.isNaN(exifInfo.latitude) || Double.isInfinite(exifInfo.latitude)) {
            exifInfo.latitude = 0.0;
          }
          else {
            if (latNegative)
              exifInfo.latitude = -exifInfo.latitude;
          }
          latDone = true;
        } else {
          latBuffer.start(3 * rationalLength);
          latBuffer.feed(bytes, latOffset + offset, offset + endIndex);
        }
      } else {
        latOffset -= endIndex;
      }
    }

    if (latBuffer.isComplete() && !latDone) {
      int d1Numerator = readInt(latBuffer.getData(), 0);
      int d1Denom = readInt(latBuffer.getData(), 4);
      int d2Numerator = readInt(latBuffer.getData(), 8);
      int d2Denom = readInt(latBuffer.getData(), 12);
      int d3Numerator = readInt(latBuffer.getData(), 16);
      int d3Denom = readInt(latBuffer.getData(), 20);
      double d1 = (double) d1Numerator / d1Denom;
      double d2 = (double) d2Numerator / d2Denom;
      double d3 = (double) d3Numerator / d3Denom;
      exifInfo.latitude = d1 + d2 / 60.0 + d3 / 3600.0;
      if (Double.isNaN(exifInfo.latitude) || Double.isInfinite(exifInfo.latitude)) {
        exifInfo.latitude = 0.0;
      }
      else {
        if (latNegative) {
          exifInfo.latitude = -exifInfo.latitude;
        }
      }
      latDone = true;
    }

    // Longitude follows the latitude steps exactly, with lonNegative giving the sign.
    if (hasLon && !lonBuffer.isComplete() && !lonBuffer.isActive() && !lonDone) {
      if (lonOffset < endIndex) {
        if (lonOffset + 3 * rationalLength + offset < endIndex) {
          int d1Numerator = readInt(bytes, lonOffset + offset);
          int d1Denom = readInt(bytes, lonOffset + 4 + offset);
          int d2Numerator = readInt(bytes, lonOffset + 8 + offset);
          int d2Denom = readInt(bytes, lonOffset + 12 + offset);
          int d3Numerator = readInt(bytes, lonOffset + 16 + offset);
          int d3Denom = readInt(bytes, lonOffset + 20 + offset);
          double d1 = (double) d1Numerator / d1Denom;
          double d2 = (double) d2Numerator / d2Denom;
          double d3 = (double) d3Numerator / d3Denom;
          exifInfo.longitude = d1 + d2 / 60.0 + d3 / 3600.0;
          if (Double.isNaN(exifInfo.longitude) || Double.isInfinite(exifInfo.longitude)) {
            exifInfo.longitude = 0.0;
          }
          else {
            if (lonNegative) {
              exifInfo.longitude = -exifInfo.longitude;
            }
          }
          lonDone = true;
        } else {
          lonBuffer.start(3 * rationalLength);
          lonBuffer.feed(bytes, lonOffset + offset, offset + endIndex);
        }
      } else {
        lonOffset -= endIndex;
      }
    }

    if (lonBuffer.isComplete() && !lonDone) {
      int d1Numerator = readInt(lonBuffer.getData(), 0);
      int d1Denom = readInt(lonBuffer.getData(), 4);
      int d2Numerator = readInt(lonBuffer.getData(), 8);
      int d2Denom = readInt(lonBuffer.getData(), 12);
      int d3Numerator = readInt(lonBuffer.getData(), 16);
      int d3Denom = readInt(lonBuffer.getData(), 20);
      double d1 = (double) d1Numerator / d1Denom;
      double d2 = (double) d2Numerator / d2Denom;
      double d3 = (double) d3Numerator / d3Denom;
      exifInfo.longitude = d1 + d2 / 60.0 + d3 / 3600.0;
      if (Double.isNaN(exifInfo.longitude) || Double.isInfinite(exifInfo.longitude)) {
        exifInfo.longitude = 0.0;
      }
      else {
        if (lonNegative) {
          exifInfo.longitude = -exifInfo.longitude;
        }
      }
      lonDone = true;
    }

    // XMP is read as a fixed 512-byte window from its pointer, so a rating beyond that window is
    // not found.
    if (hasXmp && !xmpBuffer.isComplete() && !xmpBuffer.isActive() && !xmpDone) {
      if (xmpOffset < endIndex) {
        xmpBuffer.start(512);
        xmpBuffer.feed(bytes, xmpOffset + offset, offset + endIndex);
      } else {
        xmpOffset -= endIndex;
      }
    }

    if (xmpBuffer.isComplete() && !xmpDone) {
      // read rating
      String s = new String(xmpBuffer.getData());
      String pattern = "<xmp:Rating>";
      int index = s.indexOf(pattern);
      // A match at index 0 is skipped, as is a tag with nothing after it inside the window; e.g.
      // "<xmp:Rating>4" yields 4.
      if (index > 0 && index + pattern.length() < s.length()) {
        exifInfo.rating = s.charAt(index + pattern.length()) - '0';
      }
      xmpDone = true;

    }

    // Chunks before the JPEG region shift its offset down; a chunk holding only part of it writes
    // that part and sets the offset to 0 for the next chunk; the chunk holding its end writes the
    // rest and finishes.
    if (hasJpegOffset && hasJpegLength && jpegOffset >= 0 && jpegLength >= 0) {
      if (endIndex < jpegOffset) {
        jpegOffset -= endIndex;
      } else if (endIndex - jpegOffset < jpegLength) {
        // E.g. offset 300, length 5000 and a 1024-byte chunk write 724 bytes, leaving length 4276
        // starting at the next chunk's first byte.
        int j = endIndex - jpegOffset;
        try {
          output.write(bytes, offset + jpegOffset, j);
        } catch (IOException e) {
          e.printStackTrace();
        }
        jpegLength -= j;
        jpegOffset = 0;
      } else {
        // Write failures are only printed; finished is still set, so parsing stops either way.
        try {
          output.write(bytes, offset + jpegOffset, jpegLength);
          output.close();
          if (listener != null) {
            // exifInfo is delivered as it stands now; items located past the JPEG region's end are
            // never read, since parsing stops here.
            listener.onExifInfo(exifInfo);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        finished = true;
        return;
      }
    }
    // Advancing only after every step keeps value - position relative to the chunk just parsed for
    // the whole call.
    position += endIndex;
  }

  /**
   * The finishing chunk returns before position advances, so it is not counted here.
   */
  @Override
  public int getOffset() {
    return position;
  }
}
