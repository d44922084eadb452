package stub.backend;

import java.util.List;

import org.json.JSONObject;

/** Tests' view into the backend stand-in's tables, for what the app sends but never shows, and their hand in its data. */
public final class Stored {

	private Stored() {
	}

	/** The field of the table's last row. */
	public static String last(String table, String field) {
		List<JSONObject> rows = Store.table(table);
		return rows.get(rows.size() - 1).optString(field);
	}

	/** Adds n copies of the table's row whose field holds the value, the field of each set to value-1 to value-n. */
	public static void copies(String table, String field, String value, int n) throws Exception {
		JSONObject row = Store.find(table, field, value);
		for (int i = 1; i <= n; i++) {
			Store.table(table).add(new JSONObject(row.toString()).put(field, value + "-" + i));
		}
	}
}
