/*
 * Stand-in for the zxing QR-code scanner activity (a camera device): it shows a plain view with
 * a word and scans nothing.
 */
package com.zxing.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setGravity(Gravity.CENTER);
		view.setText("扫一扫");
		setContentView(view);
	}
}
