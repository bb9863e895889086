/*
 * Holds one image's metadata values and carries them across an Android Parcel. writeToParcel
 * writes eleven scalar fields in a fixed order, and the Parcel constructor reads them back in that
 * same order. equals and hashCode use exactly those eleven fields, so the curve arrays and the two
 * task references take no part in parceling or equality.
 */
package app.exif;

import android.os.AsyncTask;
import android.os.Parcel;

public class ExifInfo {
	public int width, height;
	public int orientation;
	public double latitude, longitude;
	public double exposureBias, exposureTime, focalLength, fNumber;
	public int iso;
	public int rating;
	public int curveX[], curveY[], curveZ[], curveW[];
	public int curveRed[], curveGreen[], curveBlue[];
	public int curveLuma[];
	
	public AsyncTask<Void, Void, Void> readTask;
	public AsyncTask<Void, Void, Void> writeTask;
	
	public ExifInfo() {
		super();
		width = 1;
		height = 0;
		orientation = 1;
		latitude = 0.0;
		longitude = 0.0;
		exposureBias = exposureTime = focalLength = 0.0;
		iso = 0 ;
		fNumber = 0.0;
		rating = 0;
	}

	/**
	 * The write order here must match the read order in the Parcel constructor field by field;
	 * adding or moving a field on one side only would shift every later value.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(orientation);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(iso);
		dest.writeDouble(exposureTime);
		dest.writeDouble(exposureBias);
		dest.writeDouble(fNumber);
		dest.writeDouble(focalLength);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeInt(rating);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExifInfo))
			return false;
		ExifInfo other = (ExifInfo) o;
		if (orientation == other.orientation
				&& width == other.width 
				&& height == other.height 
				&& iso == other.iso
				&& exposureTime == other.exposureTime 
				&& exposureBias == other.exposureBias 
				&& fNumber == other.fNumber 
				&& focalLength == other.focalLength 
				&& latitude == other.latitude 
				&& longitude == other.longitude
				&& rating == other.rating) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Combines the same eleven fields that equals compares with the usual multiply-by-31
		// pattern, so objects that compare equal get the same hash.
		int result = orientation;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + iso;
		result = 31 * result + hashDouble(exposureTime);
		result = 31 * result + hashDouble(exposureBias);
		result = 31 * result + hashDouble(fNumber);
		result = 31 * result + hashDouble(focalLength);
		result = 31 * result + hashDouble(latitude);
		result = 31 * result + hashDouble(longitude);
		result = 31 * result + rating;
		return result;
	}

	/**
	 * Folds the 64-bit pattern into an int by XORing its high and low halves. Mapping d == 0.0 to
	 * 0.0 turns -0.0 into +0.0; equals uses == and treats the two as equal, but their bit patterns
	 * differ, so without this they would hash differently.
	 */
	private static int hashDouble(double d) {
		long bits = Double.doubleToLongBits(d == 0.0 ? 0.0 : d);
		return (int) (bits ^ (bits >>> 32));
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the arrays and tasks stay
	 * null, and width keeps the parceled value rather than the default 1.
	 */
	public ExifInfo(Parcel in) {
		orientation = in.readInt();
		width = in.readInt();
		height = in.readInt();
		iso = in.readInt();
		exposureTime = in.readDouble();
		exposureBias = in.readDouble();
		fNumber = in.readDouble();
		focalLength = in.readDouble();
		latitude = in.readDouble();
		longitude = in.readDouble();
		rating = in.readInt();
	}
}
