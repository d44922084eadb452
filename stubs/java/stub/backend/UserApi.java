/*
 * Part of the backend stand-in: the account calls (log in, SMS codes, register, passwords, inviter's code).
 */
package stub.backend;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public final class UserApi {

	/** The last code "sent" to each phone. */
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Random random = new Random();

	private UserApi() {
	}

	static void register() {
		// both logins take the password from the POST form, never from the URL
		Backend.route("user", "login", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "phone", r.get("phone"));
				if (u == null || !u.optString("password").equals(r.posted("password"))) {
					return Backend.fail("手机号或密码错误");
				}
				return loggedIn(u, r);
			}
		});
		Backend.route("user", "md5_login", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "phone", r.get("phone"));
				if (u == null || !md5(u.optString("password")).equalsIgnoreCase(r.posted("password"))) {
					return Backend.fail("手机号或密码错误");
				}
				return loggedIn(u, r);
			}
		});
		// type 1 register, 2 reset password, 3 bind phone, 4 SMS login, 5 order check-out
		Backend.route("feedback", "return_code", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String phone = r.get("phone");
				int type = r.getInt("type", 0);
				boolean known = Store.find("users", "phone", phone) != null;
				if (type < 1 || type > 5) {
					return Backend.fail("验证码类型错误");
				} else if (type == 1 && known) {
					return Backend.fail("该手机号已注册");
				} else if (type == 2 && !known) {
					return Backend.fail("该手机号未注册");
				}
				String code = String.valueOf(100000 + random.nextInt(900000));
				synchronized (codes) {
					codes.put(phone, code);
				}
				System.out.println("[sms] " + phone + ": 您的验证码是" + code);
				return Backend.ok("发送成功", null);
			}
		});
		Backend.route("user", "register", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				String phone = r.get("phone");
				String tjr = r.get("tjr_id");
				if (!codeMatches(phone, r.get("code"))) {
					return Backend.fail("验证码错误");
				} else if (Store.find("users", "phone", phone) != null) {
					return Backend.fail("该手机号已注册");
				} else if (!r.get("password").equals(r.get("password_two"))) {
					return Backend.fail("两次密码不一致");
				} else if (tjr.length() > 0 && Store.find("users", "userid", tjr) == null) {
					return Backend.fail("邀请码不存在");
				}
				JSONObject u = new JSONObject();
				u.put("username", r.get("username"));
				u.put("password", r.get("password"));
				u.put("phone", phone);
				u.put("app_phone", phone);
				u.put("truename", "");
				u.put("address", "");
				u.put("push_user", tjr);
				u.put("thumb", "");
				for (String zero : new String[] { "point", "xlf_money", "hongbao", "integral", "redrecords", "order_list" }) {
					u.put(zero, "0");
				}
				Store.insert("users", "userid", u);
				u.put("code", "SG" + String.format("%04d", Integer.parseInt(u.getString("userid"))));
				if (tjr.length() > 0) {
					invited(tjr, u);
				}
				return Backend.ok("注册成功", null);
			}
		});
		Backend.route("feedback", "update_password", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "phone", r.get("phone"));
				if (!codeMatches(r.get("phone"), r.get("code"))) {
					return Backend.fail("验证码错误");
				} else if (u == null) {
					return Backend.fail("该手机号未注册");
				}
				u.put("password", r.get("new_pass"));
				return Backend.ok("密码重置成功", null);
			}
		});
		Backend.route("user", "update_pass", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = user(r);
				if (u == null) {
					return Backend.fail("用户不存在");
				} else if (!u.optString("password").equals(r.get("old_pass"))) {
					return Backend.fail("当前密码错误");
				} else if (!r.get("new_pass").equals(r.get("repeat_pass"))) {
					return Backend.fail("两次密码不一致");
				}
				u.put("password", r.get("new_pass"));
				return Backend.ok("密码修改成功", null);
			}
		});
		// tjr_userid: the user binding; by_userid: the inviter's code (a userid), as the app sends them
		Backend.route("user", "add_code", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject u = Store.find("users", "userid", r.get("tjr_userid"));
				String inviter = r.get("by_userid");
				if (u == null) {
					return Backend.fail("用户不存在");
				} else if (inviter.equals(u.optString("userid")) || Store.find("users", "userid", inviter) == null) {
					return Backend.fail("邀请码不存在");
				}
				u.put("push_user", inviter);
				invited(inviter, u);
				return Backend.ok("绑定成功", null);
			}
		});
	}

	private static JSONObject loggedIn(JSONObject u, Backend.Request r) throws Exception {
		u.put("user_pushid", r.get("user_pushid"));
		return Backend.ok("登录成功", Store.pick(u, "userid", "username", "point", "xlf_money", "hongbao", "redrecords",
				"order_list", "truename", "phone", "address", "app_phone", "push_user", "integral"));
	}

	/** Adds the user to the inviter's friends (the invitations table). */
	private static void invited(String inviter, JSONObject u) throws Exception {
		JSONObject o = new JSONObject();
		o.put("userid", inviter);
		o.put("by_userid", u.getString("userid"));
		o.put("by_username", u.optString("username"));
		o.put("addtime", Store.now());
		Store.insert("invitations", "id", o);
	}

	/** Whether the code is the last one sent to the phone. */
	static boolean codeMatches(String phone, String code) {
		synchronized (codes) {
			return code != null && code.length() > 0 && code.equals(codes.get(phone));
		}
	}

	/** What the SMS would show the user: the last code sent to the phone, or null. Read by the start/tests only. */
	public static String lastCode(String phone) {
		synchronized (codes) {
			return codes.get(phone);
		}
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
