// Stand-in for the AMap 2D map SDK: a marker kept in its map's marker list.
package com.amap.api.maps2d.model;

import java.util.List;

public class Marker {

	private List<Marker> owner;
	private LatLng position;
	private String title;

	/** Made by AMap.addMarker; owner is the map's marker list. */
	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.position;
		this.title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		owner.remove(this);
	}
}
