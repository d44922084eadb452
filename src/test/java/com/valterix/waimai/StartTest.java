package com.valterix.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.shougou.kuaican.R;
import com.valterix.waimai.act.ActGuide;
import com.valterix.waimai.act.ActHome;
import com.valterix.waimai.act.ActWelcom;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.custom.ScrollPagingView;
import com.valterix.waimai.util.Utils;

/** The start from the launcher, the guide and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs before every test, so the screens opened have a backend to answer them.
	 */
	@Before
	public void backend() {
		Host.startBackend();
	}

	/**
	 * Two arrow taps move the guide from page 0 to page 2, the third; the settle lets the scroll
	 * end before the page index is read.
	 */
	@Test
	public void firstRunShowsTheGuideAndItsLastPageOpensHome() {
		Host.open(ActWelcom.class);
		Activity guide = Host.follow();
		assertTrue(guide instanceof ActGuide);
		ScrollPagingView pages = (ScrollPagingView) guide.findViewById(R.id.ScrollPagingView);
		Host.click(guide, R.id._guide_arrow);
		Host.click(guide, R.id._guide_arrow);
		Host.settle(1500);
		assertEquals(2, pages.getCurrentPage());
		Host.click(guide, R.id._guide_page3);
		assertTrue(guide.isFinishing());
		assertTrue(Host.follow() instanceof ActHome);
	}

	@Test
	public void laterRunGoesStraightHome() throws Exception {
		// The welcome screen is launched once only to give a context for reading the version code,
		// which is then stored as the guide's seen version.
		RuntimeEnvironment.getApplication().getSharedPreferences("sg_guide", Context.MODE_PRIVATE).edit()
				.putInt("versionCode", Utils.getVersonCode(Host.open(ActWelcom.class))).commit();
		Host.follow(); // the first launch in this test stores nothing new: the code is already saved
		Host.open(ActWelcom.class);
		assertTrue(Host.follow() instanceof ActHome);
	}

	@Test
	public void homeLocatesLogsInAgainAndSwitchesTabs() {
		// After logout() the home screen must log the user in again, so the id reads "1".
		Host.login();
		Host.app().logout();
		ActHome home = Host.home();
		assertEquals("杭州市", SGLocation.getCity(home));
		assertTrue(SGLocation.getAddr(home).length() > 0);
		assertEquals("1", Host.app().id);
		String[] titles = { "手购外卖", "我的订单", "商城", "消息", "个人中心" };
		// Bottom buttons are found by their name, sg_bottom_btn1 to 5, in reverse; button i has
		// title titles[i - 1].
		for (int i = 5; i >= 1; i--) {
			Host.click(home, home.getResources().getIdentifier("sg_bottom_btn" + i, "id", home.getPackageName()));
			assertEquals(titles[i - 1], Host.text(home, R.id.sg_title));
		}
		home.onBackPressed();
		assertEquals("再按一次返回键退出", Host.lastToast());
		// The second back press ends the process; Host.exitStatus runs the press and returns the
		// exit status, which must be 0.
		assertEquals(0, Host.exitStatus(new Runnable() {
			@Override
			public void run() {
				home.onBackPressed();
			}
		}));
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeMadeAnewRefreshesItsOwnMessagesTabAndTakesALateCropResult() {
		// Built by a controller so the same home screen can be recreated mid-test.
		ActivityController<ActHome> c = Robolectric.buildActivity(ActHome.class).setup();
		shown(c.get());
		// made anew before the old shopping tab's delayed first refresh has run
		final ActHome again = shown(c.recreate().get());
		Host.click(again, R.id.sg_bottom_btn4);
		assertEquals("消息", Host.text(again, R.id.sg_title));
		// A late crop result is sent to the new instance; the test passes as long as this call
		// does not throw.
		again.onActivityResult(10, 10, new Intent().putExtra("crop_path", "none.png"));
	}

	/** Hands the home screen the connectivity broadcast and waits until its tabs are shown. */
	private static ActHome shown(ActHome home) {
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return Host.untilShown(home);
	}

	@Test
	public void homeListsFeaturedAndNearbyShopsNearestFirstThenSaysNoMore() {
		ActHome home = Host.home();
		final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) home
				.findViewById(R.id.home_pull_refresh_list)).getRefreshableView();
		// More than 3 items, counting any header and footer views, means shop rows have arrived.
		Host.until("rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() > 3;
			}
		});
		assertEquals("老杭州面馆", Host.text(home, R.id.sg_home_recomm_title1));
		int last = -1;
		// Only positions between the header and footer views are data rows; each is a map whose
		// "mi" distance must not decrease.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			@SuppressWarnings("unchecked")
			java.util.Map<String, Object> row = (java.util.Map<String, Object>) list.getAdapter().getItem(i);
			int mi = Integer.parseInt((String) row.get("mi"));
			assertTrue(mi >= last);
			last = mi;
		}
		// Four drags to the end ask for pages until the backend has no more.
		for (int i = 0; i < 4; i++) {
			Host.drag(list, 100, list.getHeight() - 10, 100, 10);
		}
		Host.until("no more data", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "暂无更多数据".equals(Host.lastToast());
			}
		});
	}
}
