package com.valterix.waimai;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not part of the test run; README: mvn -B test -Dtest=Start): starts the backend stand-in,
 * launches the manifest's MAIN/LAUNCHER activity twice (a fresh install, then a later run) under
 * Robolectric, follows each activity that gets started and prints each screen's class and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.startBackend();
		for (String run : new String[] { "first run", "later run" }) {
			System.out.println("===== " + run);
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			@SuppressWarnings("unchecked")
			Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
			print(Host.open(cls, launch));
			for (int quiet = 0; quiet < 3;) {
				Host.settle(1000);
				Activity next = Host.follow();
				if (next == null) {
					quiet++;
				} else {
					quiet = 0;
					Host.settle(2000);
					print(next);
				}
			}
		}
	}

	private static void print(Activity a) {
		System.out.println("----- screen " + a.getClass().getName());
		for (String t : Host.texts(a.getWindow().getDecorView())) {
			System.out.println("  " + t.replace('\n', ' '));
		}
	}
}
