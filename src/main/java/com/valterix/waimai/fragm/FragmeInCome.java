/*
 * Lists the current user's incoming records. It works like the outgoing list but asks with type=1
 * and prefixes amounts with a plus sign. onActivityCreated calls init, which finds the list,
 * starts the request and attaches the adapter. The request callback replaces data with one map per
 * record and refreshes the list, and getView reads those maps by row position.
 */
package com.valterix.waimai.fragm;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempFragment;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钱包收入
 * 
 */
@SuppressLint("InflateParams")
public class FragmeInCome  extends TempFragment{

	private ListView             listView;
	private DisplayImageOptions  options;
	/**
	 * The request callback calls notifyDataSetChanged through this field.
	 */
	private IncomeAdapter   adapter;

	/**
	 * Holds one map per record and is filled only by the request callback. Each answer replaces
	 * the rows, so a view made again, whose init asks again, doesn't list them twice.
	 */
	private List<Map<String, String>> data=new ArrayList<Map<String,String>>();
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Calling init here means onCreateView has already set the containerView that init
		// searches.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.sg_fragm_recharge, null);
		return containerView;
	}


	@Override
	protected void init() {
		listView = fv(containerView, R.id.history_rechargelist);
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnLoading(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_error)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).delayBeforeLoading(100).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
				.build();
		// The callback touches adapter, so this relies on the request answering after the next two
		// lines have run.
		getData();
		adapter = new IncomeAdapter();
		listView.setAdapter(adapter);
	}
	
	private void  getData(){
		
		// type=1 asks for this list. The user id fills %s, and pagenum 10000 on page 0 fetches up
		// to 10000 records at once.
		String url = String.format(Const.URL_SUFFIX_INDEX + "&c=mall&f=record_hb&type=1&userid=%s&page=0&pagenum=10000", sg.id);
		// A loading dialog shows until the request finishes.
		aq.progress(Utils.createLoadingDialog(getAct())).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject ob, AjaxStatus status) {
				// A null object means the request failed. A toast is shown and no rows change.
				if (ob == null) {
					toast("获取数据失败");
				} else {
					try {
						String code = ob.getString("code");
						// Only code "1" replaces the rows. An empty result array leaves the list
						// empty.
						if ("1".equals(code)) {
							JSONArray array = ob.getJSONArray("result");
							data.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obb = array.getJSONObject(i);
								Map<String, String> map=Utils.createMapFromJsonObject(obb);
								data.add(map);
							}
							adapter.notifyDataSetChanged();
						}else {
							// For other codes the server's own msg text is shown.
							toast(ob.getString("msg"));
						}
					} catch (Exception e) {
						// Parse failures are logged only. Maps already added stay in data without
						// a refresh.
						e.printStackTrace();
						
					}
				}
			}
		});
	}
	
	private class IncomeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Zero until the first successful answer fills data.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row position rather than its map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			
			// A reused row keeps its views, and only a missing row is inflated.
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.sg_item_myhongbao_income, null);
			}
			TextView whereView=ViewHolder.get(convertView, R.id.income_where);
			TextView dateView=ViewHolder.get(convertView, R.id.income_date);
			TextView moneyView=ViewHolder.get(convertView, R.id.income_money);
			
			whereView.setText(data.get(position).get("record"));
			dateView.setText(data.get(position).get("datatime"));
			// A plus sign goes before the price, so price "8" shows as "+ 8".
			moneyView.setText("+ "+data.get(position).get("price"));
			
			return convertView;
		}
		
	}

}
