// Stand-in for the AMap location SDK (a device): once location data is requested it reports one
// fix, posted on the main looper, at the point that the system property "amap.location" gives as
// "lat,lng" (default 30.2741,120.1551). City, city code and address are those of the nearest place
// in the search stand-in's data file.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;

public class LocationManagerProxy {

	private static LocationManagerProxy instance;

	private AMapLocationListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy();
		}
		return instance;
	}

	/** The stand-in has no GPS to switch. */
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener l) {
		listener = l;
		String[] latLng = System.getProperty("amap.location", "30.2741,120.1551").split(",");
		final AMapLocation fix = new AMapLocation(provider);
		fix.setLatitude(Double.parseDouble(latLng[0].trim()));
		fix.setLongitude(Double.parseDouble(latLng[1].trim()));
		PlaceData.Place place = PlaceData.nearest(fix.getLatitude(), fix.getLongitude());
		fix.setCity(place.city);
		fix.setCityCode(place.cityCode);
		fix.setAddress(place.address);
		final AMapLocationListener target = l;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Not delivered if the listener was removed meanwhile.
				if (listener == target) {
					target.onLocationChanged(fix);
				}
			}
		});
	}

	public void removeUpdates(AMapLocationListener l) {
		if (listener == l) {
			listener = null;
		}
	}

	public void destroy() {
		listener = null;
		synchronized (LocationManagerProxy.class) {
			instance = null;
		}
	}
}
