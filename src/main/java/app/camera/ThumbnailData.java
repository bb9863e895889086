/*
 * Holds one decoded thumbnail result: an optional bitmap, focus boxes, preview, image and crop
 * geometry, per-channel curves, rotation, data length and a validity flag. All of it is set once
 * by the package-private constructor and read through getters. The focus-box list and curve arrays
 * are returned by reference, so callers see any later change made by whoever holds them.
 */
package app.camera;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ThumbnailData {
	private final ArrayList<FocusBox> focusBoxes;
	private final int previewHeight;
	private final int previewWidth;

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public ArrayList<FocusBox> getFocusBoxes() {
		return focusBoxes;
	}

	private final int imageHeight;
	private final int imageWidth;

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	private final int[] lumaCurve;

	public int[] getLumaCurve() {
		return lumaCurve;
	}

	private final int[] redCurve;

	public int[] getRedCurve() {
		return redCurve;
	}

	private final int[] blueCurve;

	public int[] getBlueCurve() {
		return blueCurve;
	}

	private final int[] greenCurve;

	public int[] getGreenCurve() {
		return greenCurve;
	}

	private final Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	private final int cropWidth;

	public int getCropWidth() {
		return cropWidth;
	}

	private final int cropHeight;

	public int getCropHeight() {
		return cropHeight;
	}

	private final int cropLeft;

	public int getCropLeft() {
		return cropLeft;
	}

	private final int cropTop;

	public int getCropTop() {
		return cropTop;
	}

	public int getRotation() {
		return rotation;
	}

	private final int rotation;
	private final int dataLength;

	public int getDataLength() {
		return dataLength;
	}

	private final boolean valid;

	public boolean isValid() {
		return valid;
	}

	private final boolean hasBitmap;

	public boolean hasBitmap() {
		return hasBitmap;
	}

	/**
	 * Arguments are positional and most are int: after the two preview sizes come image width and
	 * height, crop width and height, then crop left and top, so swapped arguments still compile.
	 */
	ThumbnailData(Bitmap bitmap, boolean hasBitmap, ArrayList<FocusBox> focusBoxes, int previewWidth,
			int previewHeight, int imageWidth, int imageHeight, int cropWidth, int cropHeight, int cropLeft,
			int cropTop, int[] red, int[] green, int[] blue, int[] luma, int rotation, int newDataLength,
			boolean thumbnailValid) {
		this.bitmap = bitmap;
		this.hasBitmap = hasBitmap;
		this.focusBoxes = focusBoxes;

		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.imageHeight = imageHeight;
		this.imageWidth = imageWidth;
		this.cropHeight = cropHeight;
		this.cropWidth = cropWidth;
		this.cropLeft = cropLeft;
		this.cropTop = cropTop;
		this.redCurve = red;
		this.greenCurve = green;
		this.blueCurve = blue;
		this.lumaCurve = luma;
		this.rotation = rotation;
		this.dataLength = newDataLength;
		this.valid = thumbnailValid;
	}

	public enum BoxColor {
		White, Green, Red
	}

	/**
	 * Mutable box record; ExifThumbnailDecoder sets scaleX and scaleY to 10000 divided by the box
	 * width and height, and left and top to the box's starting coordinates.
	 */
	public static class FocusBox {
		public FocusBox() {
			// A new box is white until a color is assigned.
			color = BoxColor.White;
		}

		public int left;
		public int top;
		public float scaleX;
		public float scaleY;
		public BoxColor color;
	}
}
