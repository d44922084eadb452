package com.valterix.waimai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.shougou.kuaican.R;
import com.valterix.waimai.act.*;
import com.valterix.waimai.custom.SGLocation;

import stub.backend.Stored;

/** Contacts, mall tab, orders tab, order detail, rating; as seed user 2 (order N's addtime: 2026-12-17 12:N). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * Runs before every test, so every screen opened by the test has a backend to answer its
	 * requests.
	 */
	@Before
	public void setUp() {
		Host.startBackend();
	}

	/**
	 * Edits a contact, deletes one, then taps a third row to make it the default and expects the
	 * check screen to show that address.
	 */
	@Test
	public void contactsEditDeleteAndDefaultShownOnCheckScreen() {
		login2();
		Activity list = addrList();
		// The address text is kept so the edit screen can be checked to open prefilled with the
		// same row's data.
		String addr = text(addrRow(list), R.id.addrlist_addr);
		addrRow(list).findViewById(R.id.addrlist_adit).performClick();
		Activity edit = Host.follow();
		assertEquals(addr, Host.text(edit, R.id.addradd_addr));
		fill(edit, "李雷", "13800000002", addr + "#3室"); // this "#", and the next row's, go encoded
		assertEquals("修改成功", Host.lastToast());
		// Bringing the list to the front after the save is the step after which both the edit
		// screen and the list are expected to be finishing.
		resume(list);
		assertTrue(edit.isFinishing() && list.isFinishing());
		// The old list has finished, so a new one is opened before the delete.
		list = addrList();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.addrlist_cont);
		// Counted on the live container so the drop by exactly one row can be seen on the same
		// view after the delete.
		int n = rows.getChildCount();
		addrRow(list).findViewById(R.id.addrlist_del).performClick();
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("确定删除?"));
		dialogLeft();
		assertEquals("删除成功", Host.lastToast());
		assertEquals(n - 1, rows.getChildCount());
		// A tap on a row's body, not its edit or delete buttons, chooses it as the default; the
		// list then closes and the check screen shows that address.
		list = addrList();
		addr = text(addrRow(list), R.id.addrlist_addr);
		addrRow(list).performClick();
		Host.settle(500);
		assertTrue(list.isFinishing());
		assertEquals("默认地址修改成功", Host.lastToast());
		assertEquals("配送地址:" + addr, Host.text(checkScreen(), R.id.ordercheck_useraddr));
	}

	/**
	 * The extras open the add screen blank, in the same way as when it is reached from the check
	 * screen.
	 */
	@Test
	public void addFromCheckScreenChecksInOrderAndNextListStaysOpen() {
		login2();
		Intent i = intent(ActAddrAdd.class).putExtra("addressid", "2")
				.putExtra("type", "add").putExtra("member", "0").putExtra("name", "").putExtra("phone", "").putExtra("addr", "");
		Activity add = Host.open(ActAddrAdd.class, i);
		// Holds five triples of name, phone, address, one for each toast in order; for example j =
		// 2 types 王五, 17012345678 and an empty address, and expects the third toast, about the
		// phone number.
		String[] in = { "", "", "", "王五", "", "", "王五", "17012345678", "", "王五", "15912345678", "", "王五", "15912345678", "文三路" };
		String[] toasts = { "请输入联系人姓名", "请输入联系人手机号码", "请输入正确的手机号码", "请填写配送地址", "配送地址长度不能小于5" };
		// Each pass fills all three fields again, so a toast depends only on that triple and not
		// on earlier input.
		for (int j = 0; j < toasts.length; j++) {
			fill(add, in[3 * j], in[3 * j + 1], in[3 * j + 2]);
			assertEquals(toasts[j], Host.lastToast());
		}
		fill(add, "王五", "15912345678", "杭州市滨江区网商路99号");
		assertEquals("添加成功", Host.lastToast());
		// A successful add also sets the app's current delivery address.
		assertEquals("杭州市滨江区网商路99号", Host.app().addr);
		Activity list = addrList();
		// Opened from the user centre, the list stays open, unlike the case where choosing a row
		// closes it.
		assertFalse(list.isFinishing());
		assertTrue(texts(list.findViewById(R.id.addrlist_cont)).contains("15912345678(王五)"));
	}

	/**
	 * Runs with no login: the contact entered on the add screen must show on the check screen
	 * after that screen comes back.
	 */
	@Test
	public void guestContactKeptOnDevice() {
		Activity check = checkScreen();
		assertEquals("添加配送收货地址", Host.text(check, R.id.ordercheck_useraddr));
		Host.click(check, R.id.ordercheck_useraddr_layout);
		Activity add = Host.follow();
		fill(add, "游客", "18812345678", "杭州市西湖区文二路5号");
		// For a guest the add screen closes after the save.
		assertTrue(add.isFinishing());
		resume(check);
		// Name and phone are joined by two spaces.
		assertEquals("游客  18812345678", Host.text(check, R.id.ordercheck_username));
		assertEquals("配送地址:杭州市西湖区文二路5号", Host.text(check, R.id.ordercheck_useraddr));
	}

	/**
	 * Checks the mall tab's shop list, the menu and location screens its rows open, and the switch
	 * to red-packet goods and back.
	 */
	@Test
	public void mallTabShopsAndGoods() {
		ActHome home = home(R.id.sg_bottom_btn3);
		View list = home.findViewById(R.id.shop_pull_refresh_list);
		String t = texts(list);
		// One contains check also fixes the order: the location header first, then the shop at 350
		// m before the one at 1054 m.
		assertTrue(t, t.contains("杭州市下城区武林广场1号, 切换, 甜品工坊, 0.5小时/350米, ￥20, 鲜果时光, 0.5小时/1054米, ￥30, 便利超市"));
		row(list, "甜品工坊").performClick();
		assertEquals("108", started(ActMenu.class).getStringExtra("userid"));
		// The reset button sits in the list's header, so it is found through the list view.
		list.findViewById(R.id.shop_resetlocation).performClick();
		started(ActLocation.class);
		// The goods tab replaces the shop rows in the same list view, so no shop name may remain.
		Host.click(home, R.id.shop_layout2);
		t = texts(list);
		assertTrue(t, t.contains("纯牛奶 250ml×12, 满30元可用红包抵8元, ￥36") && !t.contains("甜品工坊"));
		row(list, "纯牛奶 250ml×12").performClick();
		assertTrue(texts(Host.follow().getWindow().getDecorView()).contains("纯牛奶 250ml×12"));
		Host.click(home, R.id.shop_layout1);
		assertTrue(texts(list).contains("鲜果时光"));
	}

	/**
	 * Checks that the goods tab pages in 30s, asks again for a page that failed, and that moving
	 * the place reloads each tab from its first page.
	 */
	@Test
	public void mallTabKeepsItsPagesAndPlaceApart() throws Exception {
		Stored.copies("goods", "goodsid", "1", 30); // a second page of red-packet goods: 34 in all
		final ActHome home = home(R.id.sg_bottom_btn3);
		final View list = home.findViewById(R.id.shop_pull_refresh_list);
		// Drags go to the inner ListView, because that is the view that scrolls and asks for the
		// next page.
		final ListView lv = ((PullToRefreshListView) list).getRefreshableView();
		Host.click(home, R.id.shop_layout2);
		// The goods list starts at its first page of 30.
		count(lv, 30);
		// the next page fails while the server is down; the next scroll to the end asks for it again
		Host.backendDown(new Runnable() {
			@Override
			public void run() {
				// At most eight drags: if the failure toast never comes, the assert below fails
				// rather than the loop running on.
				for (int i = 0; i < 8 && !"未连接服务".equals(Host.lastToast()); i++) {
					Host.drag(lv, 100, lv.getHeight() - 10, 100, 10);
				}
				assertEquals("未连接服务", Host.lastToast());
			}
		});
		// With the backend back, these drags to the end load the page that failed.
		for (int i = 0; i < 3; i++) {
			Host.drag(lv, 100, lv.getHeight() - 10, 100, 10);
		}
		// 34 is the 30 already listed plus the last 4 of the second page.
		count(lv, 34);
		// a new place while the nearby tab is open: its shops, and the goods listed once
		Host.click(home, R.id.shop_layout1);
		moveTo(home, 120.145, 30.29);
		assertTrue(texts(list), texts(list).contains("切换, 便利超市"));
		Host.click(home, R.id.shop_layout2);
		// Back to 30 after a move: the goods list starts again at its first page for the new
		// place, not added to the 34.
		count(lv, 30);
		// a new place while the goods are open: the nearby tab then lists that place's shops
		moveTo(home, 120.1551, 30.2741);
		Host.click(home, R.id.shop_layout1);
		Host.settle(800);
		assertTrue(texts(list), texts(list).contains("切换, 甜品工坊"));
	}

	/**
	 * Logs in from the orders tab's own prompt, then checks that each of the three filters lists
	 * only orders in its allowed states.
	 */
	@Test
	public void ordersTabLoginPromptAndThreeFilters() {
		ActHome home = home(R.id.sg_bottom_btn2);
		Host.click(home, R.id.order_goto_login);
		Host.logIn(Host.follow(), "13800000002");
		resume(home);
		// Filters are visited in the order menu2, menu3, menu1; a state passes when it appears in
		// that filter's space-joined string.
		int[] menus = { R.id.myordefrom_menu2, R.id.myordefrom_menu3, R.id.myordefrom_menu1 };
		String[] allowed = { "已接单 配送中", "已完成 已评论", "等待接单 已接单 配送中 已完成 已评论 已取消 无效" };
		// some holds the sum of the earlier filters' counts: it adds 0, then the first count, then
		// the second, before the third filter's rows are counted. With 2 and 3 rows, n for the
		// all-orders filter must then exceed 5.
		int some = 0, n = 0;
		for (int m = 0; m < 3; m++) {
			Host.click(home, menus[m]);
			Host.settle(800);
			some += n;
			n = 0;
			for (View v : rows(home.findViewById(R.id.order_pull_refresh_list))) {
				// Only rows that have a state view are counted as orders.
				if (v.findViewById(R.id.item_ordefrom_state) != null) {
					assertTrue(allowed[m].contains(text(v, R.id.item_ordefrom_state)));
					n++;
				}
			}
			assertTrue(n > 0);
		}
		assertTrue(n > some);
		// a filter tapped while the last one still loads lists only its own orders
		home.findViewById(R.id.myordefrom_menu2).performClick();
		home.findViewById(R.id.myordefrom_menu3).performClick();
		Host.settle(800);
		n = 0;
		for (View v : rows(home.findViewById(R.id.order_pull_refresh_list))) {
			if (v.findViewById(R.id.item_ordefrom_state) != null) {
				assertTrue(allowed[1].contains(text(v, R.id.item_ordefrom_state)));
				n++;
			}
		}
		assertTrue(n > 0);
	}

	/**
	 * Confirms delivery of order 12, deletes order 15, opens order 13 and cancels order 11,
	 * checking the refund to balance and red packets.
	 */
	@Test
	public void ordersTabConfirmCancelRefundDeleteOpen() {
		login2();
		ActHome home = home(R.id.sg_bottom_btn2);
		// texts() gives the row's visible texts in list form, so this pins every label and its
		// order.
		assertEquals("[西湖小笼包, 2026-12-17 12:12, 已接单, 2份, ￥32, 确认送达]", texts(orderRow(home, "12")));
		orderRow(home, "12").findViewById(R.id.item_ordefrom_btn1).performClick();
		dialogLeft();
		assertEquals("确认送达成功", Host.lastToast());
		assertEquals("[西湖小笼包, 2026-12-17 12:12, 已完成, 2份, ￥32, 去评价]", texts(orderRow(home, "12")));
		// After a delete, row() finds no matching row and returns null.
		orderRow(home, "15").findViewById(R.id.item_ordefrom_btn6).performClick();
		dialogLeft();
		assertEquals("删除成功", Host.lastToast());
		assertNull(orderRow(home, "15"));
		orderRow(home, "13").performClick();
		assertEquals("13", started(ActOrderAfter.class).getStringExtra("id"));
		// order 11 took 27 from the balance and 4 in red packets
		double point = Double.parseDouble(Host.app().point), hongbao = Double.parseDouble(Host.app().hongbao);
		assertEquals("等待接单", text(orderRow(home, "11"), R.id.item_ordefrom_state));
		orderRow(home, "11").findViewById(R.id.item_ordefrom_btn2).performClick();
		dialogLeft();
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("订单已取消"));
		assertEquals(point + 27, Double.parseDouble(Host.app().point), 0.001);
		assertEquals(hongbao + 4, Double.parseDouble(Host.app().hongbao), 0.001);
		assertEquals("已取消", text(orderRow(home, "11"), R.id.item_ordefrom_state));
		// The refunded balance must still be there after a fresh login.
		login2();
		assertEquals(point + 27, Double.parseDouble(Host.app().point), 0.001);
	}

	/**
	 * Opens order 13's detail screen and checks its first-run hint, contents, call, shop, share
	 * and the confirm-then-rate button.
	 */
	@Test
	public void orderDetailAndConfirmDelivery() {
		login2();
		orderRow(home(R.id.sg_bottom_btn2), "13").performClick();
		Activity d = Host.follow();
		Dialog hint = dialog();
		assertTrue(texts(hint.getWindow().getDecorView()).contains("打电话催商家还可以快人一步哦!"));
		((CheckBox) hint.findViewById(R.id.prompt_checkbox)).setChecked(true);
		assertTrue(d.getSharedPreferences("ActOrderAfter", Context.MODE_PRIVATE).getBoolean("ActOrderAfter_Prompt", false));
		String t = texts(d.findViewById(R.id.orderafter));
		assertTrue(t, t.startsWith("[配送中, 电话催单, 确认送达") && t.contains("虾爆鳝面, x1, ￥32, 餐盒费, ￥1, 配送费, ￥3, 合计：, ￥36")
				&& t.contains("支付方式：货到付款\n联系人：李雷\n手机号码：13800000002"));
		Host.click(d, R.id.orderafter_callphone);
		// The call button starts an intent with a tel: URI of the shop's number.
		assertEquals("tel:0571-8800101", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		Host.click(d, R.id.orderafter_btn_detail);
		assertEquals("101", started(ActShoppingDetail.class).getStringExtra("value"));
		Host.click(d, R.id.sg_share);
		assertTrue(dialog() instanceof com.valterix.waimai.custom.ShareAlert);
		// While the order is out for delivery, this button confirms delivery; afterwards the same
		// button opens the rating screen.
		Host.click(d, R.id.orderafter_btn_more);
		dialogLeft();
		assertEquals("待评价", Host.text(d, R.id.orderafter_state_tv));
		Host.click(d, R.id.orderafter_btn_more);
		assertEquals("13", started(ActComment.class).getStringExtra("id"));
	}

	/**
	 * Checks that a crop result sent to the detail screen after it has been recreated leaves the
	 * share dialog showing.
	 */
	@Test
	public void cropResultReachesTheOrderDetailRecreatedMeanwhile() {
		login2();
		// Built by a controller so the same screen can be recreated in the middle of the test.
		ActivityController<ActOrderAfter> c = Robolectric.buildActivity(ActOrderAfter.class,
				intent(ActOrderAfter.class).putExtra("id", "13")).setup();
		Host.settle(500);
		Host.click(c.get(), R.id.sg_share);
		dialog().findViewById(R.id.share_alert_image).performClick();
		c.recreate(); // e.g. turned while the crop screen is open
		// Request code 10 and result code 10 carry the crop_path extra, as in the share dialog's
		// image flow.
		c.get().onActivityResult(10, 10, new Intent().putExtra("crop_path", "/sdcard/shougou/crop/1.png"));
		assertTrue(dialog() instanceof com.valterix.waimai.custom.ShareAlert && dialog().isShowing());
	}

	@Test
	public void orderDetailStateMapping() {
		// seed user 1's orders: id, title, progress step, button
		String[][] cases = { { "3", "下单成功", "0", "取消订单" }, { "4", "商户已接单", "1", "确认送达" }, { "5", "配送中", "2", "确认送达" },
				{ "6", "待评价", "3", "待评价" }, { "1", "已完成", "3", null }, { "7", "订单取消", "-1", "投诉建议" },
				{ "2", "无效订单", "-2", "投诉建议" } };
		// Each case opens the order by id and checks its title, its progress step and its bottom
		// button.
		for (String[] c : cases) {
			Activity d = Host.open(ActOrderAfter.class, intent(ActOrderAfter.class).putExtra("id", c[0]));
			Host.settle(500);
			assertEquals(c[1], Host.text(d, R.id.orderafter_state_tv));
			// The progress view's step is read from its private mState field; c[0] names the
			// failing order in the message.
			assertEquals(c[0], Integer.valueOf(c[2]), ReflectionHelpers.getField(d.findViewById(R.id.orderafter_progrres), "mState"));
			// A hidden button counts as null, which is the case expected for order 1.
			assertEquals(c[0], c[3], d.findViewById(R.id.orderafter_btn_more).isShown() ? Host.text(d, R.id.orderafter_btn_more) : null);
		}
	}

	/**
	 * Rates order 14 and checks the empty-text toast, the order's new state, and the comment on
	 * the shop's comment list.
	 */
	@Test
	public void ratingMarksOrderAndAddsShopComment() {
		login2();
		ActHome home = home(R.id.sg_bottom_btn2);
		orderRow(home, "14").findViewById(R.id.item_ordefrom_btn3).performClick();
		Activity rate = Host.follow();
		// Sending with no text is refused with a toast before any request.
		Host.click(rate, R.id.comment);
		assertEquals("请输入您的评价", Host.lastToast());
		((RatingBar) rate.findViewById(R.id.comment_rating)).setRating(4);
		Host.type(rate, R.id.comment_cont, "蟹粉很足，好评");
		Host.click(rate, R.id.comment);
		Host.settle(500);
		assertTrue(rate.isFinishing());
		assertEquals("评价成功", Host.lastToast());
		// The all-orders filter is chosen so the rated order is listed whatever its new state.
		Host.click(home, R.id.myordefrom_menu1);
		Host.settle(800);
		assertEquals("已评论", text(orderRow(home, "14"), R.id.item_ordefrom_state));
		Activity shop = Host.open(ActCommentList.class, intent(ActCommentList.class).putExtra("value", "102"));
		Host.settle(500);
		String t = texts(shop.getWindow().getDecorView());
		assertTrue(t, t.contains("李雷") && t.contains("蟹粉很足，好评"));
	}

	// ---- helpers

	private static void login2() {
		// Logs in seed user 2 by phone number through the login screen.
		Host.logIn(Host.open(ActLogin.class), "13800000002");
	}

	private static ActHome home(int button) {
		final ActHome home = Host.open(ActHome.class);
		// Tabs are tapped only once the home content is shown; a tap before that may not take.
		Host.until("home", new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.home_content).isShown();
			}
		});
		Host.click(home, button);
		Host.settle(1000);
		return home;
	}

	/** The list's rows (through the adapter, so rows out of sight count). */
	private static List<View> rows(View list) {
		// Each position's view is built with a null convertView, so every row gets its own view;
		// any header or footer views the ListView wraps around its adapter are returned too.
		ListView lv = ((PullToRefreshListView) list).getRefreshableView();
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(lv.getAdapter().getView(i, null, lv));
		}
		return out;
	}

	/**
	 * Returns the first row whose texts contain the given text, or null when none does.
	 */
	private static View row(View list, String text) {
		for (View v : rows(list)) {
			if (Host.texts(v).contains(text)) {
				return v;
			}
		}
		return null;
	}

	private static View orderRow(Activity home, String id) {
		// Matches on the add-time text, whose minute is the order id: id "12" looks for a row
		// containing "12:12".
		return row(home.findViewById(R.id.order_pull_refresh_list), "2026-12-17 12:" + id);
	}

	/** The address list, from the user centre's 收货地址. */
	private static Activity addrList() {
		// Bottom button 5 opens the user centre, and its button 4 opens the address list.
		Host.click(home(R.id.sg_bottom_btn5), R.id.sg_center_btn4);
		Activity list = Host.follow();
		Host.settle(800);
		return list;
	}

	/** The first non-default address. */
	private static View addrRow(Activity list) {
		ViewGroup g = (ViewGroup) list.findViewById(R.id.addrlist_cont);
		for (int i = 0; i < g.getChildCount(); i++) {
			// The default address is the row with its box checked; if every row is checked the
			// test fails.
			if (!((CheckBox) g.getChildAt(i).findViewById(R.id.addrlist_checkbox)).isChecked()) {
				return g.getChildAt(i);
			}
		}
		throw new AssertionError("no other address");
	}

	/**
	 * Types the three fields of the add or edit screen, saves, and gives the save request time to
	 * answer.
	 */
	private static void fill(Activity add, String name, String phone, String addr) {
		Host.type(add, R.id.addradd_name, name);
		Host.type(add, R.id.addradd_phone, phone);
		Host.type(add, R.id.addradd_addr, addr);
		Host.click(add, R.id.addradd_save);
		Host.settle(500);
	}

	/** A check screen: the mall tab's first red-packet good. */
	private static Activity checkScreen() {
		ActHome home = home(R.id.sg_bottom_btn3);
		Host.click(home, R.id.shop_layout2);
		row(home.findViewById(R.id.shop_pull_refresh_list), "进口香蕉 1kg").performClick();
		return Host.follow();
	}

	/** The rows of the list, once it holds n. */
	private static void count(final ListView lv, final int n) {
		Host.until(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// Counts only data rows: with 32 adapter items, one header and one footer, the
				// count is 30.
				return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n;
			}
		});
	}

	/** The place chosen in the location screen, which closes: the home screen pauses and comes back. */
	private static void moveTo(Activity home, double lng, double lat) {
		// The new place is stored first; the pause and resume then make the home screen read it.
		SGLocation.setLngAndLat(home, lng, lat);
		new Instrumentation().callActivityOnPause(home);
		resume(home);
	}

	/** Back to the front, as when the screen above it closes. */
	private static void resume(Activity a) {
		// Calls onResume directly, without the activity's full start sequence.
		new Instrumentation().callActivityOnResume(a);
		Host.settle(800);
	}

	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	private static Intent started(Class<?> cls) {
		// Takes the next started intent off the queue and checks the screen it starts.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static Dialog dialog() {
		// The most recently created dialog, whether or not it is showing.
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the prompt's confirming (left) button. */
	private static void dialogLeft() {
		dialog().findViewById(R.id.prompt_btn2).performClick();
		Host.settle(800);
	}

	private static String texts(View v) {
		// The list's toString form, "[a, b]", which the tests compare in full or search with
		// contains.
		return Host.texts(v).toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
