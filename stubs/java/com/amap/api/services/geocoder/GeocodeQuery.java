// Stand-in for the AMap search SDK: a geocode request. The data file holds one city, so the
// stand-in searches by name only.
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	private String locationName;

	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
	}

	public String getLocationName() {
		return locationName;
	}
}
