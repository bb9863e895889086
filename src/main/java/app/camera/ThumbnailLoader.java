/*
 * Interface of four state queries plus onResult, which receives decoded ThumbnailData.
 */
package app.camera;

public interface ThumbnailLoader {
	public abstract boolean canDecode();

	public abstract boolean isRunning();

	public abstract boolean wantsFrames();

	public abstract boolean isBusy();

	public abstract void onResult(ThumbnailData data);
}
