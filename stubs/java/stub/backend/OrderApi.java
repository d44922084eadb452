/*
 * Part of the backend stand-in: checking out. The activities and coupons that apply (sure_order), the
 * red-packet rules (config_red), placing a shop order (user_order) or a red-packet good's order
 * (mall/user_order), and a guest's registration with the SMS code (user_order_reg). Totals come from
 * the dishes, the shop's fees and huodong tiers, the user's coupons (table "coupons") and balances;
 * orders go into the "orders" table (schema in OrderStateApi).
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderApi {

	/** Red packets: at most this share of the order, and only from this amount on. */
	static final double RED_PRE = 0.1;
	static final double RED_MIN = 20;

	private OrderApi() {
	}

	static void register() {
		Backend.route("order", "config_red", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = new JSONObject();
				o.put("config_pre", String.valueOf(RED_PRE));
				o.put("config_min_money", Store.money(RED_MIN));
				return Backend.ok(o);
			}
		});
		// price: the cart with box and delivery fees; answers it less the activities, and the coupons
		Backend.route("order", "sure_order", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = UserApi.user(r);
				JSONObject shop = Store.find("shops", "userid", r.get("cid"));
				if (u == null || shop == null) {
					return Backend.fail(u == null ? "请先登录" : "商家不存在");
				}
				JSONArray acts = new JSONArray();
				double price = r.getDouble("price", 0);
				price -= discount(shop, price, acts);
				JSONArray result = new JSONArray();
				for (int i = 0; i < acts.length(); i++) {
					JSONObject a = acts.getJSONObject(i);
					JSONObject o = new JSONObject();
					o.put("hd_id", a.getString("hd_id"));
					o.put("hd_type", a.getString("hd_name"));
					o.put("rmb", a.getString("rmb"));
					result.put(o);
				}
				JSONArray yhj = new JSONArray();
				for (JSONObject c : Store.all("coupons", "userid", u.getString("userid"))) {
					if ("1".equals(c.optString("state")) && forShop(c, shop)) {
						JSONObject o = Store.pick(c, "cpsid", "money", "companyname", "use_time", "effective_time");
						o.put("state", price >= Store.num(c, "man") ? "1" : "0");
						yhj.put(o);
					}
				}
				JSONObject out = Backend.ok(result);
				out.put("price", Store.money(price));
				out.put("yhj", yhj);
				return out;
			}
		});
		// a guest registers (or an existing phone logs in) with the SMS code
		Backend.route("order", "user_order_reg", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String phone = r.get("phone");
				if (!UserApi.codeMatches(phone, r.get("code"))) {
					return Backend.fail("验证码错误");
				}
				JSONObject u = Store.find("users", "phone", phone);
				if (u == null) {
					u = new JSONObject();
					u.put("username", phone);
					u.put("password", r.get("code"));
					u.put("phone", phone);
					u.put("app_phone", phone);
					u.put("truename", "");
					u.put("address", "");
					for (String f : new String[] { "point", "xlf_money", "hongbao", "integral", "redrecords", "order_list" }) {
						u.put(f, "0");
					}
					u.put("push_user", "");
					u.put("thumb", "");
					Store.insert("users", "userid", u);
					u.put("code", "SG" + String.format("%04d", Integer.parseInt(u.getString("userid"))));
				}
				u.put("user_pushid", r.get("user_pushid"));
				JSONObject o = Store.pick(u, "phone", "app_phone", "userid", "truename", "username", "address", "point",
						"hongbao", "integral", "xlf_money");
				o.put("password", UserApi.md5(u.getString("password")));
				return Backend.ok("验证成功", o);
			}
		});
		Backend.route("order", "user_order", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return shopOrder(r);
			}
		});
		Backend.route("mall", "user_order", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return mallOrder(r);
			}
		});
	}

	/** A coupon for every shop has cid "0". */
	private static boolean forShop(JSONObject coupon, JSONObject shop) {
		String cid = coupon.optString("cid");
		return "0".equals(cid) || cid.equals(shop.optString("userid"));
	}

	/**
	 * The shop's reductions for the amount: of each huodong with fine tiers ({man, jian}), the best
	 * tier the amount reaches. Adds {hd_id, hd_name, rmb} to out and answers their sum.
	 */
	static double discount(JSONObject shop, double amount, JSONArray out) throws Exception {
		JSONArray hd = shop.optJSONArray("huodong");
		double sum = 0;
		for (int i = 0; hd != null && i < hd.length(); i++) {
			JSONObject h = hd.getJSONObject(i);
			if (h.optString("fine").length() == 0) {
				continue;
			}
			JSONArray tiers = new JSONArray(h.getString("fine"));
			double best = 0;
			for (int j = 0; j < tiers.length(); j++) {
				JSONObject t = tiers.getJSONObject(j);
				if (amount >= Store.num(t, "man")) {
					best = Math.max(best, Store.num(t, "jian"));
				}
			}
			if (best > 0) {
				JSONObject a = new JSONObject();
				a.put("hd_id", h.optString("hd_type"));
				a.put("hd_name", h.optString("content"));
				a.put("rmb", Store.money(best));
				out.put(a);
				sum += best;
			}
		}
		return sum;
	}

	/** Null when the order may go to this phone: the account's own, or another with its SMS code. */
	private static JSONObject phoneCheck(JSONObject u, Backend.Request r) {
		if (u == null) {
			return Backend.fail("请先登录");
		}
		String phone = r.get("phone");
		if (!phone.equals(u.optString("phone")) && !UserApi.codeMatches(phone, r.get("code"))) {
			return Backend.fail("验证码错误");
		}
		return null;
	}

	private static JSONObject shopOrder(Backend.Request r) throws Exception {
		JSONObject u = UserApi.user(r);
		JSONObject refused = phoneCheck(u, r);
		if (refused != null) {
			return refused;
		}
		JSONObject shop = Store.find("shops", "userid", r.get("cid"));
		if (shop == null) {
			return Backend.fail("商家不存在");
		}
		int payment = r.getInt("payment", 0);
		String mode = shop.optString("catid");
		if ("49".equals(mode) ? payment != 1 : !"2".equals(mode)) {
			return Backend.fail("49".equals(mode) ? "该商家仅支持货到付款" : "该商家仅支持电话订餐");
		}
		String[] ids = r.get("cartid").split(",");
		String[] nums = r.get("num_copy").split(",");
		if (ids.length != nums.length) {
			return Backend.fail("购物车有误");
		}
		JSONArray items = new JSONArray();
		double goods = 0, box = 0;
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			JSONObject d = Store.find("dishes", "id", ids[i]);
			int n = Integer.parseInt(nums[i].trim());
			if (d == null || !d.optString("userid").equals(shop.optString("userid")) || n <= 0) {
				return Backend.fail("菜品不存在");
			}
			goods += Store.num(d, "prices") * n;
			box += Store.num(d, "box_price") * n;
			count += n;
			JSONObject it = Store.pick(d, "id", "title", "prices");
			it.put("num", String.valueOf(n));
			items.put(it);
		}
		double send = Store.num(shop, "sendprice");
		double price = goods + box + send;
		JSONArray acts = new JSONArray();
		JSONObject coupon = null;
		double red = 0;
		// cash on delivery pays the full price; the other ways get the activities and the coupon
		if (payment != 1) {
			double base = price - discount(shop, price, acts);
			price = base;
			if (r.get("cpsid").length() > 0 && !"0".equals(r.get("cpsid"))) {
				coupon = Store.find("coupons", "cpsid", r.get("cpsid"));
				if (coupon == null || !coupon.optString("userid").equals(u.optString("userid"))
						|| !"1".equals(coupon.optString("state")) || !forShop(coupon, shop) || base < Store.num(coupon, "man")) {
					return Backend.fail("优惠券不可用");
				}
				price -= Store.num(coupon, "money");
			}
			if ("1".equals(r.get("taste"))) {
				price -= box;
			}
			if (payment == 3) {
				red = r.getDouble("red", 0);
				double cap = base < RED_MIN ? 0 : Math.min(Math.floor(base * RED_PRE), Store.num(u, "hongbao"));
				if (red < 0 || red > cap) {
					return Backend.fail("红包超出本单可用金额");
				}
				price -= red;
			}
			price = Math.max(0, price);
		}
		JSONObject refusedPay = pay(u, payment, price, red);
		if (refusedPay != null) {
			return refusedPay;
		}
		if (coupon != null) {
			coupon.put("state", "0");
		}
		JSONObject o = order(u, r, payment, price, red);
		o.put("cid", shop.optString("userid"));
		o.put("companyname", shop.optString("companyname"));
		o.put("logo", shop.optString("logo"));
		o.put("c_phone", shop.optString("phone"));
		o.put("num_copy", items.toString());
		o.put("num", String.valueOf(count));
		o.put("huodong", acts.toString());
		o.put("box_price", Store.money(box));
		o.put("sendprice", Store.money(send));
		o.put("cpsid", coupon == null ? "0" : coupon.optString("cpsid"));
		o.put("note", r.get("note"));
		o.put("taste", r.get("taste"));
		return placed(u, o);
	}

	/** A red-packet good: goods price times count, less min(hongbao, hb_price) from m_price on. */
	private static JSONObject mallOrder(Backend.Request r) throws Exception {
		JSONObject u = UserApi.user(r);
		JSONObject refused = phoneCheck(u, r);
		if (refused != null) {
			return refused;
		}
		JSONObject g = Store.find("goods", "goodsid", r.get("goodsid"));
		int n = r.getInt("num_copy", 0);
		if (g == null || n <= 0) {
			return Backend.fail("商品不存在");
		}
		int payment = r.getInt("payment", 0);
		double total = Store.num(g, "price") * n;
		double red = total >= Store.num(g, "m_price") ? Math.min(Store.num(u, "hongbao"), Store.num(g, "hb_price")) : 0;
		double price = total - red;
		JSONObject refusedPay = pay(u, payment, price, red);
		if (refusedPay != null) {
			return refusedPay;
		}
		JSONArray acts = new JSONArray();
		if (red > 0) {
			JSONObject a = new JSONObject();
			a.put("hd_name", "红包立减");
			a.put("rmb", Store.money(red));
			acts.put(a);
		}
		JSONObject it = new JSONObject();
		it.put("id", g.optString("goodsid"));
		it.put("title", g.optString("goodsname"));
		it.put("prices", g.optString("price"));
		it.put("num", String.valueOf(n));
		JSONObject o = order(u, r, payment, price, red);
		o.put("cid", "0");
		String shopName = g.optString("companyname");
		o.put("companyname", shopName.length() > 0 ? shopName : "红包商城");
		o.put("logo", g.optString("logo"));
		o.put("c_phone", g.optString("phone"));
		o.put("num_copy", new JSONArray().put(it).toString());
		o.put("num", String.valueOf(n));
		o.put("huodong", acts.toString());
		o.put("box_price", "0");
		o.put("sendprice", "0");
		o.put("cpsid", "0");
		o.put("note", "");
		o.put("taste", "");
		return placed(u, o);
	}

	/**
	 * Takes the price from the balance (payment 3) or the XLF balance (payment 5), and the red
	 * packets used from hongbao; answers the refusal when a balance falls short, else null.
	 */
	private static JSONObject pay(JSONObject u, int payment, double price, double red) throws Exception {
		if (payment < 1 || payment > 5) {
			return Backend.fail("请选择支付方式");
		}
		String field = payment == 3 ? "point" : payment == 5 ? "xlf_money" : null;
		if (field != null && Store.num(u, field) < price - 0.001) {
			return Backend.fail("余额不足");
		}
		if (field != null) {
			u.put(field, Store.money(Store.num(u, field) - price));
		}
		u.put("hongbao", Store.money(Store.num(u, "hongbao") - red));
		return null;
	}

	/** The order record's fields common to both kinds (see the schema in OrderStateApi). */
	private static JSONObject order(JSONObject u, Backend.Request r, int payment, double price, double red) throws Exception {
		JSONObject o = new JSONObject();
		o.put("userid", u.optString("userid"));
		o.put("username", r.get("username"));
		o.put("truename", r.get("truename"));
		o.put("phone", r.get("phone"));
		o.put("address", r.get("address"));
		o.put("price", Store.money(price));
		o.put("payment", String.valueOf(payment));
		o.put("pay_point", payment == 3 ? Store.money(price) : "0");
		o.put("pay_hongbao", Store.money(red));
		o.put("pay_xlf", payment == 5 ? Store.money(price) : "0");
		o.put("state", "0");
		o.put("is_comment", "0");
		o.put("addtime", Store.now());
		return o;
	}

	private static JSONObject placed(JSONObject u, JSONObject o) throws Exception {
		Store.insert("orders", "id", o);
		o.put("numbers", "SG" + new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA).format(new java.util.Date())
				+ String.format("%04d", Integer.parseInt(o.getString("id"))));
		JSONObject res = new JSONObject();
		res.put("order_id", o.getString("id"));
		res.put("order_number", o.getString("numbers"));
		res.put("order_price", o.getString("price"));
		res.put("point", u.optString("point"));
		res.put("hongbao", u.optString("hongbao"));
		res.put("xlf_money", u.optString("xlf_money"));
		return Backend.ok("下单成功", res);
	}
}
