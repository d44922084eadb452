// Stand-in for the AMap 2D map SDK's POI overlay: puts one marker (title, position) per POI on
// the map and takes them off again.
package com.amap.api.maps2d.overlay;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

public class PoiOverlay {

	private AMap map;
	private List<PoiItem> pois;
	private List<Marker> markers = new ArrayList<Marker>();

	public PoiOverlay(AMap map, List<PoiItem> pois) {
		this.map = map;
		this.pois = pois;
	}

	public void addToMap() {
		for (PoiItem poi : pois) {
			LatLng position = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
			markers.add(map.addMarker(new MarkerOptions().position(position).title(poi.getTitle())));
		}
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	/** The stand-in draws no map, so there is no view to fit to the markers. */
	public void zoomToSpan() {
	}
}
