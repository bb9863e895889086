/*
 * Single-method listener receiving a handle's bitmap together with an error flag.
 */
package app.camera;

import android.graphics.Bitmap;

public interface ThumbnailListener {
	public abstract void onThumbnail(int objectHandle, Bitmap bitmap, boolean isError);
}
