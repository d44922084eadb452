/*
 * Robolectric tests walk the order check screens from cart to placed order against a backend
 * started before each test. They cover totals per payment type, red packets, coupons, SMS checks
 * for a new or other delivery phone, shop pay types, the XLF balance and the red-packet goods
 * screen. A check screen is reached either through fromMenu, which fills a real menu's cart and
 * taps submit, or through open, which builds the extras ActMenu passes. Both wait in ready before
 * tests assert. Results are read from screen texts, toasts, the balances held on Host.app() and
 * intents taken from the started-activity queue.
 */
package com.valterix.waimai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alipay.sdk.app.PayTask;
import com.shougou.kuaican.R;
import com.shougou.kuaican.wxapi.WXPayEntryActivity;
import com.valterix.waimai.act.*;

import stub.backend.UserApi;

/** Check-out: logged in, as a guest or to another phone, the shop's pay types, XLF shops, red-packet goods. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	@Before
	public void setUp() {
		Host.startBackend();
	}

	@Test
	public void loggedInFromTheMenuPaysByBalanceWithRedPacketsUpToTheCap() {
		login();
		// Balances are read before ordering, so the checks at the end can compare exact
		// deductions.
		double point = num(Host.app().point), hongbao = num(Host.app().hongbao);
		Activity check = fromMenu("101", 2);
		assertTrue(check instanceof ActOrderCheck);
		String all = Host.texts(check.getWindow().getDecorView()).toString();
		assertTrue(all, all.contains(Host.app().truename + "  " + Host.app().phone + ", 配送地址:" + Host.app().addr
				+ ", 订单明细, 片儿川, x2, ￥36, 餐盒费, ￥2.0, 配送费, ￥3.0"));
		// Shop 101's 满30减5 applies: 36 plus box 2 plus delivery 3, minus 5, gives 36.
		assertTrue(all, all.contains("满30减5, -￥5") && all.contains("合计：, ￥36.0"));
		// Five taps ask for more red packets than the cap allows.
		click(check, R.id.ordercheck_hb_add, 5);
		assertEquals("3", Host.text(check, R.id.ordercheck_hb_num)); // floor(36 x 0.1)
		Host.click(check, R.id.ordercheck_hb_minus);
		// Taking one packet back leaves 2, so 36 - 2 = 34. That is what the balance must lose, and
		// the packets drop by 2.
		assertEquals("￥34.0", Host.text(check, R.id.ordercheck_total));
		Host.click(check, R.id.ordercheck_useraddr_layout);
		started(ActAddrList.class);
		Host.type(check, R.id.ordercheck_note, "不要辣");
		Host.click(check, R.id.ordercheck_commit);
		assertTrue(started(ActOrderAfter.class).getStringExtra("id").length() > 0);
		assertTrue(check.isFinishing());
		assertEquals(point - 34, num(Host.app().point), 0.001);
		assertEquals(hongbao - 2, num(Host.app().hongbao), 0.001);
	}

	@Test
	public void eachPaymentGivesItsTotalAndACouponServesOneOrder() {
		login();
		// 28 x 2 + box 2 = 58; 满40减8 gives 50 to all but cash
		Activity check = open(ActOrderCheck.class, "2", "0", row("1005", "28", "102", "0", 2));
		// Index 1 is payment_btn3, the only choice without the activity: it shows the full 58.0
		// and hides the activity container. Every other choice gives 50.0.
		int[] btn = { R.id.payment_btn4, R.id.payment_btn3, R.id.payment_btn5, R.id.payment_btn2, R.id.payment_btn1 };
		for (int i = 0; i < btn.length; i++) {
			Host.click(check, btn[i]);
			assertEquals(i == 1 ? "￥58.0" : "￥50.0", Host.text(check, R.id.ordercheck_total));
			assertEquals(i != 1, check.findViewById(R.id.ordercheck_cont_act_container).isShown());
		}
		// Dropping the box fee and adding the coupon gives 58 - 2 - 8 - 5 = 43 with the last
		// chosen payment_btn1.
		Host.click(check, R.id.eat_method2); // no box fee
		coupon(check, 1); // 5 off from 40, this shop's
		assertEquals("￥43.0", Host.text(check, R.id.ordercheck_total));
		Host.click(check, R.id.payment_btn4);
		assertTrue(check.findViewById(R.id.ordercheck_hb_layout).isShown());
		// Six taps on add stop at 5, so the total becomes 43 - 5 = 38.
		click(check, R.id.ordercheck_hb_add, 6);
		assertEquals("5", Host.text(check, R.id.ordercheck_hb_num)); // floor(50 x 0.1)
		assertEquals("￥38.0", Host.text(check, R.id.ordercheck_total));
		// Switching back to payment_btn1 drops the red packets again.
		Host.click(check, R.id.payment_btn1);
		assertEquals("￥43.0", Host.text(check, R.id.ordercheck_total));
		commit(check, "支付取消"); // Alipay answers unpaid
		commit(check, "优惠券不可用"); // that order took the coupon
		// Without the coupon the total is 58 - 2 - 8 = 48.
		coupon(check, -1);
		assertEquals("请选择优惠券", Host.text(check, R.id.check_coupsonstext));
		assertEquals("￥48.0", Host.text(check, R.id.ordercheck_total));
		Host.click(check, R.id.payment_btn2);
		Host.click(check, R.id.ordercheck_commit);
		// The WeChat entry activity is opened with the intent the commit started, and it reports a
		// cancel.
		Host.open(WXPayEntryActivity.class, started(WXPayEntryActivity.class));
		assertEquals("支付取消", Host.lastToast());
		Host.click(check, R.id.payment_btn1);
		// testPaid makes the Alipay stub answer paid. The finally block resets it so other tests
		// keep the unpaid answer.
		PayTask.testPaid = true;
		try {
			commit(check, "支付成功");
		} finally {
			PayTask.testPaid = false;
		}
		final Activity after = Host.open(ActOrderAfter.class, started(ActOrderAfter.class));
		Host.until("the paid order", new Callable<Boolean>() {
			public Boolean call() {
				return "￥48".equals(Host.text(after, R.id.orderafter_totalprice));
			}
		});
	}

	@Test
	public void redPacketsNeedTheMinimumSpend() {
		login();
		// 2 + 1 + 6 = 9 is under the 20 minimum, so the prompt shows 11.0 missing and add leaves 0
		// packets.
		Activity check = open(ActOrderCheck.class, "2", "", row("1013", "2", "106", "6", 1)); // 2 + box 1 + delivery 6
		Host.click(check, R.id.payment_btn4);
		assertEquals("消费满20.0元可以使用红包，还差11.0元", Host.text(check, R.id.ordercheck_hb_prompt));
		Host.click(check, R.id.ordercheck_hb_add);
		assertEquals("0", Host.text(check, R.id.ordercheck_hb_num));
		assertEquals("￥9.0", Host.text(check, R.id.ordercheck_total));
		// the minimum holds for the amount before red packets: 5 x (2 + box 1) + 6 = 21 takes 2
		for (Class<? extends Activity> cls : new Class[] { ActOrderCheck.class, ActOrderCheckOfXLF.class }) {
			check = open(cls, "2", "", row("1013", "2", "106", "6", 5));
			Host.click(check, R.id.payment_btn4);
			assertFalse(check.findViewById(R.id.eat_container).isShown()); // no eat methods at this shop
			// Two packets come off 21, giving 19. Clicking payment_btn4 again refreshes the
			// prompt, which shows the minimum as met.
			click(check, R.id.ordercheck_hb_add, 2);
			Host.click(check, R.id.payment_btn4);
			assertEquals("消费满20.0元可以使用红包，还差0.0元", Host.text(check, R.id.ordercheck_hb_prompt));
			assertEquals("￥19.0", Host.text(check, R.id.ordercheck_total));
		}
	}

	@Test
	public void guestAddsAContactThenRegistersWithTheSmsCodeAndOrders() {
		// No login: the check runs as a guest.
		Activity check = fromMenu("101", 1);
		Host.click(check, R.id.payment_btn3);
		// One dish of shop 101 costs 18 + box 1 + delivery 3 = 22, below the 30 that 满30减5 needs.
		assertEquals("￥22.0", Host.text(check, R.id.ordercheck_total));
		// A guest's commit first leads to the screen for adding a contact.
		Host.click(check, R.id.ordercheck_commit);
		Activity add = Host.follow();
		// Appends digits of the current time, so each run registers a number not used before.
		String phone = "159" + String.valueOf(System.currentTimeMillis()).substring(5);
		Host.type(add, R.id.addradd_name, "李四");
		Host.type(add, R.id.addradd_phone, phone);
		Host.type(add, R.id.addradd_addr, "杭州市西湖区文二路8号");
		Host.click(add, R.id.addradd_save);
		assertTrue(add.isFinishing());
		// Pausing and resuming makes the check screen read the newly saved contact.
		new Instrumentation().callActivityOnPause(check);
		new Instrumentation().callActivityOnResume(check);
		assertEquals("李四  " + phone, Host.text(check, R.id.ordercheck_username));
		Host.click(check, R.id.ordercheck_commit);
		Dialog sms = smsDialog(phone);
		sms.findViewById(R.id.submit_msg).performClick();
		assertEquals("请输入验证码", Host.lastToast());
		((TextView) sms.findViewById(R.id.getmsg_code)).setText(UserApi.lastCode(phone));
		sms.findViewById(R.id.submit_msg).performClick();
		started(ActOrderAfter.class);
		assertEquals(phone, Host.app().phone);
		assertTrue(Host.app().id.length() > 0);
	}

	@Test
	public void anotherDeliveryPhoneNeedsItsSmsCode() {
		login();
		String other = "188" + String.valueOf(System.currentTimeMillis()).substring(5);
		// A delivery phone other than the account's own needs its own SMS code before the order
		// goes through.
		Host.app().app_phone = other;
		Activity check = open(ActOrderCheck.class, "2", "", row("1007", "26", "103", "5", 1));
		Host.click(check, R.id.payment_btn3);
		Host.click(check, R.id.ordercheck_commit);
		Dialog sms = smsDialog(other);
		((TextView) sms.findViewById(R.id.getmsg_code)).setText("000000");
		sms.findViewById(R.id.submit_msg).performClick();
		toast("验证码错误");
		((TextView) sms.findViewById(R.id.getmsg_code)).setText(UserApi.lastCode(other));
		sms.findViewById(R.id.submit_msg).performClick();
		started(ActOrderAfter.class);
	}

	@Test
	public void theShopsPayTypeDecidesThePaymentChoices() {
		login();
		// a "49" shop's menu fills the cart and opens its cash-only check
		assertTrue(((CompoundButton) fromMenu("105", 2).findViewById(R.id.payment_cb03)).isChecked());
		for (Class<? extends Activity> cls : new Class[] { ActOrderCheck.class, ActOrderCheckOfXLF.class }) {
			// "49": cash only, at the full price
			Activity check = open(cls, "49", "", row("1011", "15", "105", "4", 2));
			assertTrue(((CompoundButton) check.findViewById(R.id.payment_cb03)).isChecked());
			for (int id : new int[] { R.id.payment_btn1, R.id.payment_btn2, R.id.payment_btn4, R.id.payment_btn5 }) {
				assertFalse(check.findViewById(id).isEnabled());
			}
			assertEquals("￥36.0", Host.text(check, R.id.ordercheck_total));
			// A cash order shows no toast, so commit does not wait for one.
			commit(check, null);
			started(ActOrderAfter.class);
			// anything else: phone orders only
			check = open(cls, "3", "", row("1015", "5", "107", "5", 4));
			assertEquals("该商家仅支持电话订餐", Host.lastToast());
			assertTrue(check.isFinishing());
		}
	}

	@Test
	public void xlfShopFromTheMenuPaysFromTheXlfBalance() {
		login();
		// The XLF balance is read before ordering, so its exact deduction of 15 can be checked
		// afterwards.
		double xlf = num(Host.app().xlf_money);
		Activity check = fromMenu("104", 1);
		assertTrue(check instanceof ActOrderCheckOfXLF);
		Host.click(check, R.id.payment_btn5);
		assertEquals("￥15.0", Host.text(check, R.id.ordercheck_total)); // 12 + box 1 + delivery 2
		Host.click(check, R.id.ordercheck_commit);
		started(ActOrderAfter.class);
		assertEquals(xlf - 15, num(Host.app().xlf_money), 0.001);
	}

	@Test
	public void redPacketGoodTakesRedPacketsFromItsMinimumAndPaysByBalance() {
		login();
		// The good takes up to 3 in red packets. A user holding fewer packets uses them all, so
		// red = min(3, hongbao).
		double point = num(Host.app().point), hongbao = num(Host.app().hongbao), red = Math.min(3, hongbao);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActOrderCheckOfRedShop.class);
		in.putExtra("data", map("goodsid", "1", "goodsname", "进口香蕉 1kg", "goodstitle", "满10元可用红包抵3元", "price", "12",
				"m_price", "10", "hb_price", "3", "picture", ""));
		Activity check = Host.open(ActOrderCheckOfRedShop.class, in);
		assertEquals((12 - red) + "元", Host.text(check, R.id.shopcheck_shouldpay));
		Host.click(check, R.id.shop_add);
		assertEquals("24元", Host.text(check, R.id.shopcheck_totalmoney));
		assertEquals((24 - red) + "元", Host.text(check, R.id.shopcheck_shouldpay));
		// Two taps on minus from 2 stop at 1, so the count never drops below one.
		click(check, R.id.shop_minus, 2);
		assertEquals("1", Host.text(check, R.id.shop_num));
		Host.click(check, R.id.ordercheck_commit);
		started(ActOrderAfter.class);
		assertEquals(point - (12 - red), num(Host.app().point), 0.001);
		assertEquals(hongbao - red, num(Host.app().hongbao), 0.001);
	}

	/** Logs the seed user in; the delivery phone is the account's (other tests may pick another contact). */
	private static void login() {
		Host.login();
		Host.app().app_phone = Host.app().phone;
	}

	private static double num(String s) {
		return Double.parseDouble(s);
	}

	private static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) {
			Host.click(a, id);
		}
	}

	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		// Reads the arguments as key/value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A cart row as ActMenu passes it. */
	private static HashMap<String, String> row(String id, String prices, String shop, String sendprice, int n) {
		// Every row has box price 1 and pre-price 0, so test totals add 1 per dish for the box.
		return map("id", id, "title", "菜" + id, "prices", prices, "pre_price", "0", "box_price", "1", "userid", shop,
				"sendprice", sendprice, "dishes_num", String.valueOf(n));
	}

	/** Opens the shop's menu, adds its first dish count times and taps "选好了". */
	private static Activity fromMenu(String shop, int count) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActMenu.class);
		in.putExtra("userid", shop);
		in.putExtra("from", "0");
		final ActMenu menu = Host.open(ActMenu.class, in);
		Host.until("menu", new Callable<Boolean>() {
			public Boolean call() {
				return menu.findViewById(R.id.menu_cont).isShown();
			}
		});
		// Takes the first visible dish row, so the menu must show at least one dish.
		View first = ((ListView) menu.findViewById(R.id.menu_listdishes)).getChildAt(0);
		for (int i = 0; i < count; i++) {
			first.findViewById(R.id.dishes_add).performClick();
			Host.settle(300);
		}
		Host.click(menu, R.id.menu_submit);
		return ready(Host.follow());
	}

	/** Opens a check screen with the extras ActMenu gives it (shop 102 with its 满40减8). */
	private static Activity open(Class<? extends Activity> cls, String paytype, String taste, HashMap<String, String> row) {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>(), acts = new ArrayList<HashMap<String, String>>();
		data.add(row);
		// Only shop 102 gets an activity: 满40减8, in the JSON form the check screen parses.
		if ("102".equals(row.get("userid"))) {
			acts.add(map("hd_type", "5", "content", "满40减8", "fine", "[{\"man\":\"40\",\"jian\":\"8\"}]"));
		}
		Intent in = new Intent(RuntimeEnvironment.getApplication(), cls);
		in.putExtra("data", data);
		in.putExtra("actdata", acts);
		in.putExtra("paytype", paytype);
		in.putExtra("taste", taste);
		// The total is the price times the count only, for example 28 x 2 = 56.0. Box and delivery
		// fees are left to the screen.
		in.putExtra("totalMoney", String.valueOf(num(row.get("prices")) * num(row.get("dishes_num"))));
		Activity a = Host.open(cls, in);
		// A screen that finished while opening, as with phone-only pay types, is returned without
		// waiting.
		return a.isFinishing() ? a : ready(a);
	}

	/** A logged-in user's check screen is ready once the red-packet config has come. */
	private static Activity ready(final Activity check) {
		Host.until("red-packet config", new Callable<Boolean>() {
			public Boolean call() {
				// A guest has an empty id, so the wait ends at once. A logged-in user waits until
				// the check layout shows.
				return Host.app().id.length() == 0 || check.findViewById(R.id.ordercheck).isShown();
			}
		});
		return check;
	}

	/** Taps the coupon row (-1: the dialog's "不使用"). */
	private static void coupon(Activity check, int index) {
		// index picks that child of the dialog's coupon list, and -1 picks 不使用. The dialog must
		// close after the choice.
		Host.click(check, R.id.check_coupons_container);
		Dialog d = ShadowDialog.getLatestDialog();
		(index < 0 ? d.findViewById(R.id.coupons_nouse) : ((ViewGroup) d.findViewById(R.id.coupons_list_container)).getChildAt(index))
				.performClick();
		Host.settle(100);
		assertFalse(d.isShowing());
	}

	/** Commits and waits for the toast (null: none). */
	private static void commit(Activity check, String toast) {
		// ShadowToast.reset clears the toasts Robolectric recorded before this commit.
		ShadowToast.reset();
		Host.click(check, R.id.ordercheck_commit);
		if (toast != null) {
			toast(toast);
		}
	}

	private static void toast(final String text) {
		Host.until("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(Host.lastToast());
			}
		});
	}

	/** The SMS dialog: it shows the phone, has sent a code to it and counts down. */
	private static Dialog smsDialog(final String phone) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Keeps the last showing dialog that has a code field. found stays null if there is
			// none, and the next line then throws NullPointerException.
			found = d.isShowing() && d.findViewById(R.id.getmsg_code) != null ? d : found;
		}
		final TextView send = (TextView) found.findViewById(R.id.getmsg_send);
		assertEquals(phone, ((TextView) found.findViewById(R.id.getmsg_phonenumber)).getText().toString());
		Host.until("code sent", new Callable<Boolean>() {
			public Boolean call() {
				// Waits both for the backend stub to record a code and for the countdown text on
				// the send button.
				return UserApi.lastCode(phone) != null && send.getText().toString().endsWith("秒后可重新发送");
			}
		});
		return found;
	}

	/** Waits for the app to start the activity; answers its intent. */
	private static Intent started(final Class<?> cls) {
		final Intent[] got = new Intent[1];
		Host.until(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// Each poll removes one intent from the queue. Intents of other classes are
				// dropped, so they can't be checked after this wait.
				Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
					got[0] = i;
				}
				return got[0] != null;
			}
		});
		return got[0];
	}
}
