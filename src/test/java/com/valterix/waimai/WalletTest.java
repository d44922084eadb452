package com.valterix.waimai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.shougou.kuaican.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valterix.waimai.act.ActGiftExchange;
import com.valterix.waimai.act.ActGiftList;
import com.valterix.waimai.act.ActHome;
import com.valterix.waimai.act.ActLogin;
import com.valterix.waimai.act.ActLuckDraw;
import com.valterix.waimai.act.ActMyRequest;
import com.valterix.waimai.act.ActRecharge;
import com.valterix.waimai.act.ActRechargeForXLF;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.custom.SGTableView;
import com.valterix.waimai.custom.ShareAlert;
import com.valterix.waimai.fragm.FragmeConsumption;
import com.valterix.waimai.fragm.FragmeExpenditure;
import com.valterix.waimai.fragm.FragmeInCome;
import com.valterix.waimai.util.Const;


/** Wallet and points: balance, recharge, histories, red packets, points, gifts, lottery, invitations, sharing. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Runs before every test: starts the backend, and resets a static field that keeps its value
	 * from one test to the next in the same process.
	 */
	@Before
	public void setUp() {
		Host.startBackend();
		// a new process starts with it cleared
		ActRecharge.isClose = false;
	}

	@Test
	public void walletShowsTheBalanceAndAPaidRechargeAddsToItWithTheCoinAnimation() throws Exception {
		// Must run before the wallet opens, so the coin animation's sound can play and end.
		soundPlays();
		Activity wallet = tap(centre(), R.id.sg_center_btn1);
		// Backend balances read before the recharge, as the baseline for the sums below.
		JSONObject before = balances();
		see(wallet, "￥" + before.getString("point"), "￥" + before.getString("hongbao"));
		Activity recharge = tap(wallet, R.id.mywallet_rechargebutton);
		see(recharge, "￥50", "￥100", "￥200");
		Host.click(recharge, R.id.recharge_rechargebutton);
		PayTask.testPaid = true;
		try {
			// the first package is chosen, Alipay by default
			assertEquals("您选择了充值50元赠送5元的套餐!", confirm());
			Host.until("paid", finishing(recharge));
		} finally {
			PayTask.testPaid = false;
		}
		// the payment provider's server tells the backend; the app never does
		Object alipay = ReflectionHelpers.getField(recharge, "alipay");
		// The order number is read from the recharge screen's alipay field; the backend answers
		// "success" to the notice.
		assertEquals("success", get("&c=pay&f=notify&trade_status=TRADE_SUCCESS&out_trade_no=" + ReflectionHelpers.getField(alipay, "orderNo")));
		// The wallet coming back to the front is what shows the coin dialog and reloads the
		// balances.
		back(wallet);
		final Dialog coin = coin();
		assertTrue(coin.isShowing());
		Host.until("the coin's fall and sound", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !coin.isShowing();
			}
		});
		// plus keeps the display form: a balance "12.5" plus 50 gives "62.5", and "100" plus 50
		// gives "150".
		see(wallet, "￥" + plus(before.getString("point"), 50), "￥" + plus(before.getString("hongbao"), 5));
		assertEquals(plus(before.getString("point"), 50), Host.app().point);
	}

	/**
	 * Chooses the second package and WeChat, checks that an unpaid answer leaves balances as they
	 * were, then pays and expects the coin animation.
	 */
	@Test
	public void rechargeTakesTheChosenPackageAndWeChatAndStaysUnpaidUntilPaid() throws Exception {
		soundPlays();
		Activity wallet = tap(centre(), R.id.sg_center_btn1);
		Activity recharge = tap(wallet, R.id.mywallet_rechargebutton);
		see(recharge, "￥100");
		ViewGroup rows = (ViewGroup) recharge.findViewById(R.id.recharge_changecontainer);
		// Row 1 is the second package, the 100 one.
		rows.getChildAt(1).findViewById(R.id.sg_item_recharge_bg).performClick();
		Host.click(recharge, R.id.recharge_wx_container);
		JSONObject before = balances();
		Host.click(recharge, R.id.recharge_rechargebutton);
		assertEquals("您选择了充值100元赠送20元的套餐!", confirm());
		answerOfWeChat();
		assertEquals("支付取消", Host.lastToast());
		assertFalse(recharge.isFinishing());
		// Compared as JSON text: no balance may change while unpaid.
		assertEquals(before.toString(), balances().toString());
		confirmOffline(recharge);

		WXAPIFactory.testPaid = true;
		try {
			Host.click(recharge, R.id.recharge_rechargebutton);
			confirm();
			answerOfWeChat();
		} finally {
			WXAPIFactory.testPaid = false;
		}
		// Once the paid answer is in, bringing the recharge screen back closes it.
		back(recharge);
		assertTrue(recharge.isFinishing());
		back(wallet);
		assertTrue(coin().isShowing());
	}

	/**
	 * Opens the XLF recharge screen directly and checks that a paid 50 adds to the xlf_money
	 * balance.
	 */
	@Test
	public void xlfRechargeOpenedByItsIntentAddsToTheXlfBalance() throws Exception {
		Host.login();
		Activity xlf = Host.open(ActRechargeForXLF.class);
		see(xlf, "￥50", "￥100");
		// This screen offers no 200 package.
		assertFalse(texts(xlf).contains("￥200"));
		confirmOffline(xlf);
		String before = balances().getString("xlf_money");
		Host.click(xlf, R.id.recharge_rechargebutton);
		PayTask.testPaid = true;
		try {
			confirm();
			Host.until("paid", finishing(xlf));
		} finally {
			PayTask.testPaid = false;
		}
		get("&c=pay&f=notify&trade_status=TRADE_SUCCESS&out_trade_no=" + ReflectionHelpers.getField(ReflectionHelpers.getField(xlf, "alipay"), "orderNo"));
		assertEquals(plus(before, 50), balances().getString("xlf_money"));
	}

	@Test
	public void balanceHistoryShowsTopUpsAndSpending() {
		// The history screen is the wallet's header button screen; its first tab lists top-ups.
		Activity history = tap(tap(centre(), R.id.sg_center_btn1), R.id.sg_order);
		see(history, "支付宝", "￥100", "充值成功");
		// The second tab lists spending.
		Host.click(history, R.id.history_layout2);
		see(history, "老杭州面馆", "￥23", "已支付");
		remade(history, FragmeConsumption.class);
	}

	/**
	 * Checks the red-packet screen's totals and its income and spending pages, and that those
	 * pages keep their rows when rebuilt.
	 */
	@Test
	public void redPacketsShowTheTotalsIncomeAndSpending() throws Exception {
		Activity bag = tap(centre(), R.id.sg_center_btn_myhongbao);
		JSONObject b = balances();
		see(bag, "￥" + b.getString("point"), "注册赠送", "+ 10", "老杭州面馆 订单抵扣", "- 10");
		assertEquals(b.getString("hongbao"), Host.text(bag, R.id.myhongbao_money));
		remade(bag, FragmeInCome.class);
		remade(bag, FragmeExpenditure.class);
	}

	/** The pager's page gets its view made again, as when the pager detached it: it lists its rows once. */
	private static void remade(Activity a, Class<? extends Fragment> page) {
		FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
		for (Fragment f : fm.getFragments()) {
			if (page.isInstance(f)) {
				// Rows counted before the view is rebuilt; the page must have at least one.
				int n = ((ListView) f.getView().findViewById(R.id.history_rechargelist)).getCount();
				assertTrue(n > 0);
				// Detach then attach, each committed at once, destroys and rebuilds the page's
				// view on the same fragment.
				fm.beginTransaction().detach(f).commitNow();
				fm.beginTransaction().attach(f).commitNow();
				Host.settle(1000);
				// The same count after the rebuild shows the rows were not added a second time.
				assertEquals(n, ((ListView) f.getView().findViewById(R.id.history_rechargelist)).getCount());
			}
		}
	}

	/**
	 * Checks the points screen's total and rules table, and that the record lists 10 rows a page.
	 */
	@Test
	public void pointsShowTheRulesAndARecordPagedByTen() {
		Activity points = tap(centre(), R.id.sg_center_btn2);
		assertEquals(Host.app().integral, Host.text(points, R.id.integral_count));
		ViewGroup explain = (ViewGroup) points.findViewById(R.id.integral_explain);
		// The last child of the explanation is the table; its laid-out height must equal the
		// height it gives for its drawn rectangle.
		SGTableView table = (SGTableView) explain.getChildAt(explain.getChildCount() - 1);
		assertTrue(table.getHeight() > 0 && table.getHeight() == table.getRectHeight());
		Activity record = tap(points, R.id.sg_order);
		assertEquals(Host.app().integral, Host.text(record, R.id.ir_count));
		final ListView list = ((PullToRefreshListView) record.findViewById(R.id.ir_pull_refresh_list)).getRefreshableView();
		count(list, 10);
		// Scrolling to the last row asks for the second page, giving 20.
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		count(list, 20);
		assertTrue(tap(record, R.id.sg_header_btn) instanceof ActGiftList);
	}

	@Test
	public void exchangingAGiftTakesItsPointsAndStock() {
		Activity gifts = tap(tap(centre(), R.id.sg_center_btn2), R.id.integral_return);
		see(gifts, "保温饭盒", "所需积分：100");
		View row = row(gifts, "保温饭盒");
		// The stock number is the label with its prefix removed.
		int stock = Integer.parseInt(((TextView) row.findViewById(R.id.gift_item_num)).getText().toString().replace("所剩库存：", ""));
		int mine = Integer.parseInt(Host.app().integral);
		row.performClick();
		Activity exchange = Host.follow();
		Host.click(exchange, R.id.gift_add);
		Host.type(exchange, R.id.gift_zipcode, "310000");
		Host.click(exchange, R.id.gift_go);
		// One gift at 100 points: with 450 points the toast shows 350 left.
		toast("兑换成功，剩余积分" + (mine - 100));
		// A fresh gift list shows the stock one lower.
		see(Host.open(ActGiftList.class), "所剩库存：" + (stock - 1));
	}

	/**
	 * Checks that the quantity stops at what the points allow, the form checks in order, and that
	 * asking beyond the stock changes no points.
	 */
	@Test
	public void exchangeStopsAtThePointsChecksTheFormInOrderAndRefusesBeyondTheStock() throws Exception {
		Host.login();
		int mine = Integer.parseInt(Host.app().integral);
		// Gift 2 costs 200 points and has 5 in stock.
		Activity exchange = gift("2", "定制雨伞", "200", "5");
		// One click more than the points allow: with 450 points, i runs 0 to 2, three clicks; the
		// counter stops at 2 and the third click shows the prompt. With fewer than 200 points, one
		// click leaves it at 0.
		for (int i = 0; i <= mine / 200; i++) {
			Host.click(exchange, R.id.gift_add);
		}
		assertEquals(String.valueOf(mine / 200), Host.text(exchange, R.id.gift_dynamic_num));
		assertEquals("您的积分不足！", ((PromptAlert) ShadowDialog.getLatestDialog()).getContView().getText().toString());

		// Gift 4 costs 10 and has 1 in stock; the two adds below ask for 2.
		exchange = gift("4", "纸巾一包", "10", "1");
		Host.click(exchange, R.id.gift_go);
		assertEquals("请添加您要兑换礼品的份数", Host.lastToast());
		Host.click(exchange, R.id.gift_add);
		Host.click(exchange, R.id.gift_add);
		Host.click(exchange, R.id.gift_go);
		assertEquals("请输入邮编", Host.lastToast());
		Host.type(exchange, R.id.gift_zipcode, "310000");
		// Both notes are refused with the same toast: four characters are too short, and six
		// digits are all numbers.
		for (String note : new String[] { "1234", "123456" }) {
			Host.type(exchange, R.id.gift_note, note);
			Host.click(exchange, R.id.gift_go);
			assertEquals("备注为5~60个 字，不能全部为数字", Host.lastToast());
		}
		Host.type(exchange, R.id.gift_note, "工作日送到公司");
		Host.click(exchange, R.id.gift_go);
		toast("礼品库存不足");
		// The refused exchange leaves the backend's points as they were.
		assertEquals(String.valueOf(mine), balances().getString("integral"));
	}

	@Test
	public void lotteryOpenedByItsIntentShowsTheDrawHistoryAndReturns() {
		Host.login();
		Activity draw = Host.open(ActLuckDraw.class);
		see(draw, "0005", "2026-12-17 20:00", "0009", "138****0003");
		// The header button opens the draw history.
		see(tap(draw, R.id.sg_header_btn), "开奖序号:0012", "我的序号:0012", "中奖", "开奖序号:0005", "我的序号:0009", "未中奖");
		Activity returns = tap(draw, R.id.luckdraw_return);
		see(returns, "2026-12-10 20:00", "已返还1次抽奖机会");
		// The returns screen's count of draws given back.
		assertEquals("2", Host.text(returns, R.id.luckdraw_number));
	}

	@Test
	public void invitedFriendsAndSharingFromThereAddPoints() {
		Activity invited = tap(centre(), R.id.sg_center_btn10);
		see(invited, "王五", "赵六");
		assertEquals("2", Host.text(invited, R.id.myrequest_count));
		// With friends listed, the invite view stays hidden.
		assertFalse(invited.findViewById(R.id.request_not).isShown());
		int before = Integer.parseInt(Host.app().integral);
		Host.click(invited, R.id.request_goto);
		// Sharing from the share panel adds 2 points.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_alert_share).performClick();
		points(before + 2);
		// a crop result that comes back to the screen made anew
		Robolectric.buildActivity(ActMyRequest.class).setup().recreate().get().onActivityResult(10, 10, new Intent().putExtra("crop_path", "none.png"));
	}

	/**
	 * User 2 has no invited friends, so the invite view must show, with a count of 0, and open the
	 * share panel.
	 */
	@Test
	public void noInvitedFriendsShowsTheInviteViewWhichOpensTheSharePanel() {
		Host.logIn(Host.open(ActLogin.class), "13800000002");
		Activity home = Host.open(ActHome.class);
		Host.click(home, R.id.sg_bottom_btn5);
		final Activity invited = tap(home, R.id.sg_center_btn10);
		Host.until("the invite view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return invited.findViewById(R.id.request_not).isShown();
			}
		});
		assertEquals("0", Host.text(invited, R.id.myrequest_count));
		Host.click(invited, R.id.request_not);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareAlert && ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Picks a picture for the share panel through the choice screen, shares it as an image, and
	 * checks the 2 points on the user centre.
	 */
	@Test
	public void sharingFromTheUserCentreWithAPictureAddsPointsThatItShows() throws Exception {
		Activity home = centre();
		int before = Integer.parseInt(Host.app().integral);
		Host.click(home, R.id.sg_center_btn6);
		Dialog share = ShadowDialog.getLatestDialog();
		// The image tap opens a choice screen, which starts a pick intent.
		share.findViewById(R.id.share_alert_image).performClick();
		Activity choice = Host.follow();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 120 by 160 PNG file, so the returned URI can be decoded.
		File png = File.createTempFile("pick", ".png");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(img, "png", png);
		// The pick result goes to the choice screen, which sets its own result and finishes.
		shadowOf(choice).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(choice.isFinishing());
		// The choice screen's result is passed to the home screen with its own intent, as when it
		// returns.
		shadowOf(home).receiveResult(choice.getIntent(), shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		assertNotNull(((RoundedImageView) share.findViewById(R.id.share_alert_image)).getDrawable());
		share.findViewById(R.id.share_alert_share).performClick();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The shared intent wraps its target in EXTRA_INTENT; the target carries the image type.
		assertEquals("image/*", ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		points(before + 2);
		back(home);
		Host.settle(300);
		// The user centre shows the new points once it comes back.
		assertEquals(String.valueOf(before + 2), Host.text(home, R.id.sg_center_integral));
	}

	/** Logs the seed user in and opens the user centre tab of the home screen. */
	private static Activity centre() {
		// Logs in the seed user before the home screen opens.
		Host.login();
		Activity home = Host.open(ActHome.class);
		Host.click(home, R.id.sg_bottom_btn5);
		return home;
	}

	/** Taps the view and opens the screen it starts. */
	private static Activity tap(Activity a, int id) {
		// Clearing first makes sure Host.follow() opens the screen started by this click, not an
		// older one.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Host.click(a, id);
		Activity next = Host.follow();
		assertNotNull("nothing opened", next);
		return next;
	}

	/** The exchange screen of a gift, opened as the gift list opens it. */
	private static Activity gift(String id, String title, String integral, String inventory) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ActGiftExchange.class);
		// The extras the exchange screen reads; the thumbnail is left empty.
		it.putExtra("id", id).putExtra("title", title).putExtra("integral", integral).putExtra("inventory", inventory).putExtra("thumb", "");
		return Host.open(ActGiftExchange.class, it);
	}

	/** The visible texts of the screen, with those of every row of its lists, scrolled into view or not. */
	private static java.util.List<String> texts(Activity a) {
		java.util.List<String> out = Host.texts(a.getWindow().getDecorView());
		rows(a.getWindow().getDecorView(), out);
		return out;
	}

	/**
	 * A ListView with an adapter adds every row built through the adapter; any other group is
	 * searched child by child, and a ListView without an adapter is searched that way too.
	 */
	private static void rows(View v, java.util.List<String> out) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				rows(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Waits until all the given texts are on the screen, in any order.
	 */
	private static void see(final Activity a, final String... texts) {
		Host.until(Arrays.toString(texts) + " in " + a, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(a).containsAll(Arrays.asList(texts));
			}
		});
	}

	private static View row(Activity a, String text) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.gift_pull_refresh_list)).getRefreshableView();
		// Looks only at the list's present child views, unlike texts().
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Same rule as OrdersTest.count: adapter items less headers and footers.
	 */
	private static void count(final ListView list, final int n) {
		Host.until(n + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
			}
		});
	}

	private static void toast(final String text) {
		Host.until("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the last toast counts; an earlier one is replaced.
				return text.equals(Host.lastToast());
			}
		});
	}

	private static void points(final int n) {
		Host.until("points " + n, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The app keeps its points as a string, so the number is compared in string form.
				return String.valueOf(n).equals(Host.app().integral);
			}
		});
	}

	/**
	 * A condition for Host.until that holds once the screen is finishing.
	 */
	private static Callable<Boolean> finishing(final Activity a) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	/** Confirms the recharge dialog and answers its text. */
	private static String confirm() {
		PromptAlert alert = (PromptAlert) ShadowDialog.getLatestDialog();
		String text = alert.getContView().getText().toString();
		// The left button confirms.
		alert.getBtnLeft().performClick();
		return text;
	}

	/** Confirms the recharge with the backend stand-in stopped: the order number fails, and its loading dialog closes and says so. */
	private static void confirmOffline(final Activity recharge) {
		Host.backendDown(new Runnable() {
			@Override
			public void run() {
				Host.click(recharge, R.id.recharge_rechargebutton);
				confirm();
				// After the confirm, the latest dialog is the loading dialog.
				final Dialog loading = ShadowDialog.getLatestDialog();
				Host.until("the loading dialog closes", new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return !loading.isShowing();
					}
				});
				assertEquals("未连接服务", Host.lastToast());
			}
		});
	}

	/** Waits for the WeChat stand-in's answer and opens the screen it starts. */
	private static void answerOfWeChat() {
		Host.until("WeChat's answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peeked, not taken, so Host.follow() below can open the same screen.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Host.follow();
	}

	/** The wallet's coin animation dialog (shown before the loading dialog of the reload). */
	private static Dialog coin() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The coin dialog is the one shown dialog that holds the wallet_img view.
			if (d.findViewById(R.id.wallet_img) != null) {
				return d;
			}
		}
		throw new AssertionError("no coin animation");
	}

	/** The wallet's coin animation ends in a sound: let the media player play it. */
	private static void soundPlays() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source plays for 200 ms and prepares with no delay, so the sound ends and
				// the coin dialog can close.
				return new ShadowMediaPlayer.MediaInfo(200, 0);
			}
		});
	}

	/** The pause and resume of an activity that comes to the front again. */
	private static void back(Activity a) {
		// Robolectric's instrumentation pauses and then resumes the same activity.
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
	}

	/** A GET on the backend stand-in: the payment provider's notice, or a look at the user's balances. */
	private static String get(String query) throws Exception {
		Scanner s = new Scanner(new URL(Const.URL_SUFFIX_INDEX + query).openStream(), "UTF-8");
		try {
			// The "\A" delimiter makes the whole response one token; an empty body makes next()
			// throw.
			return s.useDelimiter("\\A").next();
		} finally {
			s.close();
		}
	}

	private static JSONObject balances() throws Exception {
		// The result object of the refresh_red call for user 1, holding point, hongbao, integral
		// and xlf_money.
		return new JSONObject(get("&c=user&f=refresh_red&userid=1")).getJSONObject("result");
	}

	private static String plus(String money, int n) {
		// stripTrailingZeros then toPlainString drops trailing zeros without exponent form:
		// "10.00" plus 5 gives "15".
		return new BigDecimal(money).add(new BigDecimal(n)).stripTrailingZeros().toPlainString();
	}
}
