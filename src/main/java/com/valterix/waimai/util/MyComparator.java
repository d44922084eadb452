package com.valterix.waimai.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the discount tiers ({"man", "jian"}) by "man", highest first, so the first tier
 * that a total reaches is the best one.
 */
public class MyComparator implements Comparator<Map<String, String>> {

	@Override
	public int compare(Map<String, String> lhs, Map<String, String> rhs) {
		float man1 = Float.parseFloat(lhs.get("man"));
		float man2 = Float.parseFloat(rhs.get("man"));
		return Float.compare(man2, man1);
	}
}
