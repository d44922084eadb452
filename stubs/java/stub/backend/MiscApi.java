/*
 * Part of the backend stand-in: the Misc area's calls (the user's messages, the activity a push names,
 * feedback, job posts and their pages, seller sign-ups). Feedback and sign-ups are kept in the feedback
 * and seller_access tables; messages, activities and jobs come from their seed files.
 */
package stub.backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MiscApi {

	private MiscApi() {
	}

	static void register() {
		// the user's messages, newest first (as kept), paged
		Backend.route("mall", "push_news", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject m : Store.all("messages", "userid", r.get("userid"))) {
					out.put(Store.pick(m, "type", "map", "title", "datatime", "content"));
				}
				return Backend.ok(r.page(out, 30));
			}
		});
		// the latest activity of the one the push names (a shop, or "0" for the platform's own)
		Backend.route("user", "activity", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				List<JSONObject> list = Store.all("activities", "userid", r.get("userid"));
				if (list.isEmpty()) {
					return Backend.fail("活动不存在");
				}
				JSONObject a = Store.pick(list.get(list.size() - 1), "type", "title", "content", "url", "userid");
				if (a.getString("url").length() > 0) {
					a.put("url", root() + a.getString("url"));
				}
				return Backend.ok(a);
			}
		});
		// the page an activity's url names
		Backend.route("user", "activity_page", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				List<JSONObject> list = Store.all("activities", "userid", r.get("userid"));
				if (list.isEmpty()) {
					return page("活动", "<p>活动不存在</p>");
				}
				JSONObject a = list.get(list.size() - 1);
				return page(a.optString("title"), a.optString("page"));
			}
		});
		Backend.route("feedback", "", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				if (r.get("content").trim().length() == 0) {
					return Backend.fail("请输入反馈内容");
				}
				JSONObject o = new JSONObject();
				o.put("content", r.get("content"));
				o.put("phone", r.get("phone"));
				o.put("userid", r.get("userid"));
				o.put("inputtime", Store.now());
				Store.insert("feedback", "id", o);
				return Backend.ok("提交成功", o.getString("id"));
			}
		});
		Backend.route("feedback", "job", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONArray out = new JSONArray();
				for (JSONObject j : Store.table("jobs")) {
					out.put(Store.pick(j, "id", "title"));
				}
				return Backend.ok(out);
			}
		});
		Backend.route("feedback", "job_details", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				JSONObject j = Store.find("jobs", "id", r.get("catid"));
				if (j == null) {
					return page("招聘详情", "<p>该职位已不存在</p>");
				}
				return page(j.optString("title"), j.optString("details"));
			}
		});
		Backend.route("feedback", "seller_access", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				if (r.get("name").trim().length() == 0 || r.get("phone").trim().length() == 0) {
					return Backend.fail("请填写称呼和联系方式");
				}
				JSONObject o = new JSONObject();
				o.put("name", r.get("name"));
				o.put("phone", r.get("phone"));
				o.put("userid", r.get("userid"));
				o.put("inputtime", Store.now());
				Store.insert("seller_access", "id", o);
				return Backend.ok("提交成功", o.getString("id"));
			}
		});
	}

	/** The server root the app is pointed at (the port as the app's Const reads it). */
	private static String root() {
		return "http://127.0.0.1:" + System.getProperty("backend.port", "8088") + "/";
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}
}
