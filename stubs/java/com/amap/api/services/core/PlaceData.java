// Stand-in for the AMap search service's place data: the places of stubs/resources/amap/places.json,
// shared by the search and location stand-ins.
package com.amap.api.services.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceData {

	public static class Place {
		public String name;
		public String address;
		public String neighborhood;
		public String district;
		public String city;
		public String cityCode;
		public double lat;
		public double lng;
	}

	private static List<Place> places;

	public static synchronized List<Place> all() {
		if (places == null) {
			places = load();
		}
		return places;
	}

	private static List<Place> load() {
		try {
			InputStream in = PlaceData.class.getClassLoader().getResourceAsStream("amap/places.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			List<Place> list = new ArrayList<Place>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Place p = new Place();
				p.name = o.getString("name");
				p.address = o.getString("address");
				p.neighborhood = o.getString("neighborhood");
				p.district = o.getString("district");
				p.city = o.getString("city");
				p.cityCode = o.getString("citycode");
				p.lat = o.getDouble("lat");
				p.lng = o.getDouble("lng");
				list.add(p);
			}
			return list;
		} catch (Exception e) {
			throw new RuntimeException("amap/places.json", e);
		}
	}

	/** The place nearest to the point. */
	public static Place nearest(double lat, double lng) {
		Place best = null;
		double bestDist = 0;
		for (Place p : all()) {
			double d = distance(lat, lng, p.lat, p.lng);
			if (best == null || d < bestDist) {
				best = p;
				bestDist = d;
			}
		}
		return best;
	}

	/** Haversine distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
