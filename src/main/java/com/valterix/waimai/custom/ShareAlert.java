/*
 * A dialog shown under the title bar, holding an editable share text and an image slot. Clicking
 * the image asks the caller's listener for a path; if that file exists and no bitmap is shown yet,
 * it is decoded as the preview. Sharing builds a send intent with the image, or text only if there
 * is no file, opens the chooser, closes the dialog and notifies the listener. The dialog owns the
 * bitmap it shows: a replaced bitmap is recycled, and recycleBitmap releases the last one.
 */
package com.valterix.waimai.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.makeramen.RoundedImageView;
import com.shougou.kuaican.R;
import com.valterix.waimai.application.SGApplication;

import java.io.File;

/**
 * 分享面板：显示在标题栏下方，可选分享图片，分享时交给系统的分享列表
 */
public class ShareAlert extends Dialog implements View.OnClickListener {

	private Activity act;
	private RoundedImageView imageView;
	private EditText contView;
	private Bitmap mBitmap;
	/** 点击图片时调用者给出的当前图片路径 */
	private String imagePath;

	private OnImageClickListener mOnImageClickListener;
	private onShareCompleteLisentner mOnShareCompleteLisentner;
	private GetImagePathListener mGetImagePathListener;

	/**
	 * @param topOffset 面板距屏幕顶部的像素（状态栏加标题栏的高度）
	 */
	public ShareAlert(Activity act, int topOffset) {
		super(act);
		this.act = act;
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(act).inflate(R.layout.sg_alert_share, null);
		setContentView(v);

		imageView = (RoundedImageView) v.findViewById(R.id.share_alert_image);
		contView = (EditText) v.findViewById(R.id.share_alert_text);
		imageView.setOnClickListener(this);
		v.findViewById(R.id.share_alert_share).setOnClickListener(this);
		v.findViewById(R.id.share_alert_cancel).setOnClickListener(this);

		// 分享文字带上自己的邀请码（用户id），好友注册时可填写
		String text = "我正在用" + act.getString(R.string.app_name) + "点外卖，又快又方便！";
		// The cast needs the application to be an SGApplication. An empty or null id leaves the
		// text without the code sentence.
		String userId = ((SGApplication) act.getApplication()).id;
		if (!TextUtils.isEmpty(userId)) text += "注册时填写我的邀请码：" + userId;
		contView.setText(text);

		Window window = getWindow();
		// A transparent window background, so only the inflated layout shows and not the default
		// dialog frame.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.TOP;
		// With gravity TOP, y is the pixel offset from the top edge of the screen.
		params.y = topOffset;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		setCanceledOnTouchOutside(true);
	}

	public void setOnImageClickListener(OnImageClickListener listener) {
		mOnImageClickListener = listener;
	}

	public void setOnShareCompleteLisentner(onShareCompleteLisentner listener) {
		mOnShareCompleteLisentner = listener;
	}

	public void setImagePathListener(GetImagePathListener listener) {
		mGetImagePathListener = listener;
	}

	/** 设置分享图片，替换下来的旧图回收 */
	public void setImageBitmap(Bitmap bitmap) {
		Bitmap old = mBitmap;
		mBitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		// The old bitmap is recycled only after the view shows the new one, so a recycled bitmap
		// is never drawn. Passing the same bitmap again keeps it.
		if (old != null && old != bitmap && !old.isRecycled()) old.recycle();
	}

	public void recycleBitmap() {
		// The drawable is cleared first so the view stops referencing the bitmap about to be
		// recycled.
		imageView.setImageDrawable(null);
		if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
		mBitmap = null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.share_alert_image) {
			if (mOnImageClickListener != null) {
				String path = mOnImageClickListener.onClick(imageView);
				// 调用者已有分享图片时，先显示它
				if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
					imagePath = path;
					// Once a bitmap is shown, later clicks only update imagePath and the preview
					// stays. A failed decode passes null, which leaves mBitmap empty.
					if (mBitmap == null) setImageBitmap(BitmapFactory.decodeFile(path));
				}
			}
		} else if (id == R.id.share_alert_share) {
			share();
		} else if (id == R.id.share_alert_cancel) {
			dismiss();
		}
	}

	/** 把文字和图片交给系统分享列表，然后通知分享完成 */
	private void share() {
		// The getter listener, when set, wins over the clicked path even if it returns empty,
		// which gives a text-only share.
		String path = mGetImagePathListener != null ? mGetImagePathListener.getPath() : imagePath;
		Intent intent = new Intent(Intent.ACTION_SEND);
		File file = TextUtils.isEmpty(path) ? null : new File(path);
		if (file != null && file.isFile()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, contView.getText().toString());
		// The chooser asks for a target app on every share, even if the user has set a default.
		act.startActivity(Intent.createChooser(intent, "分享到"));
		// Dismisses before notifying. onShareSuccess runs as soon as the chooser starts, not after
		// the other app has finished.
		dismiss();
		// 返回值是调用者的分享图片路径，这里不再使用
		if (mOnShareCompleteLisentner != null) mOnShareCompleteLisentner.onShareSuccess();
	}

	/** 点击分享图片，返回调用者当前的图片路径 */
	public interface OnImageClickListener {
		String onClick(RoundedImageView iv);
	}

	/** 分享完成 */
	public interface onShareCompleteLisentner {
		String onShareSuccess();
	}

	/** 取得已选分享图片的路径 */
	public interface GetImagePathListener {
		String getPath();
	}
}
