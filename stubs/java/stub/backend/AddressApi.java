/*
 * Part of the backend stand-in: the delivery contact calls. Table "addresses" (backend/addresses.json):
 * addressid, userid, truename, phone, address, is_moren ("1" the user's default). The default contact is also
 * kept in the user's record (truename, app_phone, address), which log-in answers.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressApi {

	private AddressApi() {
	}

	static void register() {
		Backend.route("user", "address_list", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject a : Store.all("addresses", "userid", r.get("userid"))) {
					out.put(Store.pick(a, "addressid", "truename", "phone", "address", "is_moren"));
				}
				return Backend.ok(out);
			}
		});
		// add and update name the user in addressid; edit, moren and delete name the address
		Backend.route("user", "address", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String type = r.get("type");
				String id = r.get("addressid");
				if ("add".equals(type) || "update".equals(type)) {
					if (Store.find("users", "userid", id) == null) {
						return Backend.fail("请先登录");
					}
					JSONObject a = "update".equals(type) ? moren(id) : null;
					if (a == null) {
						a = new JSONObject();
						a.put("userid", id);
						Store.insert("addresses", "addressid", a);
					}
					fill(a, r);
					setDefault(a);
					return Backend.ok("add".equals(type) ? "添加成功" : "修改成功", null);
				}
				JSONObject a = Store.find("addresses", "addressid", id);
				if (a == null) {
					return Backend.fail("地址不存在");
				} else if ("edit".equals(type)) {
					fill(a, r);
					if ("1".equals(a.optString("is_moren"))) {
						setDefault(a);
					}
					return Backend.ok("修改成功", null);
				} else if ("moren".equals(type)) {
					setDefault(a);
					return Backend.ok("设置成功", null);
				} else if ("delete".equals(type)) {
					Store.table("addresses").remove(a);
					return Backend.ok("删除成功", null);
				}
				return Backend.fail("操作类型错误");
			}
		});
	}

	private static JSONObject moren(String userid) {
		for (JSONObject a : Store.all("addresses", "userid", userid)) {
			if ("1".equals(a.optString("is_moren"))) {
				return a;
			}
		}
		return null;
	}

	private static void fill(JSONObject a, Backend.Request r) throws Exception {
		a.put("truename", r.get("truename"));
		a.put("phone", r.get("phone"));
		a.put("address", r.get("address"));
	}

	/** Makes the address the user's only default and copies it into the user's record. */
	private static void setDefault(JSONObject a) throws Exception {
		for (JSONObject o : Store.all("addresses", "userid", a.optString("userid"))) {
			o.put("is_moren", o == a ? "1" : "0");
		}
		JSONObject u = Store.find("users", "userid", a.optString("userid"));
		if (u != null) {
			u.put("truename", a.optString("truename"));
			u.put("app_phone", a.optString("phone"));
			u.put("address", a.optString("address"));
		}
	}
}
