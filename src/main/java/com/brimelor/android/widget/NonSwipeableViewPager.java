/*
 * Lets a caller switch off dragging between pages with setPagingEnabled, while setCurrentItem
 * still changes the page.
 */
package com.brimelor.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so that only setCurrentItem changes the page.
 */
public class NonSwipeableViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public NonSwipeableViewPager(Context context) {
		super(context);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When paging is off, && stops the call to super, so the pager never takes the touch away
		// from its children.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While paging is off, this also keeps super from starting a drag.
		return pagingEnabled && super.onTouchEvent(event);
	}
}
