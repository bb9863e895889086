package com.ralrovik.commonlib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that refuses recycled bitmaps and skips drawing once its bitmap is recycled,
 * because drawing a recycled bitmap throws.
 */
public class ThumbImageView extends AppCompatImageView {

    public ThumbImageView(Context context) {
        super(context);
    }

    public ThumbImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Bitmap instance for recycle check
    private Bitmap bitmap;

    /**
     * Check if a bitmap has been recycled
     *
     * @return true if a bitmap has been recycled
     */
    public boolean hasRecycledBitmap() {
        // With no tracked bitmap, this reports false.
        return bitmap != null && bitmap.isRecycled();
    }

    /**
     * True while the view shows no bitmap of its own: nothing, a drawable set otherwise, or a
     * recycled bitmap.
     *
     * @return true without a usable bitmap
     */
    public boolean isPlaceholder() {
        return bitmap == null || bitmap.isRecycled();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Skips drawing when the current bitmap has been recycled.
     * @param canvas The canvas to draw at
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && bitmap.isRecycled() && getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) getDrawable()).getBitmap() == bitmap) {
            return; // Don't call super's onDraw, if bitmap is recycled
        }
        super.onDraw(canvas);
    }

    /**
     * Keeps a reference to the current bitmap so it can be checked for recycling before drawing.
     * Recycled bitmaps are ignored.
     * @param incomingBitmap the bitmap to show
     */
    @Override
    public void setImageBitmap(Bitmap incomingBitmap) {
        if (incomingBitmap != null && incomingBitmap.isRecycled()) {
            return; // Don't draw recycled bitmap
        }
        // Only this method updates the tracked reference. Images set any other way leave it
        // unchanged.
        this.bitmap = incomingBitmap;
        super.setImageBitmap(incomingBitmap);
    }
}
