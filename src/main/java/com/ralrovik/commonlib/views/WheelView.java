package com.ralrovik.commonlib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * A horizontal wheel of text items; the selected item sits in the centre under a mark. Items are
 * spaced 48 dp apart, or wider when a label needs it; only labels that fit whole are drawn, besides the
 * selected one. A drag moves the selection by one item per
 * item width, a tap selects the item under the finger. The
 * listener hears only selections made by touch, when the finger is lifted.
 */
public class WheelView extends View {

    public interface OnWheelItemSelectedListener {
        void onWheelItemSelected(int position, int previous);
    }

    public interface OnDistanceChangedListener {
        /** Items between the selection and the item under the centre while dragging. */
        void onDistanceChanged(int distance);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint();
    private final float minItemWidth;
    private float itemWidth;
    private List<String> items;
    private int selected;
    private float downX;
    private float dragX;
    private OnWheelItemSelectedListener selectedListener;
    private OnDistanceChangedListener distanceListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minItemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        itemWidth = minItemWidth;
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        markPaint.setColor(0xFFFF9800);
        markPaint.setStrokeWidth(minItemWidth / 24);
    }

    public void setItems(List<String> items) {
        this.items = items;
        selected = 0;
        itemWidth = minItemWidth;
        if (items != null) {
            for (String item : items) {
                itemWidth = Math.max(itemWidth, paint.measureText(item) + minItemWidth / 4);
            }
        }
        invalidate();
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Moves the selection without telling the listener; an index outside the items is ignored.
     */
    public void setSelectedIndex(int index) {
        if (items != null && index >= 0 && index < items.size()) {
            selected = index;
            invalidate();
        }
    }

    public void selectIndex(int index) {
        setSelectedIndex(index);
    }

    public int getSelectedPosition() {
        return selected;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnDistanceChangedListener(OnDistanceChangedListener listener) {
        distanceListener = listener;
    }

    public void setMarkColor(int color) {
        markPaint.setColor(color);
        invalidate();
    }

    public void setTypeFace(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items == null) {
            return;
        }
        float centerX = getWidth() / 2f;
        float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < items.size(); i++) {
            float x = centerX + (i - selected) * itemWidth + dragX;
            float half = paint.measureText(items.get(i)) / 2;
            // only whole labels: a cut one could read as another value
            if (i == selected || (x - half >= 0 && x + half <= getWidth())) {
                canvas.drawText(items.get(i), x, baseline, paint);
            }
        }
        canvas.drawLine(centerX, 0, centerX, getHeight() / 5f, markPaint);
    }

    /** The item a drag of dx (or, for a tap, the touch at x) points at, kept inside the items. */
    private int targetIndex(float x, float dx) {
        int steps = Math.abs(dx) < itemWidth / 4 ? Math.round((x - getWidth() / 2f) / itemWidth) : -Math.round(dx / itemWidth);
        return Math.max(0, Math.min(items.size() - 1, selected + steps));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items == null || items.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragX = event.getX() - downX;
                if (distanceListener != null) {
                    distanceListener.onDistanceChanged(targetIndex(event.getX(), dragX) - selected);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int previous = selected;
                selected = targetIndex(event.getX(), event.getX() - downX);
                dragX = 0;
                invalidate();
                if (selected != previous && selectedListener != null) {
                    selectedListener.onWheelItemSelected(selected, previous);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragX = 0;
                invalidate();
                return true;
        }
        return false;
    }
}
