/*
 * Working replacement for afinal's FinalHttp: post() makes a real HTTP form POST
 * (application/x-www-form-urlencoded, UTF-8) off the main thread and hands the answer body,
 * as a String, to the callback on the main thread.
 */
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike afinal, which runs requests on its own thread pool and calls the callback's onStart
 * first, this stub starts a new thread for each post and never calls onStart.
 */
public class FinalHttp {

	private static final int TIMEOUT_MS = 30000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					byte[] body = (params == null ? "" : params.getParamString()).getBytes("UTF-8");
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
					final int status = conn.getResponseCode();
					InputStream in = status >= 300 ? conn.getErrorStream() : conn.getInputStream();
					final String answer = in == null ? "" : readAll(in);
					if (status >= 300) {
						deliverFailure(callBack, new IOException("HTTP " + status), status, answer);
					} else {
						mainHandler.post(new Runnable() {
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								callBack.onSuccess((T) answer);
							}
						});
					}
				} catch (IOException e) {
					deliverFailure(callBack, e, 0, e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private void deliverFailure(final AjaxCallBack<?> callBack, final Throwable t,
			final int errorNo, final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, errorNo, msg);
			}
		});
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
