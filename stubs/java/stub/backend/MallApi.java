/*
 * Part of the backend stand-in: the mall calls. Mall shops are the shops.json records with "mall":"1";
 * red-packet goods are the table "goods" (backend/goods.json): goodsid, goodsname, goodstitle, price,
 * m_price (the least total that may use red packets), hb_price (the most red packets it takes), picture.
 */
package stub.backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallApi {

	private MallApi() {
	}

	static void register() {
		Backend.route("mall", "nearby", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				List<JSONObject> near = Store.byDistance(Store.all("shops", "mall", "1"), r.getDouble("lat", 0),
						r.getDouble("lng", 0));
				JSONArray out = new JSONArray();
				for (JSONObject s : near) {
					out.put(Store.pick(s, "userid", "companyname", "logo", "mi", "prices", "totime"));
				}
				return Backend.ok(r.page(out, 30));
			}
		});
		Backend.route("mall", "goods", new Backend.Handler() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				return Backend.ok(r.page(Store.array(Store.table("goods")), 30));
			}
		});
	}
}
