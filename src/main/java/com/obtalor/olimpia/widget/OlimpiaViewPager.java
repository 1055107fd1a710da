/*
 * ViewPager whose swiping can be switched off: after disableSwipe both touch handlers return false
 * without passing events to the pager, and nothing here turns swiping back on.
 */
package com.obtalor.olimpia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class OlimpiaViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public void disableSwipe() {
        swipeEnabled = false;
    }

    public OlimpiaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit keeps the pager from seeing any touch, so it neither intercepts nor
        // starts a drag.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
