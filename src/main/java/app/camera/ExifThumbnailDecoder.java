/*
 * Turns a byte buffer from the camera session into ThumbnailData, and answers CameraEventListener
 * state queries either from the CameraSession's property values and operation support or with
 * fixed values. createCodec keeps state across calls: decodedBitmap holds the last decoded image,
 * which is offered for reuse and recycled by close. focusBoxes is one list, cleared and refilled
 * on each call and passed to every ThumbnailData returned, so a result's focus boxes change when
 * the next buffer is decoded. Buffers shorter than 136 bytes give null.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class ExifThumbnailDecoder implements CameraEventListener {
	protected CameraSession device;
	private Bitmap decodedBitmap;
	ArrayList<ThumbnailData.FocusBox> focusBoxes = new ArrayList<>();

	ExifThumbnailDecoder(CameraSession device) {
		this.device = device;
	}

	/**
	 * The decoder is told to produce a mutable bitmap unless mutable is true and decodeBitmap is
	 * false; only that combination keeps the default.
	 */
	private static void applyMutable(boolean mutable, boolean decodeBitmap, ImageDecoder decoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
		if (mutable && !decodeBitmap) {
		}
		else {
			decoder.setMutableRequired(true);
		}
	}

	@Override
	public boolean isBusy() {
		int val = device.getPropertyValue((short) 2);
		return val == 1;
	}

	@Override
	public boolean isPaused() {
		return device.supportsOperation((short) 2);
	}

	@Override
	public boolean isActive() {
		return device.supportsOperation((short) 1);
	}

	@Override
	public boolean isLocked() {
		return true;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	@Override
	public boolean supportsProperty(short code, String value) {
		return code == (short) 0xb101;
	}

	@Override
	public boolean isOpen() {
		return device.supportsOperation((short) 0x100e);
	}

	@Override
	public void close() {
		if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
			decodedBitmap.recycle();
		}
		decodedBitmap = null;
	}

	@Override
	public double getRatio() {
		return 0.34;
	}

	@SuppressWarnings("deprecation")
	@Override
	public ThumbnailData createCodec(byte[] data, boolean processBitmap, boolean mutable) {
		if (data == null || data.length < 136) {
			return null;
		}

		// Byte 1 equal to 1 selects the image branch; any other value reads focus-box records
		// instead.
		boolean isIntraFrame = data[1] == 1;
		if (isIntraFrame) {
			// Three big-endian bytes at offset 12 give the image length, and the image starts
			// right after the 136-byte header. A length running past the array makes either
			// decoder throw, which the catch turns into a result without a bitmap.
			int length = readUnsigned(data, 12, 3);
			Bitmap bitmap;
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;

					// Offering the previous bitmap as inBitmap lets the decoder reuse its memory,
					// so a ThumbnailData still holding that bitmap may show the new pixels.
					if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
						options.inBitmap = decodedBitmap;
					}
					bitmap = BitmapFactory.decodeByteArray(data, 136, length,
							options);
					decodedBitmap = bitmap;
				} else {
					ImageDecoder.Source source = ImageDecoder
							.createSource(ByteBuffer.wrap(data, 136, length));
					bitmap = ImageDecoder
							.decodeBitmap(
									source,
									(decoder, imageInfo, source1) -> applyMutable(mutable, processBitmap, decoder, imageInfo, source1));
					decodedBitmap = bitmap;
				}
			} catch (Exception e) {
				// On failure the result has no bitmap; the previous bitmap stays with earlier results.
				decodedBitmap = null;
			}
			// Preview width and height are both 10000, the scale the focus-box factors use; image
			// and crop sizes are -1 and the result is marked not valid.
			return new ThumbnailData(decodedBitmap, decodedBitmap != null, focusBoxes, 10000, 10000, -1, -1, -1, -1, 0, 0, null, null, null, null, -1, -1, false);
		}

		int cropWidth = readUnsigned(data, 12, 3);
		int cropHeight = readUnsigned(data, 16, 1);
		int resolutionIndex = readUnsigned(data, 17, 1);
		// The record count comes from the two bytes at 18 and the stride between records from the
		// two bytes at 20. Records start at offset 136, and a field past the end of the data reads
		// as a shorter value instead of throwing.
		int focusBoxCount = readUnsigned(data, 18, 2);
		int boxSize = readUnsigned(data, 20, 2);

		focusBoxes.clear();
		int recordOffset = 136;
		while (focusBoxCount-- > 0) {

			int x = readUnsigned(data, recordOffset, 2);
			int y = readUnsigned(data, recordOffset + 2, 2);
			int right = readUnsigned(data, recordOffset + 4, 2);
			int bottom = readUnsigned(data, recordOffset + 6, 2);
			int level = readUnsigned(data, recordOffset + 8, 1);
			int selected = readUnsigned(data, recordOffset + 9, 1);
			int continuous = readUnsigned(data, recordOffset + 10, 1);

			recordOffset += boxSize;

			// Only boxes with level 1 or 2 and a nonzero selected byte are kept, all colored
			// green.
			if (level == 1 || level == 2) {
				if (selected != 0) {
					ThumbnailData.FocusBox fb = new ThumbnailData.FocusBox();
					fb.left = x;
					fb.top = y;
					// Each scale is 10000 divided by the box width or height; for example, x 1000
					// and right 3000 give 5.0. Equal edges give float infinity rather than an
					// exception.
					fb.scaleX = 10000.f / (right - x);
					fb.scaleY = 10000.f / (bottom - y);
					fb.color = ThumbnailData.BoxColor.Green;

					focusBoxes.add(fb);
				}
			}
		}
		int cropLeft = 0;
		int cropTop = 0;

		int[] redCurve = null;
		int[] greenCurve = null;
		int[] blueCurve = null;
		int[] lumaCurve = null;
		boolean valid = false;
		int rotation = -1;

		// The focus-box result carries the last decoded bitmap but reports hasBitmap false and
		// valid false, with crop offsets 0 and rotation -1.
		ThumbnailData currentThumb = new ThumbnailData(decodedBitmap,
				false, focusBoxes, 10000, 10000, -1, -1, -1, -1,
				cropLeft, cropTop, redCurve, greenCurve, blueCurve,
				lumaCurve, rotation, -1, valid);

		return currentThumb;
	}

	@Override
	public void setListener(ValueCallback callback) {
		// Sends operation 0x100e, the same code isOpen checks support for, and hands the callback
		// to the session.
		device.sendSimpleOperation((short) 0x100e, callback, false);
	}

	// Reads a big-endian unsigned value, stopping at the end of the data
	int readUnsigned(byte[] data, int start, int length) {
		// Example: bytes 0x01 0x02 with length 2 give 258; if only 0x01 remains before the end,
		// the result is 1, not 256.
		int result = 0;
		for (int i = 0; i < length; i++) {
			int pos = start + i;
			if (pos < data.length) {
				int val = ((int) data[pos]) & 0xff;
				result <<= 8;
				result |= val;
			} else {
				break;
			}
		}
		return result;
	}
}
