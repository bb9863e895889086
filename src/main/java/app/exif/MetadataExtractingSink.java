/*
 * Parses a little-endian TIFF stream that arrives in chunks through write, and copies the image
 * strip bytes to an output stream. On the first chunk it reads the first directory; from its
 * entries it takes the EXIF, GPS and XMP pointers, the strip position and length, and a few inline
 * values. It then follows those pointers to reach further directories and the rational values they
 * point to. Every pending position is kept relative to the current chunk and lowered by each chunk
 * length until it falls inside a chunk, while TagBuffers gather data that spans chunk boundaries.
 * When the last strip byte is written, the output is closed, the collected ExifInfo goes to the
 * listener, and later chunks are ignored.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Consumes a TIFF-structured image chunk by chunk, collects EXIF/GPS/XMP
 * metadata on the way and copies the strip data to the output stream.
 */
public class MetadataExtractingSink
    implements ImageSink
{

    /**
     * Receives only the strip bytes, and write closes it once the whole strip is written or a
     * partial write fails.
     */
    private OutputStream output;

    /**
     * Gathers the 12-byte entries of the first directory across chunks.
     */
    private TagBuffer ifd0Buffer;
    /**
     * Position in the first chunk passed to write where the directory's two-byte entry count is
     * read.
     */
    private int ifdOffset;

    /**
     * Each group below follows one pattern: Found means a directory entry supplied a position, the
     * offset is relative to the chunk being examined, and Done or a complete buffer keeps the
     * value from being parsed twice.
     */
    private boolean exifFound;
    private boolean exifIfdDone;
    private int exifOffset;
    private TagBuffer exifIfdBuffer;

    private boolean gpsFound;
    private boolean gpsIfdDone;
    private int gpsOffset;
    private TagBuffer gpsIfdBuffer;

    private int focalLengthOffset;
    private boolean focalLengthFound;
    private boolean focalLengthDone;
    private TagBuffer focalLengthBuffer;

    private int fNumberOffset;
    private boolean fNumberFound;
    private boolean fNumberDone;
    private TagBuffer fNumberBuffer;

    private int latitudeOffset;
    private boolean latitudeFound;
    private boolean latitudeDone;
    private TagBuffer latitudeBuffer;

    private int longitudeOffset;
    private boolean longitudeFound;
    private boolean longitudeDone;
    /**
     * Set during the GPS directory scan, which runs earlier in the same write call than the
     * coordinate reads, so the sign is known when the value is computed.
     */
    private boolean latSouth = false;
    private boolean lonWest = false;
    private TagBuffer longitudeBuffer;

    private int exposureTimeOffset;
    private boolean exposureTimeFound;
    private boolean exposureTimeDone;
    private TagBuffer exposureTimeBuffer;

    private int exposureBiasOffset;
    private boolean exposureBiasFound;
    private boolean exposureBiasDone;
    private TagBuffer exposureBiasBuffer;

    /**
     * stripOffset starts as a chunk-relative position and becomes 0 once copying begins;
     * stripByteCount is the number of strip bytes still to copy.
     */
    private int stripOffset = 0;
    private int stripByteCount = 0;
    private boolean stripOffsetsFound = false;
    private boolean stripCountsFound = false;

    private int xmpOffset;
    private boolean xmpFound;
    private boolean xmpDone;
    private TagBuffer xmpBuffer;

    /**
     * Total length of all earlier chunks; it is raised at the end of write, so during a call it is
     * the stream position of the current chunk's first byte.
     */
    private int bytesConsumed;

    /**
     * Scratch arrays shared by readInt and readShort and wrapped once, so no buffer is allocated
     * per read; each call overwrites the previous bytes.
     */
    private byte[] intBytes;
    private ByteBuffer intBuffer;
    private byte[] shortBytes;
    private ByteBuffer shortBuffer;

    /**
     * Filled one field at a time as values are found, and passed to the listener only when the
     * strip copy completes.
     */
    private ExifInfo metadata;
    private ExifListener listener;
    private boolean orientationFound = false;

    /**
     * Set when the strip copy ends, whether it completed or a write failed; after that, write
     * returns at once.
     */
    private boolean finished;

    private boolean widthFound;

    private boolean heightFound;

    /**
     * listener may be null, in which case no notification is made; write is the method that writes
     * and closes output.
     */
    public MetadataExtractingSink(OutputStream output, ExifListener listener) {
        this.output = output;
        this.listener = listener;
        this.ifdOffset = 16;
        this.ifd0Buffer = new TagBuffer();
        this.exifFound = false;
        this.exifIfdDone = false;
        this.exifIfdBuffer = new TagBuffer();
        this.gpsFound = false;
        this.gpsIfdDone = false;
        this.gpsIfdBuffer = new TagBuffer();
        this.latitudeBuffer = new TagBuffer();
        this.longitudeBuffer = new TagBuffer();
        this.fNumberBuffer = new TagBuffer();
        this.exposureTimeBuffer = new TagBuffer();
        this.focalLengthBuffer = new TagBuffer();
        this.exposureBiasBuffer = new TagBuffer();
        this.xmpBuffer = new TagBuffer();
        intBytes = new byte[4];
        intBuffer = ByteBuffer.wrap(intBytes);
        shortBytes = new byte[2];
        shortBuffer = ByteBuffer.wrap(shortBytes);
        metadata = new ExifInfo();
        finished = false;
    }

    /**
     * Copies four bytes at offset into the scratch array and decodes them little-endian; offset+4
     * must lie within buffer or arraycopy throws.
     */
    private int readInt(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset, intBytes, 0, 4);
        ((Buffer) intBuffer).rewind();
        // The byte order is set on every call, so only little-endian layouts are decoded.
        return intBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Two-byte counterpart of readInt; callers mask the result with 0xFFFF when they need it
     * unsigned.
     */
    private short readShort(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset, shortBytes, 0, 2);
        ((Buffer) shortBuffer).rewind();
        return shortBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Handles one chunk: length bytes of chunkBuffer from pos are the next part of the stream, and
     * chunkOffset, start and end are not read. Each stage below either reads its target from this
     * chunk, starts a buffer for it, or lowers its pending offset by length for the next call.
     */
    @Override
    public void write(int chunkOffset, long start, long end,
                             byte[] chunkBuffer, int pos,
                             int length) {

        // Once finished, chunks are ignored and bytesConsumed keeps its last value.
        if (finished) {
            return;
        }

        // Buffers started by earlier chunks receive this chunk here, before any completion check
        // below. This also runs before any start call in this pass, so a buffer started in this
        // chunk is fed only by the feed next to its start.
        ifd0Buffer.feed(chunkBuffer, pos, length + pos);
        exifIfdBuffer.feed(chunkBuffer, pos, length + pos);
        gpsIfdBuffer.feed(chunkBuffer, pos, length + pos);
        latitudeBuffer.feed(chunkBuffer, pos, length + pos);
        longitudeBuffer.feed(chunkBuffer, pos, length + pos);
        fNumberBuffer.feed(chunkBuffer, pos, length + pos);
        exposureTimeBuffer.feed(chunkBuffer, pos, length + pos);
        focalLengthBuffer.feed(chunkBuffer, pos, length + pos);
        exposureBiasBuffer.feed(chunkBuffer, pos, length + pos);
        xmpBuffer.feed(chunkBuffer, pos, length + pos);

        // Runs on the first call. It reads the count as unsigned and asks for count*12 bytes
        // starting two bytes after the count: for example, 10 entries give 120 bytes, and a count
        // of 0xFFFF gives 65535 entries rather than -1.
        if (!ifd0Buffer.isComplete() && !ifd0Buffer.isActive()) {
            // Read the IFD0 directory.
            int ifd0Count = readShort(chunkBuffer, pos + ifdOffset) & 0xFFFF;

            ifd0Buffer.start(ifd0Count*12);
            ifd0Buffer.feed(chunkBuffer, pos + ifdOffset + 2, length + pos);
        }

        // An entry holds the tag in bytes 0-1 and a value-or-offset field in bytes 8-11, and only
        // these two are read. Pointers below bytesConsumed are skipped because those bytes have
        // already passed, and the scan repeats on each call until a strip-offset entry is seen.
        if (ifd0Buffer.isComplete() && !stripOffsetsFound) {

            for (int i = 0; i < ifd0Buffer.getData().length; i += 12) {

                short tagCode = readShort(ifd0Buffer.getData(), i);
                int offset = readInt(ifd0Buffer.getData(), i+8);

                // Example: an EXIF pointer of 5000 read while bytesConsumed is 0 gives exifOffset
                // 5000; after a 4096-byte chunk it becomes 904 and is read at pos+904 of the next
                // chunk.
                if (tagCode == (short) 0x8769 && offset >= bytesConsumed) {
                    exifOffset = offset - bytesConsumed;
                    exifFound = true;
                }

                if (tagCode == (short) 0x8825 && offset >= bytesConsumed) {
                    gpsOffset = offset - bytesConsumed;
                    gpsFound = true;
                }

                // Orientation, width and height are taken from the whole 4-byte field, which holds
                // small values inline.
                if (tagCode == 0x0112) {
                    metadata.orientation = offset;
                    orientationFound = true;
                }

                // A single strip position and byte count are used, taken straight from the value
                // field.
                if (tagCode == 0x0111 && offset >= bytesConsumed) {
                    stripOffset = offset - bytesConsumed;
                    stripOffsetsFound = true;
                }

                // The byte count is a length, not a stream position, so it is kept as read without
                // subtracting bytesConsumed.
                if (tagCode == 0x0117 && offset >= 0) {
                    stripByteCount = offset;
                    stripCountsFound = true;
                }

                if (tagCode == 0x0100) {
                    metadata.width = offset;
                    widthFound = true;
                }

                if (tagCode == 0x0101) {
                    metadata.height = offset;
                    heightFound = true;
                }

                if (tagCode == (short) 0x02BC && offset >= bytesConsumed) {
                    xmpOffset = offset - bytesConsumed;
                    xmpFound = true;
                }
            }

        }

        // If the EXIF directory starts in this chunk, its count is read there and its entries are
        // gathered from two bytes later; otherwise exifOffset is lowered by length. The two count
        // bytes must lie in the same chunk as the directory start.
        if (exifFound && !exifIfdBuffer.isComplete() &&
                !exifIfdBuffer.isActive()) {

            if (exifOffset < length) {
                int exifCount = readShort(chunkBuffer, pos + exifOffset) & 0xFFFF;

                exifIfdBuffer.start(exifCount*12);
                exifIfdBuffer.feed(chunkBuffer, pos + exifOffset + 2,
                        length + pos);
            } else {
                exifOffset -= length;
            }

        }

        // exifIfdDone makes this scan run once, although the buffer stays complete on later calls.
        if (exifIfdBuffer.isComplete() && !exifIfdDone) {

            for (int i = 0; i < exifIfdBuffer.getData().length; i += 12) {

                short tagCode = readShort(exifIfdBuffer.getData(), i);
                int offset = readInt(exifIfdBuffer.getData(), i+8);

                // 0x8832 replaces iso only while iso is below 50, so a value of 50 or more already
                // taken from an earlier 0x8827 entry is kept.
                if (tagCode == (short) 0x8827) {
                    metadata.iso = offset;
                }

                if (tagCode == (short) 0x8832 && metadata.iso < 50) {
                    metadata.iso = offset;
                }

                // These four tags point to 8-byte rationals elsewhere in the stream; here only
                // their chunk-relative positions are recorded.
                if (tagCode == (short) 0x829a && offset >= bytesConsumed) {
                    exposureTimeFound = true;
                    exposureTimeOffset = offset - bytesConsumed;
                }

                if (tagCode == (short) 0x829d && offset >= bytesConsumed) {
                    fNumberFound = true;
                    fNumberOffset = offset - bytesConsumed;
                }

                if (tagCode == (short) 0x9204 && offset >= bytesConsumed) {
                    exposureBiasFound = true;
                    exposureBiasOffset = offset - bytesConsumed;
                }

                if (tagCode == (short) 0x920a && offset >= bytesConsumed) {
                    focalLengthFound = true;
                    focalLengthOffset = offset - bytesConsumed;
                }

            }

            exifIfdDone = true;

        }

        // Same approach as the EXIF directory: the GPS directory is read in the chunk where it
        // starts, and gpsOffset is lowered by length until then.
        if (gpsFound && !gpsIfdBuffer.isComplete() &&
                !gpsIfdBuffer.isActive()) {

            if (gpsOffset < length) {
                int gpsCount = readShort(chunkBuffer, pos + gpsOffset) & 0xFFFF;

                gpsIfdBuffer.start(gpsCount*12);
                gpsIfdBuffer.feed(chunkBuffer, pos + gpsOffset + 2,
                        length + pos);
            } else {
                gpsOffset -= length;
            }

        }

        if (gpsIfdBuffer.isComplete() && !gpsIfdDone) {

            for (int i = 0; i < gpsIfdBuffer.getData().length; i += 12) {

                short tagCode = readShort(gpsIfdBuffer.getData(), i);
                int offset =  readInt(gpsIfdBuffer.getData(), i+8);

                // Latitude and longitude each point to 24 bytes holding three rationals.
                if (tagCode == 0x0002 && offset >= bytesConsumed) {
                    latitudeFound = true;
                    latitudeOffset = offset - bytesConsumed;
                }

                if (tagCode == 0x0004 && offset >= bytesConsumed) {
                    longitudeFound = true;
                    longitudeOffset = offset - bytesConsumed;
                }

                // The reference entries are compared as a whole 4-byte value field against 0x53
                // and 0x57, so they match only when the bytes after the first are zero.
                if (tagCode == 0x0001 && offset == 0x53) {
                    latSouth = true;
                }

                if (tagCode == 0x0003 && offset == 0x57) {
                    lonWest = true;
                }

            }

            gpsIfdDone = true;

        }

        // If exposureTimeOffset + 8 + pos is below length, the numerator and denominator are read
        // straight from the chunk. Otherwise an 8-byte buffer is started here and filled from
        // later chunks. Example: 1 and 250 give 0.004.
        if (exposureTimeFound && !exposureTimeBuffer.isComplete() &&
                !exposureTimeBuffer.isActive() && !exposureTimeDone) {

            if (exposureTimeOffset < length) {
                if (exposureTimeOffset + 8 + pos < length) {
                    int d1 = readInt(chunkBuffer, exposureTimeOffset + 0 + pos);
                    int d2 = readInt(chunkBuffer, exposureTimeOffset + 4 + pos);
                    metadata.exposureTime = (double) d1 / d2;
                    exposureTimeDone = true;
                } else {
                    exposureTimeBuffer.start(8);
                    exposureTimeBuffer.feed(chunkBuffer, exposureTimeOffset + pos, length + pos);
                }
            } else {
                exposureTimeOffset -= length;
            }

        }

        // Finishes a rational gathered across chunks: the numerator is in bytes 0-3 and the
        // denominator in bytes 4-7.
        if (exposureTimeBuffer.isComplete() && !exposureTimeDone) {
            int d1 = readInt(exposureTimeBuffer.getData(), 0);
            int d2 = readInt(exposureTimeBuffer.getData(), 4);
            metadata.exposureTime = (double) d1 / d2;
            exposureTimeDone = true;
        }

        // Same steps as exposure time, for the f-number: 28 and 10 give 2.8.
        if (fNumberFound && !fNumberBuffer.isComplete() &&
                !fNumberBuffer.isActive() && !fNumberDone) {

            if (fNumberOffset < length) {
                if (fNumberOffset + 8 + pos < length) {
                    int d1 = readInt(chunkBuffer, fNumberOffset + 0 + pos);
                    int d2 = readInt(chunkBuffer, fNumberOffset + 4 + pos);
                    metadata.fNumber = (double) d1 / d2;
                    fNumberDone = true;
                } else {
                    fNumberBuffer.start(8);
                    fNumberBuffer.feed(chunkBuffer, fNumberOffset + pos, length + pos);
                }
            } else {
                fNumberOffset -= length;
            }

        }

        if (fNumberBuffer.isComplete() && !fNumberDone) {
            int d1 = readInt(fNumberBuffer.getData(), 0);
            int d2 = readInt(fNumberBuffer.getData(), 4);
            metadata.fNumber = (double) d1 / d2;
            fNumberDone = true;
        }

        // Same steps again; readInt is signed, so a numerator of -2 over 3 gives about -0.67.
        if (exposureBiasFound && !exposureBiasBuffer.isComplete() &&
                !exposureBiasBuffer.isActive() && !exposureBiasDone) {

            if (exposureBiasOffset < length) {
                if (exposureBiasOffset + 8 + pos < length) {
                    int d1 = readInt(chunkBuffer, exposureBiasOffset + 0 + pos);
                    int d2 = readInt(chunkBuffer, exposureBiasOffset + 4 + pos);
                    metadata.exposureBias = (double) d1 / d2;
                    exposureBiasDone = true;
                } else {
                    exposureBiasBuffer.start(8);
                    exposureBiasBuffer.feed(chunkBuffer, exposureBiasOffset + pos, length + pos);
                }
            } else {
                exposureBiasOffset -= length;
            }

        }

        if (exposureBiasBuffer.isComplete() && !exposureBiasDone) {
            int d1 = readInt(exposureBiasBuffer.getData(), 0);
            int d2 = readInt(exposureBiasBuffer.getData(), 4);
            metadata.exposureBias = (double) d1 / d2;
            exposureBiasDone = true;
        }

        // Same steps for focal length: 50 and 1 give 50.0.
        if (focalLengthFound && !focalLengthBuffer.isComplete() &&
                !focalLengthBuffer.isActive() && !focalLengthDone) {

            if (focalLengthOffset < length) {
                if (focalLengthOffset + 8 + pos < length) {
                    int d1 = readInt(chunkBuffer, focalLengthOffset + 0 + pos);
                    int d2 = readInt(chunkBuffer, focalLengthOffset + 4 + pos);
                    metadata.focalLength = (double) d1 / d2;
                    focalLengthDone = true;
                } else {
                    focalLengthBuffer.start(8);
                    focalLengthBuffer.feed(chunkBuffer, focalLengthOffset + pos, length + pos);
                }
            } else {
                focalLengthOffset -= length;
            }

        }

        if (focalLengthBuffer.isComplete() && !focalLengthDone) {
            int d1 = readInt(focalLengthBuffer.getData(), 0);
            int d2 = readInt(focalLengthBuffer.getData(), 4);
            metadata.focalLength = (double) d1 / d2;
            focalLengthDone = true;
        }

        // Degrees, minutes and seconds are combined as d + m/60 + s/3600, so 40/1, 26/1 and 46/1
        // give about 40.4461. A zero denominator yields NaN or infinity, which becomes 0.0 before
        // any sign change.
        if (latitudeFound && !latitudeBuffer.isComplete() &&
                !latitudeBuffer.isActive() && !latitudeDone) {

            if (latitudeOffset < length) {
                if (latitudeOffset + 24 + pos < length) {
                    int d1 = readInt(chunkBuffer, latitudeOffset + 0 + pos);
                    int d2 = readInt(chunkBuffer, latitudeOffset + 4 + pos);
                    int m1 = readInt(chunkBuffer, latitudeOffset + 8 + pos);
                    int m2 = readInt(chunkBuffer, latitudeOffset + 12 + pos);
                    int s1 = readInt(chunkBuffer, latitudeOffset + 16 + pos);
                    int s2 = readInt(chunkBuffer, latitudeOffset + 20 + pos);
                    metadata.latitude = (double) d1 / d2 + m1 / (m2 * 60.0) + s1 / (s2 * 3600.0);
                    if (Double.isNaN(metadata.latitude) ||
                        Double.isInfinite(metadata.latitude)) {
                        metadata.latitude = 0.0;
                    } else if (latSouth) {
                        metadata.latitude = -metadata.latitude;
                    }
                    latitudeDone = true;
                } else {
                    latitudeBuffer.start(24);
                    latitudeBuffer.feed(chunkBuffer, latitudeOffset + pos, length + pos);
                }
            } else {
                latitudeOffset -= length;
            }
        }

        // Same computation for a latitude whose 24 bytes spanned chunks.
        if (latitudeBuffer.isComplete() && !latitudeDone) {
            int d1 = readInt(latitudeBuffer.getData(), 0);
            int d2 = readInt(latitudeBuffer.getData(), 4);
            int m1 = readInt(latitudeBuffer.getData(), 8);
            int m2 = readInt(latitudeBuffer.getData(), 12);
            int s1 = readInt(latitudeBuffer.getData(), 16);
            int s2 = readInt(latitudeBuffer.getData(), 20);
            metadata.latitude = (double) d1 / d2 + m1 / (m2 * 60.0) + s1 / (s2 * 3600.0);
            if (Double.isNaN(metadata.latitude) ||
                Double.isInfinite(metadata.latitude)) {
                metadata.latitude = 0.0;
            } else if (latSouth) {
                metadata.latitude = -metadata.latitude;
            }
            latitudeDone = true;
        }

        // Same as latitude, negated when lonWest is set: 79.98 becomes -79.98.
        if (longitudeFound && !longitudeBuffer.isComplete() &&
                !longitudeBuffer.isActive() && !longitudeDone) {

            if (longitudeOffset < length) {
                if (longitudeOffset + 24 + pos < length) {
                    int d1 = readInt(chunkBuffer, longitudeOffset + 0 + pos);
                    int d2 = readInt(chunkBuffer, longitudeOffset + 4 + pos);
                    int m1 = readInt(chunkBuffer, longitudeOffset + 8 + pos);
                    int m2 = readInt(chunkBuffer, longitudeOffset + 12 + pos);
                    int s1 = readInt(chunkBuffer, longitudeOffset + 16 + pos);
                    int s2 = readInt(chunkBuffer, longitudeOffset + 20 + pos);
                    metadata.longitude = (double) d1 / d2 + m1 / (m2 * 60.0) + s1 / (s2 * 3600.0);
                    if (Double.isNaN(metadata.longitude) ||
                        Double.isInfinite(metadata.longitude)) {
                        metadata.longitude = 0.0;
                    } else if (lonWest) {
                        metadata.longitude = -metadata.longitude;
                    }
                    longitudeDone = true;
                } else {
                    longitudeBuffer.start(24);
                    longitudeBuffer.feed(chunkBuffer, longitudeOffset + pos, length + pos);
                }
            } else {
                longitudeOffset -= length;
            }
        }

        // Same computation for a longitude whose 24 bytes spanned chunks.
        if (longitudeBuffer.isComplete() && !longitudeDone) {
            int d1 = readInt(longitudeBuffer.getData(), 0);
            int d2 = readInt(longitudeBuffer.getData(), 4);
            int m1 = readInt(longitudeBuffer.getData(), 8);
            int m2 = readInt(longitudeBuffer.getData(), 12);
            int s1 = readInt(longitudeBuffer.getData(), 16);
            int s2 = readInt(longitudeBuffer.getData(), 20);
            metadata.longitude = (double) d1 / d2 + m1 / (m2 * 60.0) + s1 / (s2 * 3600.0);
            if (Double.isNaN(metadata.longitude) ||
                Double.isInfinite(metadata.longitude)) {
                metadata.longitude = 0.0;
            } else if (lonWest) {
                metadata.longitude = -metadata.longitude;
            }
            longitudeDone = true;
        }

        // A fixed 512 bytes from the XMP start are gathered, so the rating is found only if it
        // appears within them.
        if (xmpFound && !xmpBuffer.isComplete() && !xmpBuffer.isActive() && !xmpDone) {
            if (xmpOffset < length) {
                xmpBuffer.start(512);
                xmpBuffer.feed(chunkBuffer, xmpOffset + pos, length + pos);
            } else {
                xmpOffset -= length;
            }
        }

        // Decodes with the platform default charset and takes the one character at index+12 as a
        // digit. "<xmp:Rating>" is 12 characters long, so that is the first character inside the
        // element; "xmp:Rating=" is 11, so +12 steps past the quote, and xmp:Rating="4" gives 4. A
        // match at index 0 is rejected by the > 0 test.
        if (xmpBuffer.isComplete() && !xmpDone) {
            int index;
            String exifXml = new String(xmpBuffer.getData());
            if ((index = exifXml.indexOf("<xmp:Rating>")) > 0) {
                metadata.rating = exifXml.charAt(index + 12) - '0';
            } else if ((index = exifXml.indexOf("xmp:Rating=")) > 0) {
                metadata.rating = exifXml.charAt(index + 12) - '0';
            }
            xmpDone = true;
        }

        // Until the strip start falls inside a chunk, stripOffset is lowered by length; from then
        // on, bytes are copied.
        if (stripOffsetsFound && stripCountsFound) {
            if (length < stripOffset) {

                stripOffset -= length;

            } else {

                // The rest of the strip fits in this chunk. Example: with offset 100, a count of
                // 10000 and 4096-byte chunks, the copies are 3996, then 4096, then the final 1908
                // written here. Output is closed even if the write throws, and the listener is
                // skipped if either the write or the close throws.
                if (length - stripOffset >= stripByteCount) {
                    try {
                        try {
                            output.write(chunkBuffer, stripOffset + pos,
                                    stripByteCount);
                        } finally {
                            output.close();
                        }
                        if (listener != null)
                            listener.onExifInfo(metadata);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This return leaves this chunk's length out of bytesConsumed.
                    finished = true;
                    return;
                } else {
                    // Only part of the strip is here, so everything from stripOffset to the chunk
                    // end is written.
                    try {
                        output.write(chunkBuffer, stripOffset + pos,
                                length - stripOffset);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A lost part would leave a corrupt copy, so the copy ends here.
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                        finished = true;
                        return;
                    }
                    // Later chunks copy from their first byte, so the offset becomes 0 and the
                    // count drops by the bytes just written.
                    stripByteCount -= (length - stripOffset);
                    stripOffset = 0;
                }

            }
        }

        // Comes after every stage, so offsets computed in this call are relative to this chunk's
        // start.
        bytesConsumed += length;

    }

    @Override
    public int getOffset() {
        return bytesConsumed;
    }

}
