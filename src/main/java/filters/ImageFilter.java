package filters;

import android.graphics.Bitmap;

/**
 * An effect the live view can lay over each frame (focus peaking, exposure, contrast).
 */
public interface ImageFilter {
    /**
     * Returns the filtered frame: a new bitmap, or src itself when nothing was changed.
     */
    Bitmap apply(Bitmap src);
}
