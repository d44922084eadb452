// Stand-in for the AMap search SDK's geocoder: a working replacement over the places data file
// (stubs/resources/amap/places.json). Answers come on the main thread, rCode 0 is success.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;

public class GeocodeSearch {

	/** Coordinate type of the map's own (AMap) system. */
	public static final String AMAP = "autonavi";

	private OnGeocodeSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Name to places: exact name matches first, then names containing the text. */
	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		String name = query.getLocationName();
		List<GeocodeAddress> exact = new ArrayList<GeocodeAddress>();
		List<GeocodeAddress> contained = new ArrayList<GeocodeAddress>();
		for (PlaceData.Place p : PlaceData.all()) {
			GeocodeAddress a = new GeocodeAddress(p.address, new LatLonPoint(p.lat, p.lng));
			if (p.name.equals(name)) {
				exact.add(a);
			} else if (name != null && name.length() > 0 && p.name.contains(name)) {
				contained.add(a);
			}
		}
		exact.addAll(contained);
		final GeocodeResult result = new GeocodeResult(exact);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGeocodeSearched(result, 0);
			}
		});
	}

	/** Point to the address of the nearest place. */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		LatLonPoint point = query.getPoint();
		PlaceData.Place p = PlaceData.nearest(point.getLatitude(), point.getLongitude());
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(p.address, p.neighborhood));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRegeocodeSearched(result, 0);
			}
		});
	}

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}
}
