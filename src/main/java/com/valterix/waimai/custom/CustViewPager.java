/*
 * A ViewPager whose two touch handlers catch any exception thrown by the base class and report the
 * event as handled instead of crashing.
 */
package com.valterix.waimai.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustViewPager extends ViewPager {

	public CustViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustViewPager(Context context) {
		super(context);
	}
	
	/**
	 * 屏蔽异常
	 * @see android.support.v4.view.ViewPager#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			// Returning true on failure makes the pager take the gesture, so its children stop
			// receiving it.
			return true;
		}
	}

	/**
	 * 屏蔽异常
	 * @see android.support.v4.view.ViewPager#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (Exception e) {
			// true tells the framework this event was consumed.
			return true;
		}
	}

}
