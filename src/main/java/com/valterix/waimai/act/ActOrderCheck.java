/*
 * Drives an order-confirmation screen. init reads cart rows, activities and the starting amount
 * from the intent extras. addView totals the box fees and the delivery fee, and initTotalMoney
 * folds them into total and finalTotalMoney. When sg.id is non-empty, LoadAct asks the server for
 * the adjusted price, the activity list and the coupons, and getConfig then loads the red-packet
 * rules; otherwise addActView applies the matched activity discount locally. Payment, eat-method,
 * coupon and red-packet choices write shared fields (payment, eatMethod, couponsMoney,
 * hb_curr_use), and most of them then call changePlusMode, which rebuilds the payable total from a
 * fixed base. Submitting goes to gotoOrder either directly or through the SMS code dialog, where
 * an empty sg.id passes through aotuRegister first; gotoOrder places the order and hands off
 * according to payment.
 */
package com.valterix.waimai.act;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.custom.SGLogin;
import com.valterix.waimai.receiver.SmsReceiver;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.GetSMS;
import com.valterix.waimai.util.MyComparator;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.shougou.kuaican.wxapi.WXPay;
import com.shougou.kuaican.wxapi.WXPayEntryActivity;
import com.shougou.waimai.alipay.SGAlipay;
import com.tencent.android.tpush.XGPushConfig;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单界面
 */
@SuppressLint("NewApi")
public class ActOrderCheck extends TempBaseActivity implements OnClickListener {

	// 商家支持的下单方式
	public static final String ORDER_SUPPORT_MODE_ALL = "2";
	/**
	 * Besides ORDER_SUPPORT_MODE_ALL, only ORDER_SUPPORT_MODE_POHONE_AND_CASH is matched in init;
	 * any other paytype, this one included, shows a toast and finishes the screen.
	 */
	public static final String ORDER_SUPPORT_MODE_PHONE = "3";
	public static final String ORDER_SUPPORT_MODE_POHONE_AND_CASH = "49"; // 必须是电话+现金

	/**
	 * Payment codes sent as the payment parameter; they do not follow the button numbering:
	 * payment_btn3/cb03 sets PAY_METHOD_1, btn1/cb01 sets 2, btn4/cb04 sets 3, btn2/cb02 sets 4
	 * and btn5/cb05 sets 5. PAY_METHOD_1 leaves coupons and activities out of the total, only
	 * PAY_METHOD_3 uses red packets, and 2 and 4 start the SGAlipay and WXPay flows once the order
	 * is placed.
	 */
	public static final int PAY_METHOD_1 = 1;
	public static final int PAY_METHOD_2 = 2;
	public static final int PAY_METHOD_3 = 3;
	public static final int PAY_METHOD_4 = 4;
	public static final int PAY_METHOD_5 = 5;

	// 选餐方式
	public String eatMethod = "";
	// 附加费相关
	private float boxPriceTotal = 0f; // 盒子费用总计
	/**
	 * Holds one inflated sg_item_ordercheck row per entry in mData; addView clears it before
	 * refilling.
	 */
	private LinearLayout mContView; // 购物车列表容器
	/**
	 * Cart rows from the data extra; each map needs numeric dishes_num, prices and box_price
	 * strings, and addView adds a row_total entry to each.
	 */
	private List<Map<String, String>> mData;
	private int count = 0; // 商品个数
	/**
	 * Reused for several stages: first the raw totalMoney extra, then that amount plus box fee and
	 * delivery fee after initTotalMoney, then the payable amount after changePlusMode. add and
	 * minus also shift it by one per red packet.
	 */
	private float total = 0; // 总金额
	/**
	 * Base amount as a decimal string before coupons and red packets. initTotalMoney sets it,
	 * fullDicrationToMinus reduces it, and LoadAct replaces it with the server price;
	 * changePlusMode and chanageCanUseHongBaoState both start from it.
	 */
	private String finalTotalMoney = "";
	/**
	 * addView overwrites this for every row, so it holds the sendprice of the last row; an empty,
	 * "null" or missing value is read as 0.
	 */
	private float sendprice = 0; // 配送费
	/**
	 * price and pre_price come from the first cart row only and are passed unchanged to the
	 * sure_order request.
	 */
	private String price = ""; // 原价
	private String pre_price = ""; // 预付款

	// 红包使用相关配置变量,作为本地缓存使用
	private float hb_percebtage = 0.1f;// 系统配置能使用的红包比例，默认为0.1
	/**
	 * hb_percebtage and hb_min_money keep their defaults until getConfig replaces them with
	 * config_pre and config_min_money.
	 */
	private float hb_min_money = 0;// 系统配置能使用红包的最低消费金额
	/**
	 * Set by chanageCanUseHongBaoState to floor(finalTotalMoney × hb_percebtage), capped at
	 * hb_curr; add only increments hb_curr_use while it is below this value.
	 */
	private float hb_can_use = 0;// 本单可使用的红包上限
	/**
	 * Parsed from sg.hongbao on each chanageCanUseHongBaoState call.
	 */
	private float hb_curr = 0; // 当前用户的红包数量
	/**
	 * Count of red packets chosen with add and minus; changePlusMode subtracts it and gotoOrder
	 * sends it as red, both only under PAY_METHOD_3.
	 */
	private float hb_curr_use = 0;// 当前用户准备使用的红包数量

	/**
	 * cid and catid are taken from the first cart row in init and used only by LoadAct; the commit
	 * handler builds its own cid from the rows.
	 */
	private String cid = "";
	private String catid = "";
	/**
	 * Comma-joined dishes_num of every row, sent as num_copy to sure_order; e.g. rows with 2 and 1
	 * give "2,1".
	 */
	private String dishes_num = "";

	/**
	 * Shared by choseCoupons, showPayMethodOtherDialog and the success path of gotoOrder. Each
	 * place in this class that closes it also sets it to null, so the next open builds a new
	 * Dialog.
	 */
	private Dialog dialog = null;
	/**
	 * Kept between submits and reused by getSMSDialog. Its close button and a placed order set it
	 * back to null; a back-key cancel does not.
	 */
	private Dialog SMSDialog = null;

	private Bundle extras;

	/**
	 * Initial value only; init replaces it in both paytype branches it handles.
	 */
	private int payment = PAY_METHOD_3;

	// 优惠券相关变量
	private String cpsId = "0";
	/**
	 * couponsMoney "0.0" together with cpsId "0" means no coupon. The no-use button restores both
	 * values, and a coupon click sets them from the chosen coupon's money and cpsid.
	 */
	private String couponsMoney = "0.0";
	/**
	 * Activity rows go into actContainer; setActContainerVisible always toggles both containers
	 * together.
	 */
	private LinearLayout actContainer;// 活动容器
	private LinearLayout actContainerMain;// 活动主容器

	/**
	 * Shown only while couponsList is non-empty and payment is not PAY_METHOD_1; clicking it opens
	 * choseCoupons.
	 */
	private RelativeLayout couponsContainer;// 优惠券容器
	/**
	 * Discount of the last activity matched by addActView when sg.id is empty. In that case
	 * changePlusMode shows the activity block only while this is above 0.
	 */
	private float jian = 0;
	/**
	 * Index into couponsList of the coupon last clicked, -1 before any click. The no-use button
	 * clears that coupon's isSelect flag but leaves the index.
	 */
	private int selectIndex = -1;// 当前选中的优惠券角标
	private boolean isShouDan = false;
	/**
	 * Created lazily by getSMSDialog and set back to null whenever its timer is stopped, so the
	 * next dialog makes a fresh one.
	 */
	private GetSMS sms = null;

	private SGAlipay alipay;
	/**
	 * Registered in init and unregistered in onDestroy; getSMSDialog sets its listener so an
	 * arriving code fills the code field.
	 */
	private SmsReceiver sr;

	/**
	 * The taste extra; "0" shows the eat-method choice and makes eatMethod default to "0".
	 */
	private String taste = ""; // 是否支持选餐方式
	/**
	 * Read from ordercheck_note on each submit and passed to every gotoOrder call, including the
	 * later calls made from the SMS dialog and from aotuRegister.
	 */
	private String note;

	private SGLogin login = null;

	/**
	 * The SMS code typed in the dialog when isThrough is false. Once set it stays set, and
	 * gotoOrder adds it as the code parameter whenever it is non-empty.
	 */
	public String code = "";

	/**
	 * Starts as the actdata extra and is replaced by the result array in LoadAct; addActView
	 * builds one row per entry.
	 */
	private List<Map<String, Object>> actList = new ArrayList<Map<String, Object>>();
	/**
	 * Coupons from LoadAct's yhj array; each one carries an added isSelect flag of "true" or
	 * "false".
	 */
	private List<Map<String, String>> couponsList = new ArrayList<Map<String, String>>();
	/**
	 * Threshold tiers with man and jian entries, parsed from the fine JSON of activities with
	 * hd_type 1, 3 or 5 and sorted by MyComparator; addActView takes the first tier in this order
	 * whose man is met.
	 */
	private List<Map<String, String>> moneyList = new ArrayList<Map<String, String>>();
	/**
	 * Checkboxes of the open coupon dialog in couponsList order, so index j in both lists refers
	 * to the same coupon.
	 */
	private List<CheckBox> boxs = new ArrayList<CheckBox>();

	private String supportOrderMode = ORDER_SUPPORT_MODE_POHONE_AND_CASH;

	/**
	 * Sets up the screen in a fixed order: the extras are read first, addView then computes
	 * boxPriceTotal and sendprice, and only after that does initTotalMoney add them to total. The
	 * extras paytype, taste, totalMoney, data and actdata must all be present, and data must hold
	 * at least one row; otherwise the parsing and get(0) calls throw.
	 */
	@Override
	protected void init() {
		loadMainUI(R.layout.sg_act_order_check);
		title("确认订单");

		if (login == null) {
			login = new SGLogin(this);
		}

		// Listens for incoming SMS at the highest priority so the verification code can be copied
		// into the SMS dialog; onDestroy unregisters it.
		sr = new SmsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(sr, filter);

		mContView = fv(R.id.ordercheck_cont);
		actContainer = fv(R.id.ordercheck_cont_act);
		actContainerMain = fv(R.id.ordercheck_cont_act_container);
		couponsContainer = fv(R.id.check_coupons_container);
		mData = new ArrayList<Map<String, String>>();
		extras = getIntent().getExtras();
		supportOrderMode = extras.getString("paytype");
		taste = extras.getString("taste"); 
		total = Float.parseFloat(extras.getString("totalMoney"));
		mData.addAll((List<Map<String, String>>) extras.getSerializable("data"));
		actList.addAll((List<Map<String, Object>>) extras.getSerializable("actdata"));

		// One try wraps the whole loop, so a malformed fine string stops parsing for every later
		// activity; tiers already added stay in moneyList.
		try {
			for (int i = 0; i < actList.size(); i++) {
				String type = actList.get(i).get("hd_type").toString();
				if ("1".equals(type) || "3".equals(type) || "5".equals(type)) {
					String fine = actList.get(i).get("fine").toString();
					if (!TextUtils.isEmpty(fine)) {
						JSONArray array = new JSONArray(fine);
						for (int j = 0; j < array.length(); j++) {
							JSONObject obb = array.getJSONObject(j);
							Map<String, String> map = Utils.createMapFromJsonObject(obb);
							moneyList.add(map);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Collections.sort(moneyList, new MyComparator());

		price = mData.get(0).get("prices");
		pre_price = mData.get(0).get("pre_price");
		cid = mData.get(0).get("userid");
		for (int i = 0; i < mData.size(); i++) {
			dishes_num += "," + mData.get(i).get("dishes_num");
		}
		catid = mData.get(0).get("id");
		// Drops the leading comma added by the loop above; e.g. ",2,1" becomes "2,1".
		dishes_num = dishes_num.substring(1, dishes_num.length());

		aq.id(R.id.ordercheck_commit).clicked(this);
		aq.id(R.id.ordercheck_useraddr_layout).clicked(this);
		aq.id(R.id.payment_btn1).clicked(this);
		aq.id(R.id.payment_btn2).clicked(this);
		aq.id(R.id.payment_btn3).clicked(this);
		aq.id(R.id.payment_btn4).clicked(this);
		aq.id(R.id.payment_btn5).clicked(this);
		aq.id(R.id.payment_cb01).clicked(this);
		aq.id(R.id.payment_cb02).clicked(this);
		aq.id(R.id.payment_cb03).clicked(this);
		aq.id(R.id.payment_cb04).clicked(this);
		aq.id(R.id.payment_cb05).clicked(this);
		aq.id(R.id.eat_method1).clicked(this);
		aq.id(R.id.eat_method2).clicked(this);
		aq.id(R.id.eat_cb01).clicked(this);
		aq.id(R.id.eat_cb02).clicked(this);
		aq.id(R.id.ordercheck_hb_minus).clicked(this);
		aq.id(R.id.ordercheck_hb_add).clicked(this);
		couponsContainer.setOnClickListener(this);

		// 必须电话+现金付款

		if (ORDER_SUPPORT_MODE_POHONE_AND_CASH.equals(supportOrderMode)) {
			// Only the payment_btn3/cb03 option stays usable here, and it maps to PAY_METHOD_1.
			aq.id(R.id.payment_btn1).background(R.drawable.sg_item__bg2_2).enabled(false);
			aq.id(R.id.payment_btn2).background(R.drawable.sg_item__bg2_2).enabled(false);
			aq.id(R.id.payment_btn4).background(R.drawable.sg_item__bg2_2).enabled(false);
			aq.id(R.id.payment_btn5).background(R.drawable.sg_item__bg2_2).enabled(false);
			payment = PAY_METHOD_1;
			aq.id(R.id.payment_cb01).checked(false).enabled(false);
			aq.id(R.id.payment_cb02).checked(false).enabled(false);
			aq.id(R.id.payment_cb03).checked(true);
			aq.id(R.id.payment_cb04).checked(false).enabled(false);
			aq.id(R.id.payment_cb05).checked(false).enabled(false);
		} else if (ORDER_SUPPORT_MODE_ALL.equals(supportOrderMode)) {

			// At this point total is still the raw totalMoney extra, before the box and delivery
			// fees are added. If it exceeds sg.point, cb01 and PAY_METHOD_2 are chosen (e.g. total
			// 30 and point 20); otherwise PAY_METHOD_3 is chosen (e.g. total 15 and point 20).
			float point = Float.parseFloat(sg.point);
			if (total > point) {
				aq.id(R.id.payment_cb01).checked(true);
				aq.id(R.id.payment_cb04).checked(false);
				payment = PAY_METHOD_2;
			} else {
				payment = PAY_METHOD_3;
			}

		} else {
			// finish() does not return from init, so the remaining setup below still runs.
			toast("该商家仅支持电话订餐");
			this.finish();
		}
		if("0".equals(taste)){
			aq.id(R.id.eat_container).visible();
			eatMethod = "0";
		}

		// The pay listener receives the order id that gotoOrder sets as the tag.
		alipay = new SGAlipay(this);
		alipay.setOnPayListener(new OnPayListenerImpl());
		// Passing total back in keeps its value while boxPriceTotal, sendprice, count and the row
		// views are rebuilt; initTotalMoney relies on those values.
		addView(String.valueOf(total));

		initTotalMoney();
		// With a non-empty sg.id the server computes the discounts asynchronously, and
		// changePlusMode runs again in its callback. Otherwise addActView applies activity
		// discounts to finalTotalMoney right here. The changePlusMode call below runs at once with
		// the amounts known so far.
		if (!TextUtils.isEmpty(sg.id)) {
			LoadAct();
		} else {
			addActView();
		}
		changePlusMode();
	}

	/**
	 * Adds the box fee and the delivery fee to total and copies the sum into finalTotalMoney; e.g.
	 * total 30, boxPriceTotal 2 and sendprice 5 give 37.0. The floats go through Float.toString so
	 * BigDecimal works on their short decimal form. Because the sum is added onto total, each
	 * extra call would add the fees again.
	 */
	private void initTotalMoney() {
		BigDecimal total = new BigDecimal(Float.toString(this.total));
		BigDecimal boxPriceTotal = new BigDecimal(Float.toString(this.boxPriceTotal));
		BigDecimal sendprice = new BigDecimal(Float.toString(this.sendprice));
		this.total = total.add(boxPriceTotal).add(sendprice).floatValue();
		finalTotalMoney = String.valueOf(this.total);
	}

	/**
	 * 从总金额中减去满减金额
	 */
	private void fullDicrationToMinus() {
		// Subtracts jian from finalTotalMoney; e.g. 37.0 minus 5 gives 32.0. addActView calls this
		// for each matched activity, so several matches subtract one after another.
		BigDecimal jianPrice = new BigDecimal(Float.toString(jian));
		BigDecimal totalMoneyPrice = new BigDecimal(finalTotalMoney);
		finalTotalMoney = String.valueOf(totalMoneyPrice.subtract(jianPrice).floatValue());
	}

	/**
	 * Sends cid, catid, dishes_num, both prices and finalTotalMoney to sure_order. On code "1" it
	 * takes the server price as finalTotalMoney, starts getConfig and recalculates. It then
	 * replaces actList and couponsList from the result and yhj arrays and redraws the rows and
	 * activities. On any other code it shows msg and still loads the config; a null response only
	 * shows the network error.
	 */
	private void LoadAct() {
		String url = String.format(Const.URL_SUFFIX_INDEX + "&c=order&f=sure_order&userid=%s&cid=%s&price=%s&id=%s&num_copy=%s&original_price=%s&pre_price=%s", sg.id, cid,
				finalTotalMoney, catid, dishes_num, price, pre_price);
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					toast_net_error();
				} else {
					try {
						String code = json.getString("code");
						if ("1".equals(code)) {
							// Every later total is derived from this server price rather than from
							// the local sum.
							finalTotalMoney = json.getString("price");
							getConfig();
							// Runs before getConfig answers, so the red-packet figures use the
							// current hb_percebtage and hb_min_money; getConfig refreshes them
							// when it returns.
							changePlusMode();
							aq.id(R.id.ordercheck_total).text("￥" + finalTotalMoney);

							JSONArray array = json.getJSONArray("result");
							actList.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obb = array.getJSONObject(i);
								Map<String, Object> map = Utils.createMapFromJsonObject(obb);
								String hd_id = obb.getString("hd_id");
								if ("6".equals(hd_id)) {
									isShouDan = true;
								}
								actList.add(map);
							}
							JSONArray yhj = json.getJSONArray("yhj");
							// New coupons all start unselected; cpsId and couponsMoney are not
							// touched here.
							couponsList.clear();
							for (int i = 0; i < yhj.length(); i++) {
								JSONObject yhjOb = yhj.getJSONObject(i);
								Map<String, String> map = Utils.createMapFromJsonObject(yhjOb);
								map.put("isSelect", "false");
								couponsList.add(map);
							}

							if (couponsList.size() > 0 && payment != PAY_METHOD_1) {
								couponsContainer.setVisibility(View.VISIBLE);
							} else {
								couponsContainer.setVisibility(View.GONE);
							}

							// total now holds the amount set by changePlusMode; addView reuses it
							// unchanged while it rebuilds the fees and rows.
							addView(String.valueOf(total));
							addActView();
						} else {
							toast(json.getString("msg"));
							getConfig();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 更改汇总金额
	 */
	private void changePlusMode() {
		// 盒子费计算
		if (boxPriceTotal == 0) {
			aq.id(R.id.ordercheck_boxprice_layout).gone();
		} else {
			aq.id(R.id.ordercheck_boxprice_layout).visible();
		}
		
		// Both branches rebuild total from a fixed base rather than adjusting it, so repeated
		// calls do not compound. PAY_METHOD_1 starts from the totalMoney extra plus the box and
		// delivery fees; every other payment starts from finalTotalMoney.
		BigDecimal boxPriceTotal = new BigDecimal(Float.toString(this.boxPriceTotal));
		if (payment == PAY_METHOD_1) {
			// The server price, activity discounts, coupon and red packets are all ignored under
			// PAY_METHOD_1.
			total = Float.parseFloat(extras.getString("totalMoney"));
			BigDecimal total = new BigDecimal(Float.toString(this.total));
			BigDecimal sendprice = new BigDecimal(Float.toString(this.sendprice));
			this.total = total.add(boxPriceTotal).add(sendprice).floatValue();
			aq.id(R.id.eat_container).gone();
		} else {
			total = Float.parseFloat(finalTotalMoney);
			
			// This local total shadows the field and keeps finalTotalMoney, so the PAY_METHOD_3
			// branch below starts again from the same base and subtracts the coupon only once.
			BigDecimal total = new BigDecimal(Float.toString(this.total));
			BigDecimal couponsMoney = new BigDecimal(this.couponsMoney);
			// eatMethod "1" (set by the eat_cb02 choice) removes the box fee; "0" or "" keeps it.
			if("1".equals(eatMethod)){
				this.total = total.subtract(couponsMoney).subtract(boxPriceTotal).floatValue();
			}else{
				this.total = total.subtract(couponsMoney).floatValue();
			}

			// e.g. finalTotalMoney 37.0, coupon 5, hb_curr_use 3 and eatMethod "0" give 29.0.
			if (payment == PAY_METHOD_3) {
				BigDecimal currUseDecimal = new BigDecimal(hb_curr_use);
				if("1".equals(eatMethod)){
					this.total = total.subtract(couponsMoney).subtract(currUseDecimal).subtract(boxPriceTotal).floatValue();
				}else{
					this.total = total.subtract(couponsMoney).subtract(currUseDecimal).floatValue();
				}
			}
			// This writes the unclamped total into ordercheck_total; the text set after the clamp
			// below then overwrites it.
			chanageCanUseHongBaoState();
			// A coupon or red packets larger than the base would make the total negative, so it is
			// floored at 0.
			if (this.total <= 0) {
				this.total = 0;
			}
			if ("0".equals(taste)) {
				aq.id(R.id.eat_container).visible();
			}
		}
		aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));
		if (payment == PAY_METHOD_1) {
			couponsContainer.setVisibility(View.GONE);
			setActContainerVisible(View.GONE);
		} else {
			// Visibility follows the data: coupons show only when there are any, and activities
			// show when the list is non-empty. With an empty sg.id, activities also require that
			// addActView found a discount.
			if (couponsList.size() > 0) {
				couponsContainer.setVisibility(View.VISIBLE);
			} else {
				couponsContainer.setVisibility(View.GONE);
			}

			if (actList.size() > 0) {
				if (TextUtils.isEmpty(sg.id)) {
					if (jian > 0) {
						setActContainerVisible(View.VISIBLE);
					} else {
						setActContainerVisible(View.GONE);
					}
				} else {
					setActContainerVisible(View.VISIBLE);
				}
			} else {
				setActContainerVisible(View.GONE);
			}
		}

	}

	private void setActContainerVisible(int visible) {
		actContainerMain.setVisibility(visible);
		actContainer.setVisibility(visible);
	}

	/**
	 * Rebuilds the activity rows. With an empty sg.id it works locally: type 5 uses the first
	 * moneyList tier whose man is at most total, type 1 uses the fixed xiao amount, and each match
	 * sets jian and subtracts it from finalTotalMoney; other types are not shown. With a non-empty
	 * sg.id it only shows the server's rmb, prefixed with "-￥" when the label contains 减.
	 */
	@SuppressLint("DefaultLocale") private void addActView() {
		if (actList.size() > 0) {
			setActContainerVisible(View.VISIBLE);
		} else {
			setActContainerVisible(View.GONE);
		}
		actContainer.removeAllViews();
		for (int i = 0; i < actList.size(); i++) {
			View v = getLayoutInflater().inflate(R.layout.sg_item_orderafter_act, null);
			TextView typeView = fv(v, R.id.orderafter_acttype);
			TextView contentView = fv(v, R.id.orderafter_content);
			boolean isAdd = true;
			// Rows from the server keep hd_type as their label; only the local branch replaces it
			// with content.
			String content = actList.get(i).get("hd_type").toString();
			String rmb = "";
			if (TextUtils.isEmpty(sg.id)) {
				content = actList.get(i).get("content").toString();
				String type = actList.get(i).get("hd_type").toString();
				if ("5".equals(type)) {
					// e.g. tiers (man 30, jian 5) then (man 20, jian 3) with total 37 stop at the
					// first and show "-￥5"; with total 15 neither matches and the row is dropped.
					// An empty moneyList leaves isAdd true, so the row appears with no amount.
					for (int j = 0; j < moneyList.size(); j++) {
						float money = Float.parseFloat(moneyList.get(j).get("man"));
						// total here is the field value, which by this point in init already
						// includes the box and delivery fees.
						if (total >= money) {
							rmb = "-￥" + moneyList.get(j).get("jian");
							jian = Float.parseFloat(moneyList.get(j).get("jian").toString());
							fullDicrationToMinus();
							isAdd = true;
							break;
						} else {
							isAdd = false;
						}
					}
				} else if ("1".equals(type)) {
					rmb = "-￥" + actList.get(i).get("xiao");
					jian = Float.parseFloat(actList.get(i).get("xiao").toString());
					fullDicrationToMinus();
				} else {
					isAdd = false;
				}
			} else {

				rmb = actList.get(i).get("rmb").toString();
				if (content.indexOf("减") >= 0) {
					rmb = "-￥" + rmb;
				}
			}
			typeView.setText(content);
			contentView.setText(rmb);
			if (isAdd) {
				actContainer.addView(v);
			}
		}
	}

	/**
	 * Sets total from money. One pass over mData then sums boxPriceTotal and count, keeps the last
	 * row's sendprice and stores row_total = prices × dishes_num; a second pass inflates one view
	 * per row. e.g. prices "12.5", dishes_num "2" and box_price "1" give row_total "25.0" and add
	 * 2 to boxPriceTotal. A non-numeric dishes_num, prices or box_price throws
	 * NumberFormatException.
	 */
	private void addView(String money) {

		total = Float.parseFloat(money);
		mContView.removeAllViews();
		count = 0;
		boxPriceTotal = 0;
		for (int i = 0; i < mData.size(); i++) {
			Map<String, String> mMap = mData.get(i);
			String sendPriceStr = mMap.get("sendprice");
			// The literal-first comparisons cannot throw on null, so a missing sendprice is also
			// read as 0.
			if ("".equals(sendPriceStr) || "null".equals(sendPriceStr) || sendPriceStr == null) {
				sendPriceStr = "0";
			}
			sendprice = Float.parseFloat(sendPriceStr);// 配送费		

			BigDecimal num = new BigDecimal(mMap.get("dishes_num"));
			
			BigDecimal unitPrice = new BigDecimal(mMap.get("prices"));			
			BigDecimal boxPrice = new BigDecimal(mMap.get("box_price"));

			BigDecimal rowBoxPrice = boxPrice.multiply(num);
			BigDecimal boxPriceTotal = new BigDecimal(this.boxPriceTotal);
			BigDecimal rowTotal = unitPrice.multiply(num);// 每一行的总计			
			this.boxPriceTotal = boxPriceTotal.add(rowBoxPrice).floatValue();
			
			count += num.intValue();

			mData.get(i).put("row_total", rowTotal.toString());
		}
		aq.id(R.id.ordercheck_boxprice_total).text("￥" + String.valueOf(boxPriceTotal));
		aq.id(R.id.ordercheck_sendprice).text("￥" + String.valueOf(sendprice));
		aq.id(R.id.ordercheck_nums).text("x" + String.valueOf(count));

		View convertView;
		for (int i = 0; i < mData.size(); i++) {
			convertView = getLayoutInflater().inflate(R.layout.sg_item_ordercheck, null);
			TextView mTitleView = fv(convertView, R.id.ordercheck_title);
			TextView mPriceView = fv(convertView, R.id.ordercheck_price);
			TextView mNumView = fv(convertView, R.id.ordercheck_num);
			View line = fv(convertView, R.id.ordercheck_line);

			mTitleView.setText(mData.get(i).get("title"));
			mPriceView.setText("￥" + mData.get(i).get("row_total"));
			mNumView.setText("x" + mData.get(i).get("dishes_num"));

			// The divider under the last row is hidden.
			if (i == mData.size() - 1) {
				line.setVisibility(View.GONE);
			}

			mContView.addView(convertView);
		}
	}

	/**
	 * Every payment, eat-method and coupon change ends in changePlusMode, so total reflects the
	 * current choices; the red-packet buttons instead adjust total directly in add and minus.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 选优惠券
		case R.id.check_coupons_container:
			choseCoupons();
			break;
		// 重选配送地址/新地址
		case R.id.ordercheck_useraddr_layout:
			// An empty sg.id opens ActAddrAdd in update mode, prefilled from the login defaults;
			// onResume copies those defaults back into sg when the screen returns.
			if (TextUtils.isEmpty(sg.id)) {// 游客情况
				String phone = login.getDefualPhone();
				String name = login.getDefualName();
				String address = login.getDefualAddress();
				
				Bundle extras = new Bundle();
				extras.putString("addressid", sg.id);
				extras.putString("type", "update");
				extras.putString("member", "0");
				extras.putString("name", name);
				extras.putString("phone", phone);
				extras.putString("addr", address);
				skipPage(ActAddrAdd.class, extras);

			} else {
				skipPage(ActAddrList.class);
			}
			break;
		// 选择支付方式
		case R.id.payment_btn1:
		case R.id.payment_cb01:
			// cb01 maps to PAY_METHOD_2. Each payment case checks its own box and unchecks the
			// other four.
			payment = PAY_METHOD_2;
			aq.id(R.id.payment_cb01).checked(true);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(false);
			changePlusMode();
			break;
		case R.id.payment_btn4:
		case R.id.payment_cb04:
			Double.parseDouble(sg.point);
			Float.parseFloat(finalTotalMoney);
			// cb04 maps to PAY_METHOD_3, the only method that shows and applies red packets.
			payment = PAY_METHOD_3;

			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(true);
			aq.id(R.id.payment_cb05).checked(false);

			changePlusMode();
			break;
		case R.id.payment_btn2:
		case R.id.payment_cb02:
			payment = PAY_METHOD_4;

			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(true);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(false);

			changePlusMode();
			break;
		case R.id.payment_btn3:
		case R.id.payment_cb03:
			// cb03 maps to PAY_METHOD_1, under which changePlusMode hides the coupon and activity
			// blocks.
			payment = PAY_METHOD_1;

			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(true);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(false);

			changePlusMode();
			break;
		case R.id.payment_btn5:
		case R.id.payment_cb05:
			payment = PAY_METHOD_5;

			aq.id(R.id.payment_cb01).checked(false);
			aq.id(R.id.payment_cb02).checked(false);
			aq.id(R.id.payment_cb03).checked(false);
			aq.id(R.id.payment_cb04).checked(false);
			aq.id(R.id.payment_cb05).checked(true);

			changePlusMode();
			break;
		case R.id.ordercheck_hb_minus:
			minus();
			break;
		case R.id.ordercheck_hb_add:
			add();
			break;
		case R.id.eat_method1:
		case R.id.eat_cb01:
			aq.id(R.id.eat_cb01).checked(true);
			aq.id(R.id.eat_cb02).checked(false);
			eatMethod = "0";
			changePlusMode();
			break;
		case R.id.eat_method2:
		case R.id.eat_cb02:
			aq.id(R.id.eat_cb01).checked(false);
			aq.id(R.id.eat_cb02).checked(true);
			// eatMethod "1" makes changePlusMode take the box fee off the total.
			eatMethod = "1";
			changePlusMode();
			break;

		// 提交订单
		case R.id.ordercheck_commit: {	
			 // If sg.id, sg.app_phone or sg.addr is empty and no default phone is stored, the user
			 // is sent to ActAddrAdd in add mode and the order is not submitted.
			 note = aq.id(R.id.ordercheck_note).getText().toString();

			if (TextUtils.isEmpty(sg.id) || TextUtils.isEmpty(sg.app_phone) || TextUtils.isEmpty(sg.addr)) { // 收货信息不全时从本地取
				String phone = login.getDefualPhone();
				if (TextUtils.isEmpty(phone)) { // 是否第一次
					Bundle extras = new Bundle();
					extras.putString("addressid", sg.id);
					extras.putString("type", "add");
					extras.putString("member", "0");
					extras.putString("name", "");
					extras.putString("phone", "");
					extras.putString("addr", "");

					skipPage(ActAddrAdd.class, extras);
					break;
				}
			}

			// Only rows with a positive dishes_num go into cartid and num_copy, while cid ends up
			// as the userid of the last row; e.g. rows (id 7, 2) and (id 9, 0) give cartid "7" and
			// num_copy "2".
			String num_copy = "";
			String cid = "";
			String cartid = "";
			for (int i = 0; i < mData.size(); i++) {
				int foodnum = Integer.parseInt(mData.get(i).get("dishes_num"));
				cid = mData.get(i).get("userid");
				if (foodnum > 0) {
					cartid += mData.get(i).get("id") + ",";
					num_copy += foodnum + ",";
				}
			}

			// 进一步处理，将最后面的逗号砍掉
			cartid = cartid.substring(0, cartid.lastIndexOf(","));
			// At least one row must have a positive count. With none, lastIndexOf returns -1 and
			// substring throws.
			num_copy = num_copy.substring(0, num_copy.lastIndexOf(","));

			// When sg.phone equals sg.app_phone the order is placed directly; otherwise an SMS
			// code with type "5" is required first. An empty sg.id uses type "4" and registers
			// through aotuRegister before ordering.
			if (!TextUtils.isEmpty(sg.id)) { // 登录情况
				if (sg.phone.equals(sg.app_phone)) { // 当前用户已认证
					gotoOrder(cid, cartid, num_copy, sg.app_phone, sg.truename, sg.addr, note);
				} else { // 已分配，要求认证
					getSMSDialog(cid, cartid, num_copy, sg.truename, sg.addr, sg.app_phone, "5",false);
				}
			} else { // 游客情况，要求用手机登录

				getSMSDialog(cid, cartid, num_copy, sg.truename, sg.addr, sg.app_phone, "4",true);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens the coupon list at four fifths of the screen size; touches outside do not close it.
	 * The dismiss listener sets dialog to null, so each open creates a new Dialog and new content.
	 */
	private void choseCoupons() {
		if (dialog == null) {
			dialog = new Dialog(this, R.style.LoadingAlertStyle);
		}
		View v = getLayoutInflater().inflate(R.layout.sg_act_check_chosecoupons_dialog, null);

		Window window = dialog.getWindow();
		window.setContentView(v);
		window.setGravity(Gravity.CENTER);
		window.setLayout(getScreenWidth() * 4 / 5, getScreenHeight() * 4 / 5);
		dialog.setCanceledOnTouchOutside(false);


		LinearLayout container = fv(v, R.id.coupons_list_container);

		ImageView closeView = fv(v, R.id.coupons_close);
		Button noUseButton  = fv(v,R.id.coupons_nouse);
		closeView.setOnClickListener(new CouponsChoseListener(dialog));

		noUseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing no coupon resets couponsMoney and cpsId, unmarks the previous choice
				// and recalculates the total.
				dialog.dismiss();
				aq.id(R.id.check_coupsonstext).text("请选择优惠券");
				aq.id(R.id.check_coupsonsmoney).text("");
				couponsMoney = "0.0";
				cpsId = "0";
				if(selectIndex!=-1){
					couponsList.get(selectIndex).put("isSelect", "false");
				}
				changePlusMode();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface v) {
				dialog = null;
			}
		});

		addCoupons(container);
		dialog.show();
	}

	/**
	 * Dismisses the Dialog it was built with rather than reading the dialog field, which the
	 * dismiss listener may have reset.
	 */
	private class CouponsChoseListener implements OnClickListener {
		private Dialog dialog;

		public CouponsChoseListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * Recalculates after a coupon choice; changePlusMode subtracts couponsMoney.
	 */
	private void subCouponsMoney() {
		changePlusMode();
	}

	/**
	 * Adds one row per coupon and fills boxs in the same order. State "1" marks a coupon usable;
	 * any other state disables the row, and a disabled View does not respond to taps, so only
	 * usable coupons can be chosen. The state check runs after setCouponsBoxsStyle, so the final
	 * row background follows the state.
	 */
	private void addCoupons(LinearLayout container) {
		boxs.clear();
		for (int i = 0; i < couponsList.size(); i++) {
			View v = getLayoutInflater().inflate(R.layout.sg_item_coupons, null);
			TextView shopNameView = fv(v, R.id.coupons_applicableshop);
			TextView useConditionView = fv(v, R.id.coupons_applicablecondition);
			TextView timeView = fv(v, R.id.coupons_time);
			TextView isUseView = fv(v, R.id.coupons_isuse);
			TextView moneyView = fv(v, R.id.coupons_money);
			LinearLayout containerCoupons = fv(v, R.id.coupons_container);
			CheckBox checkBox = fv(v, R.id.coupons_checkbox);

			shopNameView.setText("适用店铺:" + couponsList.get(i).get("companyname"));
			useConditionView.setText("使用条件:" + couponsList.get(i).get("use_time"));
			timeView.setText("有效时间:" + couponsList.get(i).get("effective_time"));
			moneyView.setText(couponsList.get(i).get("money"));
			String useStatus = couponsList.get(i).get("state");

			String isSelect = couponsList.get(i).get("isSelect");
			setCouponsBoxsStyle(checkBox, isSelect, containerCoupons);

			if ("1".equals(useStatus)) {
				isUseView.setText("可用");
				checkBox.setEnabled(true);
				v.setEnabled(true);
				containerCoupons.setBackgroundResource(R.drawable.sg_item_coupons_bg_use);
			} else {
				isUseView.setText("不可用");
				checkBox.setEnabled(false);
				v.setEnabled(false);
				containerCoupons.setBackgroundResource(R.drawable.sg_item_coupons_bg_nouse);
			}
			final int index = i;
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks only the clicked coupon, records its cpsid and money, updates the
					// label and total, and closes the dialog; every other coupon is marked
					// unselected.
					for (int j = 0; j < boxs.size(); j++) {
						if (j == index) {
							boxs.get(j).setChecked(true);
							couponsList.get(j).put("isSelect", "true");
							selectIndex = j;
							cpsId = couponsList.get(j).get("cpsid");
							couponsMoney = couponsList.get(j).get("money");
							aq.id(R.id.check_coupsonstext).text("优惠券");
							aq.id(R.id.check_coupsonsmoney).text("￥" + couponsMoney);
							subCouponsMoney();
							dialog.dismiss();
						} else {
							boxs.get(j).setChecked(false);
							couponsList.get(j).put("isSelect", "false");
						}
					}
				}
			});

			boxs.add(checkBox);
			container.addView(v);
		}
	}

	/**
	 * A selected coupon gets its box checked. Otherwise the box is unchecked and made
	 * non-clickable, and the row gets the unusable background, which addCoupons may then replace.
	 */
	private void setCouponsBoxsStyle(CheckBox checkBox, String isSelect, LinearLayout containerCoupons) {
		if ("true".equals(isSelect)) {
			checkBox.setChecked(true);
		} else {

			checkBox.setChecked(false);
			checkBox.setClickable(false);
			containerCoupons.setClickable(false);
			containerCoupons.setBackgroundResource(R.drawable.sg_item_coupons_bg_nouse);
		}
	}

	/**
	 * Shows the SMS code dialog and requests a code for phone as soon as it opens. The send button
	 * asks again, and an arriving SMS fills the code field through sr. Submit either registers
	 * first when isThrough is true, or stores the code in the code field and orders. type is
	 * passed to GetSMS unchanged.
	 */
	private void getSMSDialog(final String cidF, final String cartidF, final String num_copyF, final String shouHuoRenEdt, final String addressEdt, final String phone, final String type,final Boolean isThrough) {
		if (SMSDialog == null) {
			SMSDialog = new Dialog(this, R.style.LoadingAlertStyle);
		}
		final View v = getLayoutInflater().inflate(R.layout.sg_dialog_ordergetmsg, null);
		Window window = SMSDialog.getWindow();
		window.setContentView(v);
		window.setGravity(Gravity.CENTER);
		SMSDialog.setCanceledOnTouchOutside(false);
		// The back key closes the dialog as its close button does, so the next dialog gets its own
		// countdown.
		SMSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (sms != null) {
					sms.setStopTimer(true);
					sms = null;
				}
			}
		});
		SMSDialog.show();
		// sms is reused while a countdown is running. It is recreated after the close button, a
		// back-key cancel or a placed order has set it to null.
		if (sms == null) {
			sms = new GetSMS(this, fv(v, R.id.getmsg_send), type);
		}
		sms.getSms(phone);
		ImageView closeView = fv(v, R.id.getmsg_close);
		Button getMsg = fv(v, R.id.getmsg_send);
		Button submit = fv(v, R.id.submit_msg);
		TextView phoneView = fv(v, R.id.getmsg_phonenumber);
		final EditText codeEdit = fv(v, R.id.getmsg_code);
		phoneView.setText(phone);

		closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != SMSDialog && SMSDialog.isShowing()) {
					SMSDialog.dismiss();
					SMSDialog = null;
					if (sms != null) {
						sms.setStopTimer(true);
						sms = null;
					}
				}
			}
		});
		getMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				if (sms == null) {
					sms = new GetSMS(ActOrderCheck.this, fv(v, R.id.getmsg_send), type);
				}
				sms.getSms(phone);
			}
		});
		// Each call replaces the receiver's listener, so codes go only into the field of the
		// newest dialog.
		sr.setOnSmsListener(new SmsReceiver.OnSmsListener() {
			@Override
			public void callback(String sender, String body, String code) {
				if (codeEdit != null) {
					codeEdit.setText(code);
					codeEdit.setSelection(codeEdit.getText().length());
				}
			}
		});
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					toast("请输入验证码");
				} else {
					// With isThrough the trimmed code goes to aotuRegister. Otherwise the code
					// field keeps the untrimmed text, and every later gotoOrder sends it.
					if(isThrough){
						aotuRegister(num_copyF, cidF, cartidF, shouHuoRenEdt, addressEdt, phone,code);
					}else{
						ActOrderCheck.this.code = codeEdit.getText().toString();
						gotoOrder(cidF, cartidF, num_copyF, phone, shouHuoRenEdt.trim(), addressEdt, note);

					}
				}
			}
		});
	}

	/**
	 * Calls user_order_reg with the phone, the SMS code and the push token as user_pushid. On code
	 * "1" it copies hongbao, integral, point, userid, username and phone from result into sg,
	 * saves the phone through login and places the order; because sg.id is now set, gotoOrder
	 * sends it as userid. Any other code shows msg.
	 */
	private void aotuRegister(final String num_copyF, final String cidF, final String cartidF, String name, final String addressEdt,
			String phone, String code) {
		String url = String.format(Const.URL_SUFFIX_INDEX + "&c=order&f=user_order_reg&phone=%s&code=%s&user_pushid=%s&is_app=0", encodeParam(phone), encodeParam(code), XGPushConfig.getToken(this.getApplicationContext()));
		aq.progress(Utils.createLoadingDialog(ActOrderCheck.this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null) {
					toast_net_error();
				}
				try {
					String code = json.getString("code");
					if (!"1".equals(code)) {
						toast(json.getString("msg"));
					} else {
						JSONObject resultObj = json.getJSONObject("result");
						String phone = resultObj.getString("phone");
						resultObj.getString("app_phone");
						String psw = resultObj.getString("password");
						String id = resultObj.getString("userid");
						resultObj.getString("truename");
						String usename = resultObj.getString("username");
						resultObj.getString("address");
						String point = resultObj.getString("point");
						String hongbgao = resultObj.getString("hongbao");
						String integral = resultObj.getString("integral");

						sg.hongbao = hongbgao;
						sg.integral = integral;
						sg.point = point;
						sg.id = id;
						sg.name = usename;
						sg.phone = phone;
						// The phone is saved first with an empty plain password, then with the
						// returned password through setPhoneAndMD5PassWord.
						login.setPhoneAndPassWord(phone, "");
						login.setPhoneAndMD5PassWord(phone, psw);
						gotoOrder(cidF, cartidF, num_copyF, phone, sg.truename, addressEdt, note);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showPayMethodOtherDialog() {
		if (dialog == null) {
			dialog = new Dialog(this, R.style.LoadingAlertStyle);
		}
		View v = getLayoutInflater().inflate(R.layout.sg_act_ordercheck_chosedialog, null);

		Window window = dialog.getWindow();
		window.setContentView(v);
		window.setGravity(Gravity.CENTER);

		LinearLayout l1 = fv(v, R.id.check_1);
		LinearLayout l2 = fv(v, R.id.check_2);
		LinearLayout l3 = fv(v, R.id.check_3);

		chosePayMethodOnclickListener btl = new chosePayMethodOnclickListener();

		l1.setOnClickListener(btl);
		l2.setOnClickListener(btl);
		l3.setOnClickListener(btl);
		dialog.show();
	}

	private class chosePayMethodOnclickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.check_1: {
				payment = PAY_METHOD_2;
				aq.id(R.id.payment_cb01).checked(true);
				aq.id(R.id.payment_cb02).checked(false);
				aq.id(R.id.payment_cb03).checked(false);
				aq.id(R.id.payment_cb04).checked(false);
				chanageCanUseHongBaoState();
				changePlusMode();
				break;
			}
			case R.id.check_2: {
				payment = PAY_METHOD_4;

				aq.id(R.id.payment_cb01).checked(false);
				aq.id(R.id.payment_cb02).checked(true);
				aq.id(R.id.payment_cb03).checked(false);
				aq.id(R.id.payment_cb04).checked(false);
				chanageCanUseHongBaoState();
				changePlusMode();
				break;
			}
			case R.id.check_3:
				skipPage(ActMyWallet.class);
				chanageCanUseHongBaoState();
				changePlusMode();

				break;

			default:
				break;
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	/**
	 * Loads the red-packet configuration behind a loading dialog that cannot be cancelled. A null
	 * response, a code other than "1", an empty config_pre or config_min_money, or a JSON error
	 * closes the screen. On success (e.g. config_pre "0.1" and config_min_money "20") it stores
	 * both values, shows the ordercheck view and recomputes the red-packet state.
	 */
	private void getConfig() {
		String url = Const.URL_SUFFIX_INDEX + "&c=order&f=config_red";
		Dialog dialog = Utils.createLoadingDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		aq.progress(dialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
					finish();
				} else {
					try {
						String code = object.getString("code");
						if (!"1".equals(code)) {
							toast("服务器数据有误，请稍后再试");
							finish();
						} else {
							JSONObject jsonObj = object.getJSONObject("result");
							String config_pre = jsonObj.getString("config_pre");
							String config_min_money = jsonObj.getString("config_min_money");
							if ("".equals(config_pre) || "".equals(config_min_money)) {
								toast("服务器数据有误，请稍后再试");
								finish();
							} else {
								hb_percebtage = Float.parseFloat(config_pre);
								hb_min_money = Float.parseFloat(config_min_money);

								aq.id(R.id.ordercheck).visible();
								chanageCanUseHongBaoState();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						toast("服务器数据有误，请稍后再试");
						finish();
					}
				}
			}
		});
	}

	/**
	 * Runs after returning from the address screens and the payment flows. It clears
	 * WXPayEntryActivity.isSuccess and ActRecharge.isClose, and copies the stored defaults into
	 * sg.app_phone, sg.truename and sg.addr when sg.id is empty. It then redraws sg.point,
	 * sg.xlf_money and the delivery address.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (WXPayEntryActivity.isSuccess || ActRecharge.isClose) {
			WXPayEntryActivity.isSuccess = false;
			ActRecharge.isClose = false;

		}
		if (TextUtils.isEmpty(sg.id)) {
			String phone = login.getDefualPhone();
			String name = login.getDefualName();
			String address = login.getDefualAddress();

			sg.app_phone = phone;
			sg.truename = name;
			sg.addr = address;
		}
		aq.id(R.id.ordercheck_point).text("￥" + sg.point);
		aq.id(R.id.ordercheck_xlf_money).text("￥" + sg.xlf_money);
		// An address that is empty or the text "null" shows the add-address prompt instead.
		if (TextUtils.isEmpty(sg.addr) || "null".equals(sg.addr)) {
			aq.id(R.id.ordercheck_username).text("").visibility(View.GONE);
			aq.id(R.id.ordercheck_useraddr).text("添加配送收货地址");
		} else {
			aq.id(R.id.ordercheck_username).text(String.format("%s  %s", sg.truename, sg.app_phone)).visibility(View.VISIBLE);
			aq.id(R.id.ordercheck_useraddr).text(String.format("配送地址:%s", sg.addr));
		}
	}

	/**
	 * Places the order with every string parameter URL-encoded and payment as a number; code is
	 * sent only when it is non-empty, and red only under PAY_METHOD_3. On code "1" it closes both
	 * dialogs, stops the SMS countdown and acts on payment. PAY_METHOD_1, 3 and 5 open
	 * ActOrderAfter and finish; 3 first stores the returned point and hongbao, and 5 the returned
	 * xlf_money. PAY_METHOD_2 and 4 start SGAlipay or WXPay and leave the screen open. Any other
	 * code shows msg.
	 */
	private void gotoOrder(String cid, String cartid, String num_copy, String phone, String name, String address, String note) {
		String url = null;
		if (TextUtils.isEmpty(code)) {
			url = Const.URL_SUFFIX_INDEX + String.format("&c=order&f=user_order&userid=%s&username=%s&phone=%s&truename=%s&address=%s&num_copy=%s&cid=%s&payment=%d&cartid=%s&note=%s&cpsid=%s&taste=%s", encodeParam(sg.id), encodeParam(sg.name), encodeParam(phone), encodeParam(name), encodeParam(address), encodeParam(num_copy), encodeParam(cid), payment, encodeParam(cartid), encodeParam(note), encodeParam(cpsId), encodeParam(eatMethod));
		} else {
			url = Const.URL_SUFFIX_INDEX + String.format("&c=order&f=user_order&userid=%s&username=%s&phone=%s&truename=%s&address=%s&num_copy=%s&cid=%s&payment=%d&cartid=%s&note=%s&cpsid=%s&code=%s&taste=%s", encodeParam(sg.id), encodeParam(sg.name), encodeParam(phone), encodeParam(name), encodeParam(address), encodeParam(num_copy), encodeParam(cid), payment, encodeParam(cartid), encodeParam(note), encodeParam(cpsId), encodeParam(code), encodeParam(eatMethod));
		}
		if (PAY_METHOD_3 == payment) {
			// String.valueOf on a float sends the count with a decimal part; e.g. 3 red packets
			// become red=3.0.
			url = url+"&red="+String.valueOf(hb_curr_use);
		}
		Dialog loading = Utils.createLoadingDialog(this);
		loading.setCancelable(false);
		loading.setCanceledOnTouchOutside(false);
		aq.progress(loading).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								dialog = null;
							}
							if (SMSDialog != null && SMSDialog.isShowing()) {
								SMSDialog.dismiss();
								SMSDialog = null;
								if (sms != null) {
									sms.setStopTimer(true);
									sms = null;
								}
							}
							JSONObject result = object.getJSONObject("result");
							String order_id = result.getString("order_id");
							String order_number = result.getString("order_number");
							String order_price = result.getString("order_price");

							switch (payment) {
							case PAY_METHOD_1:
								skipPage(ActOrderAfter.class, "id", order_id);
								ActOrderCheck.this.finish();
								break;
							case PAY_METHOD_2:
								alipay.setOrderNo(order_number);
								alipay.setTag(order_id);
								alipay.pay(getSubject(), getBody(order_price), order_price);
								break;
							case PAY_METHOD_3:
								sg.point = result.getString("point");
								sg.hongbao = result.getString("hongbao");
								skipPage(ActOrderAfter.class, "id", order_id);
								ActOrderCheck.this.finish();
								break;
							case PAY_METHOD_4:
								WXPay pay = new WXPay(ActOrderCheck.this);
								pay.setCont(getSubject());
								pay.setOrderNumber(order_number);
								pay.setTotalMoney(order_price);
								// WXPay gets the order id through this static field, not through
								// the pay object.
								WXPay.order_id = order_id;
								pay.startPay();
								break;
							case PAY_METHOD_5:
								sg.xlf_money = result.getString("xlf_money");
								skipPage(ActOrderAfter.class, "id", order_id);
								ActOrderCheck.this.finish();
								break;
							}
							// Refreshes the shown point and xlf_money values, since the screen
							// stays open after PAY_METHOD_2 and PAY_METHOD_4.
							aq.id(R.id.ordercheck_point).text("￥" + sg.point);
							aq.id(R.id.ordercheck_xlf_money).text("￥" + sg.xlf_money);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding. Every Java platform
	 * must support UTF-8, so the exception is wrapped only to satisfy the checked signature.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String getSubject() {
		return "手购外卖-在线付款";
	}

	/**
	 * e.g. order_price "25.0" gives 您将要支付25.0元, which is passed as the SGAlipay body.
	 */
	private String getBody(String price) {
		return String.format("您将要支付%s元", price);
	}

	// 判断是否可以使用红包
	private void chanageCanUseHongBaoState() {
		// Shows or hides the red-packet block and sets hb_can_use. Outside PAY_METHOD_3, or when
		// sg.hongbao is 0 or less, the block is hidden. Otherwise, once finalTotalMoney reaches
		// hb_min_money, hb_can_use is derived as floor(finalTotalMoney × hb_percebtage) capped at
		// hb_curr, and hb_curr_use is lowered to it if needed.
		hb_curr = Float.parseFloat(sg.hongbao);
		BigDecimal totalBigDecimal = new BigDecimal(finalTotalMoney);
		BigDecimal minMoneyBigDecimal = new BigDecimal(hb_min_money);
		BigDecimal percebtageBigDecimal = new BigDecimal(hb_percebtage);
		if (PAY_METHOD_3 != payment) {
			aq.id(R.id.ordercheck_hb_layout).gone();
			aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));
		} else {
			// 如果当前用户没有红包
			if (hb_curr <= 0) {
				aq.id(R.id.ordercheck_hb_layout).gone();
				aq.id(R.id.ordercheck_total).text("￥" + total);
			} else {
				aq.id(R.id.ordercheck_hb_layout).visible();
				aq.id(R.id.ordercheck_hb_myhb).text(sg.hongbao);
				// The minimum is tested on finalTotalMoney, before coupon and red packets, as the cap
				// below is; e.g. minimum 20 and 15.0 → "还差5.0".
				if (totalBigDecimal.compareTo(minMoneyBigDecimal) < 0) {
					aq.id(R.id.ordercheck_hb_use).text("0.0");
					float subtract = minMoneyBigDecimal.subtract(totalBigDecimal).floatValue();

					aq.id(R.id.ordercheck_hb_prompt).text(String.format("消费满%s元可以使用红包，还差%s元", String.valueOf(hb_min_money), String.valueOf(subtract)));
				} else {
					// 按比例算出可用红包并向下取整，不超过当前用户拥有的红包数量
					hb_can_use = (float) Math.floor(totalBigDecimal.multiply(percebtageBigDecimal).floatValue());
					// e.g. finalTotalMoney 37.0 and hb_percebtage 0.1 give 3; with hb_curr 2 the
					// cap makes it 2, and a chosen hb_curr_use of 3 then drops to 2.
					if (hb_can_use > hb_curr) {
						hb_can_use = hb_curr;
					}
					if (hb_curr_use > hb_can_use) {
						hb_curr_use = hb_can_use;
					}
					BigDecimal canUseDecimal = new BigDecimal(hb_can_use);
					BigDecimal currUseBigDecimal = new BigDecimal(hb_curr_use);
					// ordercheck_hb_use shows how many more can still be used, which is hb_can_use
					// minus hb_curr_use.
					aq.id(R.id.ordercheck_hb_use).text(String.valueOf(canUseDecimal.subtract(currUseBigDecimal).floatValue()));

					aq.id(R.id.ordercheck_hb_num).text(String.valueOf((int) hb_curr_use));
					aq.id(R.id.ordercheck_hb_prompt).text(String.format("消费满%s元可以使用红包，还差%s元", String.valueOf(hb_min_money), "0.0"));
					aq.id(R.id.ordercheck_total).text("￥" + total);
				}
			}
		}
	}

	/**
	 * Takes one red packet back: reads the count from ordercheck_hb_num, lowers it by one and adds
	 * 1 to total directly, without changePlusMode; e.g. 2 used with total 29.0 become 1 and 30.0.
	 * At 0 nothing changes.
	 */
	private void minus() {
		hb_curr_use = Integer.parseInt(aq.id(R.id.ordercheck_hb_num).getText().toString());
		if (hb_curr_use <= 0) {
			hb_curr_use = 0;
		} else {
			BigDecimal currUseBigDecimal = new BigDecimal(hb_curr_use);
			BigDecimal oneBigDecimal = new BigDecimal(1);
			BigDecimal canUseDecimal = new BigDecimal(hb_can_use);
			BigDecimal totalBigDecimal = new BigDecimal(total);

			hb_curr_use = currUseBigDecimal.subtract(oneBigDecimal).floatValue();
			currUseBigDecimal = new BigDecimal(hb_curr_use);
			total = totalBigDecimal.add(oneBigDecimal).floatValue();
			aq.id(R.id.ordercheck_hb_num).text(String.valueOf((int) hb_curr_use));
			aq.id(R.id.ordercheck_hb_use).text(String.valueOf(canUseDecimal.subtract(currUseBigDecimal)));
			aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));
		}
	}

	/**
	 * Uses one more red packet while the count read from ordercheck_hb_num is below hb_can_use,
	 * taking 1 off total directly; e.g. 1 used of 2 with total 30.0 become 2 and 29.0. At the cap
	 * nothing changes.
	 */
	private void add() {
		hb_curr_use = Integer.parseInt(aq.id(R.id.ordercheck_hb_num).getText().toString());
		if (hb_curr_use < hb_can_use) {
			BigDecimal currUseBigDecimal = new BigDecimal(hb_curr_use);
			BigDecimal oneBigDecimal = new BigDecimal(1);
			BigDecimal canUseDecimal = new BigDecimal(hb_can_use);
			BigDecimal totalBigDecimal = new BigDecimal(total);
			hb_curr_use = currUseBigDecimal.add(oneBigDecimal).floatValue();
			currUseBigDecimal = new BigDecimal(hb_curr_use);
			aq.id(R.id.ordercheck_hb_num).text(String.valueOf((int) hb_curr_use));
			aq.id(R.id.ordercheck_hb_use).text(String.valueOf(canUseDecimal.subtract(currUseBigDecimal)));
			total = totalBigDecimal.subtract(oneBigDecimal).floatValue();
			aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));
		}
	}

	private float BigDecimalCalculationOfAdd(String one, String two) {
		BigDecimal minus = new BigDecimal(one);
		BigDecimal meiosis = new BigDecimal(two);
		return minus.add(meiosis).floatValue();
	}

	private float BigDecimalCalculationOfMinus(String one, String two) {
		BigDecimal minus = new BigDecimal(one);
		BigDecimal meiosis = new BigDecimal(two);
		return minus.subtract(meiosis).floatValue();
	}

	/**
	 * Stops a running SMS countdown and unregisters the SMS receiver that init registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sms != null) {
			sms.setStopTimer(true);
		}
		unregisterReceiver(sr);
	}

	/**
	 * Handles the SGAlipay result. tag is the order id set in gotoOrder, so success opens
	 * ActOrderAfter for that order, while failure only shows the message.
	 */
	private class OnPayListenerImpl implements SGAlipay.OnPayListener {
		@Override
		public void onSuccess(Object tag, int errorCode, String errorMsg) {
			skipPage(ActOrderAfter.class, "id", tag.toString());
			toast("支付成功");
		}

		@Override
		public void onFailure(Object tag, int errorCode, String errorMsg) {
			toast(errorMsg);
		}
	}

	private class onFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean isSelect) {
			if (isSelect) {
				v.setBackgroundResource(R.drawable.edit_checkshouhuoinformation);
			} else {
				v.setBackgroundResource(Color.parseColor("#00000000"));
			}
		}
	}

}
