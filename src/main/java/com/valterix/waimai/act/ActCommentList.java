/*
 * Lists the comments for the item whose id arrives in the "value" extra, fetched in one request
 * for page 0. Each result becomes a map in commentList that CommentAdapter renders, including the
 * restaurant's reply when present. The no-data view is shown only when a request yields nothing
 * and the list is still empty.
 */
package com.valterix.waimai.act;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActCommentList extends TempBaseActivity {

	private ListView listView;
	private CommentAdapter adapter;
	private List<Map<String, String>> commentList = new ArrayList<Map<String, String>>();
	private String userId = "";
	private int page = 0;
	/**
	 * Sent as pagenum on the single request; page stays 0 because nothing here advances it.
	 */
	private int pageNum = 100000;

	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_commentlist);
		initControl();

	}

	private void initControl() {
		title("评价");
		userId = getIntent().getExtras().getString("value");
		listView = fv(R.id.comment_listview);
		getData();
		adapter = new CommentAdapter();
		listView.setAdapter(adapter);
	}

	private void getData() {
		String url = Const.URL_SUFFIX_INDEX + "&c=company&f=comment_list&userid=" + userId + "&page=" + page + "&pagenum=" + pageNum;
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast("获取数据失败");

				} else {
					try {
						String code = object.getString("code");
						if ("1".equals(code)) {
							JSONArray array = object.getJSONArray("result");
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObj = array.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(jsonObj);
								commentList.add(map);
							}
							// The no-data view is touched only for an empty result: hidden if
							// earlier rows exist, shown otherwise; a non-empty result leaves it as
							// it was.
							if (array.length() <= 0) {
								if (commentList.size() > 0) {
									toast("以上是所有评论");
									aq.id(R.id.sg_act_commentlist_nodata).visibility(View.GONE);
								} else {
									aq.id(R.id.sg_act_commentlist_nodata).visibility(View.VISIBLE);
								}
							}

							adapter.notifyDataSetChanged();

						} else {
							// A non-"1" code with rows already loaded is treated as the end of the
							// list; with no rows the server message is shown along with the
							// no-data view.
							if (commentList.size() > 0) {
								toast("以上是所有评论");
								aq.id(R.id.sg_act_commentlist_nodata).visibility(View.GONE);
							} else {
								toast(object.getString("msg"));
								aq.id(R.id.sg_act_commentlist_nodata).visibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// Inflated only when no recycled row is given; every field below is rebound for the
			// current position.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.sg_item_detail, null);
			}
			TextView nameView = fv(v, R.id.detail_comment_name);
			TextView dateView = fv(v, R.id.detail_comment_date);
			TextView commentView = fv(v, R.id.detail_comment_cont);
			RatingBar ratingView = fv(v, R.id.comment_rating);
			RelativeLayout bussierCommentLayout = fv(v, R.id.detail_busercomment_layout);

			TextView bussierCommentView = fv(v, R.id.detail_bussinercomment);

			nameView.setText(commentList.get(position).get("username"));
			dateView.setText(commentList.get(position).get("inputtime"));
			commentView.setText(commentList.get(position).get("content"));
			// star1 is parsed as is, so a value that is not a number throws here.
			ratingView.setRating(Float.parseFloat(commentList.get(position).get("star1")));

			final String son = commentList.get(position).get("son");

			// An empty "son" hides the reply block; otherwise its text is shown after the "餐厅回复:"
			// prefix.
			if ("".equals(son)) {
				bussierCommentLayout.setVisibility(View.GONE);
			} else {
				bussierCommentLayout.setVisibility(View.VISIBLE);
				bussierCommentView.setText("餐厅回复:" + son);
			}
			return v;
		}
	}
}
