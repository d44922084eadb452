// Stand-in for the AMap search SDK's POI search: a working replacement over the places data file
// (stubs/resources/amap/places.json). It lists the places within the bound, nearest first, one
// page of the query (pages count from 0). Answers come on the main thread, rCode 0 is success.
package com.amap.api.services.poisearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

public class PoiSearch {

	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final double lat = bound.center.getLatitude();
		final double lng = bound.center.getLongitude();
		List<PlaceData.Place> found = new ArrayList<PlaceData.Place>();
		for (PlaceData.Place p : PlaceData.all()) {
			if (PlaceData.distance(lat, lng, p.lat, p.lng) <= bound.radius) {
				found.add(p);
			}
		}
		Collections.sort(found, new Comparator<PlaceData.Place>() {
			@Override
			public int compare(PlaceData.Place a, PlaceData.Place b) {
				return Double.compare(PlaceData.distance(lat, lng, a.lat, a.lng),
						PlaceData.distance(lat, lng, b.lat, b.lng));
			}
		});
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = query.pageNum * query.pageSize;
		for (int i = from; i < found.size() && i < from + query.pageSize; i++) {
			PlaceData.Place p = found.get(i);
			page.add(new PoiItem(new LatLonPoint(p.lat, p.lng), p.name, p.address));
		}
		int pageCount = (found.size() + query.pageSize - 1) / query.pageSize;
		final PoiResult result = new PoiResult(query, page, pageCount);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPoiSearched(result, 0);
			}
		});
	}

	public static class Query {

		private int pageNum;
		private int pageSize = 20;

		/** The stand-in lists every place in the bound, so keyword, type and city are not used. */
		public Query(String query, String ctgr, String city) {
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
	}

	public static class SearchBound {

		private LatLonPoint center;
		private int radius;

		/** radius in metres */
		public SearchBound(LatLonPoint center, int radius) {
			this.center = center;
			this.radius = radius;
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
