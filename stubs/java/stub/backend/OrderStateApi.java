/*
 * Part of the backend stand-in: the OrderState calls (order list, order detail, confirm, cancel, delete, rate).
 *
 * ORDER RECORD SCHEMA (table "orders", stubs/resources/backend/orders.json; every value a string):
 *   id           order id (numeric), the "id"/"order_id" the app passes around
 *   numbers      order number shown as 订单号 (also "order_number" in user_order's answer)
 *   userid       the ordering user's userid (users.json)
 *   username     the user's name as sent by user_order
 *   cid          the shop's userid (shops.json); "0" for a red-packet goods order (c=mall&f=user_order)
 *   companyname  the shop's name at order time (mall orders: the goods' shop or "红包商城")
 *   logo         the shop's logo path at order time (may be "")
 *   c_phone      the shop's phone at order time
 *   truename     delivery contact's name
 *   phone        delivery contact's phone
 *   address      delivery address
 *   num_copy     the items as a JSON array string of {"id","title","prices","num"}
 *                (id: dish id, or goodsid for a mall order; prices: unit price paid; num: count)
 *   num          total count of items (the list's "N份")
 *   huodong      the activities applied as a JSON array string of {"hd_name","rmb"} (a name with "减" is a discount)
 *   box_price    box fee total
 *   sendprice    delivery fee
 *   price        total to pay after activities, coupon and red packets
 *   cpsid        the coupon used ("0" none)
 *   payment      "1" cash on delivery, "2" Alipay, "3" balance, "4" WeChat Pay, "5" XLF balance
 *   pay_point    amount taken from the user's balance (users.json "point") — given back on cancel
 *   pay_hongbao  red packets taken from the user's "hongbao" — given back on cancel
 *   pay_xlf      amount taken from the user's "xlf_money" — given back on cancel
 *   state        "0" waiting for the shop, "4" accepted, "5" delivering, "1" done, "2" cancelled, "3" invalid
 *                (ActOrderAfter: 0->step 0, 4->1, 5->2, 1->3, 2->-1, 3->-2)
 *   is_comment   "0" not rated, "1" rated (c=company&f=comment_add)
 *   note         the customer's note
 *   taste        the eating method / taste chosen
 *   addtime      "yyyy-MM-dd HH:mm" (Store.now())
 * my_order_list's state filter: "" all, else each character is a state code ("45" in progress, "1" done).
 */
package stub.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderStateApi {

	private OrderStateApi() {
	}

	static void register() {
		Backend.route("order", "my_order_list", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String states = r.get("state");
				List<JSONObject> mine = new ArrayList<JSONObject>();
				for (JSONObject o : Store.all("orders", "userid", r.get("userid"))) {
					if (states.length() == 0 || states.contains(o.optString("state"))) {
						mine.add(Store.pick(o, "id", "numbers", "cid", "companyname", "logo", "addtime", "price", "num", "state",
								"is_comment", "payment"));
					}
				}
				// newest first
				Collections.sort(mine, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(Store.num(b, "id"), Store.num(a, "id"));
					}
				});
				return Backend.ok(r.page(Store.array(mine), 10));
			}
		});
		Backend.route("order", "details_order", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = Store.find("orders", "id", r.get("id"));
				if (o == null) {
					return Backend.fail("订单不存在");
				}
				JSONObject d = Store.pick(o, "id", "numbers", "cid", "companyname", "c_phone", "state", "is_comment", "sendprice",
						"box_price", "price", "addtime", "payment", "truename", "phone", "address", "note");
				d.put("num_copy", new JSONArray(o.optString("num_copy", "[]")));
				d.put("huodong", new JSONArray(o.optString("huodong", "[]")));
				return Backend.ok(d);
			}
		});
		Backend.route("user", "confirm_order", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = Store.find("orders", "id", r.get("id"));
				if (o == null) {
					return Backend.fail("订单不存在");
				} else if (!"4".equals(o.optString("state")) && !"5".equals(o.optString("state"))) {
					return Backend.fail("商家尚未接单，不能确认送达");
				}
				o.put("state", "1");
				return Backend.ok("确认送达成功", null);
			}
		});
		Backend.route("user", "user_cancel_order", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = Store.find("orders", "id", r.get("order_id"));
				JSONObject u = Store.find("users", "userid", r.get("userid"));
				if (o == null || u == null || !o.optString("userid").equals(u.optString("userid"))) {
					return Backend.fail("订单不存在");
				} else if (!"0".equals(o.optString("state"))) {
					return Backend.fail("商家已接单，不能取消订单");
				}
				o.put("state", "2");
				// what the order took from the balances goes back
				u.put("point", Store.money(Store.num(u, "point") + Store.num(o, "pay_point")));
				u.put("hongbao", Store.money(Store.num(u, "hongbao") + Store.num(o, "pay_hongbao")));
				u.put("xlf_money", Store.money(Store.num(u, "xlf_money") + Store.num(o, "pay_xlf")));
				JSONObject out = Backend.ok("订单已取消", null);
				out.put("point", u.optString("point"));
				out.put("hongbao", u.optString("hongbao"));
				return out;
			}
		});
		Backend.route("user", "delete_state", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = Store.find("orders", "id", r.get("id"));
				if (o == null) {
					return Backend.fail("订单不存在");
				} else if (!"2".equals(o.optString("state")) && !"3".equals(o.optString("state"))) {
					return Backend.fail("只能删除已取消或无效的订单");
				}
				Store.table("orders").remove(o);
				return Backend.ok("删除成功", null);
			}
		});
		Backend.route("company", "comment_add", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject o = Store.find("orders", "id", r.get("id"));
				if (o == null) {
					return Backend.fail("订单不存在");
				} else if (!"1".equals(o.optString("state"))) {
					return Backend.fail("订单完成后才能评价");
				} else if ("1".equals(o.optString("is_comment"))) {
					return Backend.fail("该订单已评价");
				}
				o.put("is_comment", "1");
				JSONObject u = Store.find("users", "userid", o.optString("userid"));
				JSONObject c = new JSONObject();
				c.put("shopid", o.optString("cid"));
				c.put("username", u == null ? o.optString("username") : u.optString("username"));
				c.put("inputtime", Store.now());
				c.put("content", r.get("content"));
				c.put("star1", String.valueOf(r.getInt("star1", 0)));
				c.put("son", "");
				Store.insert("comments", "id", c);
				return Backend.ok("评价成功", null);
			}
		});
	}
}
