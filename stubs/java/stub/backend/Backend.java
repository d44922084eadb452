/*
 * Stand-in for the app's backend server (a small working replacement): the JDK's own HTTP server on
 * 127.0.0.1, routing on the m, c and f query parameters of /index.php, with in-memory state seeded from
 * the data files in stubs/resources/backend (see Store). Every answer carries "code" ("1" is success)
 * and "msg"; scalars are strings, as the app reads them. Each area registers its calls (see the *Api classes).
 * Run alone: java stub.backend.Backend [port]  (default: the system property backend.port, else 8088).
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Backend {

	/** One call of the API: answers a JSONObject, or a String for an HTML page. */
	public interface Handler {
		Object handle(Request r) throws Exception;
	}

	private static final Map<String, Handler> routes = new HashMap<String, Handler>();
	private static HttpServer server;

	private Backend() {
	}

	/** Registers a call under m=Api, c and f (f "" for a call without f). */
	static void route(String c, String f, Handler h) {
		routes.put("Api/" + c + "/" + f, h);
	}

	static void routeM(String m, String f, Handler h) {
		routes.put(m + "//" + f, h);
	}

	/** Starts the server once on the given port (0: any free port) and answers the port it listens on. */
	public static synchronized int start(int port) throws IOException {
		if (server != null) {
			return server.getAddress().getPort();
		}
		UserApi.register();
		ShopApi.register();
		OrderApi.register();
		WalletApi.register();
		MiscApi.register();
		AddressApi.register();
		MallApi.register();
		OrderStateApi.register();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newSingleThreadExecutor());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	/** Back to the seed data (each test starts from it). */
	public static void reset() {
		Store.reset();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void answer(HttpExchange ex) throws IOException {
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		Map<String, String> form = new HashMap<String, String>();
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			form = parse(new String(readAll(ex.getRequestBody()), "UTF-8"));
			params.putAll(form);
		}
		String m = params.containsKey("m") ? params.get("m") : "Api";
		String key = "Api".equals(m) ? m + "/" + params.get("c") + "/" + (params.containsKey("f") ? params.get("f") : "")
				: m + "//" + params.get("f");
		Handler h = routes.get(key);
		Object out;
		try {
			out = h == null ? fail("未知接口") : h.handle(new Request(params, form));
		} catch (Exception e) {
			e.printStackTrace();
			out = fail("服务器错误: " + e);
		}
		System.out.println("[backend] " + ex.getRequestURI() + " -> " + out);
		byte[] body = out.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", (out instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}

	private static Map<String, String> parse(String q) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (q == null) {
			return map;
		}
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return map;
	}

	/** {"code":"1","msg":"...","result":result}. */
	static JSONObject ok(Object result) {
		return ok("成功", result);
	}

	static JSONObject ok(String msg, Object result) {
		return answer("1", msg, result);
	}

	static JSONObject fail(String msg) {
		return answer("0", msg, null);
	}

	static JSONObject answer(String code, String msg, Object result) {
		JSONObject o = new JSONObject();
		try {
			o.put("code", code);
			o.put("msg", msg);
			if (result != null) {
				o.put("result", result);
			}
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/** The request's parameters (query, and form fields of a POST). */
	static final class Request {
		final Map<String, String> params;
		/** The form fields of a POST only. */
		final Map<String, String> form;

		Request(Map<String, String> params, Map<String, String> form) {
			this.params = params;
			this.form = form;
		}

		/** The parameter, or "" when absent. */
		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** The POST form field, or "" when absent (a field that the call must not carry in its URL). */
		String posted(String name) {
			String v = form.get(name);
			return v == null ? "" : v;
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		double getDouble(String name, double def) {
			try {
				return Double.parseDouble(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Slices a list into the page asked for by page (0-based) and pagenum. */
		JSONArray page(JSONArray all, int defaultSize) throws Exception {
			int size = getInt("pagenum", defaultSize);
			int from = getInt("page", 0) * size;
			JSONArray out = new JSONArray();
			for (int i = from; i < all.length() && i < from + size; i++) {
				out.put(all.get(i));
			}
			return out;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getProperty("backend.port", "8088"));
		System.out.println("backend stand-in on 127.0.0.1:" + start(port));
	}
}
