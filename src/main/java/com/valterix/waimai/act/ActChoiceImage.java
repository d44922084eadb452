/*
 * Opens the gallery picker, center-crops the chosen image to the target aspect ratio, scales it to
 * the target pixel size, writes it as a PNG into the directory from "shouldSaveImagePath" and
 * returns its path. The path is: onCreate starts the picker, onActivityResult runs crop and then
 * sets the result. The static fields are shared by every instance, so callers must set them before
 * each start. While the picker is open, defaultBitmap is shown on a black screen.
 */
package com.valterix.waimai.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valterix.waimai.template.TemplateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 选择图片：从相册选一张图，按要求的形状和大小居中裁剪，保存后把路径返回给调用者
 * (结果码10，extra "crop_path")。
 * 调用前设置静态的 shouldResultActivity / defaultBitmap / CUSTOM_*_SIDE_LENGTH，
 * extra "shape" 和 "shouldSaveImagePath"（保存目录）。
 */
public class ActChoiceImage extends TemplateActivity {

	/** 自定义宽高的矩形 */
	public static final int SHAPE_CUSTOM = 3;
	/**
	 * This is a custom result code, not RESULT_OK. Cancel and failure paths never call setResult,
	 * so the caller then sees RESULT_CANCELED.
	 */
	public static final int RESULT_CROP = 10;
	private static final int REQUEST_PICK = 1;

	/** 接收结果的界面 */
	public static Class<? extends Activity> shouldResultActivity;
	/** 当前的图片，选图时作底图显示 */
	public static Bitmap defaultBitmap;
	/** 裁剪结果的宽、高(dp) */
	public static int CUSTOM_WIDTH_SIDE_LENGTH = 64;
	/**
	 * Used only when shape is SHAPE_CUSTOM; any other shape gives a square with the width's side.
	 */
	public static int CUSTOM_HEIGHT_SIDE_LENGTH = 64;

	private int shape;
	private String saveDir;

	/**
	 * The bitmap is static and outlives the activity, so the caller releases it here. After this
	 * call, init shows no base image.
	 */
	public static void recycleDefaultBitmap() {
		if (defaultBitmap != null && !defaultBitmap.isRecycled()) {
			defaultBitmap.recycle();
		}
		defaultBitmap = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra means SHAPE_CUSTOM; any other value yields a square output.
		shape = getIntent().getIntExtra("shape", SHAPE_CUSTOM);
		saveDir = getIntent().getStringExtra("shouldSaveImagePath");
		init();
		// The picker opens only on first creation. After the activity is recreated, the first
		// picker's result still arrives, so opening it again would stack a second picker.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQUEST_PICK);
		}
	}

	@Override
	protected void init() {
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Skipped if recycleDefaultBitmap already ran, because drawing a recycled bitmap throws.
		if (defaultBitmap != null && !defaultBitmap.isRecycled()) iv.setImageBitmap(defaultBitmap);
		layout.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK) return;
		// Back from the picker gives RESULT_CANCELED with no data, so the activity closes without
		// setting a result.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			// 取消选择
			finish();
			return;
		}
		String path = crop(data.getData());
		if (path == null) {
			toast_red("图片读取失败");
			finish();
			return;
		}
		Intent result = shouldResultActivity != null ? new Intent(this, shouldResultActivity) : new Intent();
		result.putExtra("crop_path", path);
		setResult(RESULT_CROP, result);
		finish();
	}

	/**
	 * 解码所选图片，居中裁成目标宽高比，缩放到目标大小后保存，返回文件路径
	 */
	private String crop(Uri uri) {
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding. For example, 64 dp at density 2.0 is 128.5, which
		// becomes 128 px; at density 1.5 it is 96.5, which becomes 96 px.
		int outW = (int) (CUSTOM_WIDTH_SIDE_LENGTH * density + 0.5f);
		int outH = shape == SHAPE_CUSTOM ? (int) (CUSTOM_HEIGHT_SIDE_LENGTH * density + 0.5f) : outW;

		Bitmap src;
		try {
			// 先只读尺寸，按目标大小取采样率
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This pass only fills in outWidth and outHeight, because inJustDecodeBounds returns
			// no bitmap. The stream is used up, so it is reopened for the real decode.
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// The sample doubles while the halved image still covers the target in both
			// directions. A 4000x3000 source with a 128x128 target stops at 16, because 4000/32 is
			// 125. The decode is then about 250x187, never smaller than the output. Unreadable
			// bounds leave outWidth at -1, so the sample stays 1.
			while (opts.outWidth / (sample * 2) >= outW && opts.outHeight / (sample * 2) >= outH) {
				sample *= 2;
			}
			// Fresh options, so the second decode returns pixels and not just bounds.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			src = BitmapFactory.decodeStream(in, null, opts);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// A stream that is not an image decodes to null, and the caller then shows the
		// read-failure toast.
		if (src == null) return null;

		// 居中裁剪
		int w = src.getWidth();
		int h = src.getHeight();
		int cropW = w, cropH = h;
		// Compares aspect ratios by cross-multiplying integers. For 250x187 against 128x128,
		// 250*128 > 187*128, so cropW becomes 187 and the x offset becomes (250-187)/2 = 31. The
		// max(1) keeps a very thin source from giving a zero size.
		if (w * outH > h * outW) {
			cropW = Math.max(1, h * outW / outH);
		} else {
			cropH = Math.max(1, w * outH / outW);
		}
		// When the crop or scale covers the whole input, the input bitmap itself can come back.
		// That is why the identity checks below recycle only the distinct intermediates and never
		// the bitmap that will be saved.
		Bitmap cropped = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, outW, outH, true);
		if (cropped != src && cropped != scaled) cropped.recycle();
		if (src != scaled) src.recycle();

		File dir = new File(saveDir);
		dir.mkdirs();
		// The timestamp gives each crop its own file; earlier crops are not removed here.
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The scaled bitmap is recycled whether the write succeeded or failed; only the path
			// outlives this method.
			scaled.recycle();
		}
		return file.getAbsolutePath();
	}
}
