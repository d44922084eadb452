/*
 * Runs a shop's menu screen. One server request fills the shop header, the category list, the
 * activity list, the comments and a first set of dishes, and later requests swap in the dishes of
 * a chosen category. Three adapters read shared lists: categories, the dishes on show, and the
 * cart, whose rows are added as the very map objects of the dish rows they came from. The add and
 * minus handlers on dish rows, the detail panel and the cart move a dish's chosen count and its
 * stock left in step, then call minusAndAddTotalMethod and changeGoPayTextView to keep the item
 * count, money total and checkout button current. View animations collapse the notice area while
 * the dish list scrolls, slide the cart and detail panels in and out, and fly a ball to the cart
 * icon on each add from a dish row or the detail panel.
 */
package com.valterix.waimai.act;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.makeramen.RoundedImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.custom.SuportSlideListView;
import com.valterix.waimai.custom.SuportSlideListView.onHiddenListener;
import com.valterix.waimai.custom.SuportSlideListView.onShowListener;
import com.valterix.waimai.custom.ViewHolder;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.ImagesLookUtil;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜单页
 * 
 */
@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class ActMenu extends TempBaseActivity implements OnClickListener {

	// Dish list. Its hide and show callbacks, set in initControl, collapse and restore layout3
	// while layout4 grows and shrinks.
	private SuportSlideListView dishesListView;
	private ListView menuListView;
	private ListView shoppingCarListView;
	// Close control of the notice bar. Its click runs hiddenNews, but only while no other layout
	// animation is running.
	private LinearLayout closeNews;

	/** 刚开始的累加的菜肴数目 */
	private int dishesNumTotal = 0;
	/** 一共要的金额 */
	private String dishesMoneyTotal = "0";

	/** 合计价格 */
	private TextView dishesMoneyTotalView;
	/** 公告内容 */
	private TextView newsTextView;

	/** 配送时间 */
	private TextView totalTimeTextView;

	// Count and minus control of the single detail panel. They are shared by every dish, so each
	// opening of the panel rewrites them, and so does each cart change for the dish whose id is
	// detaileId.
	private TextView detailNumView;
	private View DetailMinusView;

	/** 订单评分 */
	private RatingBar ratingBar;

	/** 店家的LOGO */
	private RoundedImageView imageView;

	/** 立即结算 */
	private TextView goPayTextView;

	/** 底部布局 */
	private LinearLayout bottomLayout;

	/** 评论按钮 */
	private LinearLayout commentBotton;

	/** 电话 */
	private TextView playPhoneView;

	/** 活动容器 */
	private LinearLayout actContainer;

	/** 菜谱活动、评论容器 */
	private LinearLayout dishesACTContainer, dishesCommentContainer,
			dishesCommentTitleContainer;

	/** 菜肴详情 */
	private LinearLayout dishesDetailContainer;

	private Dialog dishesDialog;

	// Hidden when the cart panel has finished sliding in, and shown again when it has slid out, in
	// the animation end callbacks.
	private LinearLayout bottomLeftContainer;

	private LinearLayout clearCarContainer;

	// Closed-cart bar. Its click opens the cart panel, and it is disabled while dishesNumTotal is
	// zero, so the panel only opens once something is in the cart.
	private FrameLayout car1Container;
	// Badges showing dishesNumTotal, one on the closed bar and one in the cart panel. Both are
	// hidden whenever the total drops to zero.
	private TextView carNumView;
	private TextView shoppingCarNumView;
	/** 购物车 */
	private LinearLayout shoppingcarContainer;
	/** 大类型布局 */
	private LinearLayout layout1, layout2, layout3, layout4;

	// Image options shared by the shop logo, the dish thumbnails and the detail header image. They
	// set stub, empty and error drawables and cache on disk and in memory.
	private DisplayImageOptions options;

	// Each adapter reads one shared list directly, so any code that changes a list must call
	// notifyDataSetChanged on its adapter before the view shows the change.
	private MenuAdapter menuAdapter;
	private DishesAdapter dishesAdapter;
	private CarAdapter carAdapter;

	/** 记录Y */
	private int downY = -1;
	private int upY = -1;

	/** 是否隐藏 */
	private boolean isHidden = false;
	/** 一段动画是否结束 */
	private boolean isAnimationComplete = true;

	// Made visible only after the first load has parsed. It also hosts the short-lived ball and +1
	// views of the add animations, which are removed when their animations end.
	private FrameLayout mMenuCont;

	/** 备注 */
	private String taste = "";
	// Shop id from the launch extras. It is sent as the userid parameter of the menu, dishes and
	// collection requests.
	private String userId = "";
	// Minimum order amount as a decimal string. changeGoPayTextView parses it with both Float and
	// BigDecimal, so it must be numeric once a count changes.
	private String sendUpPrice = "";
	// Delivery fee, copied into every dish row under sendprice.
	private String distributionCosts = "";
	private String payType = "";
	private String phone = "";
	/** 商家状态:true-营业中;false-休息中 */
	private boolean isBussness = false;
	/** 商家支持类型,true-支持在线下单;false-仅支持电话订餐 */
	private boolean paymet = false;
	// Logo URL, or null when the shop has none. It is also handed to the image viewer when the
	// logo is tapped.
	private String shoppingImgUrl = "";
	/** 判断是否从哪个页面跳过来 */
	private String from = "";
	/** 小辽方 */
	private String xlf_shop = "";
	/** 第4个layout移动的时候 */
	private boolean isLayout4Open = false;

	/** 评分 */
	private float ratingNum;

	/** 是否从搜索页面过来 */
	private boolean isFrom;
	/** 如果从搜索页面过来，那就要获取当前id */
	private String id = "";

	/** 判断搜索来的id是否为空 */
	private boolean isIdNull;
	/** 详情页获取当前商品id */
	private String detaileId;

	/** 商品url地址 */
	private String imgUrl = "";
	/** 一级跳过来时于此分类id */
	private String pid = "";

	/** 左侧目录列表 */
	private List<Map<String, String>> menuLsit = new ArrayList<Map<String, String>>();
	/** 已经选择的物品列表 */
	private List<Map<String, String>> haveChosedLsit = new ArrayList<Map<String, String>>();
	/** 菜肴列表 */
	private List<Map<String, String>> dishesLsit = new ArrayList<Map<String, String>>();
	/** 活动数组 */
	private List<Map<String, Object>> actList = new ArrayList<Map<String, Object>>();
	/** 评论数组 */
	private List<Map<String, String>> commentList = new ArrayList<Map<String, String>>();
	/** 颜色值数组 */
	private int colors[] = new int[] { Color.parseColor("#6EBE2F"),
			Color.parseColor("#FF3716"), Color.parseColor("#CD1203"),
			Color.parseColor("#FF8F1B") };

	// Sets the layout first, because initControl looks up every view from it.
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_menu);
		initControl();
	}

	private void initControl() {
		// getExtras returns null when the intent carries no extras, and the next line would then
		// throw, so callers must always pass a bundle.
		Bundle getbundle = getIntent().getExtras();
		userId = getbundle.getString("userid");
		from = getbundle.getString("from");
		// A from value of "1" marks a launch from search. In that case id names the dish to pin at
		// the top, and an empty id falls back to the default dish list.
		isFrom = "1".equals(from);
		if (isFrom) {
			id = getbundle.getString("id");
			isIdNull = "".equals(id);
			if (!isIdNull) {
				// pid is the category to load and to highlight. MenuAdapter clears it once it has
				// matched a row.
				pid = getbundle.getString("pid");
			}
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
				.cacheOnDisk(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		mMenuCont = fv(R.id.menu_cont);
		menuListView = fv(R.id.menu_listmenu);
		dishesListView = fv(R.id.menu_listdishes);
		shoppingCarListView = fv(R.id.shopping_listview);
		closeNews = fv(R.id.menu_news_cancle);
		dishesMoneyTotalView = fv(R.id.menu_moneytotal);
		newsTextView = fv(R.id.menu_news);
		totalTimeTextView = fv(R.id.menu_speed);
		detailNumView = fv(R.id.dishesdetail_num);
		DetailMinusView = fv(R.id.dishesdetail_minus);
		ratingBar = fv(R.id.menu_rating);
		imageView = fv(R.id.menu_foodimg);
		goPayTextView = fv(R.id.menu_submit);
		bottomLayout = fv(R.id.menu_bottom);
		commentBotton = fv(R.id.menu_comment_botton);
		playPhoneView = fv(R.id.menu_palyphone_botton);
		actContainer = fv(R.id.menu_act_load_container);
		dishesACTContainer = fv(R.id.dishesdetail_actcontainer);
		dishesDetailContainer = fv(R.id.menu_dishesdetailcontainer);
		dishesCommentContainer = fv(R.id.dishesdetail_commentcontainer);
		dishesCommentTitleContainer = fv(R.id.dishesdetail_commenttitlecontainer);
		bottomLeftContainer = fv(R.id.menu_button_left_container);
		clearCarContainer = fv(R.id.menu_shoppingdeletecontainer);
		car1Container = fv(R.id.menu_car1);
		shoppingcarContainer = fv(R.id.menu_shoppingcarcontainer);

		// Starts disabled because the cart is empty. minusAndAddTotalMethod enables it once
		// dishesNumTotal is above zero.
		car1Container.setEnabled(false);
		car1Container.setOnClickListener(this);
		aq.id(R.id.shopping_car1).clicked(this);
		clearCarContainer.setOnClickListener(this);
		shoppingcarContainer.setOnClickListener(this);
		dishesDetailContainer.setOnClickListener(this);
		carNumView = fv(R.id.menu_foodnum_car);
		shoppingCarNumView = fv(R.id.shopping_car);

		layout1 = fv(R.id.menu_layout1);
		layout2 = fv(R.id.menu_layout2);
		layout3 = fv(R.id.menu_layout3);
		layout4 = fv(R.id.menu_layout4);

		aq.id(R.id.sg_search).visibility(View.GONE);
		aq.id(R.id.sg_detail).visibility(View.VISIBLE).clicked(this);
		aq.id(R.id.menu_collection_botton).clicked(this);
		aq.id(R.id.sg_back).clicked(this);

		// 第四个listview滑动的时候隐藏公告和预定
		dishesListView.setonHiddenListener(new onHiddenListener() {

			@Override
			public void setHidden() {
				// Collapses only when no other animation runs, the list reaches the bottom bar or
				// is already open, and the notice area is not yet hidden. layout4 then grows by
				// layout3's height.
				boolean isOK = measureLayou4AndBottom();
				if (isAnimationComplete && isOK && !isHidden) {
					hidden(layout4, layout3);
				}
			}
		});

		// 第四个listview返回时，显示公告和预定
		dishesListView.setonShowListener(new onShowListener() {

			@Override
			public void setShow() {
				// Restores layout3 only when no animation runs and the area is currently hidden.
				// isLayout4Open makes the measure check pass here while layout4 is still expanded.
				boolean isOK = measureLayou4AndBottom();
				if (isAnimationComplete && isOK && isHidden) {
					show(layout4, layout3);
				}
			}
		});
		closeNews.setOnClickListener(this);
		goPayTextView.setOnClickListener(this);
		commentBotton.setOnClickListener(this);
		playPhoneView.setOnClickListener(this);
		imageView.setOnClickListener(this);

		aq.id(R.id.menu_act_container).clicked(this);
		aq.id(R.id.menu_act_container_load).clicked(this);
		menuAdapter = new MenuAdapter();
		dishesAdapter = new DishesAdapter();
		carAdapter = new CarAdapter();

		// The request is asynchronous, so the adapters set next start out with empty lists and are
		// refreshed from its callback.
		getData();

		menuListView.setAdapter(menuAdapter);
		dishesListView.setAdapter(dishesAdapter);
		shoppingCarListView.setAdapter(carAdapter);

	}

	/** 获取数据 */
	private void getData() {
		// The shop id is appended to the query string, and the whole shop page comes back in the
		// result object.
		String url = Const.URL_SUFFIX_INDEX + "&c=company&f=show_v4&userid=" + userId;
		System.out.println(url);
		
		// A loading dialog runs alongside the request. A null result only shows a toast and leaves
		// mMenuCont not made visible.
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob, AjaxStatus status) {
						if (ob == null) {
							toast("获取数据失败");
						} else {
							try {
								// A missing key or a bad number anywhere below jumps to the catch
								// and stops the rest of the parse. Lists already filled keep their
								// rows, and the container is not shown.
								JSONObject obb = ob.getJSONObject("result");
								Map<String, String> mapInformation = Utils.createMapFromJsonObject(obb);

								if (!"".equals(mapInformation.get("announcement"))) {// 判断公告是否为空，如果为空则隐藏公告栏和关闭按钮
									newsTextView.setText(mapInformation.get("announcement"));
								} else {
									layout1.setVisibility(View.GONE);
									aq.id(R.id.menu_news_cancle).visibility(View.GONE);
								}
								// star1 must parse as a float. A null or non-numeric value throws
								// here and ends the load.
								ratingNum = Float.parseFloat(mapInformation.get("star1"));
								totalTimeTextView.setText(mapInformation.get("totime") + "小时");
								// 订单评分
								ratingBar.setRating(ratingNum);
								distributionCosts = mapInformation.get("sendprice");
								payType = mapInformation.get("catid");
								phone = mapInformation.get("phone");
								sendUpPrice = mapInformation.get("prices");
								xlf_shop = mapInformation.get("xlf_money");
								taste = mapInformation.get("taste");// 获取备注
								title(mapInformation.get("companyname"));// 获取商家名
								// Only the exact string "0" shows the ready text. Any other
								// minimum, for example "20", shows the full amount as the sum
								// still missing, because the cart starts empty.
								String goPayText = ("0".equals(sendUpPrice)) ? "选好了" : "差"
										+ sendUpPrice + "起送";// 判断商家起送价
								goPayTextView.setText(goPayText);
								String statu = mapInformation.get("business");// 商家状态
								String catId = mapInformation.get("catid");// 商家支持类型

								if ("休息中".equals(statu)) {
									isBussness = false;
								} else {
									isBussness = true;
								}

								// Only catid "2" or "49" sets paymet. With any other value every
								// add press from a dish row or the detail panel shows the
								// phone-order prompt instead.
								if ("2".equals(catId) || "49".equals(catId)) {
									paymet = true;
								} else {
									paymet = false;
								}

								shoppingImgUrl = null;
								// An empty or missing logo passes null, and the image loader then
								// shows the empty-URI drawable set in options.
								if (TextUtils.isEmpty(mapInformation.get("logo"))) {
									shoppingImgUrl = null;
								} else {
									shoppingImgUrl = Const.URL_SEPARATOR + mapInformation.get("logo");
								}
								// 错误loading页加载数据失败显示的图片
								ImageLoader.getInstance().displayImage(shoppingImgUrl,
										imageView, options);

								JSONArray menuArray = obb.getJSONArray("row_menu");
								for (int i = 0; i < menuArray.length(); i++) {
									Map<String, String> map = Utils
											.createMapFromJsonObject(menuArray
													.getJSONObject(i));
									menuLsit.add(map);
								}
								JSONArray actArray = obb.getJSONArray("huodong");// 活动数组
								for (int i = 0; i < actArray.length(); i++) {
									JSONObject obbb = actArray.getJSONObject(i);
									Map<String, Object> map = Utils
											.createMapFromJsonObject(obbb);
									// fine, when present, is stored again as its toString form, so
									// later readers get text whatever JSON type it had.
									if (!obbb.isNull("fine")) {
										map.put("fine", map.get("fine")
												.toString());
									}
									actList.add(map);
								}

								// Default dishes from moren are used unless the screen came from
								// search with a non-empty id. In that case the dishes of category
								// pid are fetched instead.
								if (!isFrom || isIdNull) {
									JSONArray dishesArray = obb
											.getJSONArray("moren");
									// 第一次进菜单显示的菜单
									for (int i = 0; i < dishesArray.length(); i++) {
										Map<String, String> map = Utils
												.createMapFromJsonObject(
														dishesArray
																.getJSONObject(i));
										// Every dish row needs dishes_num and ischose, because the
										// adapters parse dishes_num and compare ischose with no
										// null check. dishes_number, the stock left, comes from
										// the server and must be an integer.
										map.put("dishes_num", "0");
										map.put("ischose", "false");
										map.put("sendprice", distributionCosts);
										dishesLsit.add(map);
									}
								} else {
									getDishesData(pid);
								}

								// The header strip shows only the first activity. hd_type 1, 3 or
								// 5, 2 or 4, and 6 map to three one-character labels, and any
								// other type is shown as it is.
								if (actList.size() > 0) {
									aq.id(R.id.menu_act_container).visibility(View.VISIBLE);
									dishesACTContainer.setVisibility(View.VISIBLE);
									String actionType = actList.get(0).get("hd_type")
											.toString();
									if ("1".equals(actionType)
											|| "3".equals(actionType)
											|| "5".equals(actionType)) {
										actionType = "减";
									} else if ("2".equals(actionType)
											|| "4".equals(actionType)) {
										actionType = "赠";
									} else if ("6".equals(actionType)) {
										actionType = "限";
									}
									aq.id(R.id.menu_acttype).text(actionType);
									aq.id(R.id.menu_beformtimebuy).text(
											actList.get(0).get("content").toString());
									// Fills the expandable activity list that opens when the
									// header strip is tapped.
									loadActData(actContainer);
								}

								JSONArray commentArray = obb.getJSONArray("comment");
								for (int i = 0; i < commentArray.length(); i++) {
									Map<String, String> map = Utils
											.createMapFromJsonObject(commentArray
													.getJSONObject(i));
									commentList.add(map);
								}
								if (commentList.size() > 0) {
									addCommentView();
								}
								// Both adapters are refreshed only after every list is filled, so
								// the first bind already sees counts, stock and categories.
								menuAdapter.notifyDataSetChanged();
								dishesAdapter.notifyDataSetChanged();
								mMenuCont.setVisibility(View.VISIBLE);

								// 把数据加载完
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	/** 获取菜肴信息 */
	private void getDishesData(String catId) {
		// Requests one category's dishes for this shop, with catId as the catid parameter.
		String url = Const.URL_SUFFIX_INDEX
				+ "&c=menu&f=menu_one&userid="
				+ userId + "&catid=" + catId;
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject ob, AjaxStatus status) {
						if (ob == null) {
							toast("获取数据失败");
						} else {
							try {
								String code = ob.getString("code");
								// Only code "1" replaces the list. Any other code toasts msg and
								// keeps the current dishes, although the adapter is still
								// refreshed.
								if ("1".equals(code)) {
									// Rebuilt rows start at count 0. DishesAdapter.getView copies
									// counts back from cart rows with the same id.
									dishesLsit.clear();
									Map<String, String> map;
									JSONArray array = ob.getJSONArray("result");
									for (int i = 0; i < array.length(); i++) {
										JSONObject obb = array.getJSONObject(i);
										map = Utils.createMapFromJsonObject(obb);
										map.put("dishes_num", "0");
										map.put("ischose", "false");
										map.put("sendprice", distributionCosts);
										// Each row keeps the category it was loaded from.
										map.put("catid", catId);

										// From search, the row whose id matches goes to index 0.
										// For example, ids 7, 9 and 12 with a search id of 12 come
										// out as 12, 7, 9.
										if (isFrom) {
											if (id.equals(map.get("id"))) {
												dishesLsit.add(0, map);
											} else {
												dishesLsit.add(map);
											}
										} else {
											dishesLsit.add(map);
										}
									}
								} else {
									toast(ob.get("msg"));
								}
								dishesAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

	}

	/** 添加评论 */
	private void addCommentView() {
		// Old comment views are removed first, so a second call does not duplicate them.
		dishesCommentContainer.removeAllViews();
		for (int i = 0; i < commentList.size(); i++) {
			View v = getLayoutInflater()
					.inflate(R.layout.sg_item_detail, null);
			TextView nameView = fv(v, R.id.detail_comment_name);
			TextView dateView = fv(v, R.id.detail_comment_date);
			TextView commentView = fv(v, R.id.detail_comment_cont);
			RatingBar ratingView = fv(v, R.id.comment_rating);

			RelativeLayout bussierCommentLayout = fv(v,
					R.id.detail_busercomment_layout);
			TextView bussierCommentView = fv(v, R.id.detail_bussinercomment);
			nameView.setText(commentList.get(i).get("username"));
			dateView.setText(commentList.get(i).get("inputtime"));
			commentView.setText(commentList.get(i).get("content"));
			// star1 of every comment must be numeric, or the parse throws.
			ratingView.setRating(Float.parseFloat(commentList.get(i).get("star1")));
			// An empty son hides the reply block. Otherwise the reply is shown with a fixed
			// prefix.
			if ("".equals(commentList.get(i).get("son"))) {
				bussierCommentLayout.setVisibility(View.GONE);
			} else {
				bussierCommentLayout.setVisibility(View.VISIBLE);
				bussierCommentView.setText("餐厅回复:" + commentList.get(i).get("son"));
			}

			dishesCommentContainer.addView(v);
		}
	}

	/** 加载活动 */
	private void loadActData(LinearLayout container) {
		// Clears the container before refilling it. It is called for the header list once and for
		// the detail panel each time it opens, so rows never pile up.
		container.removeAllViews();
		for (int i = 0; i < actList.size(); i++) {
			View v1 = getLayoutInflater().inflate(R.layout.sg_item_nearby_act,
					null);
			TextView beformTimeView = ViewHolder.get(v1,
					R.id.home_beformtimebuy);
			TextView actTypeView = ViewHolder.get(v1, R.id.home_acttype);
			// Same hd_type to label mapping as the header strip in getData.
			String actionType = actList.get(i).get("hd_type").toString();

			if ("1".equals(actionType) || "3".equals(actionType)
					|| "5".equals(actionType)) {
				actionType = "减";
			} else if ("2".equals(actionType) || "4".equals(actionType)) {
				actionType = "赠";
			} else if ("6".equals(actionType)) {
				actionType = "限";
			}

			beformTimeView.setText(actList.get(i).get("content").toString());
			actTypeView.setText(actionType);
			container.addView(v1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_news_cancle:
			// Ignored while another layout animation runs, because hiddenNews resizes layout2 and
			// layout4 from their current heights.
			if (isAnimationComplete) {
				hiddenNews(v);
			}
			break;
		case R.id.menu_comment_botton:
			skipPage(ActCommentList.class, userId);
			break;
		case R.id.menu_collection_botton:
			collection();
			break;
		case R.id.menu_foodimg:
			ImagesLookUtil look = new ImagesLookUtil(this);
			look.loadImage(this, imageView, new String[] { shoppingImgUrl }, "");
			break;
		case R.id.menu_palyphone_botton:
			final PromptAlert alert = new PromptAlert(this);
			alert.setTitle("拨打电话联系商家");
			alert.setContDrawableLeft(R.drawable.sg_green_phone);
			alert.setContent(phone);
			alert.setBtnLeftText("立即拨打");
			alert.setOnBtnLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					skipPage(phone);
					alert.dismiss();
				}
			});
			alert.show();
			break;
		// Tapping the header strip opens the full activity list, and tapping that list closes it
		// again.
		case R.id.menu_act_container:
			aq.id(R.id.menu_act_container_load).visibility(View.VISIBLE);
			break;
		case R.id.menu_act_container_load:
			aq.id(R.id.menu_act_container_load).visibility(View.GONE);
			break;
		case R.id.menu_submit:
			Bundle bundle = new Bundle();
			// The cart rows and the activities are passed as they stand. dishesMoneyTotal is the
			// running total kept by minusAndAddTotalMethod.
			bundle.putSerializable("data", (Serializable) haveChosedLsit);
			bundle.putSerializable("actdata", (Serializable) actList);
			bundle.putString("paytype", payType);
			bundle.putString("totalMoney", dishesMoneyTotal);
			bundle.putString("taste", taste);
			Class<? extends android.app.Activity> toClass = ActOrderCheck.class;
			// An xlf_shop value of "1" picks the other checkout screen. Any other value, including
			// null, keeps ActOrderCheck.
			if ("1".equals(xlf_shop)) {
				toClass = ActOrderCheckOfXLF.class;
			}
			skipPage(toClass, bundle);
			break;
		case R.id.shopping_car1:
		case R.id.menu_shoppingcarcontainer:
			// The cart close control and the panel background both slide the cart away.
			hiddenAnimation(shoppingcarContainer);
			break;
		case R.id.menu_shoppingdeletecontainer:
			clearCar();
			break;
		case R.id.menu_car1:
			// The cart adapter is refreshed before the panel appears, so its rows show counts
			// changed from the dish list.
			carAdapter.notifyDataSetChanged();
			car1Container.setVisibility(View.GONE);
			shoppingcarContainer.setVisibility(View.VISIBLE);
			showAnimation(shoppingcarContainer);
			break;
		case R.id.sg_back:
			// Closes the cart first, then the detail panel, and finishes only when neither is
			// shown. This is the same order as onBackPressed.
			if (shoppingcarContainer.isShown()) {
				hiddenAnimation(shoppingcarContainer);
				shoppingcarContainer.setVisibility(View.GONE);
			} else if (dishesDetailContainer.isShown()) {
				hiddenAnimation(dishesDetailContainer);
				dishesDetailContainer.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		case R.id.sg_detail:
			skipPage(ActShoppingDetail.class, userId);
			break;
		default:
			break;
		}
	}

	/** 清空购物车 */
	private void clearCar() {
		// Cart rows are matched to the dishes now shown by id, so rows from a category that is not
		// loaded find no match.
		for (int i = 0; i < haveChosedLsit.size(); i++) {
			String id1 = haveChosedLsit.get(i).get("id");
			for (int j = 0; j < dishesLsit.size(); j++) {
				String id2 = dishesLsit.get(j).get("id");
				// Each dish found in the cart gets its cart count added back to its stock, also
				// when the whole stock went into the cart: 3 left with 2 in the cart gives 5, 0 left
				// with 2 gives 2. Negative stock is left as it is.
				if (id1.equals(id2)) {
					int dishesHNumber = Integer.parseInt(haveChosedLsit.get(i).get(
							"dishes_number"));
					int dishesNumber = Integer.parseInt(dishesLsit.get(j).get(
							"dishes_num"));
					if (dishesHNumber >= 0) {
						dishesLsit.get(j).put("dishes_number",
								"" + (dishesHNumber + dishesNumber));
					}
				}
			}
		}
		// The counts are reset after every cart row has given its count back.
		for (int j = 0; j < dishesLsit.size(); j++) {
			dishesLsit.get(j).put("dishes_num", "0");
			dishesLsit.get(j).put("ischose", "false");
		}
		// After the counts are reset the cart is emptied and the total is forced to "0". With
		// total "0", changeGoPayTextView shows either the missing minimum or a disabled ready
		// button.
		haveChosedLsit.clear();
		dishesNumTotal = 0;
		dishesMoneyTotal = "0";
		changeGoPayTextView();
		dishesMoneyTotalView.setText("购物车是空的");
		dishesMoneyTotalView.setTextColor(Color.parseColor("#C5C5C5"));
		setDishesNumTotalView();
		aq.id(R.id.menu_car2).image(R.drawable.sg_orderfrom_ic_car);
		carNumView.setVisibility(View.GONE);
		car1Container.setEnabled(false);
		carAdapter.notifyDataSetChanged();
		dishesAdapter.notifyDataSetChanged();
		// The cart panel slides away, and when it ends the dish adapter rebinds the rows.
		hiddenAnimation(shoppingcarContainer);
	}

	/**
	 * 判断第四个listview的底部是否到达底部布局，或第四个layout已经展开
	 */
	private boolean measureLayou4AndBottom() {
		// The window y of the list's top plus its height gives its bottom edge. For example, top
		// 300 and height 900 reach 1200, which passes against a bottom bar at 1150. While layout4
		// is open the check always passes.
		int[] layout4Coordinate = new int[2];
		dishesListView.getLocationInWindow(layout4Coordinate);
		int[] bottomLayoutCoordinate = new int[2];
		bottomLayout.getLocationInWindow(bottomLayoutCoordinate);

		boolean isOK = (layout4Coordinate[1] + dishesListView.getHeight()) >= bottomLayoutCoordinate[1]
				|| isLayout4Open;
		return isOK;
	}

	/** 关闭公告栏 */
	private void hiddenNews(View v) {
		// Blocks the scroll-driven collapse and further close clicks until the slide ends.
		isAnimationComplete = false;
		LinearLayout.LayoutParams params1, params2;
		// GONE does not change getHeight until the next layout pass, so layout2 and layout4 each
		// grow by the notice height. For example, a 60 px notice and a 200 px layout2 give 260.
		layout1.setVisibility(View.GONE);
		v.setVisibility(View.GONE);
		params1 = (LayoutParams) layout2.getLayoutParams();
		params1.height = layout2.getHeight() + layout1.getHeight();
		layout2.setLayoutParams(params1);
		layout2.invalidate();
		params2 = (LayoutParams) layout4.getLayoutParams();
		params2.height = layout4.getHeight() + layout1.getHeight();
		layout4.setLayoutParams(params2);
		layout4.invalidate();

		alphaAnimation(layout1, 1, 0);

		// layout2 starts pushed down by the notice height and slides up to 0, so it moves into the
		// space the notice left.
		ObjectAnimator animator = ObjectAnimator.ofFloat(layout2, "translationY",
				layout1.getHeight(), 0f);
		animator.setDuration(500);
		animator.start();
		animator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				isAnimationComplete = true;
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
	}

	/** 隐藏公告和预订控件 */
	private void hidden(final View fromView, final View toView) {

		// isLayout4Open is set before the slide, so the measure check passes when the show
		// callback fires later.
		isAnimationComplete = false;
		isLayout4Open = true;
		// Heights are read before layout3 is hidden, and they size layout4 and the slide distance.
		int toViewHeight = toView.getHeight();
		int fromViewHeight = fromView.getHeight();

		toView.setVisibility(View.GONE);
		alphaAnimation(toView, 1, 0);

		// Gives layout4 its own height plus layout3's. For example, 500 and 120 give 620.
		setHiddenLayoutParams(fromView, fromViewHeight, toViewHeight);

		// layout4 starts pushed down by layout3's height and slides up to 0 to fill the gap.
		ObjectAnimator animator = ObjectAnimator.ofFloat(fromView, "translationY",
				toViewHeight, 0f);
		animator.setDuration(500);
		animator.start();
		animator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {

				// isHidden turns true only when the slide ends, so a show request during the slide
				// is ignored.
				isHidden = true;
				isAnimationComplete = true;
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
	}

	/** 显示公告和预订控件 */
	private void show(final View fromView, final View toView) {
		isAnimationComplete = false;
		isLayout4Open = false;
		// layout3 is made visible before its height is read for the slide distance.
		toView.setVisibility(View.VISIBLE);
		int toViewHeight = toView.getHeight();
		int fromViewHeight = fromView.getHeight();

		alphaAnimation(toView, 0, 1);

		// Mirrors hidden: layout4 starts raised by layout3's height and settles at 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(fromView, "translationY",
				-toViewHeight, 0f);
		animator.setDuration(500);
		animator.start();
		animator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// layout4 shrinks back only when the slide ends. For example, 620 minus 120 gives
				// 500.
				setShowLayoutParams(fromView, fromViewHeight, toViewHeight);

				isHidden = false;
				isAnimationComplete = true;
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});

	}

	/**
	 * 渐变动画
	 * 
	 * @param v
	 * @param fromAlpha
	 *            起始透明度
	 * @param toAlpha
	 *            结束透明度
	 */
	private void alphaAnimation(View v, float fromAlpha, float toAlpha) {
		// fillAfter keeps the final alpha, so a 1 to 0 fade leaves the view transparent after it
		// ends.
		AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
		alpha.setDuration(500);
		alpha.setFillAfter(true);
		v.startAnimation(alpha);
	}

	/**
	 * 计算第四个layout的高度
	 * 
	 * @param from
	 *            原高度
	 * @param to
	 *            增加的高度
	 */
	private void setHiddenLayoutParams(View v, int from, int to) {

		// A fresh LinearLayout params object replaces the old one, so only the width and the new
		// height apply afterwards.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, from
				+ to);
		v.setLayoutParams(params);
		v.postInvalidate();
	}

	private void setShowLayoutParams(View v, int from, int to) {

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, from
				- to);
		v.setLayoutParams(params);
		v.postInvalidate();
	}

	// Scroll listener whose callbacks take no action for any scroll state.
	class LvScrollEvent implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_TOUCH_SCROLL:

				break;
			case SCROLL_STATE_FLING:
			case SCROLL_STATE_IDLE:
				break;
			}
		}

	}

	private class MenuAdapter extends BaseAdapter {

		/**
		 * Position of the highlighted category. It starts at 0, so the first category is
		 * highlighted unless pid matches another one.
		 */
		private int index = 0;

		@Override
		public int getCount() {
			return menuLsit.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position, not the row map, and every adapter here does the same.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup arg2) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.sg_item_menu, null);
			}
			TextView nameView = fv(v, R.id.menu_menuname);
			nameView.setText(menuLsit.get(position).get("catname"));

			// A row whose catid equals pid becomes the highlighted one. Clearing pid stops later
			// rebinds from pulling the highlight back after the user picks another category.
			if (pid.equals(menuLsit.get(position).get("catid"))) {
				index = position;
				pid = "";
			}

			changeMenuItemStyle(index, position, nameView);

			nameView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Highlights the tapped row, rebinds the list and loads that category's
					// dishes.
					index = position;
					notifyDataSetChanged();
					getDishesData(menuLsit.get(position).get("catid"));
				}

			});

			return v;
		}

		/** 切换菜单背景 */
		private void changeMenuItemStyle(int index, final int position,
				TextView nameView) {
			int textColor;
			int textBGColor;
			// The selected row uses the dish-list background, and the others use the menu
			// background.
			if (index == position) {// 选中
				textColor = getResources().getColor(R.color.head_color);
				textBGColor = getResources().getColor(R.color.menu_disheslist_bg);
			} else {
				textColor = getResources().getColor(R.color.menu_title_color);
				textBGColor = getResources().getColor(
						R.color.menu_menutitle_color_bg);
			}
			nameView.setTextColor(textColor);
			nameView.setBackgroundColor(textBGColor);
		}
	}

	private class DishesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dishesLsit.size();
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.sg_item_menu_dishes, null);
			}
			TextView nameView = fv(convertView, R.id.dishes_name);
			final TextView unitView = fv(convertView, R.id.dishes_unit);
			LinearLayout layout = fv(convertView,
					R.id.dishes_onlynum_container);
			TextView oldPriceView = fv(convertView,
					R.id.dishes_unit_old);
			TextView priceNameView = fv(convertView,
					R.id.dishes_unit_name);
			ImageView temaiImageView = fv(convertView,
					R.id.menu_istemai);
			FrameLayout dishesImgContainer = fv(convertView,
					R.id.dishes_img_container);
			final LinearLayout container = fv(convertView,
					R.id.dishes_container);
			final View addView = ViewHolder.get(convertView, R.id.dishes_add);
			final TextView onlyNumView = fv(convertView,
					R.id.dishes_onlynum);
			TextView limitNumView = fv(convertView, R.id.dishes_limit);

			final TextView dishes_num = ViewHolder.get(convertView,
					R.id.dishes_num);
			final View minusView = ViewHolder.get(convertView, R.id.dishes_minus);
			final RoundedImageView imgView = fv(convertView,
					R.id.dishes_img);
			LinearLayout IsFromSearchLayout = fv(convertView,
					R.id.menu_isfromsearch);
			// Each bind reads everything from dishesLsit at this position, so the row always
			// reflects the current map.
			final String currentName = dishesLsit.get(position).get("title");
			final String currentId = dishesLsit.get(position).get("id");
			final String isTemai = dishesLsit.get(position).get("tm_state");
			
			// tm_state "1" shows the special-sale badge.
			if("1".equals(isTemai)) {//判断是否特卖
				temaiImageView.setVisibility(View.VISIBLE);
			} else {
				temaiImageView.setVisibility(View.GONE);
			}
			
			final String unit = dishesLsit.get(position).get("prices");
			String oldPrice = dishesLsit.get(position).get("pre_price");
			oldPriceView.setText("原价:" + oldPrice + "元/份");
			// A pre_price of "0" hides the old price and its label.
			oldPriceView.setVisibility(("0".equals(oldPrice)) ? View.GONE : View.VISIBLE);
			priceNameView.setVisibility(("0".equals(oldPrice)) ? View.GONE : View.VISIBLE);
			
			unitView.setText("￥ " + unit + " 元");

			nameView.setText(currentName);

			// imgUrl is a shared field rewritten on every bind. rowImgUrl keeps this row's value,
			// so the click handler opens the right picture.
			imgUrl = null;
			if (TextUtils.isEmpty(dishesLsit.get(position).get("thumb"))) {
				imgUrl = null;
			} else {
				imgUrl = Const.URL_SEPARATOR
						+ dishesLsit.get(position).get("thumb");
			}
			final String rowImgUrl = imgUrl;

			// 错误loading页加载数据失败显示的图片
			ImageLoader.getInstance().displayImage(imgUrl, imgView, options);
			// The thumbnail is hidden without a URL. The image area stays visible for special-sale
			// rows even then.
			if (TextUtils.isEmpty(imgUrl)) {
				imgView.setVisibility(View.GONE);
			} else {
				imgView.setVisibility(View.VISIBLE);
			}
			
			if(TextUtils.isEmpty(imgUrl) && !"1".equals(isTemai)) {
				dishesImgContainer.setVisibility(View.GONE);
			} else {
				dishesImgContainer.setVisibility(View.VISIBLE);
			}

			imgView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The viewer prefers hd_pictrue and falls back to the row's thumbnail URL. The
					// row's content text is passed along.
					String hd_pictrue = dishesLsit.get(position).get("hd_pictrue");
					String finalImgUrl;
					if (TextUtils.isEmpty(hd_pictrue)) {
						finalImgUrl = rowImgUrl;
					} else {
						finalImgUrl = Const.URL_SEPARATOR + hd_pictrue;
					}
					ImagesLookUtil look = new ImagesLookUtil(ActMenu.this);
					look.loadImage(ActMenu.this, imgView,
							new String[] { finalImgUrl }, dishesLsit.get(
									position).get("content"));

				}
			});

			// 把已经选择的item加载出来
			for (int i = 0; i < haveChosedLsit.size(); i++) {
				String haveChoseId = haveChosedLsit.get(i).get("id");
				if (haveChoseId.equals(currentId)) {
					dishesLsit.get(position).put("dishes_num",
							haveChosedLsit.get(i).get("dishes_num"));
					dishesLsit.get(position).put("dishes_number",
							haveChosedLsit.get(i).get("dishes_number"));
					dishesLsit.get(position).put("ischose", "true");
				}
			}

			int currentDishesNum = Integer.parseInt(dishesLsit.get(position)
					.get("dishes_num"));
			if (currentDishesNum > 0) {
				minusView.setVisibility(View.VISIBLE);
				dishes_num.setVisibility(View.VISIBLE);
			} else {
				minusView.setVisibility(View.GONE);
				dishes_num.setVisibility(View.GONE);
			}

			dishes_num.setText("" + currentDishesNum);
			// From search, the searched dish gets a translucent grey overlay.
			if (isFrom) {
				if (id.equals(dishesLsit.get(position).get("id"))) {
					IsFromSearchLayout.setVisibility(View.VISIBLE);
					IsFromSearchLayout.setBackgroundColor(Color
							.parseColor("#90cccccc"));
				} else {
					IsFromSearchLayout.setVisibility(View.GONE);
				}
			} else {
				IsFromSearchLayout.setVisibility(View.GONE);
			}

			// A negative stock hides the label and keeps adding enabled. Zero shows the sold-out
			// text and disables adding. A positive stock shows the count left, for example 3.
			int onlyNum = Integer.parseInt(dishesLsit.get(position).get(
					"dishes_number"));
			if (onlyNum < 0) {
				onlyNumView.setVisibility(View.GONE);
				setEnable(addView, container, true);
			} else if (onlyNum == 0) {
				changeOnlyConainerStatus(onlyNumView, View.VISIBLE, "已售罄",
						getResources().getColor(R.color.head_color));
				setEnable(addView, container, false);
			} else {
				changeOnlyConainerStatus(onlyNumView, View.VISIBLE, "还剩" + onlyNum
						+ "份", getResources().getColor(R.color.head_color));
				setEnable(addView, container, true);
			}

			// xlxs "1" turns on a per-person limit taken from eachs. eachs is parsed for every row
			// below, so it must be numeric even when no limit applies.
			String limitType = dishesLsit.get(position).get("xlxs");
			final String limitNum = dishesLsit.get(position).get("eachs");
			String limitStr = "";
			int visible;
			if ("1".equals(limitType)) {
				limitStr = "每人限量 " + limitNum + " 份";
				visible = View.VISIBLE;
			} else {
				visible = View.GONE;
			}
			limitNumView.setVisibility(visible);
			limitNumView.setText(limitStr);

			int addNum = Integer.parseInt(dishesLsit.get(position).get("dishes_num"));
			int limitNumber = Integer.parseInt(limitNum);
			// Adding is disabled once the count reaches the limit. For example, with a limit of 2
			// and 2 chosen, the add control turns off.
			if ("1".equals(limitType) && addNum >= limitNumber) {
				setEnable(addView, container, false);
			}

			final String unitFinal = unit;
			final int limitNumberFinal = limitNumber;
			
			// A new listener is made on each bind, carrying this row's views and values.
			addView.setOnClickListener(new onclickLisetner(position, dishes_num,
					minusView, unitFinal, addView, onlyNumView, limitType,
					limitNum));
			
			// Tapping the row body opens the detail panel for this dish.
			container.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dishesDetailLayout(dishesLsit.get(position), position,
							unitFinal, container, onlyNumView, limitType,
							limitNumberFinal + "");
				}
			});

			minusView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					minusDeshes(position, onlyNumView, addView, container,
							dishes_num, unitFinal, minusView);
				}
			});
			return convertView;
		}

		/** 详情 */
		private void dishesDetailLayout(Map<String, String> params,
				final int position, final String unitFinal,
				final LinearLayout container, final TextView onlyNumView,
				final String limitType, final String limitNumber) {
			// The panel views belong to the activity, so every dish opened reuses and rewrites
			// them.
			dishesDetailContainer.setVisibility(View.VISIBLE);
			showAnimation(dishesDetailContainer);
			TextView dishesNameView = fv(R.id.dishesdetail_name);
			TextView couponsView = fv(R.id.dishesdetail_couponsunit);
			ImageView headerView = fv(R.id.dishesdetail_headerimg);

			TextView introductionView = fv(R.id.dishesdetail_introduction);

			final View addView = fv(R.id.dishesdetail_add);

			final View underlineView = fv(R.id.underline);
			final TextView oldView = fv(R.id.dishesdetail_oldunit);

			// detaileId lets the cart handlers update this panel's count when the same dish
			// changes there.
			detaileId = params.get("id");
			String imgUrl;
			// Prefers hd_pictrue, then thumb, and passes null when both are empty.
			if (TextUtils.isEmpty(dishesLsit.get(position).get("hd_pictrue"))) {
				if (TextUtils.isEmpty(dishesLsit.get(position).get("thumb"))) {
					imgUrl = null;
				} else {
					imgUrl = Const.URL_SEPARATOR
							+ dishesLsit.get(position).get("thumb");
				}
			} else {
				imgUrl = Const.URL_SEPARATOR
						+ dishesLsit.get(position).get("hd_pictrue");
			}

			// 错误loading页加载数据失败显示的图片
			ImageLoader.getInstance().displayImage(imgUrl, headerView, options);

			ViewTreeObserver vto2 = oldView.getViewTreeObserver();
			// A one-shot layout listener: once the old price has a width, the underline gets that
			// width and 1 dp of height, centred over the text. It removes itself, so it runs once
			// per opening.
			vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					oldView.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							oldView.getWidth(), Utils.getDip(ActMenu.this, 1));
					params.gravity = Gravity.CENTER;
					underlineView.setLayoutParams(params);
				}
			});

			int currentDishesNum = Integer.parseInt(dishesLsit.get(position)
					.get("dishes_num"));
			if (currentDishesNum > 0) {
				DetailMinusView.setVisibility(View.VISIBLE);
				detailNumView.setVisibility(View.VISIBLE);

			} else {
				DetailMinusView.setVisibility(View.GONE);
				detailNumView.setVisibility(View.GONE);
			}

			String price_str;
			// With a pre_price of "0" only the plain price shows. Otherwise a promotional prefix
			// is added and the old price is struck through.
			if ("0".equals(params.get("pre_price"))) {
				oldView.setVisibility(View.GONE);
				underlineView.setVisibility(View.GONE);
				price_str = params.get("prices") + "元/份";
			} else {
				oldView.setVisibility(View.VISIBLE);
				underlineView.setVisibility(View.VISIBLE);
				price_str = "劲爆价：￥" + params.get("prices") + "元/份";
			}

			String introduction = params.get("content");
			// Empty content shows a placeholder text.
			introduction = "".equals(introduction) ? "暂无简介" : introduction;

			introductionView.setText(introduction);

			dishesNameView.setText(params.get("title"));
			couponsView.setText(price_str);

			oldView.setText("￥" + params.get("pre_price") + "元/份");
			detailNumView.setText(params.get("dishes_num"));

			// The panel's add button reuses the row handler with the panel's count and minus
			// views. The row's stock label is still passed, so it updates from here too.
			addView.setOnClickListener(new onclickLisetner(position, detailNumView,
					DetailMinusView, unitFinal, addView, onlyNumView, limitType,
					limitNumber));

			DetailMinusView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					minusDeshes(position, onlyNumView, addView, container,
							detailNumView, unitFinal, DetailMinusView);
				}
			});

			// The panel's activity list is rebuilt on each opening.
			loadActData(dishesACTContainer);
		}

		/**
		 * Only the add control changes state. The row container stays clickable, so the detail
		 * panel still opens for sold-out dishes.
		 */
		private void setEnable(View addView, LinearLayout container, boolean isClick) {
			addView.setEnabled(isClick);
		}

		/** 修改物品内容 */
		private void changeOnlyConainerStatus(final TextView onlyNumView,
				int visibility, String onlyNumStr, int msgColors) {
			onlyNumView.setVisibility(visibility);
			onlyNumView.setText(onlyNumStr);
			onlyNumView.setTextColor(msgColors);
		}

		/** 菜肴减少的方法 */
		private void minusDeshes(final int position, final TextView onlyNumView,
				final View addView, final LinearLayout container,
				final TextView dishes_num, final String unitFinal, View minusView) {
			// For example, count 2 and stock 3 become count 1 and stock 4. dishesNumTotal drops by
			// one and is clamped at 0.
			int minusNum = Integer.parseInt(dishesLsit.get(position).get(
					"dishes_num"));
			minusNum--;
			dishesNumTotal--;
			if (dishesNumTotal <= 0) {
				dishesNumTotal = 0;
			}

			int onlyNum = Integer.parseInt(dishesLsit.get(position).get(
					"dishes_number"));
			onlyNum++;
			dishesLsit.get(position).put("dishes_number", "" + onlyNum);
			onlyNumView.setText("还剩"
					+ dishesLsit.get(position).get("dishes_number") + "份");

			if (onlyNum > 0) {
				setEnable(addView, container, true);
			}

			String id1 = dishesLsit.get(position).get("id");
			for (int i = 0; i < haveChosedLsit.size(); i++) {
				String id2 = haveChosedLsit.get(i).get("id");
				// The matching cart row is removed when the count reaches 0 and otherwise gets the
				// new count and stock.
				if (id1.equals(id2)) {
					if (minusNum <= 0) {
						dishesLsit.get(position).put("ischose", "false");
						haveChosedLsit.remove(i);
					} else {
						haveChosedLsit.get(i).put("dishes_num", "" + minusNum);
						haveChosedLsit.get(i)
								.put("dishes_number", "" + onlyNum);
					}
				}
			}
			// Type 1 subtracts one unit price from the money total, then the checkout button is
			// updated.
			setDishesNumTotalView();
			minusAndAddTotalMethod(dishes_num, minusView, 1, minusNum, position,
					unitFinal);
			changeGoPayTextView();
		}
	}

	// Add handler shared by the dish rows and the detail panel. The position indexes dishesLsit,
	// and the two views passed decide which count display is updated.
	public class onclickLisetner implements OnClickListener {
		int position;
		TextView dishes_num;
		View minusView;
		String unitFinal;
		View addView;
		TextView onlyNumView;
		String limitType;
		String limitNumber;

		public onclickLisetner(int position, TextView dishes_num,
				View minusView, String unitFinal, View addView,
				TextView onlyNumView, String limitType, String limitNumber) {
			this.position = position;
			this.dishes_num = dishes_num;
			this.minusView = minusView;
			this.unitFinal = unitFinal;
			this.addView = addView;
			this.onlyNumView = onlyNumView;
			this.limitType = limitType;
			this.limitNumber = limitNumber;
		}

		@Override
		public void onClick(View v) {
			String isClose;
			int addNum = Integer.parseInt(dishesLsit.get(position).get(
					"dishes_num"));

			int onlyNum = Integer.parseInt(dishesLsit.get(position).get(
					"dishes_number"));
			// A stock of zero only toasts. A negative stock is not treated as sold out and keeps
			// decreasing with each add.
			if (onlyNum == 0) {
				toast("该商品已售罄");
			} else {
				int limitNum = Integer.parseInt(limitNumber);
				// The per-person limit is checked before the phone-only prompt. For example, limit
				// 3 with 3 chosen toasts and returns.
				if ("1".equals(limitType) && addNum >= limitNum) {
					toast("每人限购" + limitNumber + "份");
					return;
				}

				// Shops without paymet never change counts. The prompt only offers to call the
				// shop.
				if (!paymet) {
					final PromptAlert alert = new PromptAlert(ActMenu.this);
					alert.setTitle("提示");
					alert.setContent("该商家仅支持电话订餐");
					alert.setBtnLeftText("立即拨号");
					alert.show();
					alert.setOnBtnLeftClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							skipPage(phone);
							alert.dismiss();
						}
					});
				} else {
					isClose = dishesLsit.get(position).get("ischose");
					addNum++;
					dishesNumTotal++;
					onlyNum--;

					dishesLsit.get(position).put("dishes_number", "" + onlyNum);
					onlyNumView.setText("还剩"
							+ dishesLsit.get(position).get("dishes_number")
							+ "份");
					// On the first add the row's own map goes into the cart, so later edits to
					// this row reach the cart row too. Later adds update the cart row found by id.
					if ("false".equals(isClose)) {
						dishesLsit.get(position).put("ischose", "true");
						haveChosedLsit.add(dishesLsit.get(position));
					} else {
						String id1 = dishesLsit.get(position).get("id");
						for (int i = 0; i < haveChosedLsit.size(); i++) {
							String id2 = haveChosedLsit.get(i).get("id");
							if (id1.equals(id2)) {
								haveChosedLsit.get(i).put("dishes_num",
										"" + addNum);
								haveChosedLsit.get(i).put("dishes_number",
										"" + onlyNum);
							}
						}
					}
					// Type 0 adds one unit price. For example, a total of "12.5" with a unit of
					// "8" becomes "20.5".
					minusAndAddTotalMethod(dishes_num, minusView, 0, addNum,
							position, unitFinal);
					changeGoPayTextView();
					// The badges are updated when the ball lands, so the new item count appears
					// after the flight.
					runCurve(v);
				}
			}
		}

	}

	// Lists the cart rows. Its handlers work on haveChosedLsit by position and rebuild both lists
	// after every change.
	private class CarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return haveChosedLsit.size();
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
		public View getView(final int position, View v, ViewGroup arg2) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.sg_item_shoppingcar,
						null);
			}
			TextView nameView = ViewHolder.get(v,
					R.id.shoppingcar_item_name);
			TextView rowsMoneyView = ViewHolder.get(v,
					R.id.shoppingcar_item_rowsmoney);
			final TextView foodNumView = ViewHolder.get(v,
					R.id.shoppingcar_item_num);
			TextView addView = ViewHolder.get(v,
					R.id.shoppingcar_item_add);
			final TextView minusView = ViewHolder.get(v,
					R.id.shoppingcar_item_minus);
			final String unit = haveChosedLsit.get(position).get("prices");
			final String foodNum = haveChosedLsit.get(position).get("dishes_num");
			final String limitType = haveChosedLsit.get(position).get("xlxs");
			final String limitNum = haveChosedLsit.get(position).get("eachs");

			// Row money is price times count through BigDecimal. For example, "12.5" times "3"
			// gives 37.5. Both strings must be plain decimals, or BigDecimal throws.
			BigDecimal b1 = new BigDecimal(unit);
			BigDecimal b2 = new BigDecimal(foodNum);
			float rowsMoney = b1.multiply(b2).floatValue();
			nameView.setText(haveChosedLsit.get(position).get("title"));
			rowsMoneyView.setText("￥" + rowsMoney);
			foodNumView.setText(foodNum);
			addView.setOnClickListener(new onCarAddClickListener(position,
					limitType, limitNum, foodNumView, minusView, unit));
			minusView.setOnClickListener(new onCarMinusClickListener(position,
					foodNumView, minusView, unit));
			return v;
		}

		private class onCarAddClickListener implements OnClickListener {
			public int position;
			String unit;
			String limitType;
			String limitNumber;
			TextView foodNumView;
			TextView minusView;

			public onCarAddClickListener(int position, String limitType,
					String limitNumber, TextView foodNumView,
					TextView minusView, String unit) {
				this.position = position;
				this.limitType = limitType;
				this.limitNumber = limitNumber;
				this.foodNumView = foodNumView;
				this.minusView = minusView;
				this.unit = unit;
			}

			@Override
			public void onClick(View v) {

				int addNum = Integer.parseInt(haveChosedLsit.get(position).get(
						"dishes_num"));

				int onlyNum = Integer.parseInt(haveChosedLsit.get(position).get(
						"dishes_number"));

				// Same sold-out and limit checks as the dish-row add, but the cart skips the
				// phone-only check and the ball flight.
				if (onlyNum == 0) {
					toast("该商品已售罄");
				} else {
					int limitNum = Integer.parseInt(limitNumber);
					if ("1".equals(limitType) && addNum >= limitNum) {
						toast("每人限购" + limitNumber + "份");
						return;
					}

					addNum++;
					dishesNumTotal++;
					onlyNum--;

					haveChosedLsit.get(position)
							.put("dishes_num", "" + addNum);
					haveChosedLsit.get(position).put("dishes_number",
							"" + onlyNum);
					// The detail panel count follows when this cart row is the dish shown there.
					for (int i = 0; i < haveChosedLsit.size(); i++) {
						String id1 = haveChosedLsit.get(position).get("id");
						if (id1.equals(detaileId)) {
							detailNumView.setText("" + addNum);
						}
					}
					setDishesNumTotalView();
					minusAndAddTotalMethod(foodNumView, minusView, 0, addNum,
							position, unit);
					changeGoPayTextView();
					// Both lists are rebound, so the dish row picks up the new count through the
					// cart sync in DishesAdapter.getView.
					carAdapter.notifyDataSetChanged();
					dishesAdapter.notifyDataSetChanged();
				}
			}
		}

		private class onCarMinusClickListener implements OnClickListener {
			public int position;
			TextView foodNumView;
			TextView minusView;
			String unit;

			public onCarMinusClickListener(int position, TextView foodNumView,
					TextView minusView, String unit) {
				this.position = position;
				this.foodNumView = foodNumView;
				this.minusView = minusView;
				this.unit = unit;
			}

			@Override
			public void onClick(View v) {
				int minusNum = Integer.parseInt(haveChosedLsit.get(position)
						.get("dishes_num"));
				minusNum--;
				dishesNumTotal--;
				if (dishesNumTotal <= 0) {
					dishesNumTotal = 0;
				}
				// Stock goes up by one for every removal, mirroring the decrease made by each add.
				int onlyNum = Integer.parseInt(haveChosedLsit.get(position).get(
						"dishes_number"));
				onlyNum++;

				haveChosedLsit.get(position).put("dishes_number", "" + onlyNum);

				// Keeps the detail panel in step and hides its minus and count once the dish is
				// back to zero.
				for (int i = 0; i < haveChosedLsit.size(); i++) {
					String id1 = haveChosedLsit.get(position).get("id");
					if (id1.equals(detaileId)) {
						detailNumView.setText("" + minusNum);

						if (minusNum > 0) {
							DetailMinusView.setVisibility(View.VISIBLE);
							detailNumView.setVisibility(View.VISIBLE);
						} else {
							DetailMinusView.setVisibility(View.GONE);
							detailNumView.setVisibility(View.GONE);
						}
					}
				}
				// At zero the shown dish with the same id is reset to unchosen with count 0, and
				// the cart row is removed. Otherwise the row keeps the new count and stock.
				if (minusNum <= 0) {
					String id1 = haveChosedLsit.get(position).get("id");
					for (int i = 0; i < dishesLsit.size(); i++) {
						String id2 = dishesLsit.get(i).get("id");
						if (id1.equals(id2)) {
							dishesLsit.get(i).put("ischose", "false");
							dishesLsit.get(i).put("dishes_num", "" + minusNum);
						}
					}
					haveChosedLsit.remove(position);
				} else {
					haveChosedLsit.get(position).put("dishes_num",
							"" + minusNum);
					haveChosedLsit.get(position).put("dishes_number",
							"" + onlyNum);
				}
				setDishesNumTotalView();
				minusAndAddTotalMethod(foodNumView, minusView, 1, minusNum,
						position, unit);
				changeGoPayTextView();
				carAdapter.notifyDataSetChanged();
				dishesAdapter.notifyDataSetChanged();
				// The panel slides away once the last row is gone.
				if (haveChosedLsit.size() <= 0) {
					hiddenAnimation(shoppingcarContainer);
				}
			}
		}
	}

	/**
	 * 
	 * @param dishes_num
	 *            商品数量控件
	 * @param minusView
	 *            减号的控件
	 * @param type
	 *            0是add 1是minus
	 * @param foodNum
	 *            商品数量
	 * @param position
	 *            位置
	 * @param unit
	 *            商品单价
	 */
	@SuppressWarnings("static-access")
	private void minusAndAddTotalMethod(TextView dishes_num,
			View minusView, int type, int foodNum, int position, String unit) {

		// Adds or subtracts one unit price through BigDecimal and stores the result as a float
		// string. For example, "0" plus "9.9" gives "9.9".
		BigDecimal b1 = new BigDecimal(dishesMoneyTotal);
		BigDecimal b2 = new BigDecimal(unit);
		if (type == 0) {
			dishesMoneyTotal = String.valueOf(b1.add(b2).floatValue());
		} else {
			dishesMoneyTotal = String.valueOf(b1.subtract(b2).floatValue());
		}

		// The total is forced to "0" whenever the item count is zero or less, whatever the
		// subtraction left.
		if (dishesNumTotal <= 0) {
			dishesMoneyTotal = "0";
			carNumView.setVisibility(View.GONE);
			shoppingCarNumView.setVisibility(View.GONE);
		} else {
			carNumView.setVisibility(View.VISIBLE);
			shoppingCarNumView.setVisibility(View.VISIBLE);
		}

		if (dishesNumTotal <= 0) {
			dishesMoneyTotalView.setText("购物车是空的");
			dishesMoneyTotalView.setTextColor(Color.parseColor("#C5C5C5"));
			aq.id(R.id.menu_car2).image(R.drawable.sg_orderfrom_ic_car);
			aq.id(R.id.shopping_car2).image(R.drawable.sg_orderfrom_ic_car);
			car1Container.setEnabled(false);
		} else {
			dishesMoneyTotalView.setText("￥  " + dishesMoneyTotal);
			dishesMoneyTotalView.setTextColor(getResources().getColor(
					R.color.head_color));
			aq.id(R.id.menu_car2).image(R.drawable.sg_orderfrom_ic_car_)
					.enabled(true);
			aq.id(R.id.shopping_car2).image(
					R.drawable.sg_orderfrom_ic_car_);
			car1Container.setEnabled(true);
		}

		// Cart-row views, recognised by their id, are never hidden here, because the cart rebinds
		// or removes the row itself. The count is then clamped at 0.
		if (foodNum <= 0) {
			if (dishes_num.getId() != R.id.shoppingcar_item_num) {
				minusView.setVisibility(View.GONE);
				dishes_num.setVisibility(View.GONE);
			}
			foodNum = 0;
		} else {
			minusView.setVisibility(View.VISIBLE);
			dishes_num.setVisibility(View.VISIBLE);
		}
		// Only dish-row and detail callers write the count back to dishesLsit, because cart
		// callers pass a cart position, not a dish position.
		if (dishes_num.getId() != R.id.shoppingcar_item_num) {
			dishesLsit.get(position).put("dishes_num", "" + foodNum);
		}
		dishes_num.setText("" + foodNum);
	}

	/** 计算离起送还差多少钱 */
	private void changeGoPayTextView() {

		// The difference is the minimum order minus the total. For example, minimum 20 and total
		// 12.5 give 7.5, which shows the missing amount and disables the button.
		float sendPrice = Float.parseFloat(sendUpPrice);
		BigDecimal b1 = new BigDecimal(sendUpPrice);
		BigDecimal b2 = new BigDecimal(dishesMoneyTotal);
		float priceDifference = b1.subtract(b2).floatValue();

		if (priceDifference > 0) {
			String text = "差" + (priceDifference) + "起送";
			goPayTextView.setText(text);

			goPayTextView
					.setBackgroundResource(R.drawable.sg_act_menu_shoppingcar_submit_bg);

			goPayTextView.setEnabled(false);
		} else if (priceDifference == 0) {
			if (sendPrice > 0) {// 已达到起送价，准予购买
				goPayTextView.setText("选好了");
				goPayTextView
						.setBackgroundResource(R.drawable.sg_act_menu_gopay_bg3);
				goPayTextView.setEnabled(true);
			} else {
				goPayTextView.setText("选好了");
				goPayTextView
						.setBackgroundResource(R.drawable.sg_act_menu_shoppingcar_submit_bg);
				goPayTextView.setEnabled(false);
			}
		} else {

			// A total above the minimum always enables checkout. For example, minimum 0 and total
			// 5 give a difference of -5.
			goPayTextView.setText("选好了");
			goPayTextView
					.setBackgroundResource(R.drawable.sg_act_menu_gopay_bg3);
			goPayTextView.setEnabled(true);
		}
	}

	/** 显示购物车 */
	private void showAnimation(final View v) {
		// Slides up from the screen height minus 50 dp to its place. For the cart panel, the
		// bottom-left bar is hidden when the slide ends.
		Animation showAnim = new TranslateAnimation(0, 0, getScreenHeight()
				- Utils.getDip(this, 50), 0);
		showAnim.setDuration(500);
		v.startAnimation(showAnim);
		showAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (v == shoppingcarContainer) {
					bottomLeftContainer.setVisibility(View.GONE);
				}
			}
		});
	}

	/** 隐藏购物车 */
	private void hiddenAnimation(final View v) {
		// Slides down by a full screen height and sets the view to GONE at the end. The dish list
		// is rebound so rows reflect edits made in the panel.
		Animation showAnim = new TranslateAnimation(0, 0, 0, getScreenHeight());
		showAnim.setDuration(500);
		v.startAnimation(showAnim);
		showAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (v == shoppingcarContainer) {
					car1Container.setVisibility(View.VISIBLE);
					bottomLeftContainer.setVisibility(View.VISIBLE);
				}
				v.setVisibility(View.GONE);
				dishesAdapter.notifyDataSetChanged();
			}
		});
	}

	/** 加入购物车时小球飞向购物车的抛物线动画 */
	@SuppressWarnings({ "deprecation" })
	private void runCurve(View startView) {

		View headerView = fv(R.id.header);
		PointF starPointF = new PointF();
		int[] startLoc = new int[2];
		startView.getLocationOnScreen(startLoc);

		starPointF.x = startLoc[0];
		// Screen y minus the status bar and header heights is used as the ball's y inside
		// mMenuCont.
		starPointF.y = startLoc[1] - getStatusHeight() - headerView.getHeight();

		PointF endPointF = new PointF();
		View car = fv(R.id.menu_car2);
		int[] endLoc = new int[2];
		car.getLocationOnScreen(endLoc);

		// The target is a quarter of the icon's width in from its left edge and one icon height
		// above its top.
		endPointF.x = endLoc[0] + car.getWidth() * 1.0f / 4;
		endPointF.y = endLoc[1] - car.getHeight();

		final View ball = getLayoutInflater().inflate(R.layout.sg_menu_point,
				null);
		ball.setVisibility(View.INVISIBLE);
		mMenuCont.addView(ball);
		ViewHelper.setTranslationX(ball, starPointF.x);
		ViewHelper.setTranslationY(ball, starPointF.y);

		ValueAnimator valueAnimator = new ValueAnimator();
		valueAnimator.setDuration(600);
		valueAnimator.setObjectValues(starPointF, endPointF);
		valueAnimator.setInterpolator(new AccelerateInterpolator());
		valueAnimator.setEvaluator(new TypeEvaluator<PointF>() {

			@Override
			public PointF evaluate(float fraction, PointF starPointF,
					PointF endPointF) {
				// 记录动画时间
				float duration = 0.6f;
				float time = fraction * duration;
				PointF point = new PointF();
				// x方向上做匀速直线运动
				float velocityX = (endPointF.x - starPointF.x) / duration;
				// Since time is fraction times duration, this comes to (end x minus start x) times
				// fraction. For example, going from 100 to 300, the ball is at 200 at fraction
				// 0.5.
				float s_x = velocityX * time;
				point.x = starPointF.x + s_x;

				// The start point passed in is changed in place rather than copied.
				if (fraction > 0.01) {
					// 每一帧把起点上移一段，形成向上抛起的弧线
					starPointF.y = starPointF.y - 15;
				}
				// y方向上做匀加速运动
				float moveY = endPointF.y - starPointF.y;
				// With time equal to fraction times duration, s_y comes to moveY times fraction
				// squared. At fraction 0.5 the ball has covered a quarter of the vertical gap.
				float accelY = 0.5f * moveY * (float) Math.pow(time, 2);
				float s_y = 2 * accelY / (float) Math.pow(duration, 2);

				point.y = starPointF.y + s_y;

				return point;
			}
		});
		valueAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PointF point = (PointF) animation.getAnimatedValue();
				ViewHelper.setX(ball, point.x);
				ViewHelper.setY(ball, point.y);
			};
		});
		valueAnimator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The ball is removed, the badges get the new total, and the +1 pop follows.
				mMenuCont.removeView(ball);
				setDishesNumTotalView();
				addAnim();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		ball.setVisibility(View.VISIBLE);
		valueAnimator.start();

	}

	/** 设置购物车商品数字 */
	private void setDishesNumTotalView() {
		// Both badges always show the same number.
		carNumView.setText("" + dishesNumTotal);
		shoppingCarNumView.setText("" + dishesNumTotal);

	}

	/** +1的动画 */
	private void addAnim() {
		View headerView = fv(R.id.header);
		View numView = fv(R.id.menu_foodnum_car);
		int[] loc = new int[2];
		numView.getLocationOnScreen(loc);
		// Same screen-to-container y conversion as runCurve.
		loc[1] = loc[1] - getStatusHeight() - headerView.getHeight();

		final View add = getLayoutInflater().inflate(R.layout.sg_menu_add, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Utils.getDip(this, 15), Utils.getDip(this, 15));
		add.setLayoutParams(params);
		TextView tv = fv(add, R.id.add);

		Random r = new Random();
		// Each pop takes one of the four colours at random.
		int color = colors[r.nextInt(colors.length)];
		tv.setTextColor(color);

		add.setVisibility(View.INVISIBLE);
		mMenuCont.addView(add);
		ViewHelper.setTranslationX(add, loc[0]);
		ViewHelper.setTranslationY(add, loc[1]);

		int offsetY = loc[1] - Utils.getDip(this, 40);
		// The +1 rises 40 dp above the badge.
		ObjectAnimator trans = ObjectAnimator.ofFloat(add, "translationY",
				loc[1], offsetY);
		add.setVisibility(View.VISIBLE);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(add, "scaleY", 0.5f,
				2f);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(add, "scaleX", 0.5f,
				2f);
		AnimatorSet as = new AnimatorSet();
		// The rise and the two scale animations have no ordering between them, so all three start
		// together and run 500 ms.
		as.play(trans);
		as.play(scaleX).with(scaleY);
		as.setDuration(500);
		as.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				mMenuCont.removeView(add);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		as.start();
	}

	/** 收藏 */
	private void collection() {
		// Nothing happens when the shop id is empty. An empty sg.id sends the user to the login
		// screen instead.
		if (!"".equals(userId)) {
			if ("".equals(sg.id)) {
				toast("请先登录");
				skipPage(ActLogin.class);
			} else {
				// sg.id goes into the userid parameter and the shop id into cid.
				String value = String.format("&c=company&f=collection&userid=%s&cid=%s", sg.id, userId);
				String url = Const.URL_SUFFIX_INDEX + value;
				
				aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
						new AjaxCallback<JSONObject>() {

							@Override
							public void callback(String url, JSONObject object, AjaxStatus status) {
								if (object == null) {
									toast_net_error();
								} else {
									try {
										// A missing code key fails into the catch, but only msg
										// decides what is shown.
										object.getString("code");
										String msg = object.getString("msg");
										toast(msg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Same closing order as the header back button: the cart first, then the detail panel,
		// then the screen itself.
		if (shoppingcarContainer.isShown()) {
			hiddenAnimation(shoppingcarContainer);
			shoppingcarContainer.setVisibility(View.GONE);
		} else if (dishesDetailContainer.isShown()) {
			hiddenAnimation(dishesDetailContainer);
			dishesDetailContainer.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

}
