/*
 * Receives an image stream in chunks through write and pulls an embedded thumbnail plus metadata
 * values into one ExifInfo. A big-endian size read at the start of the first chunk locates two
 * further segments: one scanned for CMT metadata boxes and a THMB thumbnail box, and one searched
 * as XMP text for a rating. The three TagBuffers are fed every chunk, and the metadata and XMP
 * buffers are decoded only after they report complete. The thumbnail bytes go to the OutputStream,
 * which is then closed, and the listener gets the ExifInfo once isFinished turns true.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExifParser implements ImageSink {
	private OutputStream out;
	private ExifListener listener;
	private ExifInfo info;

	private boolean done;
	
	// scanner for THMB headers
	private TagBuffer headerBuf, ifdBuf, xmpBuf;
	/**
	 * Set when the first size has been read; it gates the search for the metadata segment and is
	 * cleared if that segment's size cannot be read.
	 */
	private boolean headerSeen;
	/**
	 * Start of the metadata segment, counted from the current chunk's offset; it shrinks by each
	 * chunk length until it falls inside a chunk.
	 */
	private int segmentOffset;
	private int xmpOffset;
	private boolean xmpParsed, xmpFound;

	/**
	 * Scratch arrays that the read helpers reuse, each wrapped once; every read overwrites them,
	 * so a value must be used before the next read.
	 */
	private byte[] intBytes;
	private ByteBuffer intBuf;
	private byte[] shortBytes;
	private ByteBuffer shortBuf;
	
	private int bytesSeen;

	public ExifParser(OutputStream out, ExifListener listener) {
		super();
		this.out = out;
		this.listener = listener;
		info = new ExifInfo();
		done = false;
		headerBuf = new TagBuffer();
		ifdBuf = new TagBuffer();
		xmpBuf = new TagBuffer();
		headerSeen = false;
		intBytes = new byte[4];
		intBuf = ByteBuffer.wrap(intBytes);
		shortBytes = new byte[2];
		shortBuf = ByteBuffer.wrap(shortBytes);
		bytesSeen = 0;
	}

	/**
	 * The rewind is needed because getInt advances the shared buffer's position. The cast to
	 * Buffer binds the call to Buffer.rewind(), which every Java version has.
	 */
	private int readIntBigEndian(byte[] data, int pos) {
		System.arraycopy(data, pos, intBytes, 0, 4);
		((Buffer) intBuf).rewind();
		return intBuf.order(ByteOrder.BIG_ENDIAN).getInt();
	}

	private int readIntLittleEndian(byte[] data, int pos) {
		System.arraycopy(data, pos, intBytes, 0, 4);
		((Buffer) intBuf).rewind();
		return intBuf.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	private short readShortLittleEndian(byte[] data, int pos) {
		System.arraycopy(data, pos, shortBytes, 0, 2);
		((Buffer) shortBuf).rewind();
		return shortBuf.order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	/**
	 * pos is a long so callers can pass base + value + 8 without int overflow; a negative or
	 * oversized offset taken from the file gives false instead of an exception.
	 */
	private static boolean inRange(byte[] data, long pos, int len) {
		return pos >= 0 && len >= 0 && pos + len <= data.length;
	}

	/**
	 * Reads a block whose entry count is 16 bytes after base and whose 12-byte entries start 18
	 * bytes after base. Each entry has a 2-byte tag at +0 and a 4-byte value at +8, and values
	 * that point elsewhere count from base + 8.
	 */
	private void parseIfd(byte[] data, int base, int end) {
		// base at 0th IFD
		if (!inRange(data, base, 4 + 4 + 10))
			return;
		int i, count, offset = base + 4 + 4 + 10;
		boolean negLat = false, negLon = false;
		count = readShortLittleEndian(data, offset -2);
		// parse 0th IFD
		for (i = 0; i < count && offset <= end - 12 && offset <= data.length - 12; i++, offset += 12) {
			short tag = readShortLittleEndian(data, offset);
			int value = readIntLittleEndian(data, offset + 8);
			// Degrees, minutes and seconds are three numerator/denominator pairs; for example
			// 48/1, 30/1, 36/1 give 48 + 30/60 + 36/3600 = 48.51.
			if (tag == 2 && inRange(data, (long) base + value + 8, 24)) {
				int dataOfs = base + value + 8;
				int latNom1 = readIntLittleEndian(data, dataOfs);
				int latDenom1 = readIntLittleEndian(data, dataOfs + 4);
				int latNom2 = readIntLittleEndian(data, dataOfs + 8);
				int latDenom2 = readIntLittleEndian(data, dataOfs + 12);
				int latNom3 = readIntLittleEndian(data, dataOfs
						+ 16);
				int latDenom3 = readIntLittleEndian(data, dataOfs 
						+ 20);
				info.latitude = (double) latNom1
						/ (double) latDenom1 + (double) latNom2
						/ ((double) latDenom2 * 60.0) + (double) latNom3
						/ ((double) latDenom3 * 3600.0);
				// A zero denominator gives NaN or infinity, which resets the value to 0.0. The
				// sign flip applies only if the tag 1 entry came earlier in this block.
				if (Double.isNaN(info.latitude) || Double.isInfinite(info.latitude))
					info.latitude = 0.0;
				else if (negLat)
					info.latitude = -info.latitude;
			}
			// The reference letter sits inline in the value field; 'S' followed by zero bytes
			// reads little-endian as 83.
			if (tag == 1 && value == 83) // 'S' for south
				negLat = true;
			if (tag == 4 && inRange(data, (long) base + value + 8, 24)) {
				int dataOfs = base + value + 8;
				int lonNom1 = readIntLittleEndian(data, dataOfs
						);
				int lonDenom1 = readIntLittleEndian(data, dataOfs
						+ 4);
				int lonNom2 = readIntLittleEndian(data, dataOfs 
						+ 8);
				int lonDenom2 = readIntLittleEndian(data, dataOfs 
						+ 12);
				int lonNom3 = readIntLittleEndian(data, dataOfs 
						+ 16);
				int lonDenom3 = readIntLittleEndian(data, dataOfs 
						+ 20);
				info.longitude = (double) lonNom1
						/ (double) lonDenom1 + (double) lonNom2
						/ ((double) lonDenom2 * 60.0f) + (double) lonNom3
						/ ((double) lonDenom3 * 3600.0f);
				if (Double.isNaN(info.longitude) || Double.isInfinite(info.longitude))
					info.longitude = 0.0;
				else if (negLon)
					info.longitude = -info.longitude;
			}
			if (tag == 3 && value == 87) // 'W' for west
				negLon = true;
			if (tag == 274)
				info.orientation = value;
			if (tag == 256)
				info.width = value;
			if (tag == 257)
				info.height = value;
			// Tags above 32767 read as negative shorts: -30681 is 34855 unsigned and -30670 is
			// 34866. The second one replaces the ISO only while it is below 50.
			if (tag == -30681)
				info.iso = value;
			if (tag == -30670 && info.iso < 50)
				info.iso = value;
			// -32102 is tag 33434 unsigned. The numerator is at base + value + 8 and the
			// denominator 4 bytes later; for example 1 and 250 give 0.004.
			if (tag == -32102 && inRange(data, (long) base + value + 8, 8)) {
				int dataOfs = base + value;
				int nom = readIntLittleEndian(data, dataOfs + 8);
				int denom = readIntLittleEndian(data, dataOfs
						+ 4 + 8);
				info.exposureTime = (double) nom / (double) denom;
			}
			// -32099 is tag 33437 unsigned; read the same way as the exposure time.
			if (tag == -32099 && inRange(data, (long) base + value + 8, 8)) {
				int dataOfs = base + value;
				int nom = readIntLittleEndian(data, dataOfs 
						+ 8);
				int denom = readIntLittleEndian(data, dataOfs 
						+ 4 + 8);
				info.fNumber = (double) nom / (double) denom;
			}
			// -28156 and -28150 below are tags 37380 and 37386 unsigned, each read as one
			// numerator/denominator pair.
			if (tag == -28156 && inRange(data, (long) base + value + 8, 8)) {
				int dataOfs = base + value;
				int nom = readIntLittleEndian(data, dataOfs 
						+ 8);
				int denom = readIntLittleEndian(data, dataOfs
						+ 4 + 8);
				info.exposureBias = (double) nom / (double) denom;
			}
			if (tag == -28150 && inRange(data, (long) base + value + 8, 8)) {
				int dataOfs = base + value;
				int nom = readIntLittleEndian(data, dataOfs 
						+ 8);
				int denom = readIntLittleEndian(data, dataOfs 
						+ 4 + 8);
				info.focalLength = (double) nom / (double) denom;
			}
			
		}
	}

	@Override
	public boolean isFinished() {
		// The XMP box (rating) follows moov, so THMB alone is not the end.
		return done && (xmpParsed || !xmpFound);
	}

	@Override
	public void write(int position, long imageOffset, long endOffset, byte[] data,
			int offset, int length) {
		int pos, thmbSize;

		if (isFinished())
			return;

		// count all incoming bytes
		bytesSeen += length;

		// continue filling buffers if necessary
		headerBuf.feed(data, offset, offset+length);
		ifdBuf.feed(data, offset, offset+length);
		xmpBuf.feed(data, offset, offset+length);
		
		// first check if we already know where to find the
		// THMB header, then scan data
		// and fill ifd buffer completely

		if (!headerBuf.isComplete() && !headerBuf.isActive()
				&& inRange(data, offset, 4)) {
			// Read only once, from the first chunk with four bytes available; the metadata segment
			// is then taken to start at 8 + this size.
			thmbSize = readIntBigEndian(data, offset);
			if (thmbSize < 0)
				thmbSize = 0;
			headerBuf.start(thmbSize);
			headerBuf.feed(data, offset, offset+length);
			segmentOffset = 8 + thmbSize;
			headerSeen = true;

			// heuristic for XMP offset
			if (inRange(data, (long) offset + thmbSize, 4)) {
				// For example, a size of 24 and a value of 1000 read at offset 24 put the XMP
				// segment at 1024.
				xmpOffset = thmbSize
						+ readIntBigEndian(data, offset + thmbSize);
				xmpFound = xmpOffset >= 0;
			}
		}

		// try to extract XMP data
		if (xmpFound && !xmpBuf.isComplete() && !xmpBuf.isActive()) {
			// When the XMP start falls in this chunk, its own size starts the buffer there.
			// Otherwise the offset is reduced by the chunk length so that it counts from the next
			// chunk.
			if ((xmpOffset+offset) < length) {
				if (inRange(data, (long) xmpOffset + offset, 4)
						&& (thmbSize = readIntBigEndian(data, xmpOffset+offset)) >= 0) {
					xmpBuf.start(thmbSize);
					xmpBuf.feed(data, xmpOffset+offset, offset + length);
				}
				else {
					// Dropping XMP also lets isFinished stop waiting for it.
					xmpFound = false;
				}
			}
			else {
				// skip segment in next buffer
				xmpOffset -= length;
			}
		}

		// parse XMP icon rating
		if (xmpBuf.isComplete() && !xmpParsed) {
			byte[] xmp = xmpBuf.getData();
			String s = new String(xmp);
			// <xmp:Rating>3</xmp:Rating>
			pos = s.indexOf("<xmp:Rating>"); 
			if (pos > 0 && pos + 12 < s.length())
				info.rating = s.charAt(pos+12) - '0';
			else {
				// xmp:Rating="5"
				pos = s.indexOf("xmp:Rating="); 
				if (pos > 0 && pos + 12 < s.length())
					info.rating = s.charAt(pos+12) - '0';
			}
			// Set even when no rating is found, so that isFinished can become true.
			xmpParsed = true;
		}

		if (headerSeen && !ifdBuf.isComplete() && !ifdBuf.isActive()) {
			if ((segmentOffset+offset) < length) {
				if (inRange(data, (long) segmentOffset + offset, 4)
						&& (thmbSize = readIntBigEndian(data, segmentOffset+offset)) >= 0) {
					ifdBuf.start(thmbSize);
					ifdBuf.feed(data, segmentOffset+offset, offset + length);
				}
				else {
					headerSeen = false;
				}
			}
			else {
				// skip segment in next buffer
				segmentOffset -= length;
			}
		}

		// decode completely filled buffer, EXIF strip needs
		// full data at once
		if (ifdBuf.isComplete() && !done) {
			thmbSize = 0;
			byte[] header = ifdBuf.getData();
			byte[] type = new byte[4];
			// skip beginning of header
			for (pos = 8 + 16; pos <= header.length - 8 && !done ; pos += thmbSize) {
				thmbSize = readIntBigEndian(header, pos);
				if (thmbSize < 8)
					break;
				type[0] = header[pos + 4];
				type[1] = header[pos + 5];
				type[2] = header[pos + 6];
				type[3] = header[pos + 7];
				String thmb = new String(type);
				// fetch EXIF infos and skip image
				// CMT3 is the Canon makernote: its tags 1, 2 and 4 are not GPS ref/latitude/longitude.
				if (thmb.startsWith("CMT") && !thmb.equals("CMT3")) {
					// The end is clamped to the buffer so that a box with an oversized length is
					// not read past the data.
					parseIfd(header, pos, pos + Math.min(thmbSize, header.length - pos));
				}
				else if (thmb.equals("THMB") && thmbSize >= 8 + 16
						&& thmbSize <= header.length - pos) {
					// write only THMB
					try {
						// The thumbnail is the box content after its first 24 bytes.
						out.write(header, pos + 8 + 16, thmbSize - 8 - 16);
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							out.close();
						} catch (IOException ignored) {
						}
					}
					// Also set after a failed write, so the scan ends and the listener is notified.
					done = true;
				}
				// A box that reaches past the collected data ends the scan.
				if (thmbSize > header.length - pos)
					break;
			}
		}

		// notify listener once everything is parsed; the next call returns at the top
		if (isFinished()) {
			if (listener != null)
				listener.onExifInfo(info);
		}
	}

	@Override
	public int getOffset() {
		// Counts only the bytes passed in before isFinished turned true.
		return bytesSeen;
	}
}
