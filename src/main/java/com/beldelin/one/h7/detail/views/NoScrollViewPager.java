/*
 * Lets a ViewPager turn swipe paging on and off with setScroll. isScroll starts false, so until it
 * is set the pager neither intercepts touches from its children nor pages on them.
 */
package com.beldelin.one.h7.detail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    private boolean isScroll;

    public NoScrollViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false when disabled leaves touches to the children.
        if (isScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScroll) {
            return super.onTouchEvent(ev);
        }
        // Returning true consumes the event while disabled, so the pager does not move and the
        // event does not go up to its parent.
        return true;
    }

    public void setScroll(boolean scroll) {
        isScroll = scroll;
    }
}
