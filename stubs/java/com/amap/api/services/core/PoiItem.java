// Stand-in for the AMap search SDK: one place found by a POI search (snippet is its address).
package com.amap.api.services.core;

public class PoiItem {

	private LatLonPoint point;
	private String title;
	private String snippet;

	public PoiItem(LatLonPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
