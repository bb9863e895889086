/*
 * An image button that will not take or draw a recycled bitmap. setImageBitmap ignores a recycled
 * one, and onDraw skips drawing if the last accepted bitmap has since been recycled, because a
 * canvas cannot draw a recycled bitmap.
 */
package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class LiveImageView extends AppCompatImageButton {

    private Bitmap bitmap;

    public LiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isRecycled()) {
            this.bitmap = bitmap;
            super.setImageBitmap(bitmap);
        }
    }
}
