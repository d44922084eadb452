// Stand-in for the AMap search SDK: the address found for a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private String formatAddress;
	private String neighborhood;

	public RegeocodeAddress(String formatAddress, String neighborhood) {
		this.formatAddress = formatAddress;
		this.neighborhood = neighborhood;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getNeighborhood() {
		return neighborhood;
	}
}
