// Stand-in for the AMap 2D map SDK (a renderer): the map object keeps the markers it is given in a
// list and draws nothing. clickMarker lets tests do what a tap on a marker does.
package com.amap.api.maps2d;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

public class AMap {

	private List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	/** For tests: a tap on the marker. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener.onMarkerClick(marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
