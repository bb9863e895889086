/*
 * Paints a copy of the bitmap so exposure extremes stand out: a pixel whose brightest channel is
 * 250 or more turns opaque red, 5 or less opaque blue.
 */
package analysis;

import android.graphics.Bitmap;

import filters.ImageFilter;

/**
 * Exposure warning: blown-out pixels are painted red and crushed shadows blue.
 */
public class ExposureFilter implements ImageFilter {

    @Override
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Alpha plays no part. For example, 0xFF10FBF0 has green 251 as its largest channel,
            // so it turns red.
            int max = Math.max((c >> 16) & 0xff, Math.max((c >> 8) & 0xff, c & 0xff));
            if (max >= 250) px[i] = 0xFFFF0000;
            else if (max <= 5) px[i] = 0xFF0000FF;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
