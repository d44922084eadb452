/*
 * Serves as the base activity that inflates a slide-to-finish layout in onCreate, sets its
 * duration, allowed slide directions and finish offset, then attaches it to this activity's decor
 * view. Subclasses override the three getSupport hooks to turn directions off, and those hooks are
 * read only once, during onCreate. startActivity and finish are overridden to add the slide enter
 * and exit animations, while finishNotAnim closes the screen with no animation at all.
 */
package com.valterix.waimai.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;

import com.valterix.waimai.custom.SlideFinishLayout;
import com.shougou.kuaican.R;

/**
 * 支持侧滑退出界面 / 背景的Activity
 *
 */
public class SlideFinishActivity extends FragmentActivity {

	SlideFinishLayout slideFinishLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slideFinishLayout = (SlideFinishLayout) getLayoutInflater().inflate(R.layout.temp_slide_finish_layout, null);
		//设置slidingLayout入场时间
		slideFinishLayout.setDuration(300);
		//设置支持滑动
		slideFinishLayout.setSupportSlide(getSupportSlide());
		//设置支持左滑
		slideFinishLayout.setSupportLeftSlide(getSupportLeftSlide());
		//设置支持右滑
		slideFinishLayout.setSupportRightSlide(getSupportRightSlide());
		//设置判定关闭界面的偏移dp（偏移达此值时为关闭界面）
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
		slideFinishLayout.setFinishOffset(dp);
		//添加背景遮罩的幕布layout
		slideFinishLayout.setActivityDecorView(this);
	}

	/**
	 * 支持滑动
	 * @return
	 */
	public boolean getSupportSlide(){
		return true;
	}
	/**
	 * 支持左滑
	 * @return
	 */
	public boolean getSupportLeftSlide(){
		return true;
	}
	
	/**
	 * 支持右滑
	 * @return
	 */
	public boolean getSupportRightSlide(){
		return true;
	}
	
	public SlideFinishLayout getSlideFinishLayout(){
		return slideFinishLayout;
	}
	
	/**
	 * Delegates to slideFinishLayout, so it must not be called before onCreate has assigned that
	 * field.
	 */
	public void addmIgnoredViews(View view){
		slideFinishLayout.addmIgnoredViews(view);
	}
	
	public void removemIgnoredViews(View view){
		slideFinishLayout.removemIgnoredViews(view);
	}
	
	public void finishNotAnim(){
		// Calls super.finish directly to bypass the exit animation added in finish below, and 0, 0
		// also suppresses the system transition.
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_finish_enter, 0);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.slide_finish_exit);
	}
}
