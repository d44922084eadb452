/*
 * Lists the current user's payment records. onCreateView inflates the layout, and
 * onActivityCreated then runs init. init finds the list, builds the image options, sends one
 * request and attaches the adapter. When the request answers, its callback turns each JSON record
 * into a string map in data and refreshes the adapter. The adapter's getView reads those maps by
 * position to fill each row's text and load its image.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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
 * 餐币消费移动
 * 
 */
@SuppressLint("InflateParams")
public class FragmeConsumption extends TempFragment {

	private ListView             listView;
	/**
	 * Shared by every row's image load in getView, so it is built once in init rather than per
	 * row.
	 */
	private DisplayImageOptions  options;
	/**
	 * The request callback needs this reference to refresh the list, so init assigns it before the
	 * answer is expected.
	 */
	private ConsumptionAdapter   adapter;

	/**
	 * Holds one map per server record and is filled only by the request callback. Each answer
	 * replaces the rows, so a view made again, whose init asks again, doesn't list them twice.
	 */
	private List<Map<String, String>> data=new ArrayList<Map<String,String>>();  
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init runs here, after onCreateView has set containerView, because init looks up the list
		// inside that view.
		super.onActivityCreated(savedInstanceState);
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
		// Rows with no image address show ic_empty, rows still loading show ic_stub, and failed
		// loads show ic_error. Images are downsampled, decoded as RGB_565 and kept in the disk
		// cache.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnLoading(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_error)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).delayBeforeLoading(100).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
				.build();
		// The callback reads adapter, so this depends on the request answering only after the next
		// two lines have run.
		getData();
		adapter = new ConsumptionAdapter();
		listView.setAdapter(adapter);
	}

	private void  getData(){
		
		// type=payments selects the payment records. The user id is joined onto the query string
		// as it stands.
		String url = Const.URL_SUFFIX_INDEX + "&c=user&f=balance_payments&userid=" + sg.id + "&type=payments";
		// A loading dialog shows while the request runs, and the JSON answer arrives in the
		// callback below.
		aq.progress(Utils.createLoadingDialog(getAct())).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject ob, AjaxStatus status) {
				// A null object means the request or its parsing failed, so the list keeps
				// whatever rows it had.
				if (ob == null) {
					toast("获取数据失败");
				} else {
					try {
						String code = ob.getString("code");
						// Only code "1" counts as success. For example, a result array of 3
						// objects leaves data with 3 maps and getCount returning 3.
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
							// Any other code shows the server's msg text and leaves the rows
							// unchanged.
							toast(ob.getString("msg"));
						}
					} catch (Exception e) {
						// A missing key or a record that is not an object ends up here. Maps added
						// before the failure stay in data without a refresh.
						e.printStackTrace();
						
					}
				}
			}
		});
	}
	
	/**
	 * Maps row positions straight onto data, which only the request callback changes.
	 */
	private class ConsumptionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the record map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			
			// A recycled row is reused, and only a missing one is inflated.
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.sg_item_history_recharge, null);
			}
			
			TextView MethodView=ViewHolder.get(convertView, R.id.history_rechargemethod);
			TextView dateView=ViewHolder.get(convertView, R.id.history_rechargdate);
			TextView moneyView=ViewHolder.get(convertView, R.id.history_rechargemoney);
			TextView statusView=ViewHolder.get(convertView, R.id.history_rechargissucess);
			ImageView imgView=ViewHolder.get(convertView, R.id.history_rechargemethod_img);
			
			// Keys missing from a record give null, which the TextView shows as empty text.
			MethodView.setText(data.get(position).get("payment_companyname"));
			dateView.setText(data.get(position).get("addtime"));
			moneyView.setText(data.get(position).get("price"));
			statusView.setText(data.get(position).get("state"));
			// The image address is URL_SEPARATOR followed by the record's pictrue value.
			ImageLoader.getInstance().displayImage(Const.URL_SEPARATOR+data.get(position).get("pictrue"),imgView, options);
			return convertView;
		}
		
	}
	
}
