/*
 * Lets the user pick a location. A header map shows points of interest within 1000 m of the stored
 * position, and the same points fill the list below it. Tapping the search label swaps the map for
 * a text field, whose input tips replace the list. Choosing a row or a map marker sets name and
 * mLatLng, then geocodes name in the stored city. The geocode callback saves the address,
 * neighborhood and coordinates through SGLocation and closes the screen, or falls back to mLatLng.
 * The MapView needs the activity's lifecycle calls, which the overrides pass on.
 */
package com.valterix.waimai.act;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.overlay.PoiOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valterix.waimai.custom.IgnoredListView;
import com.valterix.waimai.custom.SGLocation;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempBaseActivity;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActLocation extends TempBaseActivity implements View.OnClickListener{

	private View mHeadView;
	private IgnoredListView mListView;
	private TextView mSearchTv;
	private EditText mSearchEt;
	private View mMapLayout;
	/**
	 * Each row map holds "name", "district" and "latlng"; both the nearby-point search and the
	 * input tips write here, and LocAdapter reads it.
	 */
	private List<Map<String,Object>> mData;
	private LocAdapter mAdapter;
	private MapView mMapView;
	private AMap mMap;
	private PoiSearch mPoiSearch;
	private PoiSearch.Query mQuery;
	private GeocodeSearch mGeocodeSearch;
	/**
	 * Title of the last chosen row or marker; the geocode callback saves it as the neighborhood.
	 */
	private String name;
	/**
	 * Position of the last chosen marker or nearby point, used only when geocoding returns no
	 * address; it is null until one is chosen.
	 */
	private LatLng mLatLng;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadMainUI(R.layout.sg_act_location);
		title("位置");
		mHeadView = getLayoutInflater().inflate(R.layout.sg_act_location_head, null);
		mListView = fv(R.id.loc_listview);
		mListView.addHeaderView(mHeadView);
		mSearchTv = fv(mHeadView,R.id.loc_search_tv);
		mSearchEt = fv(mHeadView,R.id.loc_search_et);
		mMapLayout = fv(mHeadView,R.id.loc_map_layout);
		mMapView = fv(R.id.map);
		// The MapView must get onCreate with the saved state before initObj calls getMap.
		mMapView.onCreate(savedInstanceState);
		initObj();
		initProgressDialog();
		// The map layout is registered here and removed again when search replaces the map.
		mListView.addmIgnoredViews(mMapLayout);
		mSearchTv.setOnClickListener(this);
		mData = new ArrayList<Map<String,Object>>();
		mAdapter = new LocAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void initObj() {
		
		mMap = mMapView.getMap();
		mGeocodeSearch = new GeocodeSearch(this);
		mGeocodeSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListenerImpl());
		mMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				name = marker.getTitle();
				mLatLng = marker.getPosition();
				// A marker click does not show the progress dialog, which is why the geocode
				// callback checks isShowing before dismissing.
				GeocodeQuery query = new GeocodeQuery(name,SGLocation.getCityCode(getAct()));
				mGeocodeSearch.getFromLocationNameAsyn(query);
				// Returning false leaves the map's default marker handling in place.
				return false;
			}
		});
		double[] lnglat = SGLocation.getLngAndLat(this);
 		// An empty keyword and category, limited to the stored city code, asks for any point of
 		// interest; results come back as page 0 with up to 20 items.
 		mQuery = new PoiSearch.Query("", "", SGLocation.getCityCode(this));
		mQuery.setPageNum(0);
		mQuery.setPageSize(20);
		mPoiSearch = new PoiSearch(this, mQuery);
		// lnglat[1] is passed as latitude and lnglat[0] as longitude, with a radius of 1000 m
		// around that point.
		mPoiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(lnglat[1],lnglat[0]), 1000));
		mPoiSearch.setOnPoiSearchListener(new OnPoiSearchListenerImpl());
		mPoiSearch.searchPOIAsyn();
	}

	@SuppressLint("InlinedApi")
	private void initProgressDialog() {

		// The light Holo theme is used from ICE_CREAM_SANDWICH on; older devices get the default
		// dialog.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			mProgressDialog = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		}else{
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage("请稍后...");
		// The dialog cannot be dismissed by the user; only the geocode callback closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean getSupportSlide() {
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// The header switches from map mode to search mode, and the nearby results are cleared so
		// that only tips fill the list.
		mSearchTv.setVisibility(View.GONE);
		mMapLayout.setVisibility(View.GONE);
		mSearchEt.setVisibility(View.VISIBLE);
		mListView.removemIgnoredViews(mMapLayout);
		mData.clear();
		mAdapter.notifyDataSetChanged();
		mSearchEt.addTextChangedListener(new TextWatcherImpl());
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				0,InputMethodManager.HIDE_NOT_ALWAYS);
		// The keyboard is toggled and focus is moved to the field so that typing goes straight
		// into it.
		mSearchEt.requestFocus();
	}


	@Override
	protected void init() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The map's state is written into the bundle before the base class saves it.
		mMapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	private class LocAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.sg_item_location, null);
			}
			TextView mNameView = ViewHolder.get(convertView, R.id.loc_item_name);
			TextView mAddrView = ViewHolder.get(convertView, R.id.loc_item_addr);
			mNameView.setText(mData.get(position).get("name").toString());
			mAddrView.setText(mData.get(position).get("district").toString());
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mProgressDialog.show();
					name = mData.get(position).get("name").toString();
					// Only rows from the nearby search carry a position; for a tip row, mLatLng
					// keeps whatever value it already had.
					if(mData.get(position).get("latlng")!=null)
					mLatLng = (LatLng) mData.get(position).get("latlng");
					GeocodeQuery query = new GeocodeQuery(name,SGLocation.getCityCode(getAct()));
					mGeocodeSearch.getFromLocationNameAsyn(query);
				}
			});
			return convertView;
		}
		
	}

	private class OnPoiSearchListenerImpl implements PoiSearch.OnPoiSearchListener{

		@Override
		public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {
		}

		@Override
		public void onPoiSearched(PoiResult poiResult, int code) {

			// Code 0 is success here; any other code leaves the map and the list unchanged.
			if (code == 0) {
				if (poiResult != null && poiResult.getQuery() != null) {
					// Results are used only if they belong to mQuery, the query built in initObj.
					if (poiResult.getQuery().equals(mQuery)) {

						poiResult.getPageCount();

						List<PoiItem> poiItems = poiResult.getPois();
						if (poiItems != null && poiItems.size() > 0) {
							// Old markers are cleared before the overlay adds one marker per
							// result and zoomToSpan fits the camera to them.
							mMap.clear();
							PoiOverlay poiOverlay = new PoiOverlay(mMap,
									poiItems);
							poiOverlay.removeFromMap();
							poiOverlay.addToMap();
							poiOverlay.zoomToSpan();
							for(int i=0;i<poiItems.size();i++){
								Map<String,Object> map = new HashMap<String,Object>();
								map.put("name", poiItems.get(i).getTitle());
								map.put("district", poiItems.get(i).getSnippet());
								LatLng latlng = new LatLng(poiItems.get(i).getLatLonPoint().getLatitude(),poiItems.get(i).getLatLonPoint().getLongitude());
								map.put("latlng", latlng);
								// POIs matching the saved neighborhood go to the top of the list
								if(poiItems.get(i).getTitle().contains(SGLocation.getNeighborhood(getAct()))){
									// Each match is inserted at index 0, so with matches at i=3
									// and i=7, the item from i=7 ends up first, then the one from
									// i=3, then the rest in order.
									mData.add(0, map);
								}else{
									mData.add(map);
								}
							}
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private class OnGeocodeSearchListenerImpl implements GeocodeSearch.OnGeocodeSearchListener{

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			// Both the row path and the marker path end here, but only the row path shows the
			// dialog.
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				// Only the first geocoded address is used.
				GeocodeAddress address = result.getGeocodeAddressList().get(
						0);
				double lat = address.getLatLonPoint().getLatitude();
				double lng = address.getLatLonPoint().getLongitude();
				SGLocation.setAddr(getAct(), address.getFormatAddress());
				SGLocation.setNeighborhood(getAct(), name);
				// The arguments go in longitude-then-latitude order, the same order the fallback
				// below uses.
				SGLocation.setLngAndLat(getAct(), lng, lat);
				finish();
			}else{
				// geocoding gave nothing: fall back to the position of the chosen item
				if(mLatLng==null){
					// Neither a geocoded address nor a stored position is available, so nothing is
					// saved and the screen stays open.
					toast("操作失败");
				}else{
					// With no formatted address available, the chosen name serves as both the
					// address and the neighborhood.
					SGLocation.setAddr(getAct(), name);
					SGLocation.setNeighborhood(getAct(), name);
					SGLocation.setLngAndLat(getAct(), mLatLng.longitude, mLatLng.latitude);
					finish();
				}
				
			}
		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult arg0, int arg1) {
		
		}

	}

private class TextWatcherImpl implements TextWatcher{

	@Override
	public void afterTextChanged(Editable arg0) {
	
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		String newText = s.toString();
		// Clearing the field sends no request, so the list keeps the last tips shown.
		if(!TextUtils.isEmpty(newText)){
			Inputtips inputTips = new Inputtips(ActLocation.this, new Inputtips.InputtipsListener() {

				@Override
				public void onGetInputtips(List<Tip> tipList, int rCode) {
					// A failed request (rCode other than 0) brings no tips and leaves the list as it is.
					if (rCode != 0) return;
					mData.clear();
					for(int i=0;i<tipList.size();i++){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("name", tipList.get(i).getName());
						map.put("district", tipList.get(i).getDistrict());
						// Tips carry no position, so choosing one depends on geocoding its name.
						map.put("latlng", null);
						mData.add(map);
					}
					mAdapter.notifyDataSetChanged();
				}
			});
			try {
				// The city argument is empty, so tips are not limited to the stored city code.
				inputTips.requestInputtips(newText, "");
			} catch (AMapException e) {
				// If the request throws, no tips arrive and the list stays as it was.
				e.printStackTrace();
			}
		
		}
	}

}

}
