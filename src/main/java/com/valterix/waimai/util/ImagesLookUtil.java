/*
 * Builds a full-screen dialog in code: a black frame holding a ViewPager with one ImageView per
 * URL, plus an optional caption bar at the bottom. Each page first shows a copy of the tapped
 * thumbnail, and the Universal Image Loader then replaces it with the image at the page's URL. The
 * frame and every page share one listener that dismisses the dialog.
 */
package com.valterix.waimai.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pictures full screen, one page each, with a caption. A tap closes it.
 */
public class ImagesLookUtil {

	private Activity act;

	public ImagesLookUtil(Activity act) {
		this.act = act;
	}

	/**
	 * @param iv      the tapped picture; its image shows until the large one has loaded
	 * @param urls    the pictures
	 * @param caption text under the pictures, may be empty
	 */
	public void loadImage(Activity act, ImageView iv, String[] urls, String caption) {
		// The fullscreen theme without a title bar lets the pager fill the screen.
		final Dialog dialog = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};

		FrameLayout root = new FrameLayout(act);
		root.setBackgroundColor(Color.BLACK);
		root.setOnClickListener(close);

		// Taking the ConstantState lets every page get its own Drawable through newDrawable
		// instead of sharing one instance.
		Drawable.ConstantState thumb = null;
		if (iv != null && iv.getDrawable() != null) {
			thumb = iv.getDrawable().getConstantState();
		}

		final List<ImageView> pages = new ArrayList<ImageView>();
		// urls must not be null. An empty array gives a pager with no pages, so only the black
		// frame and the caption show.
		for (int i = 0; i < urls.length; i++) {
			ImageView page = new ImageView(act);
			page.setScaleType(ImageView.ScaleType.FIT_CENTER);
			page.setOnClickListener(close);
			if (thumb != null) {
				page.setImageDrawable(thumb.newDrawable());
			}
			// Empty or null URLs are skipped, which leaves the thumbnail copy, or nothing, on that
			// page.
			if (!TextUtils.isEmpty(urls[i])) {
				ImageLoader.getInstance().displayImage(urls[i], page);
			}
			pages.add(page);
		}

		ViewPager pager = new ViewPager(act);
		// Every page is built up front. The adapter adds and removes these same views as the pager
		// scrolls.
		pager.setAdapter(new ViewListPagerAdapter(pages));
		root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The caption lies over the pager's bottom edge with a translucent black background. It
		// draws above the pager because it is added to the frame later.
		if (!TextUtils.isEmpty(caption)) {
			TextView tv = new TextView(act);
			tv.setText(caption);
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(15);
			tv.setBackgroundColor(Color.parseColor("#99000000"));
			int pad = Utils.getDip(act, 12);
			tv.setPadding(pad, pad, pad, pad);
			root.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}

		dialog.setContentView(root);
		dialog.show();
	}
}
