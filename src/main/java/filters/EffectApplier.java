/*
 * Holds the current filter; apply returns the input frame itself when no filter is set or the
 * frame is null.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Runs the chosen ImageFilter over a live-view frame.
 */
public class EffectApplier {
    private final Context context;
    private ImageFilter mode;

    public EffectApplier(Context context) {
        this.context = context;
    }

    public void setMode(ImageFilter mode) {
        this.mode = mode;
    }

    public Bitmap apply(Bitmap src) {
        return mode == null || src == null ? src : mode.apply(src);
    }
}
