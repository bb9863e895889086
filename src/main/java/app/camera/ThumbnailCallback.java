/*
 * Callback receiving a handle's loaded bitmap, or notice of a handle's removal.
 */
package app.camera;

import android.graphics.Bitmap;

public interface ThumbnailCallback {
	public void onThumbnailLoaded(int handle, Bitmap bitmap);
	public void onRemoved(int handle);
}
