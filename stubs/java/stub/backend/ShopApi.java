/*
 * Part of the backend stand-in: the shop calls (featured shops, shops near a point, ...).
 */
package stub.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShopApi {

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
	}

	/** The shops nearest first from the request's lat/lng, each with "mi". */
	static JSONArray near(List<JSONObject> shops, Backend.Request r) throws Exception {
		return Store.array(Store.byDistance(new ArrayList<JSONObject>(shops), r.getDouble("lat", 0), r.getDouble("lng", 0)));
	}
}
