/*
 * Shows one shop's detail page. It reads the shop id from the launching Intent, binds the views,
 * then requests the shop details and its comments from the server. The callback fills the header,
 * rating, hours, fees and address. It shows or hides the pay badge, the announcement area and the
 * collection button, then inflates one row per comment into commentLayout. Tapping the
 * announcement swaps its short and full layouts and resizes the header image to match. The
 * collection button sends a collect request and restyles itself on success. isOpen is the state
 * shared by onClick and changeNewsLayoutHeight.
 */
package com.valterix.waimai.act;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ActShoppingDetail extends TempBaseActivity implements
		View.OnClickListener {


	private TextView bussinerNameTextView;
	private RatingBar ratingBar;
	private LinearLayout isPayLayout;
	private TextView bussinessTimeTextView;
	private TextView commentNumTextView;
	private TextView addressTextView;
	private TextView distributionCostsTextView;

	// 商家评论的layout
	private LinearLayout commentLayout;
	private LinearLayout newsMoreLayout;
	/**
	 * Shop id from the Intent extra "value". The details URL sends it as userid, the collect URL
	 * sends it as cid, and it is passed on to the comment list page.
	 */
	private String userId = "";

	private RelativeLayout layout1;

	/**
	 * True while the short announcement layout is showing. changeNewsLayoutHeight reads it before
	 * onClick flips it.
	 */
	private boolean isOpen = true;

	private LinearLayout newsLayout;
	private ImageView imgHeadView;

	/**
	 * Filled only by the details callback and read only by addView. getData runs once from
	 * initControl, so the list is loaded once.
	 */
	private List<Map<String, String>> commentList = new ArrayList<Map<String, String>>();
	/**
	 * Kept as a field because an empty value hides both announcement layouts. The text views
	 * prefix it with a label.
	 */
	private String announcement = "";


	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_shoppingdetail);

		initControl();
	}

	private void initControl() {
		title("商家详情");

		// Intent.getExtras() returns null when no extras were passed, so the caller must supply
		// the "value" extra.
		userId = getIntent().getExtras().getString("value");
		
		 commentLayout = fv(R.id.detail_comment);
		 bussinerNameTextView = fv(R.id.detail_title);
		 ratingBar = fv(R.id.detail_rating);
		 isPayLayout = fv(R.id.detail_pay);
		 bussinessTimeTextView = fv(R.id.detail_businesstime);
		 commentNumTextView = fv(R.id.detail_commentnum);
		 addressTextView = fv(R.id.detail_address);
		 distributionCostsTextView = fv(R.id.detail_distributioncosts);
		 newsLayout = fv(R.id.detail_news_layout);
		 newsMoreLayout = fv(R.id.detail_news_layout_more);
		 layout1 = fv(R.id.detail_layout1);
		 imgHeadView = fv(R.id.detail_imgheight);

		 // All these clickable views are routed to onClick, which switches on the view id.
		 newsMoreLayout.setOnClickListener(this);
		 aq.id(R.id.detail_news).clicked(this);
		 aq.id(R.id.detail_news2).clicked(this);
		 aq.id(R.id.sg_collection).clicked(this);
		 aq.id(R.id.detail_morecomment_layout).clicked(this);

		// Called after the views are bound, because the callback writes into them.
		getData();

	}

	private void getData() {
		String url = Const.URL_SUFFIX_INDEX + "&c=company&f=details&userid="
				+ userId + "&member_userid=" + sg.id;
		// The loading dialog stays up during the request. The AQuery callback runs on the main
		// thread, so it can touch views directly.
		aq.progress(Utils.createLoadingDialog(this)).ajax(url,
				JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob,
							AjaxStatus status) {
						// A null result means the request or JSON parsing failed. Nothing is bound
						// and the main layout stays as inflated.
						if (ob == null) {
							toast("获取数据失败");
						} else {
							// A missing key makes getString throw, and a bad number makes
							// parseFloat throw. Either way the catch shows the failure toast and
							// skips the call that reveals detail_mainlayout.
							try {
								JSONObject obb = ob.getJSONObject("result");
								String catid = obb.getString("catid");
								String title = obb.getString("companyname");
								String rating = obb.getString("star1");
								announcement = obb.getString("announcement");
								String sendprice = obb.getString("sendprice");
								String prices = obb.getString("prices");
								String morning1 = obb.getString("morning1");
								String morning2 = obb.getString("morning2");
								String afternoon1 = obb.getString("afternoon1");
								String afternoon2 = obb.getString("afternoon2");
								String comment_num = obb
										.getString("comment_num");
								String address = obb.getString("address");
								String collection = obb.getString("collection");// 收藏

								// Only a catid of exactly "2" shows the pay badge.
								if ("2".equals(catid)) {
									isPayLayout.setVisibility(View.VISIBLE);

								} else {
									isPayLayout.setVisibility(View.GONE);

								}
								// There is no else branch, so with a non-empty announcement both
								// layouts keep their inflated visibility.
								if ("".equals(announcement)) {
									newsLayout.setVisibility(View.GONE);
									newsMoreLayout.setVisibility(View.GONE);
								}

								TextView v = (TextView) aq.id(R.id.sg_collection)
										.getView();
								// "0" shows the plain button and "1" shows the starred style. Any
								// other value hides the button.
								int visible = View.VISIBLE;
								if ("0".equals(collection)) {
									visible = View.VISIBLE;
								} else if ("1".equals(collection)) {
									visible = View.VISIBLE;
									changeTextViewStyle(v);
								} else {
									visible = View.GONE;
								}
								aq.id(R.id.sg_collection).visibility(visible);

								bussinerNameTextView.setText(title);
								// For example, "4.5" gives four and a half stars.
								ratingBar.setRating(Float.parseFloat(rating));
								aq.id(R.id.detail_news).text("温馨提示："+ announcement);
								aq.id(R.id.detail_news2).text("温馨提示："+ announcement);

								commentNumTextView.setText("共 " + comment_num
										+ " 条");
								// Morning "9" to "14" and afternoon "17" to "21" give "营业时间：9点
								// -14点", three tabs, then "17点 -21点".
								bussinessTimeTextView.setText("营业时间：" + morning1
										+ "点 -" + morning2 + "点" + "\t\t\t"
										+ afternoon1 + "点 -" + afternoon2 + "点");
								// With sendprice "3" and prices "20" this reads "配送费用：3元 (20元起送)".
								distributionCostsTextView.setText("配送费用："
										+ sendprice + "元 (" + prices + "元起送"
										+ ")");
								addressTextView.setText("餐厅地址：" + address);

								// The comment array sits at the top level of the response, not
								// under "result".
								JSONArray array = ob.getJSONArray("comment");
								for (int i = 0; i < array.length(); i++) {
									JSONObject obbb = array.getJSONObject(i);
									Map<String, String> map = Utils
											.createMapFromJsonObject(obbb);
									commentList.add(map);
								}

								// Rows are built only after every comment parsed. An exception
								// inside addView is caught by the same catch below.
								addView();

								aq.id(R.id.detail_mainlayout).visibility(
										View.VISIBLE);

							} catch (Exception e) {

								e.printStackTrace();
								toast("获取数据失败");
							}
						}

					}
				});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_news:
		case R.id.detail_news2:
		case R.id.detail_news_layout_more:
			// Both branches call changeNewsLayoutHeight before flipping isOpen, so it always sees
			// the state from before the click. Each click therefore toggles between expanded and
			// collapsed.
			if (isOpen) {
				changeNewsLayoutHeight();
				isOpen = false;
			} else {
				changeNewsLayoutHeight();
				isOpen = true;
			}
			break;
		case R.id.detail_morecomment_layout:
			skipPage(ActCommentList.class, userId);
			break;
		case R.id.sg_collection:
			collection();
			break;

		default:
			break;
		}
	}

	private void changeNewsLayoutHeight() {
		// Expanding shows the full layout2 and hides the short one. It then sizes the header image
		// to layout1's new height.
		if (isOpen) {
			aq.id(R.id.detail_news_layout2).visible();
			aq.id(R.id.detail_news_layout).gone();
			// The height is read in a short delayed post. This lets the visibility swap be laid
			// out first; reading it immediately would return the height from before the swap.
			layout1.postDelayed(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,layout1.getHeight());
					imgHeadView.setLayoutParams(paramsImg);
					imgHeadView.postInvalidate();
					aq.id(R.id.deteail_arrow).image(getResources().getDrawable(R.drawable.arrow_up));
				}
			}, 10);

		} else {
			aq.id(R.id.detail_news_layout).visible();
			aq.id(R.id.detail_news_layout2).gone();
			// Collapsing restores the fixed height from Utils.getDip(this, 130). It needs no delay
			// because the height does not depend on layout1.
			RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,Utils.getDip(this, 130));
			imgHeadView.setLayoutParams(paramsImg);
			imgHeadView.postInvalidate();
			aq.id(R.id.deteail_arrow).image(getResources().getDrawable(R.drawable.arrow_down));
		}
		layout1.postInvalidate();
	}


	private void addView() {
		for (int i = 0; i < commentList.size(); i++) {
			// Each comment inflates a fresh row with no parent. The row is attached by addView at
			// the end of the loop.
			View v = getLayoutInflater().inflate(R.layout.sg_item_detail, null);
			TextView nameView = fv(v, R.id.detail_comment_name);
			TextView dateView = fv(v, R.id.detail_comment_date);
			TextView commentView = fv(v, R.id.detail_comment_cont);
			RatingBar ratingView = fv(v, R.id.comment_rating);
			RelativeLayout bussierCommentLayout = fv(v,R.id.detail_busercomment_layout);
			TextView bussierCommentView = fv(v,R.id.detail_bussinercomment);

			nameView.setText(commentList.get(i).get("username"));
			dateView.setText(commentList.get(i).get("inputtime"));
			commentView.setText(commentList.get(i).get("content"));
			// star1 must be a numeric string. Null or text throws out to the details callback's
			// catch.
			ratingView.setRating(Float.parseFloat(commentList.get(i).get("star1")));
			// An empty "son" hides the shop-reply row. Otherwise the reply is shown with its
			// label.
			if("".equals(commentList.get(i).get("son"))){
				bussierCommentLayout.setVisibility(View.GONE);
			}else{
				bussierCommentLayout.setVisibility(View.VISIBLE);
				bussierCommentView.setText("餐厅回复:"+commentList.get(i).get("son"));
			}
			commentLayout.addView(v);

		}

	}

	private void collection() {
		// No request is sent when no shop id was passed in.
		if (!"".equals(userId)) {
			// The order here is the reverse of the details URL: userid is the member id sg.id, and
			// cid is the shop id.
			String url = Const.URL_SUFFIX_INDEX
					+ String.format(
							"&c=company&f=collection&userid=%s&cid=%s", sg.id,
							userId);
			aq.progress(Utils.createLoadingDialog(this)).ajax(url,JSONObject.class, new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							if (object == null) {
								toast_net_error();
							} else {
								try {
									String code = object.getString("code");
									String msg = object.getString("msg");
									toast(msg);
									// Only code "1" restyles the button. Other codes only show the
									// server message, and a JSONException is only logged.
									if ("1".equals(code)) {
										TextView v = (TextView) aq
												.id(R.id.sg_collection)
												.getView();
										changeTextViewStyle(v);
									}
								} catch (JSONException e) {

									e.printStackTrace();
								}

							}

						}
					});
		}

	}

	/**
	 * Gives the collection button its collected look: a star drawable on the right and a new text
	 * colour. It is used both by the initial load and after a successful collect.
	 */
	private void changeTextViewStyle(TextView v) {
		Drawable drawable = getResources().getDrawable(
				R.drawable.sg_act_shoppingdetail_star2);
		// 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		v.setCompoundDrawables(null, null, drawable, null);
		v.setTextColor(Color.parseColor("#ffa302"));
	}
}
