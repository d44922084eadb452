/*
 * A ListView that will not intercept a touch landing inside any registered view, so that child
 * keeps the gesture instead of the list scrolling. Views are registered with addmIgnoredViews and
 * dropped with removemIgnoredViews.
 */
package com.valterix.waimai.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: ListView 类
 */

public class IgnoredListView extends ListView {
	
	/**
	 * Created by init, which every constructor calls, so it is never null.
	 */
	private List<View> mIgnoredViews;

    public IgnoredListView(Context context) {
        super(context);
        init();
    }

    public IgnoredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IgnoredListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
    	mIgnoredViews = new ArrayList<View>();
    }

    public void addmIgnoredViews(View v){
    	mIgnoredViews.add(v);
    }
    
    public void removemIgnoredViews(View v){
    	mIgnoredViews.remove(v);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
		Rect rect = new Rect();
		for(View v:mIgnoredViews){
			v.getHitRect(rect);
			// getHitRect gives bounds in the parent's coordinates, which match ev's coordinates
			// only for direct children of this list. Example: a hit rect of (0,100)-(300,200)
			// covers a touch at (50,150). Rect.contains excludes the right and bottom edges.
			if (rect.contains((int) ev.getX(), (int) ev.getY())) {
				return false;
			}
		}
		
        return super.onInterceptTouchEvent(ev);
    }
}
