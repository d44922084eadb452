package stub.backend;

import java.util.List;

import org.json.JSONObject;

/** Tests' view into the backend stand-in's tables, for what the app sends but never shows. */
public final class Stored {

	private Stored() {
	}

	/** The field of the table's last row. */
	public static String last(String table, String field) {
		List<JSONObject> rows = Store.table(table);
		return rows.get(rows.size() - 1).optString(field);
	}
}
