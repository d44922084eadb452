/*
 * Runs a keyword search for restaurants and dishes near a location and lists the results page by
 * page. A search click or a pull-to-refresh resets the shared paging state and calls getData,
 * which requests one page. The response adds rows to resultList, plus null placeholder entries for
 * section headers whose indices go into positionList. Scrolling to the last row asks for the next
 * page only after a response has set isLoad. SearchAdapter reads the same lists to draw header
 * rows and result rows, and tapping a result row opens ActMenu.
 */
package com.valterix.waimai.act;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valterix.waimai.template.TemplateActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the search activity used for search something!
 */
public class ActSearchByName extends TemplateActivity implements
		View.OnClickListener {
	private AQuery aq;
	private SearchAdapter adapter;
	private double lat;
	private double lon;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;
	/**
	 * Indices in resultList that hold null header placeholders; the adapter draws a header at
	 * these positions. Page 0 adds at most two.
	 */
	private List<Integer> positionList = new ArrayList<Integer>();
	/**
	 * Rows in display order; header slots are null, and result maps carry an added "isDishes" flag
	 * of "true" or "false".
	 */
	private List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
	/**
	 * Gate for loading the next page. It is set when a response for the current page arrives and
	 * cleared when a next-page load starts or no more data is reported. Being false at start means
	 * scrolling does nothing before the first response.
	 */
	private boolean isLoad = false;
	/**
	 * Zero-based page index sent to the server; only page 0 reads restaurants and adds headers.
	 */
	private int page = 0;
	private String pageNum = "30";
	private String keys = "";
	/**
	 * Record which section headers page 0 added, so the adapter can title each header.
	 */
	private boolean haveDataShopping = false;
	private boolean haveDataDishes = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	protected void init() {
		setContentView(R.layout.sg_act_search);
		this.aq = new AQuery(this);
		initControl();
	}

	private void initControl() {
		this.lat = Utils.desLatLng(this).latitude;
		this.lon = Utils.desLatLng(this).longitude;
		this.mPullToRefreshListView = (PullToRefreshListView) this
				.fv(R.id.search_listview);
		this.listView = this.mPullToRefreshListView.getRefreshableView();
		this.listView.setDivider(null);
		// 刷新操作
		String label = DateUtils.formatDateTime(getApplicationContext(),
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		this.mPullToRefreshListView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);
		this.mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// The list is cleared and the adapter notified before requesting, so the
						// adapter never counts rows that no longer exist. page 0 makes getData
						// rebuild both headers. The two have-data flags are left as they are and
						// are reassigned by the page-0 response.
						page = 0;
						resultList.clear();
						positionList.clear();
						adapter.notifyDataSetChanged();
						getData();
					}
				});
		// 获取当前加载的页面
		mPullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// onLastItemVisible can fire several times during one scroll; clearing
						// isLoad first lets only one next-page request go out until its response
						// arrives.
						if (isLoad) {
							isLoad = false;
							page++;
							showLoadLayout(View.VISIBLE);
							getData();
						}
					}
				});
		// 搜索按钮
		aq.id(R.id.sg_back).clicked(this);
		aq.id(R.id.sg_search_botton).clicked(this);
		this.adapter = new SearchAdapter();
		this.listView.setAdapter(this.adapter);
	}

	@Override
	public boolean getSupporStateBarColor() {
		return false;
	}

	private void getData() {
		// Example: page 2 with pagenum 30 asks the server for the third batch of up to 30 dishes;
		// the keyword is URI-encoded and the location comes from initControl.
		String url = Const.URL_SUFFIX_INDEX + "&c=search&lng=" + lon + "&lat=" + lat + "&keyword=" + Uri.encode(keys) + "&page=" + page + "&pagenum=" + pageNum;
		final int requestPage = page;
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject ob, AjaxStatus status) {
				// A page answered after a refresh or a new search has reset the page belongs to the
				// old list, so it is dropped.
				if (requestPage != page) {
					return;
				}
				// Ends the pull-to-refresh spinner whether the request succeeded or not.
				mPullToRefreshListView.onRefreshComplete();
				isLoad = true;
				if (isShowLoadLayout()) {
					showLoadLayout(View.GONE);
				}
				if (ob == null) {
					toast("获取数据失败"); // 网络问题
					// The failed page is asked for again on the next scroll to the end.
					if (page > 0) {
						page--;
					}
				} else {
					try {
						String code = ob.getString("code");
						if ("1".equals(code)) {
							// Restaurants are read only from page 0. With 2 sellers and 3 foods,
							// resultList becomes [null, s1, s2, null, f1, f2, f3] and positionList
							// becomes [0, 3].
							if (page == 0) {
								JSONArray sellerArray = ob.getJSONArray("seller");
								if(sellerArray.length() > 0){
									positionList.add(0);
									resultList.add(null);
									haveDataShopping = true;
								}else{
									haveDataShopping = false;
								}
								for (int i = 0; i < sellerArray.length(); i++) {
									JSONObject obb = sellerArray.getJSONObject(i);
									Map<String, String> map = Utils.createMapFromJsonObject(obb);// 餐厅
									map.put("isDishes", "false");
									resultList.add(map);
								}
							}
							
							// Dishes are read from every page, so later pages only append dish
							// rows after the existing ones.
							JSONArray dishesArray = ob.getJSONArray("food");
							if (page == 0) {
								if(dishesArray.length() > 0){
									positionList.add(resultList.size());
									resultList.add(null);
									haveDataDishes = true;
								}else{
									haveDataDishes = false;
								}
							}
							for (int i = 0; i < dishesArray.length(); i++) {
								JSONObject obb = dishesArray.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(obb);// 菜品
								map.put("isDishes", "true");
								resultList.add(map);
							}

							// An empty dish array marks the end. With nothing listed, the no-data
							// view is shown. Otherwise an "all data shown" toast appears and
							// isLoad is cleared to stop paging. This also happens on page 0 when
							// only restaurants came back.
							if (dishesArray.length() <= 0) {
								if (resultList.size() <= 0) {
									aq.id(R.id.sg_act_search_nodata).visibility(View.VISIBLE);
								} else {
									aq.id(R.id.sg_act_search_nodata).visibility(View.GONE);
									toast("以上是所有数据");
									isLoad = false;
								}
							}else{
								aq.id(R.id.sg_act_search_nodata).visibility(View.GONE);
							}
							adapter.notifyDataSetChanged();
						} else {
							// A code other than "1" is handled like the end of data, except that
							// the server's msg is shown when the list is empty.
							if (resultList.size() <= 0) {
								aq.id(R.id.sg_act_search_nodata).visibility(View.VISIBLE);
								toast(ob.getString("msg"));
							} else {
								aq.id(R.id.sg_act_search_nodata).visibility(View.GONE);
								toast("以上是所有数据");
								isLoad = false;
							}
						}
					} catch (Exception e) {
						// A parse error leaves isLoad true, so the next scroll to the end retries
						// with the next page number.
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sg_back:
			finish();
			break;
		case R.id.sg_search_botton:
			// An empty keyword is rejected before any state is reset, so the current results stay
			// on screen.
			keys = aq.id(R.id.sg_search_edt).getText().toString();
			if (keys.length() <= 0) {
				toast("请输入关键字在进行搜索");
				break;
			}
			page = 0;
			this.resultList.clear();
			positionList.clear();
			// Both flags are cleared along with the lists, so headers from the old search cannot
			// be titled by stale state.
			haveDataDishes = false;
			haveDataShopping = false;
			adapter.notifyDataSetChanged();
			showLoadLayout(View.VISIBLE);
			collapseSoftInputMethod();
			getData();
			break;
		default:
			break;
		}
	}

	AlphaAnimation alphaAnimation;

	/**
	 * Fades the loading layout in (alpha 0 to 1) or out (1 to 0) over 500 ms. setFillAfter keeps
	 * the final alpha after the animation ends, and the visibility is set at the same time the
	 * animation starts.
	 */
	private void showLoadLayout(int show) {
		if (show == View.VISIBLE) {
			alphaAnimation = new AlphaAnimation(0, 1);
		} else {
			alphaAnimation = new AlphaAnimation(1, 0);
		}
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setDuration(500);
		aq.id(R.id.show_layout).animate(alphaAnimation).visibility(show);
	}

	private boolean isShowLoadLayout() {
		// isShown is true only when the view and all its ancestors are visible, so the hide call
		// in getData is skipped when the layout is already gone.
		return aq.id(R.id.show_layout).getView().isShown();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T fv(int resId) {
		// The unchecked cast lets callers assign the result to any View subtype; a wrong type
		// fails with ClassCastException at the assignment.
		return (T) this.findViewById(resId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T fv(View v, int resId) {
		return (T) v.findViewById(resId);
	}

	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 适配器
	 */
	private class SearchAdapter extends BaseAdapter {
		@Override
		public int getItemViewType(int position) {
			// Header positions get type 0 and everything else type 1; getViewTypeCount of 2 makes
			// ListView recycle only views of the same type, so a holder always matches its layout.
			return positionList.contains(position) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's map; rows are read directly from
			// resultList instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			int type = getItemViewType(position);
			MyHolder holder;
			if (v == null) {
				holder = new MyHolder();
				switch (type) {
				case 0:
					v = getLayoutInflater().inflate(
							R.layout.sg_item_search_title, null);
					holder.layout = fv(v, R.id.search_title_layout);
					holder.titleView = fv(v, R.id.search_title);
					break;
				case 1:
					v = getLayoutInflater().inflate(
							R.layout.sg_item_search_item, null);
					holder.titleView = fv(v, R.id.search_shopname);
					holder.sendPriceView = fv(v, R.id.search_sendprice);
					holder.statusView = fv(v, R.id.search_bussinessstatus);
					holder.isFuView = fv(v, R.id.search_item_fu);
					holder.unitView = fv(v, R.id.search_dishesunit);
					holder.layout = fv(v, R.id.search_item_layout);
					break;
				}
				v.setTag(holder);
			} else
				holder = (MyHolder) v.getTag();

			String companyname;
			switch (type) {
			case 0:
				// When both sections exist, positionList.get(1) is the dish header index: with
				// positionList [0, 3], position 3 is titled 菜品 and position 0 餐厅. With one
				// section, that section's flag picks the title.
				String title = "餐厅";
				if(haveDataShopping && haveDataDishes){
					if (position == positionList.get(1)) {
						title = "菜品";
					} else {
						title = "餐厅";
					}
				}else{
					if(haveDataShopping && !haveDataDishes){
						title = "餐厅";
					}else if(!haveDataShopping && haveDataDishes){
						title = "菜品";
					}
				}
				holder.titleView.setText(title);
				break;
			case 1:
				companyname = resultList.get(position).get("companyname");
				if ("true".equals(resultList.get(position).get("isDishes"))) {
					String dishesName = resultList.get(position).get("title");
					String prices = resultList.get(position).get("prices");
					String prePrece = resultList.get(position).get("pre_price");
					String unit;
					// A pre_price of "0" shows prices; otherwise the smaller of the two parsed
					// values is shown, e.g. prices 12 and pre_price 9.5 show ￥9.5.
					if ("0".equals(prePrece)) {
						unit = prices;
					} else {
						float price1 = Float.parseFloat(resultList
								.get(position).get("prices"));
						float price2 = Float.parseFloat(resultList
								.get(position).get("pre_price"));
						if (price1 < price2) {
							unit = prices;
						} else {
							unit = prePrece;
						}
					}
					holder.titleView.setText(dishesName);
					holder.sendPriceView.setText(companyname);
					holder.statusView.setVisibility(View.GONE);
					holder.isFuView.setVisibility(View.GONE);
					holder.unitView.setVisibility(View.VISIBLE);
					holder.unitView.setText("￥" + unit);
				} else {
					holder.titleView.setText(companyname);
					String catId = resultList.get(position).get("catid");
					String status = resultList.get(position).get("business");
					String prices = resultList.get(position).get("prices");
					String sendPrice = resultList.get(position).get("sendprice");
					holder.sendPriceView.setText(prices + "元起送 | " + sendPrice
							+ "元配送费");
					// The status label is shown only when business equals the literal checked
					// here.
					if ("休息中".equals(status)) {
						holder.statusView.setVisibility(View.VISIBLE);
					} else {
						holder.statusView.setVisibility(View.GONE);
					}
					// INVISIBLE rather than GONE keeps the label's space, so restaurant rows keep
					// the same layout whether or not catid is "2".
					if ("2".equals(catId)) {
						holder.isFuView.setVisibility(View.VISIBLE);
					} else {
						holder.isFuView.setVisibility(View.INVISIBLE);
					}
					holder.unitView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

			// The listener is replaced on every bind, so the captured position matches the row
			// currently shown. Header layouts carry search_title_layout and are ignored. For
			// restaurants, id is sent empty; for dishes, id and pid come from the row.
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.search_title_layout:
						break;
					default:
						Intent intent = new Intent(ActSearchByName.this,
								ActMenu.class);
						intent.putExtra("userid",
								resultList.get(position).get("userid"));
						String id = "";
						if ("true".equals(resultList.get(position).get(
								"isDishes"))) {
							id = resultList.get(position).get("id");
							intent.putExtra("pid", resultList.get(position)
									.get("pid"));
						}
						intent.putExtra("id", id);
						intent.putExtra("from", "1");
						startActivity(intent);
						break;
					}
				}
			});

			return v;
		}

	}

	/**
	 * Header rows fill only layout and titleView; the other fields stay null for them and are used
	 * only for result rows.
	 */
	public static class MyHolder {
		public LinearLayout layout;
		public TextView titleView;
		public TextView sendPriceView;
		public TextView statusView;
		public TextView unitView;
		public TextView isFuView;
	}
	
	/**
	 * 收起键盘
	 */
	public void collapseSoftInputMethod() {  
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        if (imm.isActive()) {
            // A keyboard that the user opened explicitly is not hidden.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
        }  
    } 
}
