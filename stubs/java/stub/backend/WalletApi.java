/*
 * Part of the backend stand-in: the Wallet area's calls (balance, recharge orders, balance and red-packet
 * histories, points and their record, gifts and exchanges, the lottery, invitations and sharing).
 *
 * Tables (stubs/resources/backend/<table>.json; every value a string):
 *   recharge_packages  config_id, config_add (amount paid), config_send (given on top, into red packets),
 *                      xlf ("1": a package of the XLF recharge screen)
 *   recharges          recharge orders: id, numbers (the order number), userid, config_id, money, send,
 *                      payment ("2" Alipay, "4" WeChat Pay), xlf, state ("0" unpaid, "1" paid), addtime
 *   balance_payments   past balance spending: id, userid, companyname, logo, price, state, addtime
 *                      (orders paid from the balance, table "orders", are listed with them)
 *   hongbao_records    red packets: id, userid, type ("1" income, "2" spending), record, price, datatime
 *                      (red packets used on orders, table "orders", are listed with the spending)
 *   integral_records   points earned: id, userid, content, integral, inputtime
 *   gifts              id, title, integral (points each), inventory (stock), thumb
 *   gift_exchanges     id, userid, giftid, numbers, integral (points taken), truename, phone, zipcode,
 *                      address, explain, addtime
 *   lottery_draws      drawid, prize_time, winning_number ("" not drawn yet); the last one is the current
 *   lottery_tickets    ticketid, drawid, userid, phone, number
 *   lottery_returns    id, userid, addtime, state (the "积累返还" record)
 *   invitations        id, userid (who invited), by_userid, by_username, addtime
 * A recharge order becomes a balance change only when the payment provider reports it paid (c=pay&f=notify,
 * as the provider's server calls the shop's notify address; the app itself never reports a payment).
 */
package stub.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletApi {

	/** Points for sharing the app (SGTableView: 分享转发 2分/条). */
	static final int SHARE_POINTS = 2;
	/** One lottery chance for each this much spent on orders. */
	static final int MONEY_PER_CHANCE = 20;

	private WalletApi() {
	}

	static void register() {
		// the balance and red packets (wallet, red-packet screen)
		Backend.route("user", "refresh_red", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = UserApi.user(r);
				if (u == null) {
					return Backend.fail("请先登录");
				}
				return Backend.ok(Store.pick(u, "point", "hongbao", "xlf_money", "integral"));
			}
		});
		// the recharge packages; xlf=1 those of the XLF balance
		Backend.route("user", "user_recharge", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String xlf = "1".equals(r.get("xlf")) ? "1" : "0";
				JSONArray out = new JSONArray();
				for (JSONObject p : Store.all("recharge_packages", "xlf", xlf)) {
					out.put(Store.pick(p, "config_id", "config_add", "config_send"));
				}
				return Backend.ok(out);
			}
		});
		// a recharge order (form POST: red_userid, red_id, payment); answers its number, unpaid
		Backend.route("user", "red", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "userid", r.get("red_userid"));
				if (u == null) {
					return Backend.fail("请先登录");
				}
				String xlf = "1".equals(r.get("xlf")) ? "1" : "0";
				JSONObject p = Store.find("recharge_packages", "config_id", r.get("red_id"));
				if (p == null || !xlf.equals(p.optString("xlf"))) {
					return Backend.fail("请选择充值套餐");
				}
				if (!"2".equals(r.get("payment")) && !"4".equals(r.get("payment"))) {
					return Backend.fail("请选择支付方式");
				}
				JSONObject o = new JSONObject();
				o.put("userid", u.optString("userid"));
				o.put("config_id", p.optString("config_id"));
				o.put("money", p.optString("config_add"));
				o.put("send", p.optString("config_send"));
				o.put("payment", r.get("payment"));
				o.put("xlf", xlf);
				o.put("state", "0");
				o.put("addtime", Store.now());
				Store.insert("recharges", "id", o);
				String stamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.CHINA).format(new java.util.Date());
				o.put("numbers", "CZ" + stamp + String.format("%04d", Integer.parseInt(o.getString("id"))));
				return Backend.ok("下单成功", o.getString("numbers"));
			}
		});
		// the payment provider's notice of a paid recharge (out_trade_no, trade_status); answers "success"
		Backend.route("pay", "notify", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = Store.find("recharges", "numbers", r.get("out_trade_no"));
				if (o == null || !"TRADE_SUCCESS".equals(r.get("trade_status"))) {
					return "fail";
				}
				if ("0".equals(o.optString("state"))) {
					o.put("state", "1");
					JSONObject u = Store.find("users", "userid", o.optString("userid"));
					String balance = "1".equals(o.optString("xlf")) ? "xlf_money" : "point";
					u.put(balance, Store.money(Store.num(u, balance) + Store.num(o, "money")));
					if (Store.num(o, "send") > 0) {
						u.put("hongbao", Store.money(Store.num(u, "hongbao") + Store.num(o, "send")));
						JSONObject h = new JSONObject();
						h.put("userid", u.optString("userid"));
						h.put("type", "1");
						h.put("record", "充值" + o.optString("money") + "元赠送");
						h.put("price", o.optString("send"));
						h.put("datatime", Store.now());
						Store.insert("hongbao_records", "id", h);
					}
				}
				return "success";
			}
		});
		// balance history: type=balance the recharge orders, type=payments the spending
		Backend.route("user", "balance_payments", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String userid = r.get("userid");
				JSONArray out = new JSONArray();
				if ("balance".equals(r.get("type"))) {
					for (JSONObject o : newestFirst(Store.all("recharges", "userid", userid))) {
						boolean alipay = "2".equals(o.optString("payment"));
						JSONObject row = new JSONObject();
						row.put("payment_name", alipay ? "支付宝" : "微信支付");
						row.put("payment", alipay ? "images/pay_alipay.png" : "images/pay_wx.png");
						row.put("red_addtime", o.optString("addtime"));
						row.put("red_money", "￥" + o.optString("money"));
						row.put("red_status", "1".equals(o.optString("state")) ? "充值成功" : "未支付");
						out.put(row);
					}
				} else {
					List<JSONObject> rows = new ArrayList<JSONObject>();
					for (JSONObject p : Store.all("balance_payments", "userid", userid)) {
						rows.add(spending(p.optString("companyname"), p.optString("logo"), p.optString("price"),
								p.optString("state"), p.optString("addtime")));
					}
					for (JSONObject o : Store.all("orders", "userid", userid)) {
						if (Store.num(o, "pay_point") > 0) {
							rows.add(spending(o.optString("companyname"), o.optString("logo"), o.optString("pay_point"),
									"2".equals(o.optString("state")) ? "已退还" : "已支付", o.optString("addtime")));
						}
					}
					for (JSONObject o : byTime(rows, "addtime")) {
						out.put(o);
					}
				}
				return Backend.ok(out);
			}
		});
		// red-packet history: type=1 income, type=2 spending
		Backend.route("mall", "record_hb", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String userid = r.get("userid");
				String type = r.get("type");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject h : Store.all("hongbao_records", "userid", userid)) {
					if (type.equals(h.optString("type"))) {
						rows.add(Store.pick(h, "record", "price", "datatime"));
					}
				}
				if ("2".equals(type)) {
					for (JSONObject o : Store.all("orders", "userid", userid)) {
						if (Store.num(o, "pay_hongbao") > 0) {
							JSONObject row = new JSONObject();
							row.put("record", o.optString("companyname") + " 订单" + o.optString("numbers"));
							row.put("price", o.optString("pay_hongbao"));
							row.put("datatime", o.optString("addtime"));
							rows.add(row);
						}
					}
				}
				return Backend.ok(r.page(Store.array(byTime(rows, "datatime")), 10));
			}
		});
		// the points record, newest first, paged
		Backend.route("user", "my_integral_list", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject i : newestFirst(Store.all("integral_records", "userid", r.get("userid")))) {
					out.put(Store.pick(i, "content", "inputtime", "integral"));
				}
				return Backend.ok(r.page(out, 10));
			}
		});
		// the gifts, paged
		Backend.route("user", "integral_list", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return Backend.ok(r.page(Store.array(Store.table("gifts")), 10));
			}
		});
		// exchanging a gift: takes numbers × its points from the user and numbers from its stock
		Backend.route("user", "exchange_integral", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = UserApi.user(r);
				JSONObject g = Store.find("gifts", "id", r.get("id"));
				int n = r.getInt("numbers", 0);
				if (u == null) {
					return Backend.fail("请先登录");
				}
				if (g == null) {
					return Backend.fail("礼品不存在");
				}
				if (n <= 0) {
					return Backend.fail("请添加您要兑换礼品的份数");
				}
				int cost = n * (int) Store.num(g, "integral");
				if (cost > (int) Store.num(u, "integral")) {
					return Backend.fail("您的积分不足");
				}
				if (n > (int) Store.num(g, "inventory")) {
					return Backend.fail("礼品库存不足");
				}
				u.put("integral", String.valueOf((int) Store.num(u, "integral") - cost));
				g.put("inventory", String.valueOf((int) Store.num(g, "inventory") - n));
				JSONObject e = new JSONObject();
				e.put("userid", u.optString("userid"));
				e.put("giftid", g.optString("id"));
				e.put("numbers", String.valueOf(n));
				e.put("integral", String.valueOf(cost));
				for (String f : new String[] { "truename", "phone", "zipcode", "address", "explain" }) {
					e.put(f, r.get(f));
				}
				e.put("addtime", Store.now());
				Store.insert("gift_exchanges", "id", e);
				return Backend.ok("兑换成功，剩余积分" + u.getString("integral"), u.getString("integral"));
			}
		});
		// the lottery: the current draw, the user's numbers in it, the user's spending and chances, the winners
		Backend.routeM("KaiJian", "result", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				List<JSONObject> draws = Store.table("lottery_draws");
				if (draws.isEmpty()) {
					return Backend.fail("暂无抽奖活动");
				}
				JSONObject draw = draws.get(draws.size() - 1);
				String userid = r.get("userid");
				StringBuilder mine = new StringBuilder();
				JSONArray winners = new JSONArray();
				for (JSONObject t : Store.all("lottery_tickets", "drawid", draw.optString("drawid"))) {
					if (t.optString("userid").equals(userid)) {
						mine.append(mine.length() > 0 ? "," : "").append(t.optString("number"));
					}
					if (t.optString("number").equals(draw.optString("winning_number"))) {
						JSONObject w = new JSONObject();
						w.put("number", t.optString("number"));
						w.put("phone", masked(t.optString("phone")));
						winners.put(w);
					}
				}
				double spent = 0;
				for (JSONObject o : Store.all("orders", "userid", userid)) {
					if (!"2".equals(o.optString("state")) && !"3".equals(o.optString("state"))) {
						spent += Store.num(o, "price");
					}
				}
				int used = mine.length() == 0 ? 0 : mine.toString().split(",").length;
				JSONObject out = Backend.ok(winners);
				out.put("winning_number", draw.optString("winning_number"));
				out.put("prize_time", draw.optString("prize_time"));
				out.put("consume_money", Store.money(spent));
				out.put("user_prize_number", String.valueOf(Math.max(0, (int) (spent / MONEY_PER_CHANCE) - used)));
				out.put("you_number", mine.length() == 0 ? "无" : mine.toString());
				return out;
			}
		});
		// the user's lottery history, newest first, paged
		Backend.route("index", "history", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject t : newestFirst(Store.all("lottery_tickets", "userid", r.get("userid")))) {
					JSONObject draw = Store.find("lottery_draws", "drawid", t.optString("drawid"));
					String winning = draw.optString("winning_number");
					JSONObject row = new JSONObject();
					row.put("winning", "".equals(winning) ? "未开奖" : winning.equals(t.optString("number")) ? "中奖" : "未中奖");
					row.put("addtime", draw.optString("prize_time"));
					row.put("winning_number", winning);
					row.put("you_number", t.optString("number"));
					out.put(row);
				}
				return Backend.ok(r.page(out, 10));
			}
		});
		// the user's accumulated returns: their count and records
		Backend.route("index", "ReturnIntegral", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				List<JSONObject> rows = Store.all("lottery_returns", "userid", r.get("userid"));
				JSONArray out = new JSONArray();
				for (JSONObject o : newestFirst(rows)) {
					out.put(Store.pick(o, "addtime", "state"));
				}
				JSONObject answer = Backend.ok(out);
				answer.put("NumberOf", String.valueOf(rows.size()));
				return answer;
			}
		});
		// the friends the user invited, newest first, paged, with their count
		Backend.route("user", "invitation", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				List<JSONObject> rows = Store.all("invitations", "userid", r.get("userid"));
				JSONArray out = new JSONArray();
				for (JSONObject o : newestFirst(rows)) {
					out.put(Store.pick(o, "by_username", "addtime"));
				}
				JSONObject answer = Backend.ok(r.page(out, 10));
				answer.put("count", String.valueOf(rows.size()));
				return answer;
			}
		});
		// sharing the app: adds the points and answers the new total
		Backend.route("user", "share_app", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = UserApi.user(r);
				if (u == null) {
					return Backend.fail("请先登录");
				}
				u.put("integral", String.valueOf((int) Store.num(u, "integral") + SHARE_POINTS));
				JSONObject i = new JSONObject();
				i.put("userid", u.optString("userid"));
				i.put("content", "分享转发");
				i.put("integral", String.valueOf(SHARE_POINTS));
				i.put("inputtime", Store.now());
				Store.insert("integral_records", "id", i);
				return Backend.ok("分享成功", u.getString("integral"));
			}
		});
	}

	private static JSONObject spending(String company, String logo, String price, String state, String time) throws Exception {
		JSONObject row = new JSONObject();
		row.put("payment_companyname", company);
		row.put("pictrue", logo);
		row.put("price", "￥" + price);
		row.put("state", state);
		row.put("addtime", time);
		return row;
	}

	/** The records in reverse order of insertion (seed files are oldest first). */
	private static List<JSONObject> newestFirst(List<JSONObject> rows) {
		List<JSONObject> out = new ArrayList<JSONObject>(rows);
		Collections.reverse(out);
		return out;
	}

	/** The rows sorted newest first on a "yyyy-MM-dd HH:mm" field. */
	private static List<JSONObject> byTime(List<JSONObject> rows, final String field) {
		List<JSONObject> out = new ArrayList<JSONObject>(rows);
		Collections.sort(out, new java.util.Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString(field).compareTo(a.optString(field));
			}
		});
		return out;
	}

	/** "13800000003" → "138****0003". */
	private static String masked(String phone) {
		return phone.length() < 11 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}
}
