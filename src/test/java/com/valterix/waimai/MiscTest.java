/*
 * Robolectric tests that drive the app's screens the way a user would, through Host. Each test
 * gets a fresh backend with seed data. It then opens screens, taps, drags and types, and waits
 * with Host.until on conditions built by the small Callable factories below. The push tests
 * broadcast XG push intents that carry JSON and read what the app posts on the shadow
 * NotificationManager. The offline tests set the shadow connectivity state before a screen is
 * opened. Static state that outlives one test in the JVM is reset before every test.
 */
package com.valterix.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qq.xg.push.MessageReceiver;
import com.shougou.kuaican.R;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.valterix.waimai.act.ActAbout;
import com.valterix.waimai.act.ActFeedBack;
import com.valterix.waimai.act.ActHome;
import com.valterix.waimai.act.ActLogin;
import com.valterix.waimai.act.ActMenu;
import com.valterix.waimai.act.ActSellerSettledDown;
import com.valterix.waimai.act.ActTalent;
import com.valterix.waimai.act.ActWebView;
import com.valterix.waimai.act.ActWelcom;
import com.valterix.waimai.application.SGApplication;
import com.valterix.waimai.custom.PromptAlert;

import stub.backend.Stored;

/** Messages and push, feedback, about, jobs, seller sign-up, offline prompt, swipe to close, restore. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	/**
	 * Runs before each test, so message, post and notification counts asserted below always start
	 * from the seed data.
	 */
	@Before
	public void backend() {
		Host.startBackend();
		// a fresh process: no activity kept from an earlier test
		SGApplication.activitys.clear();
		// Static fields live as long as the JVM, not the test, so this one is nulled here as well.
		MessageReceiver.SGNotifycation.act = null;
	}

	/**
	 * Opens home, switches to the fifth bottom tab, taps the given button there, and opens
	 * whatever activity that tap started; answers null when it started none.
	 */
	private static Activity fromUserCentre(int button) {
		ActHome home = Host.home();
		Host.click(home, R.id.sg_bottom_btn5);
		Host.click(home, button);
		return Host.follow();
	}

	private static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Comparing from the expected side means a null from lastToast, when no toast has
				// been shown yet, just reads as false.
				return text.equals(Host.lastToast());
			}
		};
	}

	private static Callable<Boolean> finishing(final Activity a) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Used as an until condition for screens that close themselves once a submit
				// succeeds.
				return a.isFinishing();
			}
		};
	}

	private static Callable<Boolean> rows(final ListView list, final int n) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Counts only data rows: a ListView with headers or footers answers a wrapping
				// adapter whose count includes them, so with one header and one footer a count of
				// 5 means 3 rows.
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
			}
		};
	}

	// ---- messages and push

	@Test
	public void messagesTabAsksToLogInThenPagesTheUsersMessagesAndShowsOne() {
		ActHome home = Host.home();
		Host.click(home, R.id.sg_bottom_btn4);
		// The logged-out placeholder starts the login screen, which follow opens; Host.login then
		// logs in through its own fresh login screen.
		Host.click(home, R.id.message_not_login);
		assertTrue(Host.follow() instanceof ActLogin);
		Host.login();
		// Leaves and re-enters the messages tab, so it is shown again after the login.
		Host.click(home, R.id.sg_bottom_btn1);
		Host.click(home, R.id.sg_bottom_btn4);
		assertFalse(home.findViewById(R.id.message_not_login).isShown());
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.message_pull_refresh_list)).getRefreshableView();
		Host.until("the user's three messages", rows(list, 3));
		List<String> texts = Host.texts(list);
		// The seed user has the first two messages, but not the third, which belongs to the user
		// who logs in later.
		assertTrue(texts.contains("新店开业满减") && texts.contains("红包到账") && !texts.contains("订单已取消"));
		View last = list.getChildAt(list.getChildCount() - 1);
		// Drags from the middle of the last visible row up to the top to ask for the next page;
		// the backend has no more, so the end toast appears and no row is added.
		Host.drag(list, 100, last.getTop() + last.getHeight() / 2, 100, 0);
		Host.until("the end of the list", toastIs("以上是所有数据"));
		assertEquals(3, list.getAdapter().getCount());
		// Offset by the header count, so this is the second data row.
		list.getChildAt(list.getHeaderViewsCount() + 1).performClick();
		assertTrue(home.findViewById(R.id.message_detail_container).isShown());
		assertEquals("订单已送达", Host.text(home, R.id.message_detail_title));
		assertEquals("2026-12-02 12:40", Host.text(home, R.id.message_detail_date));
		Host.click(home, R.id.message_detail_close_img);
		assertFalse(home.findViewById(R.id.message_detail_container).isShown());
		// the user logs out in my information; the next user, logging in from the tab, sees only their own
		Host.click(home, R.id.sg_bottom_btn5);
		Host.click(home, R.id.sg_center_edit_layout);
		Host.click(Host.follow(), R.id.myinformation_logout);
		// Confirms the logout in the prompt that the logout button shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.prompt_btn2).performClick();
		Host.click(home, R.id.sg_bottom_btn4);
		// After the logout the list holds nothing before anyone logs in again.
		assertEquals(0, list.getAdapter().getCount());
		Host.click(home, R.id.message_not_login);
		// The second seed user logs in through the login screen that the placeholder starts.
		Host.logIn(Host.follow(), "13800000002");
		Host.click(home, R.id.sg_bottom_btn1);
		Host.click(home, R.id.sg_bottom_btn4);
		Host.until("the next user's message", rows(list, 1));
		assertTrue(Host.texts(list).contains("订单已取消"));
	}

	@Test
	public void messagesOfAUserLoggedInAtTheStartLoadOnce() {
		// Logging in before home is opened means a user is present from the start; the long settle
		// lets any repeated load land, and a count of 3 shows the rows were not added twice.
		Host.login();
		ActHome home = Host.home();
		Host.settle(2000);
		Host.click(home, R.id.sg_bottom_btn4);
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.message_pull_refresh_list)).getRefreshableView();
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void messagesTabShowsTheEmptyViewForAUserWithoutMessages() {
		ActHome home = Host.home();
		// Setting the id directly, after home is shown, skips the login screen.
		Host.app().id = "7"; // logged in, with no messages
		Host.click(home, R.id.sg_bottom_btn4);
		final View empty = home.findViewById(R.id.message_nodata_container);
		Host.until("the empty view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return empty.isShown();
			}
		});
	}

	/** Delivers the pushes one after another, then lets them settle. */
	private static void push(String... jsons) {
		// Each push carries its JSON under the custom content extra and is limited to the app's
		// package. The pushes go out back to back with no settle between them, so their handling
		// overlaps; one settle follows the last.
		for (String json : jsons) {
			Intent i = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
			i.setPackage(Host.app().getPackageName());
			i.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, json);
			Host.app().sendBroadcast(i);
		}
		Host.settle(100);
	}

	private static NotificationManager manager() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers the push and answers the notification it posts. */
	private static Notification pushed(String json) {
		// Takes the count before the push, so the wait ends only once a new notification is
		// posted.
		final int before = shadowOf(manager()).size();
		push(json);
		Host.until("a notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(manager()).size() > before;
			}
		});
		// Reads the notification under the id now held in the receiver's static counter, i.e. the
		// one it posted last.
		return shadowOf(manager()).getNotification(MessageReceiver.SGNotifycation.num);
	}

	private static Intent opens(Notification n) {
		// The intent saved in the PendingIntent, which is what a tap on the notification would
		// start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void shopPushPostsANotificationThatOpensTheShopMenu() throws Exception {
		Notification n = pushed("{\"type\":\"store\",\"title\":\"新品上架\",\"content\":\"招牌牛肉面\",\"userid\":\"101\"}");
		assertEquals("新品上架", n.tickerText);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		Intent in = opens(n);
		assertEquals(ActMenu.class.getName(), in.getComponent().getClassName());
		assertEquals("101", in.getStringExtra("userid"));
		assertEquals("招牌牛肉面", in.getStringExtra("content"));
		// A second shop push must not overwrite the extras of the first notification's intent.
		pushed("{\"type\":\"dishes\",\"title\":\"特价\",\"content\":\"川味小炒\",\"userid\":\"102\"}");
		assertEquals("each notification keeps its own shop", "101", opens(n).getStringExtra("userid"));
		// Sending the PendingIntent starts the activity, which follow then builds and opens.
		n.contentIntent.send();
		Activity menu = Host.follow();
		assertTrue(menu instanceof ActMenu);
		assertEquals("101", menu.getIntent().getStringExtra("userid"));
	}

	@Test
	public void urlPushAsksTheActivityAndOpensItsPageOrItsShop() {
		// A url push asks the backend about the activity; user id 0 gets a web page with the title
		// taken from that answer.
		Intent web = opens(pushed("{\"type\":\"url\",\"title\":\"活动\",\"content\":\"点开看看\",\"userid\":\"0\"}"));
		assertEquals(ActWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("新用户注册送红包", web.getStringExtra("title"));
		assertTrue(web.getStringExtra("url").endsWith("c=user&f=activity_page&userid=0"));
		Intent shop = opens(pushed("{\"type\":\"url\",\"title\":\"活动\",\"content\":\"满减\",\"userid\":\"101\"}"));
		assertEquals(ActMenu.class.getName(), shop.getComponent().getClassName());
		assertEquals("101", shop.getStringExtra("userid"));
		int before = shadowOf(manager()).size();
		// For an id the backend does not know, a failure toast is shown and the notification count
		// stays the same.
		push("{\"type\":\"url\",\"title\":\"活动\",\"content\":\"没有\",\"userid\":\"55\"}");
		Host.until("the failure", toastIs("操作失败，请重新操作"));
		assertEquals(before, shadowOf(manager()).size());
		// two url pushes before the server answers either: each notification opens its own screen
		final int first = MessageReceiver.SGNotifycation.num + 1, shown = before + 2;
		push("{\"type\":\"url\",\"title\":\"活动\",\"content\":\"点开看看\",\"userid\":\"0\"}",
				"{\"type\":\"url\",\"title\":\"活动\",\"content\":\"满减\",\"userid\":\"101\"}");
		Host.until("both notifications", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(manager()).size() == shown;
			}
		});
		assertEquals(ActWebView.class.getName(), opens(shadowOf(manager()).getNotification(first)).getComponent().getClassName());
		assertEquals("101", opens(shadowOf(manager()).getNotification(first + 1)).getStringExtra("userid"));
	}

	@Test
	public void otherPushesOpenHomeWithTheSoundOfTheirKind() {
		String pkg = "android.resource://" + Host.app().getPackageName() + "/";
		// Kinds 1, 3 and 4 each carry their own sound; kind 2 has none, so the loop expects the
		// default sound flag set exactly when no custom sound is given.
		String[][] kinds = { { "1", pkg + R.raw.done }, { "3", pkg + R.raw.done_cancel }, { "4", pkg + R.raw.done_over }, { "2", null } };
		for (String[] k : kinds) {
			Notification n = pushed("{\"type\":\"" + k[0] + "\",\"title\":\"订单" + k[0] + "\",\"content\":\"内容\"}");
			assertEquals(ActHome.class.getName(), opens(n).getComponent().getClassName());
			assertEquals(k[1], n.sound == null ? null : n.sound.toString());
			assertEquals(k[1] == null, (n.defaults & Notification.DEFAULT_SOUND) != 0);
		}
		// No screen was opened in this test, so no in-app prompt should have been shown.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void pushWhileTheAppIsInFrontShowsThePromptAndItsOkClearsTheNotification() {
		// With a screen open, the push shows a prompt in addition to the notification.
		Host.open(ActAbout.class);
		pushed("{\"type\":\"1\",\"title\":\"您有新订单\",\"content\":\"请及时处理\"}");
		PromptAlert alert = prompt("您有新订单");
		assertEquals("请及时处理", alert.getContView().getText().toString());
		alert.getBtnLeft().performClick();
		Host.settle(100);
		// A count of 0 shows that the prompt's left button cancelled the notification it came
		// with.
		assertEquals(0, shadowOf(manager()).size());
	}

	private static PromptAlert prompt(String title) {
		// Answers the first showing PromptAlert whose title matches, and fails the test when none
		// does.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof PromptAlert && d.isShowing() && title.equals(((PromptAlert) d).getTitleView().getText().toString())) {
				return (PromptAlert) d;
			}
		}
		throw new AssertionError("no prompt " + title);
	}

	// ---- feedback, about, seller sign-up, jobs

	@Test
	public void feedbackFromTheUserCentreRefusesEmptyTextThenSends() {
		Host.login();
		Activity a = fromUserCentre(R.id.sg_center_btn7);
		assertTrue(a instanceof ActFeedBack);
		Host.click(a, R.id.feedback);
		// The empty check gives its toast at once, so no wait is needed before reading it.
		assertEquals("请输入反馈内容", Host.lastToast());
		Host.type(a, R.id.feedback_cont, "希望多些夜宵 & 早餐");
		Host.type(a, R.id.feedback_contact, "13800000001");
		Host.click(a, R.id.feedback);
		Host.until("sent", finishing(a));
		assertEquals("提交成功", Host.lastToast());
	}

	@Test
	public void aboutShowsTheVersionCallsTheNumberAndTakesASellerSignUp() {
		Activity about = fromUserCentre(R.id.sg_center_btn9);
		assertTrue(about instanceof ActAbout);
		assertEquals("快餐v1.0", Host.text(about, R.id.sg_about_version));
		Host.click(about, R.id.sg_about_btn4);
		// The dial intent is read directly rather than through follow, since it names no app
		// activity to open.
		Intent call = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("tel:" + Host.text(about, R.id.about_phone), call.getDataString());
		Host.click(about, R.id.sg_about_btn1);
		Activity seller = Host.follow();
		assertTrue(seller instanceof ActSellerSettledDown);
		// The checks run in order: first the name, then the contact, each with its own toast.
		Host.click(seller, R.id.seller_go);
		assertEquals("请输入您的称呼", Host.lastToast());
		Host.type(seller, R.id.seller_name, "陈 师傅&子");
		Host.click(seller, R.id.seller_go);
		assertEquals("请输入您的联系方式", Host.lastToast());
		Host.type(seller, R.id.seller_contact, "13900000002");
		Host.click(seller, R.id.seller_go);
		Host.until("signed up", finishing(seller));
		assertEquals("提交成功", Host.lastToast());
		// The stored name must equal the typed one exactly, so its spaces and ampersand have to
		// survive the request.
		assertEquals("陈 师傅&子", Stored.last("seller_access", "name"));
	}

	@Test
	public void jobsFromAboutRefreshAndOpenAPostsPage() throws Exception {
		Activity about = Host.open(ActAbout.class);
		Host.click(about, R.id.sg_about_btn2);
		Activity talent = Host.follow();
		assertTrue(talent instanceof ActTalent);
		PullToRefreshListView pull = (PullToRefreshListView) talent.findViewById(R.id.talent_pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		Host.until("the posts", rows(list, 3));
		// Starts at 3; the observer keeps the smallest adapter count seen while the list
		// refreshes.
		final int[] least = { 3 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				least[0] = Math.min(least[0], list.getAdapter().getCount());
			}
		});
		// Dragging down from near the top of the pull view starts a pull-to-refresh.
		Host.drag(pull, 100, 10, 100, 400);
		Host.until("the posts again", rows(list, 3));
		assertEquals("the pull cleared the list before reloading it", 0, least[0]);
		assertEquals("客服专员", Host.texts(list.getChildAt(list.getHeaderViewsCount() + 1)).get(0));
		list.getChildAt(list.getHeaderViewsCount() + 1).performClick();
		Activity page = Host.follow();
		assertTrue(page instanceof ActWebView);
		assertEquals("招聘详情", Host.text(page, R.id.sg_title));
		WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webview_layout)).getChildAt(0);
		// The shadow WebView only records the URL, so the page is fetched from the backend
		// directly to check its type and content.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertTrue(c.getContentType().startsWith("text/html"));
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream a single token.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html.contains("客服专员") && html.contains("普通话标准"));
	}

	// ---- offline prompt

	private static void network(boolean on) {
		// Sets wifi as connected or disconnected, removes mobile, and sets the active network to
		// null when off, so every lookup the app might use sees the same state.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setActiveNetworkInfo(on ? wifi : null);
	}

	@Test
	public void offlinePromptOpensTheSettingsAndClosesWhenTheNetworkReturns() {
		// Offline before the screen opens, so the sticky connectivity broadcast that Host.open
		// delivers reports no network and the prompt appears.
		network(false);
		Activity a = Host.open(ActFeedBack.class);
		PromptAlert alert = prompt("提示");
		assertEquals("检测到您没有连接网络，是否跳转到网络设置界面？", alert.getContView().getText().toString());
		alert.getBtnLeft().performClick();
		// The left button opens the system settings but leaves the prompt up.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
		assertTrue(alert.isShowing());
		network(true);
		// Once the network is back, a fresh connectivity broadcast closes the prompt while the
		// screen stays open.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle(100);
		assertFalse(alert.isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void dismissingTheOfflinePromptWhileStillOfflineExitsTheApp() {
		network(false);
		Activity a = Host.open(ActFeedBack.class);
		// exitStatus turns System.exit into an exception and answers its status; the right button,
		// while still offline, exits with 0.
		assertEquals(0, Host.exitStatus(new Runnable() {
			@Override
			public void run() {
				prompt("提示").getBtnRight().performClick();
				Host.settle(100);
			}
		}));
		assertTrue(a.isFinishing());
	}

	// ---- swipe to close, restore

	@Test
	public void swipingRightClosesAScreenButNotHome() {
		Activity about = Host.open(ActAbout.class);
		View decor = about.getWindow().getDecorView();
		// A drag from near the left edge to the right closes an ordinary screen.
		Host.drag(decor, 20, 300, 300, 300);
		Host.until("closed", finishing(about));
		ActHome home = Host.home();
		Host.drag(home.getWindow().getDecorView(), 20, 300, 300, 300);
		// A fixed settle rather than until, since nothing is expected to happen on home.
		Host.settle(500);
		assertFalse(home.isFinishing());
	}

	@Test
	public void aScreenRestoredAfterTheProcessDiedRelaunchesWelcomeWithTheUserPutBack() {
		Host.login();
		SGApplication sg = Host.app();
		sg.xlf_money = "12.5"; // as after a top-up
		sg.request_code = "SG0002"; // as after binding an invitation code
		// A snapshot of the logged-in session, taken before the process dies.
		String before = session(sg);
		ActivityController<ActFeedBack> c = Robolectric.buildActivity(ActFeedBack.class).setup();
		Bundle saved = new Bundle();
		// Saves the state, then tears the activity down as the death of the process would.
		c.saveInstanceState(saved).pause().stop().destroy();
		sg.logout(); // the new process starts without the user
		// Blanked too, so the final comparison shows the restore brought it back.
		sg.request_code = "";
		// Clears the queue, so the next started activity is the one the restore launches.
		shadowOf(sg).clearNextStartedActivities();
		// Recreates the screen from the saved bundle, as Android does in a new process.
		ActFeedBack again = Robolectric.buildActivity(ActFeedBack.class).setup(saved).get();
		assertEquals(ActWelcom.class.getName(), shadowOf(sg).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertEquals(before, session(sg));
	}

	private static String session(SGApplication sg) {
		// Joins eleven session fields into one string, so a single equality compares them all;
		// null fields show as null.
		return java.util.Arrays.asList(sg.id, sg.name, sg.phone, sg.truename, sg.addr, sg.point, sg.xlf_money, sg.hongbao,
				sg.integral, sg.request_code, sg.app_phone).toString();
	}
}
