/*
 * Builds a colour matrix that multiplies R, G and B by GAIN and shifts them so 128 stays fixed,
 * leaving alpha unchanged. It then draws src through that matrix into a new ARGB_8888 bitmap of
 * the same size.
 */
package filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Doubles the contrast around mid grey, so edges and tonal steps stand out.
 */
public class ContrastFilter implements ImageFilter {
    private static final float GAIN = 2f;

    @Override
    public Bitmap apply(Bitmap src) {
        // With GAIN 2 the shift is -128, so 128 stays 128, 64 becomes 0 and 192 becomes 256, which
        // clamps to 255.
        float shift = 128 * (1 - GAIN);
        ColorMatrix cm = new ColorMatrix(new float[]{GAIN, 0, 0, 0, shift,
                0, GAIN, 0, 0, shift, 0, 0, GAIN, 0, shift, 0, 0, 0, 1, 0});
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(result).drawBitmap(src, 0, 0, paint);
        return result;
    }
}
