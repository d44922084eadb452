/*
 * Runs a full-screen three-page guide whose ScrollPagingView reports each finished scroll to
 * onScrollFinished. That method hides the neighbouring page helpers, starts the current page's
 * animation, swaps the two background texts and flips the arrow with a rotationX animation.
 * lastIndex remembers the previous page so the arrow flips back only when leaving page 2. The
 * arrow moves forward, or back from the last page. Clicking the page-3 view opens ActHome.
 */
package com.valterix.waimai.act;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.custom.ScrollPagingView;
import com.valterix.waimai.template.TemplateActivity;
import com.valterix.waimai.util.Page1Util;
import com.valterix.waimai.util.Page2Util;
import com.valterix.waimai.util.Page3Util;
import com.shougou.kuaican.R;

/**
 * 引导页
 */
public class ActGuide extends TemplateActivity implements ScrollPagingView.OnScrollDonwOrUpListener{
	
	Page1Util mPage1Util;
	Page2Util mPage2Util;
	Page3Util mPage3Util;
	
	ScrollPagingView mScrollPagingView;
	ImageView mArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen is requested before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.temp_guide);
		init();
	}

	
	@Override
	public boolean getSupportSlide() {
		return false;
	}

	@Override
	protected void init() {
		mPage1Util = new Page1Util(this);
		mPage2Util = new Page2Util(this);
		mPage3Util = new Page3Util(this);
		mArrow = fv(R.id._guide_arrow);
		
		mScrollPagingView = fv(R.id.ScrollPagingView);
		aq.id(R.id._guide_page3).clicked(new OnClickListenerImpl());
		mScrollPagingView.setOnScrollDonwOrUpListener(this);
		
		mArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = mScrollPagingView.getCurrentPage();
				// The arrow moves forward from pages 0 and 1 and back from page 2, so the steps
				// are 0→1, 1→2 and 2→1.
				if(index == 2){
					mScrollPagingView.setCurrentPage(index - 1);
				}else{
					mScrollPagingView.setCurrentPage(index + 1);
				}
			}
		});
		
		
		// The initial text visibility matches page 0.
		aq.id(R.id._guide_bg_text1).visible();
		aq.id(R.id._guide_bg_text2).invisible();
	}

	@Override
	public void onScrollChanged(float scrolledPercent) {
		
	}
	
	@Override
	public void onScrollFinished(int index) {
		if(index == 0){
			mPage2Util.invisible();
			mPage1Util.startAnim();
			
			
			aq.id(R.id._guide_bg_text1).visible();
			aq.id(R.id._guide_bg_text2).invisible();
		}else if(index == 1){
			mPage1Util.invisible();
			mPage3Util.invisible();
			mPage2Util.startAmin();
			
			// Only page 2 turns the arrow to 180, so it is turned back to 0 only when arriving
			// from there.
			if(lastIndex == 2){
				rotate(180f, 0f);
			}
		}else{
			mPage2Util.invisible();
			mPage3Util.startAnim();
			
			aq.id(R.id._guide_bg_text1).invisible();
			aq.id(R.id._guide_bg_text2).visible();
			
			// On the last page the arrow is flipped 180 degrees about the X axis, matching the
			// arrow's backward move.
			rotate(0f, 180f);
		}
		// This must run after the branches, which compare against the previous page.
		lastIndex = index;
	}

	@Override
	public void onInitFinished() {
		// Page 1's animation starts once the paging view reports it is ready, not in init.
		mPage1Util.startAnim();
	}

	private final class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			skipPage(ActHome.class);
			// finish removes the guide, so Back from ActHome does not return to it.
			finish();
		}
	}

	/**
	 * Starts at 0, the first page.
	 */
	int lastIndex;
	
	private void rotate(float from, float to){
		ObjectAnimator animator = ObjectAnimator.ofFloat(mArrow, "rotationX",
				from, to);
		animator.setDuration(800);
		animator.start();
	}
	
	@Override
	public void onBackPressed() {
		// Back exits the whole application through SGApplication instead of only closing this
		// screen.
		SGApplication.getInstance().exit();
	}
}
