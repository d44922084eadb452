// Stand-in for the AMap search SDK's input tips: a working replacement over the places data file
// (stubs/resources/amap/places.json). It suggests the places whose name starts with the typed text,
// then those whose name contains it. Answers come on the main thread, rCode 0 is success.
package com.amap.api.services.help;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceData;

public class Inputtips {

	private InputtipsListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public Inputtips(Context context, InputtipsListener listener) {
		this.listener = listener;
	}

	/** The data file holds one city, so city is not used. */
	public void requestInputtips(String keyword, String city) throws AMapException {
		List<Tip> starts = new ArrayList<Tip>();
		List<Tip> contains = new ArrayList<Tip>();
		for (PlaceData.Place p : PlaceData.all()) {
			if (p.name.startsWith(keyword)) {
				starts.add(new Tip(p.name, p.district));
			} else if (p.name.contains(keyword)) {
				contains.add(new Tip(p.name, p.district));
			}
		}
		starts.addAll(contains);
		final List<Tip> tips = starts;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetInputtips(tips, 0);
			}
		});
	}

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}
}
