/*
 * Shows a web page whose URL and title arrive as intent extras, inside a WebView built in code and
 * added to a layout container. The page's load progress drives a horizontal progress dialog: it is
 * shown when loading starts, updated by the chrome client and dismissed when loading finishes. Web
 * content can open the menu screen in two ways, either by loading a URL that contains "flag" and a
 * query string, or, on API 17 and later, by calling gotoStore on the JavaScript object named
 * "Android". Both routes turn key=value pairs into a Bundle for ActMenu.
 */
package com.valterix.waimai.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 网页
 */
public class ActWebView extends TempBaseActivity {
	private ProgressDialog mProgress;
	private WebView mWebView;
	private LinearLayout mContentView;

	/**
	 * Feeds the 0–100 page progress into the dialog, but only after it has been created.
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mProgress != null) {
				mProgress.setProgress(newProgress);
			}
		}

	};

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			initOrShowProgressDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only URLs containing both "flag" and "?" are handled. For "page?flag=1&id=5" the
			// text after the first "?" becomes {flag=1, id=5}. A key without "=" maps to "", and a
			// repeated key keeps its last value.
			if (url.indexOf("flag") >= 0 && url.indexOf("?") >= 0) {
				String[] parmas = url.split("\\?");
				Map<String, String> map = new HashMap<String, String>();
				String[] pairs = parmas[1].split("\\&");
				for (int i = 0; i < pairs.length; i++) {
					String[] keyValue = pairs[i].split("\\=");
					map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				}
				skipPage(ActMenu.class, Utils.createBundle(map));
				// Closes this screen after opening the menu, but the superclass result is still
				// returned for the URL.
				finish();
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

	};

	@SuppressLint("InlinedApi")
	private void initOrShowProgressDialog() {
		// The dialog is created once and reused, then set up again and shown on every page start.
		if (mProgress == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mProgress = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
			} else {
				mProgress = new ProgressDialog(this);
			}
		}
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setCanceledOnTouchOutside(true);
		mProgress.setMessage("加载中");
		// The maximum of 100 matches the newProgress range reported by onProgressChanged.
		mProgress.setMax(100);
		mProgress.show();
	}

	private void dismissProgressDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			// Resetting to 0 means the next page's bar starts empty.
			mProgress.setProgress(0);
			mProgress.dismiss();
		}
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_webview);
		title(getIntent().getStringExtra("title"));

		mContentView = fv(R.id.webview_layout);
		// Built with the application context and attached to the container by hand, not inflated
		// from the layout.
		mWebView = new WebView(getApplicationContext());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The JavaScript bridge is only exposed from API 17, where only methods annotated with
			// @JavascriptInterface are callable from the page.
			mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
		}
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(params);
		mContentView.addView(mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// 是否允许JS打开新窗口
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.getSettings().setDatabaseEnabled(true);

		mWebView.getSettings().setDomStorageEnabled(true);

		// 设置缓存模式
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);// 默认的缓存使用模式

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.getSettings().setAllowContentAccess(true);
		}

		mWebView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");// 设置文本编码

		mWebView.getSettings().setDatabasePath(mWebView.getContext().getDir("database", Context.MODE_PRIVATE).getPath());

		mWebView.getSettings().setSupportZoom(false);

		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			// Consuming the long press suppresses the WebView's default long-press handling.
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});

		mWebView.getSettings().setUseWideViewPort(false);

		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mWebView.setScrollBarStyle(2);
		mWebView.setWebViewClient(mWebViewClient);
		// This replaces the chrome client set earlier, because a WebView holds a single chrome
		// client.
		mWebView.setWebChromeClient(mWebChromeClient);

		// Assumes the intent carries extras with a "url" entry.
		String url = getIntent().getExtras().getString("url");
		mWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy; the dialog is dismissed only if it is
		// still showing.
		mWebView.destroy();
		mWebView = null;
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and finishes the screen only when there is no history
		// left.
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Open the store page described by the query string from the web page */
		@JavascriptInterface
		public void gotoStore(String query) {
			Map<String, String> map = new HashMap<String, String>();
			// Expects a bare query string such as "shop=3&name=a". It uses the same pair parsing
			// as shouldOverrideUrlLoading but does not finish this screen.
			String[] pairs = query.split("\\&");
			for (int i = 0; i < pairs.length; i++) {
				String[] keyValue = pairs[i].split("\\=");
				map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			skipPage(ActMenu.class, Utils.createBundle(map));
		}
	}
}
