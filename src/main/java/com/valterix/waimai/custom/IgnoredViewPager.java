/*
 * A ViewPager that will not intercept touches landing inside registered views, so for example a
 * horizontally scrolling child keeps its swipe. Views are added with addmIgnoredViews and removed
 * with removemIgnoredViews.
 */
package com.valterix.waimai.custom;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: ViewPager
 */

public class IgnoredViewPager extends ViewPager {
	
	/**
	 * Set by init from both constructors; addmIgnoredViews also creates it if it is still null.
	 */
	private List<View> mIgnoredViews;

    public IgnoredViewPager(Context context) {
        super(context);
        init();
    }

    public IgnoredViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
    	mIgnoredViews = new ArrayList<View>();
    }

    public void addmIgnoredViews(View ignoredView){
    	if(mIgnoredViews == null){
    		mIgnoredViews = new ArrayList<View>();
    	}
    	mIgnoredViews.add(ignoredView);
    }
    
    public void removemIgnoredViews(View ignoredView){
    	mIgnoredViews.remove(ignoredView);
    }
    
    // Touches inside an ignored view are not intercepted
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	
		Rect rect = new Rect();
		for(View v:mIgnoredViews){
			// Hit rects are relative to the parent, so they line up with event coordinates only
			// for direct children of this pager.
			v.getHitRect(rect);
			if (rect.contains((int) event.getX(), (int) event.getY())) {
				// false lets the touch continue to the child instead of starting a page swipe.
				return false;
			}
		}

        return super.onInterceptTouchEvent(event);
    }
}
