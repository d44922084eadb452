/*
 * Part of the backend stand-in: its in-memory state. Each table is a list of records (JSONObjects with
 * string values), seeded on first use from stubs/resources/backend/<table>.json (a JSON array) and changed
 * by the calls; nothing is written back.
 */
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

	private static final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();

	private Store() {
	}

	/** Forgets every change: each table is seeded again on its next use. */
	static synchronized void reset() {
		tables.clear();
	}

	/** The table's records, loaded from its seed file on first use (empty when there is none). */
	static synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			InputStream in = Store.class.getResourceAsStream("/backend/" + name + ".json");
			if (in != null) {
				try {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						bo.write(buf, 0, n);
					}
					in.close();
					JSONArray a = new JSONArray(new String(bo.toByteArray(), "UTF-8"));
					for (int i = 0; i < a.length(); i++) {
						t.add(a.getJSONObject(i));
					}
				} catch (Exception e) {
					throw new IllegalStateException("bad seed file " + name, e);
				}
			}
			tables.put(name, t);
		}
		return t;
	}

	/** The first record whose field equals the value, or null. */
	static JSONObject find(String table, String field, String value) {
		for (JSONObject o : table(table)) {
			if (o.optString(field).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** Every record whose field equals the value. */
	static List<JSONObject> all(String table, String field, String value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : table(table)) {
			if (o.optString(field).equals(value)) {
				out.add(o);
			}
		}
		return out;
	}

	/** Adds a record with the next numeric id in the given id field and answers it. */
	static JSONObject insert(String table, String idField, JSONObject o) throws Exception {
		int max = 0;
		for (JSONObject r : table(table)) {
			try {
				max = Math.max(max, Integer.parseInt(r.optString(idField)));
			} catch (NumberFormatException e) {
				// ids that are not numbers don't count
			}
		}
		o.put(idField, String.valueOf(max + 1));
		table(table).add(o);
		return o;
	}

	/** A copy of the record holding only the given fields ("" for the absent ones). */
	static JSONObject pick(JSONObject o, String... fields) throws Exception {
		JSONObject out = new JSONObject();
		for (String f : fields) {
			out.put(f, o.optString(f));
		}
		return out;
	}

	static JSONArray array(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list) {
			a.put(o);
		}
		return a;
	}

	static double num(JSONObject o, String field) {
		try {
			return Double.parseDouble(o.optString(field));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A money amount as the app shows it: "12" or "12.5". */
	static String money(double v) {
		v = Math.round(v * 100) / 100.0;
		return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/** The shops sorted nearest first from the point, each a copy with "mi" (metres) set. */
	static List<JSONObject> byDistance(List<JSONObject> shops, double lat, double lng) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject s : shops) {
			JSONObject c = new JSONObject(s.toString());
			c.put("mi", String.valueOf(Math.round(distance(lat, lng, num(s, "lat"), num(s, "lng")))));
			out.add(c);
		}
		Collections.sort(out, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(num(a, "mi"), num(b, "mi"));
			}
		});
		return out;
	}

	/** Current time as the app shows dates. */
	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date());
	}
}
