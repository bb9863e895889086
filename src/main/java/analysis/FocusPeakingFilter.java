package analysis;

import android.graphics.Bitmap;

import filters.ImageFilter;

/**
 * Focus peaking: pixels whose brightness differs sharply from their right and lower neighbours
 * (the sharp edges) are painted red.
 */
public class FocusPeakingFilter implements ImageFilter {
    private static final int THRESHOLD = 40;

    private static int luma(int c) {
        return (((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff)) / 10;
    }

    @Override
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = px.clone();
        for (int y = 0; y < h - 1; y++) {
            for (int x = 0; x < w - 1; x++) {
                int i = y * w + x;
                int l = luma(px[i]);
                if (Math.abs(l - luma(px[i + 1])) + Math.abs(l - luma(px[i + w])) > THRESHOLD) out[i] = 0xFFFF0000;
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
