/*
 * Part of the backend stand-in: the account calls (log in, ...).
 */
package stub.backend;

import java.security.MessageDigest;

import org.json.JSONObject;

final class UserApi {

	private UserApi() {
	}

	static void register() {
		Backend.route("user", "login", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "phone", r.get("phone"));
				if (u == null || !u.optString("password").equals(r.get("password"))) {
					return Backend.fail("手机号或密码错误");
				}
				return loggedIn(u, r);
			}
		});
		Backend.route("user", "md5_login", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "phone", r.get("phone"));
				if (u == null || !md5(u.optString("password")).equalsIgnoreCase(r.get("password"))) {
					return Backend.fail("手机号或密码错误");
				}
				return loggedIn(u, r);
			}
		});
	}

	private static JSONObject loggedIn(JSONObject u, Backend.Request r) throws Exception {
		u.put("user_pushid", r.get("user_pushid"));
		return Backend.ok("登录成功", Store.pick(u, "userid", "username", "point", "xlf_money", "hongbao", "redrecords",
				"order_list", "truename", "phone", "address", "app_phone", "push_user", "integral"));
	}

	/** Lower-case hex MD5 of the text, as the app keeps a password's MD5. */
	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The user named by the request's userid, or null. */
	static JSONObject user(Backend.Request r) {
		return Store.find("users", "userid", r.get("userid"));
	}
}
