/*
 * ViewPager whose touch paging can be switched off. While it is disabled, it neither intercepts
 * nor handles touches, so child views still get them and pages change only through code.
 */
package me.vallavel.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeConfigViewPager extends ViewPager {

    /**
     * Starts enabled, so the pager acts like a plain ViewPager until setSwipeEnable(false).
     */
    private boolean isSwipeEnable = true;

    public SwipeConfigViewPager(Context context) {
        super(context);
    }

    public SwipeConfigViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.isSwipeEnable) {
            return super.onInterceptTouchEvent(ev);
        }

        // Returning false leaves the gesture to child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.isSwipeEnable) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.isSwipeEnable = swipeEnable;
    }
}
