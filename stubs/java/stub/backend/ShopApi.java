/*
 * Part of the backend stand-in: the shop calls (featured shops, shops near a point, search, a shop's
 * menu, details and comments, and the user's collected shops, kept in the collections table).
 */
package stub.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShopApi {

	/** How many of the latest comments the menu and the details page show. */
	private static final int LATEST = 3;

	private ShopApi() {
	}

	static void register() {
		Backend.route("company", "feature", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return Backend.ok(Store.array(Store.all("shops", "feature", "1")));
			}
		});
		// the home list: every shop, nearest first from lng/lat, paged
		Backend.route("company", "", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return Backend.ok(r.page(near(Store.table("shops"), r), 10));
			}
		});
		// the shops of one type, nearest first from lng/lat, paged
		Backend.route("company", "nearby", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return Backend.ok(r.page(near(Store.all("shops", "type", r.get("type")), r), 30));
			}
		});
		// shops whose name holds the keyword (page 0 only) and dishes whose title holds it (paged),
		// both nearest first
		Backend.route("search", "", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String key = r.get("keyword").trim();
				boolean first = r.getInt("page", 0) == 0;
				JSONArray near = near(Store.table("shops"), r);
				JSONArray seller = new JSONArray();
				JSONArray food = new JSONArray();
				for (int i = 0; i < near.length(); i++) {
					JSONObject s = near.getJSONObject(i);
					if (first && key.length() > 0 && s.optString("companyname").contains(key)) {
						seller.put(Store.pick(s, "userid", "companyname", "catid", "business", "prices", "sendprice", "mi"));
					}
					for (JSONObject d : Store.all("dishes", "userid", s.optString("userid"))) {
						if (key.length() > 0 && d.optString("title").contains(key)) {
							JSONObject f = Store.pick(d, "id", "pid", "userid", "title", "prices", "pre_price");
							f.put("companyname", s.optString("companyname"));
							food.put(f);
						}
					}
				}
				JSONObject o = Backend.ok(null);
				o.put("seller", seller);
				o.put("food", r.page(food, 30));
				return o;
			}
		});
		// the shop with its categories, activities, the first category's dishes and the latest comments
		Backend.route("company", "show_v4", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject s = Store.find("shops", "userid", r.get("userid"));
				if (s == null) {
					return Backend.fail("商家不存在");
				}
				JSONObject o = new JSONObject(s.toString());
				JSONArray menu = new JSONArray();
				for (JSONObject c : Store.all("categories", "userid", s.optString("userid"))) {
					menu.put(Store.pick(c, "catid", "catname"));
				}
				o.put("row_menu", menu);
				o.put("moren", menu.length() == 0 ? new JSONArray()
						: dishes(s.optString("userid"), menu.getJSONObject(0).optString("catid")));
				o.put("comment", comments(s.optString("userid"), 0, LATEST));
				return Backend.ok(o);
			}
		});
		Backend.route("menu", "menu_one", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				if (Store.find("shops", "userid", r.get("userid")) == null) {
					return Backend.fail("商家不存在");
				}
				return Backend.ok(dishes(r.get("userid"), r.get("catid")));
			}
		});
		// member_userid: the user looking; collection "1" collected, "0" not, "" logged out (hidden)
		Backend.route("company", "details", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject s = Store.find("shops", "userid", r.get("userid"));
				if (s == null) {
					return Backend.fail("商家不存在");
				}
				JSONObject o = Store.pick(s, "userid", "catid", "companyname", "star1", "announcement", "sendprice", "prices",
						"morning1", "morning2", "afternoon1", "afternoon2", "address");
				String member = r.get("member_userid");
				o.put("comment_num", String.valueOf(Store.all("comments", "shopid", s.optString("userid")).size()));
				o.put("collection", member.length() == 0 ? "" : collected(member, s.optString("userid")) == null ? "0" : "1");
				JSONObject out = Backend.ok(o);
				out.put("comment", comments(s.optString("userid"), 0, LATEST));
				return out;
			}
		});
		// userid: the user; cid: the shop
		Backend.route("company", "collection", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				if (UserApi.user(r) == null) {
					return Backend.fail("请先登录");
				} else if (Store.find("shops", "userid", r.get("cid")) == null) {
					return Backend.fail("商家不存在");
				} else if (collected(r.get("userid"), r.get("cid")) != null) {
					return Backend.fail("您已收藏过该商家");
				}
				JSONObject c = new JSONObject();
				c.put("userid", r.get("userid"));
				c.put("cid", r.get("cid"));
				c.put("addtime", Store.now());
				Store.insert("collections", "id", c);
				return Backend.ok("收藏成功", null);
			}
		});
		// the user's collected shops, latest first, paged; each row's userid and cid are the shop's id
		Backend.route("company", "collection_list", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				if (UserApi.user(r) == null) {
					return Backend.fail("请先登录");
				}
				List<JSONObject> mine = Store.all("collections", "userid", r.get("userid"));
				JSONArray rows = new JSONArray();
				for (int i = mine.size() - 1; i >= 0; i--) {
					JSONObject s = Store.find("shops", "userid", mine.get(i).optString("cid"));
					if (s != null) {
						JSONObject row = Store.pick(s, "userid", "companyname", "catid", "prices", "sendprice", "business", "logo", "star1");
						row.put("cid", s.optString("userid"));
						rows.put(row);
					}
				}
				return Backend.ok(r.page(rows, 10));
			}
		});
		Backend.route("company", "collection_delete", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject c = collected(r.get("userid"), r.get("cid"));
				if (c == null) {
					return Backend.fail("未收藏该商家");
				}
				Store.table("collections").remove(c);
				return Backend.ok("删除成功", null);
			}
		});
		// the shop's comments, latest first, paged
		Backend.route("company", "comment_list", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				int size = r.getInt("pagenum", 10);
				return Backend.ok(comments(r.get("userid"), r.getInt("page", 0) * size, size));
			}
		});
	}

	/** The shops nearest first from the request's lat/lng, each with "mi". */
	static JSONArray near(List<JSONObject> shops, Backend.Request r) throws Exception {
		return Store.array(Store.byDistance(new ArrayList<JSONObject>(shops), r.getDouble("lat", 0), r.getDouble("lng", 0)));
	}

	/** The shop's dishes of one category. */
	private static JSONArray dishes(String shop, String catid) {
		JSONArray a = new JSONArray();
		for (JSONObject d : Store.all("dishes", "userid", shop)) {
			if (d.optString("pid").equals(catid)) {
				a.put(d);
			}
		}
		return a;
	}

	/** The shop's comments, latest first, from the given index. */
	private static JSONArray comments(String shop, int from, int count) throws Exception {
		List<JSONObject> list = Store.all("comments", "shopid", shop);
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("inputtime").compareTo(a.optString("inputtime"));
			}
		});
		JSONArray a = new JSONArray();
		for (int i = from; i < list.size() && i < from + count; i++) {
			a.put(Store.pick(list.get(i), "username", "inputtime", "content", "star1", "son"));
		}
		return a;
	}

	/** The user's collection record of the shop, or null. */
	private static JSONObject collected(String user, String shop) {
		for (JSONObject c : Store.all("collections", "userid", user)) {
			if (c.optString("cid").equals(shop)) {
				return c;
			}
		}
		return null;
	}
}
