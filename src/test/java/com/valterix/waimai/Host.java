package com.valterix.waimai;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stub.backend.Backend;

/**
 * The host's part, as Android would do it: starts the backend stand-in once, builds the activities that
 * get started, hands a newly registered connectivity receiver the sticky broadcast, runs view animations
 * and the main looper while the app's HTTP calls come back.
 */
public final class Host {

	private static final List<Activity> shown = new ArrayList<Activity>();

	private Host() {
	}

	/** Starts the backend stand-in on the port of backend.port, or a free one that backend.port then names. */
	public static void startBackend() {
		try {
			String port = System.getProperty("backend.port");
			int p = Backend.start(port == null ? 0 : Integer.parseInt(port));
			System.setProperty("backend.port", String.valueOf(p));
		} catch (java.net.BindException e) {
			// already served by an earlier class loader in this JVM
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds, creates and resumes the activity, delivers the connectivity broadcast, and lets it settle. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		List<ShadowApplication.Wrapper> before = receivers();
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shown.add(a);
		stickyConnectivity(a, before);
		settle(300);
		return a;
	}

	public static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Opens the activity that the app started last, or answers null when it started none. */
	@SuppressWarnings("unchecked")
	public static Activity follow() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		try {
			return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Android hands a receiver registered for CONNECTIVITY_ACTION the sticky broadcast at once. */
	private static void stickyConnectivity(Activity a, List<ShadowApplication.Wrapper> before) {
		Intent sticky = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		for (ShadowApplication.Wrapper w : receivers()) {
			if (!before.contains(w) && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				BroadcastReceiver r = w.broadcastReceiver;
				r.onReceive(a, sticky);
			}
		}
	}

	private static List<ShadowApplication.Wrapper> receivers() {
		return new ArrayList<ShadowApplication.Wrapper>(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers());
	}

	/** Runs the main looper, view animations and pending HTTP answers for about the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Settles until the condition holds; fails after the timeout. */
	public static void until(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				step();
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		step();
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		for (Activity a : new ArrayList<Activity>(shown)) {
			if (!a.isFinishing() && a.getWindow() != null) {
				runAnimations(a.getWindow().getDecorView());
			}
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Steps each view animation that was set on a view to its end, as drawing would. */
	private static void runAnimations(View v) {
		Animation an = v.getAnimation();
		if (an != null && !an.hasEnded()) {
			if (!an.isInitialized()) {
				an.initialize(v.getWidth(), v.getHeight(), 0, 0);
			}
			long now = SystemClock.uptimeMillis();
			Transformation t = new Transformation();
			an.getTransformation(now, t);
			if (!an.getTransformation(now + an.getStartOffset() + an.computeDurationHint() + 1, t)) {
				v.clearAnimation();
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				runAnimations(g.getChildAt(i));
			}
		}
	}

	/** The texts of the visible text views under the view, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
