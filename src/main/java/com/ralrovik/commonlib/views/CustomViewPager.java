/*
 * ViewPager whose swiping, key paging and scrolling can be switched off through one flag,
 * pagingEnabled. Every override checks the flag before delegating to ViewPager.
 */
package com.ralrovik.commonlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Answers from the flag alone, ignoring the direction and the current page.
        return pagingEnabled;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return pagingEnabled && super.executeKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // While disabled, returns false without reaching ViewPager, so touches go to the
            // children; an IllegalArgumentException from ViewPager's handling is caught and the
            // event reported as consumed.
            return pagingEnabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException unused) {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return pagingEnabled && super.onTouchEvent(ev);
        } catch (IllegalArgumentException unused) {
            return true;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Ignores every scrollTo call while disabled, so the pager's offset stays where it is.
        if (pagingEnabled) {
            super.scrollTo(x, y);
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
