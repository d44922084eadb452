// Stand-in for the AMap location SDK: a fix with the city, city code and address of the point.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private String city;
	private String cityCode;
	private String address;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
