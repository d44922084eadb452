// Stand-in for the AMap search SDK: one input suggestion.
package com.amap.api.services.help;

public class Tip {

	private String name;
	private String district;

	public Tip(String name, String district) {
		this.name = name;
		this.district = district;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}
}
