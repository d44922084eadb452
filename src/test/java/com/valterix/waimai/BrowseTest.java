/*
 * Robolectric tests drive the app's browsing screens against a backend started before each test:
 * shop lists by category, the location picker, search, a shop's menu and cart, shop details,
 * comments, favourites, the web view with its app links, and the scan button. Each test opens a
 * screen through Host, finds views by id and reads list rows as their joined texts through list,
 * rows and row. Loads end asynchronously, so tests wait on named conditions through until and
 * untilRows, and each tap through tap settles afterwards. Started activities are mostly checked by
 * taking their intents from the application shadow's queue, which started() consumes one at a
 * time.
 */
package com.valterix.waimai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.shougou.kuaican.R;
import com.valterix.waimai.act.*;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.util.Const;
import com.zxing.android.CaptureActivity;

import stub.backend.Stored;

/** Shop lists, delivery location, search, shop menu and cart, details, comments, favourites, web pages. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Before
	public void backend() {
		// Runs before every test, so any rows a test adds with Stored.copies are added after the
		// backend is up.
		Host.startBackend();
	}

	/** The list of the view with the id (the refreshable list of a pull-to-refresh list). */
	private static ListView list(Activity a, int id) {
		View v = a.findViewById(id);
		// A pull-to-refresh wrapper is not itself a ListView, so its inner refreshable list is
		// taken. Any other view is cast directly and throws ClassCastException if it is not a
		// ListView.
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The texts of each row that the list's adapter gives (headers left out). */
	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		Adapter ad = lv.getAdapter();
		// Skips header positions at the start and footer positions at the end. For example, 1
		// header, 6 adapter items and 1 footer read positions 1 to 4, giving 4 rows. row scans
		// from position 0, so it can find a header row such as the current-location row that rows
		// leaves out.
		for (int i = lv.getHeaderViewsCount(); i < ad.getCount() - lv.getFooterViewsCount(); i++) {
			// Each row view is built fresh with no convertView, and the toString of its texts
			// gives strings like "[a, b]", which the tests compare or match.
			out.add(Host.texts(ad.getView(i, null, lv)).toString());
		}
		return out;
	}

	/** The shown row of the list that holds the text, else such a row as the adapter makes it. */
	private static View row(ListView lv, String text) {
		// Visible children come first, so a tap lands on the view the list is actually showing.
		// Only when no visible row holds the text does it fall back to a detached view built by
		// the adapter.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (Host.texts(lv.getChildAt(i)).contains(text)) {
				return lv.getChildAt(i);
			}
		}
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (Host.texts(v).contains(text)) {
				return v;
			}
		}
		// The failure lists every row's texts, so a wrong or missing row is visible in the test
		// report.
		throw new AssertionError("no row " + text + " in " + rows(lv));
	}

	private static void until(String what, final Callable<Boolean> cond) {
		Host.until(what, cond);
	}

	private static void untilRows(final ListView lv, final int n) {
		until(n + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Uses >= so the wait also ends when more rows come than asked for. Callers assert
				// the exact count afterwards where it matters.
				return rows(lv).size() >= n;
			}
		});
	}

	private static void tap(View v) {
		v.performClick();
		Host.settle(800);
	}

	private static Intent started() {
		// getNextStartedActivity removes the intent it returns, so each call consumes one, and
		// calls must follow the order in which activities were started.
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	/** Opens a shop's menu as a shop row does and waits for it. */
	private static ActMenu menu(String shop) {
		Intent i = new Intent(Host.app(), ActMenu.class);
		i.putExtra("userid", shop);
		// "0" is what a shop row passes. The search path passes "1", and the menu then flags the
		// searched dish.
		i.putExtra("from", "0");
		return shown(Host.open(ActMenu.class, i));
	}

	private static ActMenu shown(final ActMenu m) {
		until("menu", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The menu counts as loaded once its content container is visible. Rows read
				// before this may be empty.
				return m.findViewById(R.id.menu_cont).isShown();
			}
		});
		return m;
	}

	private static View dish(ActMenu m, String title) {
		return row(list(m, R.id.menu_listdishes), title);
	}

	private static void add(ActMenu m, String title) {
		tap(dish(m, title).findViewById(R.id.dishes_add));
	}

	private static String dialogTexts() {
		// Reads the texts of the most recently created dialog, whether or not an earlier one is
		// still open.
		return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	@Test
	public void categoryListShowsShopsOfTheTypeNearestFirst() {
		Host.click(Host.home(), R.id.sg_home_menu1);
		Activity a = Host.follow();
		assertEquals("附近餐厅", Host.text(a, R.id.sg_title));
		ListView lv = list(a, R.id.nearby_list);
		untilRows(lv, 4);
		List<String> rows = rows(lv);
		assertEquals(4, rows.size());
		// The nearest shop comes first. Its row carries time, distance and delivery fee in one
		// text, followed by its activity.
		assertTrue(rows.get(0), rows.get(0).matches("\\[老杭州面馆, .*0.5小时/168米/配送费3元, 减, 满30减5\\]"));
		assertTrue(rows.get(1), rows.get(1).startsWith("[西湖小笼包") && rows.get(1).contains("0.5小时/720米, 2个活动"));
		assertTrue(rows.get(2), rows.get(2).startsWith("[川味小馆"));
		assertTrue(rows.get(3), rows.get(3).startsWith("[深夜烧烤") && rows.get(3).contains("休息中"));
		// Three drags past the end ask for further pages. With only four shops the list answers
		// with its end-of-data toast, and the count stays at 4.
		for (int i = 0; i < 3; i++) {
			Host.drag(lv, 100, lv.getHeight() - 10, 100, 10);
		}
		until("the end of the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "以上是所有数据".equals(Host.lastToast());
			}
		});
		assertEquals(4, rows(lv).size());
		tap(row(lv, "老杭州面馆"));
		// The row tap started ActMenu with shop id 101 as "userid". started() consumes that intent
		// before the location row is tapped.
		Intent menu = started();
		assertEquals(ActMenu.class.getName(), menu.getComponent().getClassName());
		assertEquals("101", menu.getStringExtra("userid"));
		tap(row(lv, "当前位置："));
		assertEquals(ActLocation.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void locationPickerSavesThePlaceAndTheListReloadsNearestFirst() {
		Host.click(Host.home(), R.id.sg_home_menu1);
		Activity near = Host.follow();
		ListView nl = list(near, R.id.nearby_list);
		untilRows(nl, 4);
		tap(row(nl, "当前位置："));
		Activity loc = Host.follow();
		ListView ll = list(loc, R.id.loc_listview);
		// The picker lists the saved neighbourhood's surroundings before any search.
		untilRows(ll, 5);
		// the saved neighbourhood (武林) first, only places within 1000 m
		List<String> places = rows(ll);
		assertTrue(places.toString(), places.get(0).contains("武林") && !places.toString().contains("杭州站"));
		// The search label is tapped first, and typing then filters the places, so the list
		// narrows to 3 rows.
		tap(loc.findViewById(R.id.loc_search_tv));
		Host.type(loc, R.id.loc_search_et, "杭州");
		untilRows(ll, 3);
		assertEquals("[杭州站, 上城区]", rows(ll).get(1));
		tap(row(ll, "杭州站"));
		// Picking a place finishes the picker and stores its address and coordinates through
		// SGLocation; the second coordinate is compared here.
		assertTrue(loc.isFinishing());
		assertEquals("杭州市上城区环城东路1号", SGLocation.getAddr(loc));
		assertEquals(30.244, SGLocation.getLngAndLat(loc)[1], 1e-6);
		// back on the list: reloaded for the new point
		new Instrumentation().callActivityOnResume(near);
		until("reload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(nl).size() == 4 && rows(nl).get(0).startsWith("[深夜烧烤");
			}
		});
		assertTrue(Host.texts(near.getWindow().getDecorView()).contains("杭州市上城区环城东路1号"));
	}

	@Test
	public void searchListsShopsAndDishesAndOpensTheDishInItsMenu() throws Exception {
		Host.click(Host.home(), R.id.sg_search);
		Activity s = Host.follow();
		// An empty keyword only shows a toast, and no search runs.
		Host.click(s, R.id.sg_search_botton);
		assertEquals("请输入关键字在进行搜索", Host.lastToast());
		Host.type(s, R.id.sg_search_edt, "披萨");
		Host.click(s, R.id.sg_search_botton);
		// noMatch is reused later for a keyword with "&", so both cases expect the same empty
		// view.
		Callable<Boolean> noMatch = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return s.findViewById(R.id.sg_act_search_nodata).isShown();
			}
		};
		until("no match", noMatch);
		Host.type(s, R.id.sg_search_edt, "小");
		Host.click(s, R.id.sg_search_botton);
		ListView lv = list(s, R.id.search_listview);
		untilRows(lv, 6);
		// Results come in two sections, shops then dishes, each under its own label row, and rows
		// counts those label rows too.
		assertEquals("[[餐厅], [西湖小笼包, 付, 20元起送 | 0元配送费], [川味小馆, 付, 25元起送 | 5元配送费], [菜品], "
				+ "[鲜肉小笼, 西湖小笼包, ￥15], [蟹粉小笼, 西湖小笼包, ￥28]]", rows(lv).toString());
		assertFalse(s.findViewById(R.id.sg_act_search_nodata).isShown());
		// Tapping the dish's item layout opens ActMenu with from "1". The searched dish is then
		// listed first and shows the from-search mark.
		tap(row(lv, "蟹粉小笼").findViewById(R.id.search_item_layout));
		ActMenu m = (ActMenu) Host.follow();
		assertEquals("1", m.getIntent().getStringExtra("from"));
		shown(m);
		ListView dishes = list(m, R.id.menu_listdishes);
		untilRows(dishes, 2);
		assertTrue(rows(dishes).get(0).startsWith("[蟹粉小笼"));
		assertTrue(dish(m, "蟹粉小笼").findViewById(R.id.menu_isfromsearch).isShown());
		// the "&" is part of the keyword, which nothing holds
		Host.type(s, R.id.sg_search_edt, "小&川");
		Host.click(s, R.id.sg_search_botton);
		until("no match for 小&川", noMatch);
		// more rows than the screen shows, scrolled while a refresh is under way
		Stored.copies("shops", "userid", "102", 10);
		Host.type(s, R.id.sg_search_edt, "小");
		Host.click(s, R.id.sg_search_botton);
		untilRows(lv, 16);
		// After a refresh with scrolling in between, the list must come back to the same 16 rows.
		refreshAndScroll(s.findViewById(R.id.search_listview), lv);
		untilRows(lv, 16);
	}

	/** Starts a refresh as the pull's release does and drags the rows up before the answer comes. */
	private static void refreshAndScroll(View list, ListView lv) {
		((PullToRefreshListView) list).onRefreshing(true);
		// onRefreshing(true) starts the refresh as a released pull would. The drag right after
		// scrolls while that request is still pending.
		Host.drag(lv, 100, lv.getHeight() - 10, 100, 10);
	}

	@Test
	public void categoryListRefreshesAndLoadsAFailedPageAgain() throws Exception {
		Stored.copies("shops", "userid", "101", 30); // 34 shops of the type: pages of 30 and 4
		Host.click(Host.home(), R.id.sg_home_menu1);
		Activity a = Host.follow();
		final ListView lv = list(a, R.id.nearby_list);
		// The first page holds 30 of the 34 shops.
		untilRows(lv, 30);
		refreshAndScroll(a.findViewById(R.id.nearby_list), lv);
		untilRows(lv, 30);
		// the next page fails, and comes on the next try
		Host.backendDown(new Runnable() {
			@Override
			public void run() {
				lv.setSelection(lv.getCount() - 1);
				Host.drag(lv, 100, lv.getHeight() - 10, 100, 10);
				until("the failure", new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return "获取数据失败".equals(Host.lastToast());
					}
				});
			}
		});
		// With requests answered again, the same drag asks for page 2 once more, and the list
		// grows to 30 + 4 = 34.
		Host.drag(lv, 100, lv.getHeight() - 10, 100, 10);
		untilRows(lv, 34);
	}

	@Test
	public void menuCartAndChooseOpensTheOrderCheckWithTheCart() {
		ActMenu m = menu("101");
		assertEquals("老杭州面馆", Host.text(m, R.id.sg_title));
		assertEquals("[[招牌面], [小菜]]", rows(list(m, R.id.menu_listmenu)).toString());
		assertTrue(rows(list(m, R.id.menu_listdishes)).get(1).contains("每人限量 2 份"));
		TextView submit = (TextView) m.findViewById(R.id.menu_submit);
		// Shop 101 needs 15 before it delivers, so an empty cart shows the whole 15 as missing.
		assertEquals("差15起送", submit.getText().toString());
		tap(row(list(m, R.id.menu_listmenu), "小菜").findViewById(R.id.menu_menuname));
		untilRows(list(m, R.id.menu_listdishes), 1);
		add(m, "拍黄瓜");
		assertEquals("1", Host.text(m, R.id.menu_foodnum_car));
		// One 拍黄瓜 at 8 per portion leaves 15 - 8 = 7.0 missing, so the submit button stays
		// disabled.
		assertEquals("差7.0起送", submit.getText().toString());
		assertFalse(submit.isEnabled());
		add(m, "拍黄瓜");
		// Two portions make 16, which passes the 15 minimum, so the button turns into 选好了 and is
		// enabled.
		assertEquals("￥  16.0", Host.text(m, R.id.menu_moneytotal));
		assertEquals("选好了", submit.getText().toString());
		assertTrue(submit.isEnabled());
		// the dish panel
		tap(dish(m, "拍黄瓜").findViewById(R.id.dishes_container));
		assertEquals("8元/份", Host.text(m, R.id.dishesdetail_couponsunit));
		assertEquals("2", Host.text(m, R.id.dishesdetail_num));
		Host.click(m, R.id.sg_back);
		Host.settle(800);
		// the cart panel
		Host.click(m, R.id.menu_car1);
		assertEquals("[[拍黄瓜, ￥16.0, －, 2, ＋]]", rows(list(m, R.id.shopping_listview)).toString());
		// Submitting starts ActOrderCheck with the cart as a serialized list of maps under "data"
		// and the total as a string under "totalMoney".
		Host.click(m, R.id.menu_submit);
		Intent check = started();
		assertEquals(ActOrderCheck.class.getName(), check.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<Map<String, String>> cart = (List<Map<String, String>>) check.getExtras().getSerializable("data");
		assertEquals("1003", cart.get(0).get("id"));
		assertEquals("2", cart.get(0).get("dishes_num"));
		assertEquals("16.0", check.getExtras().getString("totalMoney"));
		// an xlf shop's order check
		m = menu("104");
		add(m, "香辣捞粉");
		Host.click(m, R.id.menu_submit);
		assertEquals(ActOrderCheckOfXLF.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void cartLimitsStockAndClearing() {
		ActMenu m = menu("101");
		// The dish is limited to 2 per person, so the third tap is refused with a toast. The row
		// keeps 2 in the cart and 8 in stock.
		for (int i = 0; i < 3; i++) {
			add(m, "虾爆鳝面");
		}
		assertEquals("每人限购2份", Host.lastToast());
		assertEquals("[虾爆鳝面, 劲爆价, ￥ 32 元, 原价:36元/份, 还剩8份, 每人限量 2 份, －, 2, ＋]",
				Host.texts(dish(m, "虾爆鳝面")).toString());
		// the whole stock into the cart, then clearing gives it all back
		m = menu("102");
		// 蟹粉小笼 has 2 in stock, as the row shows after clearing, so its third tap is refused as
		// sold out and the cart holds 1 + 2 = 3.
		add(m, "鲜肉小笼");
		add(m, "蟹粉小笼");
		add(m, "蟹粉小笼");
		add(m, "蟹粉小笼");
		assertEquals("该商品已售罄", Host.lastToast());
		assertEquals("3", Host.text(m, R.id.menu_foodnum_car));
		Host.click(m, R.id.menu_car1);
		// Clearing empties the cart and gives each dish's stock back, and shop 102's minimum of
		// 20.0 is shown as missing again.
		Host.click(m, R.id.menu_shoppingdeletecontainer);
		Host.settle(800);
		assertEquals("购物车是空的", Host.text(m, R.id.menu_moneytotal));
		assertEquals("差20.0起送", Host.text(m, R.id.menu_submit));
		assertFalse(m.findViewById(R.id.menu_submit).isEnabled());
		assertTrue(Host.texts(dish(m, "蟹粉小笼")).contains("还剩2份"));
		assertTrue(Host.texts(dish(m, "鲜肉小笼")).contains("还剩20份"));
		assertTrue(dish(m, "蟹粉小笼").findViewById(R.id.dishes_add).isEnabled());
		// a shop with no minimum: "选好了" stays off while the cart is empty
		m = menu("106");
		TextView submit = (TextView) m.findViewById(R.id.menu_submit);
		assertEquals("选好了", submit.getText().toString());
		assertFalse(submit.isEnabled());
		add(m, "矿泉水");
		assertTrue(submit.isEnabled());
		// Removing the only item disables the button again, even though no minimum applies.
		tap(dish(m, "矿泉水").findViewById(R.id.dishes_minus));
		assertFalse(submit.isEnabled());
		assertEquals("购物车是空的", Host.text(m, R.id.menu_moneytotal));
	}

	@Test
	public void menuPhoneOnlyShopCallPictureAndCollectLoggedOut() {
		ActMenu m = menu("107");
		// Adding at phone-only shop 107 opens a prompt instead of filling the cart. Its second
		// button starts a tel: intent, and the cart stays empty.
		add(m, "羊肉串");
		assertTrue(dialogTexts().contains("该商家仅支持电话订餐"));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.prompt_btn2));
		assertEquals("tel:0571-8800107", started().getData().toString());
		assertEquals("购物车是空的", Host.text(m, R.id.menu_moneytotal));
		// Collecting while logged out shows a toast and starts ActLogin.
		Host.click(m, R.id.menu_collection_botton);
		assertEquals("请先登录", Host.lastToast());
		assertEquals(ActLogin.class.getName(), started().getComponent().getClassName());
		m = menu("101");
		// The call button opens a dialog showing the shop's number.
		Host.click(m, R.id.menu_palyphone_botton);
		assertTrue(dialogTexts().contains("0571-8800101"));
		// the picture viewer shows the tapped dish's picture
		tap(dish(m, "虾爆鳝面").findViewById(R.id.dishes_img));
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts().contains("虾爆鳝面，现做现卖"));
		// The dialog's first ImageView is the shown picture, and ImageLoader reports which URI it
		// is loading into that view.
		ImageView page = firstImage(viewer.getWindow().getDecorView());
		String uri = ImageLoader.getInstance().getLoadingUriForView(page);
		// startsWith allows anything the app appends after the picture path.
		assertTrue(uri, uri.startsWith(Const.URL_SEPARATOR + "uploads/dishes/1002.jpg"));
	}

	private static ImageView firstImage(View v) {
		// Searches depth-first in child order and returns the view itself if it is an ImageView,
		// or else the first ImageView found below it, or null when there is none. For a view that
		// is not a ViewGroup, the instanceof test in the loop condition ends the loop at once.
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView iv = firstImage(((ViewGroup) v).getChildAt(i));
			if (iv != null) {
				return iv;
			}
		}
		return null;
	}

	@Test
	public void shopDetailsCollectingStarsTheShop() {
		// Collecting needs a logged-in user. Without one, the menu's collect button only sends the
		// user to login.
		Host.login();
		ActMenu m = menu("101");
		Host.click(m, R.id.sg_detail);
		final Activity d = Host.follow();
		until("details", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return d.findViewById(R.id.detail_mainlayout).isShown();
			}
		});
		String t = Host.texts(d.getWindow().getDecorView()).toString();
		assertTrue(t, t.contains("营业时间：9点 -13点\t\t\t16点 -21点, 配送费用：3元 (15元起送), 餐厅地址：杭州市西湖区老杭州面馆店"));
		assertTrue(t, t.contains("共 2 条"));
		assertTrue(t, t.contains("温馨提示：老杭州面馆欢迎您的光临"));
		assertTrue(t, t.contains("王五, 2026-12-03 18:02, 送得有点慢, 李四, 2026-12-01 12:30, 面很筋道，汤也鲜, 餐厅回复:谢谢惠顾"));
		TextView star = (TextView) d.findViewById(R.id.sg_collection);
		assertTrue(star.isShown());
		// getCompoundDrawables()[2] is the right-hand drawable, and it is null while the shop is
		// not starred.
		assertNull(star.getCompoundDrawables()[2]);
		Host.click(d, R.id.sg_collection);
		Host.settle(500);
		assertEquals("收藏成功", Host.lastToast());
		assertNotNull(star.getCompoundDrawables()[2]);
		// A second detail screen for the same shop must also show the star, so the collection is
		// kept by the backend and not only in the first screen's views.
		Intent again = new Intent(Host.app(), ActShoppingDetail.class).putExtra("value", "101");
		final TextView star2 = (TextView) Host.open(ActShoppingDetail.class, again).findViewById(R.id.sg_collection);
		until("starred", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return star2.getCompoundDrawables()[2] != null;
			}
		});
		// The more-comments row starts ActCommentList with the same shop id under "value".
		Host.click(d, R.id.detail_morecomment_layout);
		Intent more = started();
		assertEquals(ActCommentList.class.getName(), more.getComponent().getClassName());
		assertEquals("101", more.getStringExtra("value"));
	}

	@Test
	public void commentListShowsAllCommentsOrTheEmptyView() {
		Host.click(menu("101"), R.id.menu_comment_botton);
		Activity c = Host.follow();
		ListView lv = list(c, R.id.comment_listview);
		untilRows(lv, 2);
		assertEquals("[[王五, 2026-12-03 18:02, 送得有点慢], [李四, 2026-12-01 12:30, 面很筋道，汤也鲜, 餐厅回复:谢谢惠顾]]",
				rows(lv).toString());
		// Shop 104 has no comments, so this screen must show its empty view.
		final Activity none = Host.open(ActCommentList.class, new Intent(Host.app(), ActCommentList.class).putExtra("value", "104"));
		until("empty view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return none.findViewById(R.id.sg_act_commentlist_nodata).isShown();
			}
		});
	}

	@Test
	public void favouritesListOpensAndDeletesCollectedShops() {
		Host.login();
		// Collecting shop 106 adds it to the favourites, which the list below must then show
		// first.
		Host.click(menu("106"), R.id.menu_collection_botton);
		Host.settle(500);
		assertEquals("收藏成功", Host.lastToast());
		ActHome home = Host.home();
		// The fifth bottom tab, then its third center button, opens the favourites list.
		Host.click(home, R.id.sg_bottom_btn5);
		Host.click(home, R.id.sg_center_btn3);
		Activity c = Host.follow();
		ListView lv = list(c, R.id.colle_pull_refresh_list);
		untilRows(lv, 2);
		assertTrue(rows(lv).get(0), rows(lv).get(0).startsWith("[便利超市") && rows(lv).get(0).contains("0起送 | 6元配送"));
		tap(row(lv, "便利超市"));
		assertEquals("106", started().getStringExtra("userid"));
		// The count is taken before deleting, so the check after deleting does not depend on how
		// many favourites the seed data holds.
		int before = rows(lv).size();
		tap(row(lv, "便利超市").findViewById(R.id.colle_del));
		assertTrue(dialogTexts().contains("确定删除？"));
		// The second button confirms the delete, and the row leaves the list without a reload.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.prompt_btn2));
		assertEquals("删除成功", Host.lastToast());
		assertEquals(before - 1, rows(lv).size());
		assertFalse(rows(lv).toString().contains("便利超市"));
	}

	@Test
	public void webViewLoadsItsUrlAndShopLinksOpenTheMenu() {
		Intent i = new Intent(Host.app(), ActWebView.class).putExtra("title", "招聘详情").putExtra("url", "http://127.0.0.1/job.html");
		ActWebView w = Host.open(ActWebView.class, i);
		assertEquals("招聘详情", Host.text(w, R.id.sg_title));
		// The WebView is the layout's first child rather than a view with its own id.
		WebView wv = (WebView) ((ViewGroup) w.findViewById(R.id.webview_layout)).getChildAt(0);
		assertEquals("http://127.0.0.1/job.html", shadowOf(wv).getLastLoadedUrl());
		// A URL whose query has flag=SG starts ActMenu with the query's userid and finishes the
		// web screen.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/shop.html?flag=SG&userid=102&from=0");
		Intent menu = started();
		assertEquals(ActMenu.class.getName(), menu.getComponent().getClassName());
		assertEquals("102", menu.getStringExtra("userid"));
		assertTrue(w.isFinishing());
		// a page named "flag" with no query is only loaded; a value left empty reads as ""
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/flag.html"));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1/shop.html?flag=SG&userid=104&from=");
		assertEquals("104", started().getStringExtra("userid"));
		((ActWebView.WebAppInterface) shadowOf(wv).getJavascriptInterface("Android")).gotoStore("userid=105&from=");
		assertEquals("105", started().getStringExtra("userid"));
		// links that open the app
		Host.open(ActHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sgwm://open?flag=SG&type=store&userid=103&from=0")));
		Intent link = shadowOf(Host.app()).getNextStartedActivity();
		while (link != null && !ActMenu.class.getName().equals(link.getComponent().getClassName())) {
			link = started();
		}
		assertEquals("103", link.getStringExtra("userid"));
		Host.open(ActHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sgwm://open?http://127.0.0.1/a.html")));
		link = started();
		while (link != null && !ActWebView.class.getName().equals(link.getComponent().getClassName())) {
			link = started();
		}
		assertEquals("http://127.0.0.1/a.html", link.getStringExtra("url"));
		// a link without a query, or with an empty type, just opens home
		Host.open(ActHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sgwm://open")));
		Host.open(ActHome.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sgwm://open?flag=SG&type=")));
	}

	@Test
	public void scanButtonOpensTheScanner() {
		// The scan button on home leads to the barcode CaptureActivity.
		Host.click(Host.home(), R.id.sg_sweep);
		assertTrue(Host.follow() instanceof CaptureActivity);
	}
}
