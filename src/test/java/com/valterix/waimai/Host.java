package com.valterix.waimai;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Application;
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

	/**
	 * Starts the backend stand-in on the port of backend.port, or a free one that backend.port then names,
	 * and puts it back to its seed data.
	 */
	public static void startBackend() {
		Backend.reset();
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

	/** Runs the steps while the backend stand-in is down, so each request fails as with no server; then serves again. */
	public static void backendDown(Runnable steps) {
		Backend.stop();
		try {
			steps.run();
		} finally {
			try {
				Backend.start(Integer.parseInt(System.getProperty("backend.port")));
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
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

	/** Opens the home screen and waits until the location is in and its tabs are shown. */
	public static com.valterix.waimai.act.ActHome home() {
		return untilShown(open(com.valterix.waimai.act.ActHome.class));
	}

	/** Waits until the home screen's location is in and its tabs are shown. */
	public static com.valterix.waimai.act.ActHome untilShown(final com.valterix.waimai.act.ActHome home) {
		until("home shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return home.findViewById(com.shougou.kuaican.R.id.home_content).isShown();
			}
		});
		return home;
	}

	/** Runs the action and answers the status that the app exits with in it; fails when it doesn't exit. */
	public static int exitStatus(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException(String.valueOf(status));
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			return Integer.parseInt(e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		throw new AssertionError("the app did not exit");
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
				w.broadcastReceiver.onReceive(a, sticky);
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

	/** Taps the view with the id in the activity (it must be there and visible). */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null || !v.isShown()) {
			throw new AssertionError("no visible view " + a.getResources().getResourceEntryName(id) + " in " + a);
		}
		v.performClick();
		settle(100);
	}

	/** Drags a finger over the view from one point to another, as a user scrolls or swipes. */
	public static void drag(View v, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
		settle(500);
	}

	/** Types the text into the text view with the id. */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the latest toast (the app's toasts carry it in their own view), or null. */
	public static String lastToast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		String plain = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		if (plain != null && plain.length() > 0 || t.getView() == null) {
			return plain;
		}
		List<String> texts = texts(t.getView());
		return texts.isEmpty() ? "" : texts.get(0);
	}

	/** The running application, whose fields hold the logged-in user. */
	public static com.valterix.waimai.application.SGApplication app() {
		return (com.valterix.waimai.application.SGApplication) RuntimeEnvironment.getApplication();
	}

	/** Logs the seed user in through the login screen, as the user would. */
	public static void login() {
		logIn(open(com.valterix.waimai.act.ActLogin.class), "13800000001");
	}

	/** Logs a seed user (password 123456) in on the open login screen. */
	public static void logIn(Activity login, final String phone) {
		type(login, com.shougou.kuaican.R.id.login_name, phone);
		type(login, com.shougou.kuaican.R.id.login_pwd, "123456");
		click(login, com.shougou.kuaican.R.id.login);
		until("login of " + phone, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app().id != null && app().id.length() > 0 && phone.equals(app().phone);
			}
		});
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
