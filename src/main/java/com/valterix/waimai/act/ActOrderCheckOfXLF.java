/*
 * Drives an order confirmation screen. It takes a cart, an activity list and a payment mode from
 * intent extras, adds packing and delivery fees, and applies full-reduction discounts, a chosen
 * coupon and, for balance payment, a number of hongbao units. The result is posted as an order and
 * handed to the chosen payment route. Shared fields (total, finalTotalMoney, payment,
 * couponsMoney, hb_curr_use, eatMethod) are recomputed by changePlusMode after every choice. When
 * sg.id is set, LoadAct fetches the server's price, activities and coupons, and getConfig then
 * loads the hongbao rules; otherwise discounts come from local tiers. Submitting orders directly,
 * or first confirms an SMS code (registering the number when sg.id is empty) before gotoOrder
 * posts the order.
 */
package com.valterix.waimai.act;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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
 * The activity is its own OnClickListener: init registers every payment, eat-method, hongbao,
 * coupon and commit control against this, and onClick dispatches on the view id.
 */
@SuppressLint("NewApi")
public class ActOrderCheckOfXLF extends TempBaseActivity implements
        OnClickListener {
    /**
     * Holds one inflated row per cart item; addView clears and refills it.
     */
    private LinearLayout mContView;
    /**
     * Cart items from the data extra, each a string map read for keys such as prices, dishes_num,
     * box_price, sendprice, userid, id and title; addView adds a row_total entry to each.
     */
    private List<Map<String, String>> mData;
    private String note;// 备注
    /**
     * Sent as the taste parameter of the order. init sets it to 0 when the taste extra is 0, and
     * the eat-method buttons switch it between 0 and 1. With 1, changePlusMode drops the packing
     * fee.
     */
    public String eatMethod = "";

    /**
     * Sum of box_price times dishes_num over all items, rebuilt from zero by each addView call.
     */
    private float boxPriceTotal = 0;
    /**
     * Sum of all item quantities, shown with an x prefix.
     */
    private int count = 0;
    /**
     * Working amount whose meaning moves with the flow. It starts as the totalMoney extra, gains
     * packing and delivery in initTotalMoney, and becomes the payable sum after changePlusMode.
     * minus and add then shift it by one per hongbao unit.
     */
    private float total = 0;
    /**
     * String amount that discounts are taken from. It is set by initTotalMoney, reduced by
     * fullDicrationToMinus and replaced by the server price in LoadAct. changePlusMode and
     * chanageCanUseHongBaoState read it as the base before coupon and hongbao.
     */
    private String finalTotalMoney = "";
    /**
     * Delivery fee; addView overwrites it for each item, so the last item's sendprice is the one
     * kept.
     */
    private float sendprice = 0;
    /**
     * price and pre_price come from the first cart item; LoadAct sends them as original_price and
     * pre_price.
     */
    private String price = "";
    private String pre_price = "";
    /**
     * Share of finalTotalMoney that may be paid with hongbao; getConfig replaces this default with
     * config_pre.
     */
    private float hb_percebtage = 0.1f;
    private float hb_min_money = 0;// 总价格等于或大于这个金额时可以使用红包的红包
    /**
     * Recomputed by chanageCanUseHongBaoState as the floor of finalTotalMoney times hb_percebtage,
     * capped at hb_curr; add stops at this value.
     */
    private float hb_can_use = 0; // 可以使用的红包数量
    private float hb_curr = 0;// 当前拥有的红包数量
    /**
     * Sent as red with balance payment and subtracted from the total in changePlusMode; minus and
     * add move it by one.
     */
    private float hb_curr_use = 0;// 当前使用的红包数量
    /**
     * cid is the first item's userid and catid its id; both go into LoadAct's request.
     */
    private String cid = "";
    private String catid = "";

    /**
     * Comma-joined dishes_num of every item in cart order, built in init and sent by LoadAct as
     * num_copy.
     */
    private String dishes_num = "";
    /**
     * These values go into the payment URL parameter in gotoOrder and choose the post-order route.
     * onClick maps payment_cb01 to 2, cb02 to 4, cb03 to 1, cb04 to 3 and cb05 to 5, each with its
     * matching button.
     */
    public static final int PAY_METHOD_1 = 1;// 货到付款
    public static final int PAY_METHOD_2 = 2;// 在线支付（支付宝）
    public static final int PAY_METHOD_3 = 3;// 余额支付
    public static final int PAY_METHOD_4 = 4;//微信
    public static final int PAY_METHOD_5 = 5;

    /**
     * actContainer receives one row per shown activity; actContainerMain is always toggled
     * together with it through setActContainerVisible.
     */
    private LinearLayout actContainer, actContainerMain;
    private RelativeLayout couponsContainer;

    /**
     * Coupon picker dialog. Its dismiss listener nulls the field so the next choseCoupons call
     * builds a new one, and a successful gotoOrder dismisses it.
     */
    private Dialog dialog = null;
    /**
     * Verification-code dialog, reused across getSMSDialog calls until the close button or a
     * successful order nulls it.
     */
    private Dialog SMSDialog = null;
    /**
     * Default only. In the two modes that keep the screen open, init sets PAY_METHOD_1 or picks 2
     * or 3 from the balance, and each payment click changes it again.
     */
    private int payment = PAY_METHOD_3;// 默认余额支付
    /**
     * cpsId "0" with couponsMoney "0.0" means no coupon. A picked coupon row sets both from its
     * map, and the no-use button restores these values.
     */
    private String cpsId = "0";
    private String couponsMoney = "0.0";
    /**
     * Last discount applied locally by addActView. Without sg.id, changePlusMode shows the
     * activity rows only when it is positive.
     */
    private float jian = 0;

    /**
     * Index in couponsList of the coupon that was marked selected when addCoupons last ran, or -1;
     * the no-use button clears that entry's flag.
     */
    private int selectIndex = -1;

    private boolean isShouDan = false;
    private SmsReceiver sr;
    /**
     * Intent extras kept so changePlusMode can reread totalMoney when cash on delivery is chosen.
     */
    private Bundle extras;
    /**
     * Timer-driven code sender bound to the dialog's send button. Each close path stops its timer
     * and nulls it, so the next dialog makes a new one.
     */
    private GetSMS sms = null;

    /**
     * The taste extra; a value of 0 makes the eat-method choice visible.
     */
    private String taste = "";

    private SGLogin login = null;

    /**
     * Verification code stored by the SMS dialog on the non-registration path; when non-empty,
     * gotoOrder adds it as the code parameter.
     */
    public String code = "";
    /**
     * Activities from the actdata extra, replaced by the server result in LoadAct; addActView
     * renders them.
     */
    private List<Map<String, Object>> actList = new ArrayList<Map<String, Object>>();
    /**
     * Coupons returned by LoadAct. Each gets an isSelect flag of true or false, which addCoupons
     * and the row clicks keep in step.
     */
    private List<Map<String, String>> couponsList = new ArrayList<Map<String, String>>();
    /**
     * Full-reduction tiers with man and jian keys, parsed from the fine field of hd_type 1, 3 and
     * 5 activities.
     */
    private List<Map<String, String>> moneyList = new ArrayList<Map<String, String>>();
    /**
     * Checkboxes of the open coupon picker, indexed in step with couponsList because addCoupons
     * appends one per coupon in the same order.
     */
    private List<CheckBox> boxs = new ArrayList<CheckBox>();
    private SGAlipay alipay;

    /**
     * The paytype extra replaces this default in init. Only ORDER_SUPPORT_MODE_POHONE_AND_CASH and
     * ORDER_SUPPORT_MODE_ALL keep the screen open; any other value, including a missing one,
     * closes it.
     */
    private String supportOrderMode = ORDER_SUPPORT_MODE_POHONE_AND_CASH;
    /** 支持所有支付方式 */
    public static final String ORDER_SUPPORT_MODE_ALL = "2";
    /** 仅仅支持电话下单 */
    public static final String ORDER_SUPPORT_MODE_PHONE = "3";
    /** 支持电话和货到付款 */
    public static final String ORDER_SUPPORT_MODE_POHONE_AND_CASH = "49";

    /**
     * Builds the screen from the intent extras and expects data to hold at least one item, since
     * mData.get(0) is read unchecked. The order matters: addView must fill boxPriceTotal and
     * sendprice before initTotalMoney adds them, and initTotalMoney must set finalTotalMoney
     * before addActView or LoadAct reads it.
     */
    @Override
    protected void init() {
        loadMainUI(R.layout.sg_act_order_check_xlf);
        title("确认订单");

        if (login == null) {
            login = new SGLogin(this);
        }
        // The receiver registered here is unregistered in onDestroy; getSMSDialog later installs
        // the listener that fills the code box.
        sr = new SmsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(sr, filter);

        mContView = fv(R.id.ordercheck_cont);
        actContainer = fv(R.id.ordercheck_cont_act);
        actContainerMain = fv(R.id.ordercheck_cont_act_container);
        couponsContainer = fv(R.id.check_coupons_container);
        mData = new ArrayList<Map<String, String>>();//食品清单
        extras = getIntent().getExtras();
        supportOrderMode = extras.getString("paytype");
        taste = extras.getString("taste");
        total = Float.parseFloat(extras.getString("totalMoney"));
        mData.addAll((List<Map<String, String>>) extras.getSerializable("data"));
        actList.addAll((List<Map<String, Object>>) extras.getSerializable("actdata"));

        // Only activities of hd_type 1, 3 or 5 contribute tiers, and all their tiers land in one
        // shared list. A parse failure is printed and ends the loop, keeping the tiers read so
        // far.
        try {
            for (int i = 0; i < actList.size(); i++) {
                String type = actList.get(i).get("hd_type").toString();
                if ("1".equals(type) || "3".equals(type) || "5".equals(type)) {
                    String fine = actList.get(i).get("fine").toString();// 满多少减多少
                    if (!TextUtils.isEmpty(fine)) {
                        JSONArray array = new JSONArray(fine);
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject obb = array.getJSONObject(j);
                            Map<String, String> map = Utils
                                    .createMapFromJsonObject(obb);
                            moneyList.add(map);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // addActView takes the first tier in this order whose man is at most the total, so
        // MyComparator's order decides which tier applies.
        Collections.sort(moneyList, new MyComparator());

        price = mData.get(0).get("prices");
        pre_price = mData.get(0).get("pre_price");
        cid = mData.get(0).get("userid");
        // Each quantity is joined with a leading comma, and the first character is cut below.
        // Quantities 2 and 3 give ",2,3", then "2,3".
        for (int i = 0; i < mData.size(); i++) {
            dishes_num = dishes_num + "," + mData.get(i).get("dishes_num");
        }
        catid = mData.get(0).get("id");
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
        // Cash mode greys out and disables buttons 1, 2, 4 and 5. That leaves only payment_cb03,
        // which onClick ties to PAY_METHOD_1.
        if (ORDER_SUPPORT_MODE_POHONE_AND_CASH.equals(supportOrderMode)) {
            aq.id(R.id.payment_btn1)
                    .background(R.drawable.sg_item__bg2_2).enabled(false);
            aq.id(R.id.payment_btn2)
                    .background(R.drawable.sg_item__bg2_2).enabled(false);
            aq.id(R.id.payment_btn4)
                    .background(R.drawable.sg_item__bg2_2).enabled(false);
            aq.id(R.id.payment_btn5).background(R.drawable.sg_item__bg2_2).enabled(false);
            payment = PAY_METHOD_1;
            aq.id(R.id.payment_cb01).checked(false).enabled(false);
            aq.id(R.id.payment_cb02).checked(false).enabled(false);
            aq.id(R.id.payment_cb03).checked(true);
            aq.id(R.id.payment_cb04).checked(false).enabled(false);
            aq.id(R.id.payment_cb05).checked(false).enabled(false);
        } else if(ORDER_SUPPORT_MODE_ALL.equals(supportOrderMode)){
        	float point = Float.parseFloat(sg.point);
        	if(total > point){// 如果余额不足
        		aq.id(R.id.payment_cb01).checked(true);
        		aq.id(R.id.payment_cb04).checked(false);
        		payment = PAY_METHOD_2;
        	}else{
        		payment = PAY_METHOD_3;
        	}
        } else {
            // finish() only asks the activity to close; the remaining steps of init still run.
            toast("该商家仅支持电话订餐");
            finish();
        }

        if ("0".equals(taste)) {
            aq.id(R.id.eat_container).visible();
            eatMethod = "0";
        }
        alipay = new SGAlipay(this);
        alipay.setOnPayListener(new OnPayListenerImpl());

        // addView recomputes the fees from mData; initTotalMoney then folds them into total and
        // finalTotalMoney.
        addView(String.valueOf(total));
        initTotalMoney();
        // With sg.id set, discounts and coupons come from the server. Otherwise addActView applies
        // local activities to finalTotalMoney.
        if (!TextUtils.isEmpty(sg.id)) {
            LoadAct();
        } else {
            addActView();
        }
        changePlusMode();
    }

    /**
     * Adds packing and delivery to total and copies the sum into finalTotalMoney. Float.toString
     * gives BigDecimal the short decimal form, so 19.9 + 2.1 + 3 yields exactly 25.0. A second
     * call would add the fees again, which is why init calls it once.
     */
    private void initTotalMoney() {
        BigDecimal total = new BigDecimal(Float.toString(this.total));
        BigDecimal boxPriceTotal = new BigDecimal(
                Float.toString(this.boxPriceTotal));
        BigDecimal sendprice = new BigDecimal(Float.toString(this.sendprice));
        this.total = total.add(boxPriceTotal).add(sendprice).floatValue();
        finalTotalMoney = String.valueOf(this.total);
    }

    // 全营减变减
    private void fullDicrationToMinus() {
        // Subtracts jian from finalTotalMoney in place, so calls stack: "25.0" with jian 5 becomes
        // "20.0", and a second activity with jian 3 leaves "17.0".
        BigDecimal jianPrice = new BigDecimal(Float.toString(jian));
        BigDecimal totalMoneyPrice = new BigDecimal(finalTotalMoney);
        finalTotalMoney = String.valueOf(totalMoneyPrice
                .subtract(jianPrice).floatValue());
    }

    /**
     * Asks the server to price the cart and list its activities and coupons. It sends
     * finalTotalMoney as it stands, and the values are placed in the URL without encodeParam. On
     * code 1, finalTotalMoney becomes the server price and both lists are replaced. Any other code
     * shows the message. A null response ends here, so getConfig is not run.
     */
    private void LoadAct() {

        String url = String
                .format(Const.URL_SUFFIX_INDEX
                                + "&c=order&f=sure_order&userid=%s&cid=%s&price=%s&id=%s&num_copy=%s&original_price=%s&pre_price=%s",
                        sg.id, cid, finalTotalMoney, catid, dishes_num, price, pre_price);

        aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject ob,
                                         AjaxStatus status) {
                        if (ob == null) {
                            toast_net_error();
                        } else {
                            try {
                                String code = ob.getString("code");
                                // getConfig is asynchronous, so changePlusMode below first runs
                                // with the default hb_percebtage and hb_min_money. getConfig's
                                // callback later reruns chanageCanUseHongBaoState with the server
                                // values.
                                if ("1".equals(code)) {
                                    finalTotalMoney = ob.getString("price");
                                    getConfig();
                                    changePlusMode();
                                    aq.id(R.id.ordercheck_total)
                                            .text("￥" + finalTotalMoney);
                                    JSONArray array = ob.getJSONArray("result");
                                    actList.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obb = array.getJSONObject(i);
                                        Map<String, Object> map = Utils
                                                .createMapFromJsonObject(obb);
                                        String hd_id = obb.getString("hd_id");
                                        if ("6".equals(hd_id))
                                            isShouDan = true;
                                        actList.add(map);
                                    }

                                    JSONArray yhj = ob.getJSONArray("yhj");
                                    couponsList.clear();
                                    for (int i = 0; i < yhj.length(); i++) {
                                        JSONObject yhjOb = yhj.getJSONObject(i);
                                        Map<String, String> map = Utils
                                                .createMapFromJsonObject(yhjOb);
                                        // Every coupon starts unselected; the picker flips these
                                        // flags.
                                        map.put("isSelect", "false");
                                        couponsList.add(map);
                                    }
                                    // Coupons stay hidden for PAY_METHOD_1, as in changePlusMode.
                                    if (couponsList.size() > 0 && payment != PAY_METHOD_1) {
                                        couponsContainer.setVisibility(View.VISIBLE);
                                    } else {
                                        couponsContainer.setVisibility(View.GONE);
                                    }
                                    // addView resets total from this argument, the value
                                    // changePlusMode just produced, and rebuilds rows and fees.
                                    // addActView then shows the server rows with their rmb values.
                                    addView(String.valueOf(total));
                                    addActView();
                                } else {
                                    toast(ob.getString("msg"));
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
     * Recomputes total for the current payment, eat method, coupon and hongbao, shows it, and sets
     * which sections are visible. It restarts each time from a fixed base: the totalMoney extra
     * for cash, finalTotalMoney otherwise. Repeated calls therefore do not compound. Example for
     * balance payment, with finalTotalMoney 30, coupon 5, hb_curr_use 3, eat method 1 and box 2:
     * 30 − 5 − 3 − 2 = 20.0.
     */
    private void changePlusMode() {
        if (boxPriceTotal == 0) {
            aq.id(R.id.ordercheck_boxprice_layout).gone();
        } else {
            aq.id(R.id.ordercheck_boxprice_layout).visible();
        }
        BigDecimal boxPriceTotal = new BigDecimal(
                Float.toString(this.boxPriceTotal));
        if (payment == PAY_METHOD_1) {// 如果选择了货到付款，点菜金额应该是原价金额,不予以计算优惠金额
            // Example: an extra of 20 with box 2 and delivery 3 shows 25.0, whatever coupon or
            // hongbao is set.
            total = Float.parseFloat(extras.getString("totalMoney"));
            BigDecimal total = new BigDecimal(Float.toString(this.total));
            BigDecimal sendprice = new BigDecimal(
                    Float.toString(this.sendprice));
            this.total = total.add(boxPriceTotal).add(sendprice)
                    .floatValue();
            aq.id(R.id.eat_container).gone();
        } else {// 如果是其他支付方式 则使用全营减之后的金额
            total = Float.parseFloat(finalTotalMoney);
            BigDecimal total = new BigDecimal(Float.toString(this.total));

            // 减去优惠券金额
            BigDecimal couponsMoney = new BigDecimal(this.couponsMoney);
            // Eat method 1 also removes the packing fee.
            if ("1".equals(eatMethod)) {
                this.total = total.subtract(couponsMoney).subtract(boxPriceTotal)
                        .floatValue();
            } else {
                this.total = total.subtract(couponsMoney).floatValue();
            }

            // 余额支付时再减去使用的红包
            if (payment == PAY_METHOD_3) {
                // The balance case restarts from the same local base, so the coupon is taken once
                // before hb_curr_use is subtracted.
                BigDecimal currentUseDecimal = new BigDecimal(hb_curr_use);
                if ("1".equals(eatMethod)) {
                    this.total = total.subtract(couponsMoney)
                            .subtract(currentUseDecimal).subtract(boxPriceTotal).floatValue();
                } else {
                    this.total = total.subtract(couponsMoney)
                            .subtract(currentUseDecimal).floatValue();
                }
            }
            // This call writes the total text before the clamp below; the text is set again after
            // it.
            chanageCanUseHongBaoState();
            // A negative result, such as from a coupon larger than the amount, is shown as 0.
            if (this.total <= 0) {
                this.total = 0;
            }
            if ("0".equals(taste)) {
                aq.id(R.id.eat_container).visible();
            }
        }
        aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));

        // Coupons and activities are hidden because that branch ignores them.
        if (payment == PAY_METHOD_1) {// 货到付款
            couponsContainer.setVisibility(View.GONE);
            setActContainerVisible(View.GONE);
        } else {// 其他
            if (couponsList.size() > 0) {
                couponsContainer.setVisibility(View.VISIBLE);
            } else {
                couponsContainer.setVisibility(View.GONE);
            }

            // Without sg.id the activity rows are local, so they show only when addActView applied
            // a discount (jian > 0). With sg.id, the server rows show whenever there are any.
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

    /**
     * Keeps the outer and inner activity containers in the same state.
     */
    private void setActContainerVisible(int visible) {
        actContainerMain.setVisibility(visible);
        actContainer.setVisibility(visible);
    }

    /**
     * Rebuilds the activity rows. Without sg.id it also applies local discounts: hd_type 5 takes
     * the first moneyList tier that total reaches, and hd_type 1 takes its xiao. Each applied
     * amount is stored in jian and subtracted from finalTotalMoney; other types get no row. With
     * sg.id it only shows each server row's rmb and applies nothing.
     */
    @SuppressLint("DefaultLocale")
    private void addActView() {
        if (actList.size() > 0) {
            setActContainerVisible(View.VISIBLE);
        } else {
            setActContainerVisible(View.GONE);
        }
        actContainer.removeAllViews();
        for (int i = 0; i < actList.size(); i++) {
            View v = getLayoutInflater().inflate(R.layout.sg_item_orderafter_act,
                    null);
            TextView typeView = fv(v, R.id.orderafter_acttype);
            TextView contentView = fv(v, R.id.orderafter_content);

            boolean isAdd = true;

            // content starts as the hd_type value. Only the local branch replaces it with the
            // content field, so server rows show hd_type as their label.
            String content = actList.get(i).get("hd_type").toString();
            String rmb = "";
            if (TextUtils.isEmpty(sg.id)) {
                content = actList.get(i).get("content").toString();
                String type = actList.get(i).get("hd_type").toString();
                if ("5".equals(type)) {
                    // moneyList holds tiers of every type 1, 3 and 5 activity, not only this one.
                    // Example: if MyComparator puts a man-50/jian-10 tier before a man-30/jian-5
                    // tier, a total of 35 skips the first and sets jian 5. An empty moneyList
                    // leaves isAdd true, so the row is added with an empty amount.
                    for (int j = 0; j < moneyList.size(); j++) {
                        float money = Float.parseFloat(moneyList.get(j).get("man"));
                        if (total >= money) {
                            rmb = "-￥" + moneyList.get(j).get("jian");
                            jian = Float.parseFloat(moneyList.get(j).get("jian")
                                    .toString());
                            fullDicrationToMinus();
                            isAdd = true;
                            break;
                        } else {
                            isAdd = false;
                        }
                    }
                } else if ("1".equals(type)) {
                    rmb = "-￥" + actList.get(i).get("xiao");
                    // Type 1 applies xiao with no threshold check.
                    jian = Float.parseFloat(actList.get(i).get("xiao").toString());
                    fullDicrationToMinus();
                } else {
                    isAdd = false;
                }
            } else {
                rmb = actList.get(i).get("rmb").toString();
                // A label containing 减 marks a reduction, so the amount gets a minus prefix.
                if (content.indexOf("减") >= 0) {
                    rmb = "-￥" + rmb;
                }
            }
            typeView.setText(content);
            contentView.setText(rmb);
            // Rows flagged off, because no tier was reached or the type is not handled, are
            // inflated but never attached.
            if (isAdd) {
                actContainer.addView(v);
            }
        }
    }

    /**
     * Resets total to money and recomputes count, packing fee and delivery fee from mData. It
     * stores each item's price times quantity as row_total, then inflates one row per item. It
     * does not add the fees to total; initTotalMoney does that. Example: prices 12.5, dishes_num 2
     * and box_price 1 give row_total "25.0" and add 2 to boxPriceTotal.
     */
    private void addView(String money) {
        total = Float.parseFloat(money);
        mContView.removeAllViews();
        count = 0;
        boxPriceTotal = 0;
        for (int i = 0; i < mData.size(); i++) {
            Map<String, String> mMap = mData.get(i);
            String sendPriceStr = mMap.get("sendprice");
            // An empty, literal "null" or missing sendprice counts as 0.
            if ("".equals(sendPriceStr) || "null".equals(sendPriceStr) || sendPriceStr == null) {
                sendPriceStr = "0";
            }
            sendprice = Float.parseFloat(sendPriceStr);
            BigDecimal num = new BigDecimal(mMap.get("dishes_num"));
            BigDecimal price = new BigDecimal(mMap.get("prices"));
            BigDecimal boxPrice = new BigDecimal(mMap.get("box_price"));
            BigDecimal rowBoxPrice = boxPrice.multiply(num); // 每行菜品的打包费
            BigDecimal boxpriceTotal = new BigDecimal(this.boxPriceTotal);
            BigDecimal rowTotal = price.multiply(num);

            this.boxPriceTotal = boxpriceTotal.add(rowBoxPrice)
                    .floatValue();
            // intValue drops any fraction of the quantity.
            count += num.intValue();
            mData.get(i).put("row_total", rowTotal.toString());
        }
        aq.id(R.id.ordercheck_boxprice_total).text("￥" + String.valueOf(boxPriceTotal));
        aq.id(R.id.ordercheck_sendprice).text("￥" + String.valueOf(sendprice));

        aq.id(R.id.ordercheck_nums).text("x" + String.valueOf(count));
        for (int i = 0; i < mData.size(); i++) {
            View convertView = getLayoutInflater().inflate(
                    R.layout.sg_item_ordercheck, null);
            TextView mTitleView = fv(convertView,
                    R.id.ordercheck_title);
            TextView mPriceView = fv(convertView,
                    R.id.ordercheck_price);
            TextView mNumView = fv(convertView, R.id.ordercheck_num);
            View line = fv(convertView, R.id.ordercheck_line);
            mTitleView.setText(mData.get(i).get("title"));
            mPriceView.setText("￥" + mData.get(i).get("row_total"));
            mNumView.setText("x" + mData.get(i).get("dishes_num"));

            // The last row hides its divider.
            if (i == mData.size() - 1) {
                line.setVisibility(View.GONE);
            }
            mContView.addView(convertView);
        }
    }

    /**
     * Single dispatcher for every control registered in init. Each payment choice checks one box,
     * unchecks the other four, sets payment and reruns changePlusMode, so totals and visible
     * sections follow the choice.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ordercheck_useraddr_layout:

                // Without sg.id, the address editor opens prefilled from SGLogin's defaults;
                // otherwise the address list opens. onResume redraws the address block on return.
                if (TextUtils.isEmpty(sg.id)) {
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
            case R.id.payment_btn1:
            case R.id.payment_cb01:
                aq.id(R.id.payment_cb01).checked(true);
                aq.id(R.id.payment_cb02).checked(false);
                aq.id(R.id.payment_cb03).checked(false);
                aq.id(R.id.payment_cb04).checked(false);
                aq.id(R.id.payment_cb05).checked(false);
                payment = PAY_METHOD_2;
                changePlusMode();
                break;
            case R.id.payment_btn2:
            case R.id.payment_cb02:
                //微信支付
                aq.id(R.id.payment_cb01).checked(false);
                aq.id(R.id.payment_cb02).checked(true);
                aq.id(R.id.payment_cb03).checked(false);
                aq.id(R.id.payment_cb04).checked(false);
                aq.id(R.id.payment_cb05).checked(false);
                payment = PAY_METHOD_4;
                changePlusMode();
                break;
            case R.id.payment_btn3:
            case R.id.payment_cb03:
                aq.id(R.id.payment_cb01).checked(false);
                aq.id(R.id.payment_cb02).checked(false);
                aq.id(R.id.payment_cb03).checked(true);
                aq.id(R.id.payment_cb04).checked(false);
                aq.id(R.id.payment_cb05).checked(false);
                payment = PAY_METHOD_1;
                changePlusMode();
                break;
            // Balance payment: changePlusMode then subtracts hb_curr_use, and
            // chanageCanUseHongBaoState shows the hongbao controls when sg.hongbao is positive.
            case R.id.payment_btn4:
            case R.id.payment_cb04:
                double point = Double.parseDouble(sg.point);
                float curr_money = Float.parseFloat(finalTotalMoney);
                aq.id(R.id.payment_cb01).checked(false);
                aq.id(R.id.payment_cb02).checked(false);
                aq.id(R.id.payment_cb03).checked(false);
                aq.id(R.id.payment_cb04).checked(true);
                aq.id(R.id.payment_cb05).checked(false);
                payment = PAY_METHOD_3;
                changePlusMode();
                break;
            case R.id.ordercheck_hb_minus:
                minus(); // 最少为0
                break;
            case R.id.ordercheck_hb_add:
                add();
                break;
            // Eat method 0 keeps the packing fee in the total; eat method 1, below, has
            // changePlusMode remove it.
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
                eatMethod = "1";
                changePlusMode();
                break;
            case R.id.check_coupons_container:
                choseCoupons();
                break;
            // Submits the order. If sg.id, sg.app_phone or sg.addr is empty and SGLogin has no
            // default phone, it opens the address editor in add mode and stops instead.
            case R.id.ordercheck_commit:
                note = aq.id(R.id.ordercheck_note).getText().toString();
                String num_copy = "";
                String cid = "";
                String cartid = "";
                if (TextUtils.isEmpty(sg.id) || TextUtils.isEmpty(sg.app_phone) || TextUtils.isEmpty(sg.addr)) {
                    String phone = login.getDefualPhone();
                    if (TextUtils.isEmpty(phone)) {
                        Bundle extras = new Bundle();
                        extras.putString("addressid", sg.id);
                        extras.putString("type", "add");
                        extras.putString("member", "0");
                        extras.putString("name", "");
                        extras.putString("phone", "");
                        extras.putString("addr", "");
                        skipPage(ActAddrAdd.class, extras);
                        return;
                    }
                }

                // Only items with a positive quantity are sent, and cid ends as the last item's
                // userid. Example: ids 7, 9, 11 with quantities 2, 0, 1 give cartid "7,11" and
                // num_copy "2,1".
                for (int i = 0; i < mData.size(); i++) {
                    int foodnum = Integer.parseInt(mData.get(i).get("dishes_num"));
                    cid = mData.get(i).get("userid");
                    if (foodnum > 0) {
                        cartid += mData.get(i).get("id") + ",";
                        num_copy += foodnum + ",";
                    }
                }

                // Cutting at the last comma drops the trailing separator.
                cartid = cartid.substring(0, cartid.lastIndexOf(","));
                num_copy = num_copy.substring(0, num_copy.lastIndexOf(","));
                // With sg.id, a sg.phone equal to sg.app_phone orders at once, and a different
                // app_phone needs an SMS code first (type "5"). Without sg.id, the SMS dialog
                // (type "4") registers the number before ordering.
                if (!TextUtils.isEmpty(sg.id)) {
                    if (sg.phone.equals(sg.app_phone)) {
                        gotoOrder(cid, cartid, num_copy, sg.app_phone, sg.truename,
                                sg.addr, note);
                    } else {
                        getSMSDialog(cid, cartid, num_copy, sg.truename,sg.addr, sg.app_phone, "5", false);
                    }

                } else {
                    getSMSDialog(cid, cartid, num_copy, sg.truename,sg.addr, sg.app_phone, "4", true);
                }

                break;
    
            // PAY_METHOD_5; after a successful order, gotoOrder copies xlf_money from the response
            // into sg.xlf_money.
            case R.id.payment_btn5:
            case R.id.payment_cb05:
			{
				
				aq.id(R.id.payment_cb01).checked(false);
				aq.id(R.id.payment_cb02).checked(false);
				aq.id(R.id.payment_cb03).checked(false);
				aq.id(R.id.payment_cb04).checked(false);
				aq.id(R.id.payment_cb05).checked(true);
				payment = PAY_METHOD_5;
				changePlusMode();
				break;
			}

        }
    }

    /**
     * Shows the coupon picker at four fifths of the screen in each direction; tapping outside does
     * not close it. Choosing a row sets cpsId and couponsMoney and reruns changePlusMode. The
     * no-use button resets them to "0" and "0.0", and the close icon only dismisses.
     */
    private void choseCoupons() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.LoadingAlertStyle);
        }

        View v = getLayoutInflater().inflate(
                R.layout.sg_act_check_chosecoupons_dialog, null);
        Window window = dialog.getWindow();
        window.setContentView(v);
        window.setGravity(Gravity.CENTER);
        window.setLayout(getScreenWidth() * 4 / 5,
                getScreenHeight() * 4 / 5);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout container = fv(v,
                R.id.coupons_list_container);
        ImageView closeView = fv(v, R.id.coupons_close);
        Button noUseButton = fv(v, R.id.coupons_nouse);
        closeView.setOnClickListener(new CouponsChoseListener(dialog));
        noUseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                aq.id(R.id.check_coupsonstext).text("请选择优惠券");
                aq.id(R.id.check_coupsonsmoney).text("");
                couponsMoney = "0.0";
                cpsId = "0";
                // selectIndex comes from the last addCoupons run, so this clears the coupon that
                // was marked when the picker opened.
                if (selectIndex != -1) {
                    couponsList.get(selectIndex).put("isSelect", "false");
                }
                changePlusMode();
            }
        });
        // Nulling the field on dismiss makes the next call build a fresh Dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                dialog = null;
            }
        });
        addCoupons(container);
        dialog.show();
    }

    /**
     * Fills the picker with one row per coupon and rebuilds boxs in the same order. Only coupons
     * with state 1 are enabled; a disabled view's click listener does not fire, so only those can
     * be picked. Picking row i checks it and marks it true, marks every other coupon false, and
     * applies its cpsid and money.
     */
    private void addCoupons(LinearLayout container) {
        boxs.clear();
        for (int i = 0; i < couponsList.size(); i++) {
            View v = getLayoutInflater().inflate(R.layout.sg_item_coupons, null);
            TextView shopNameView = fv(v, R.id.coupons_applicableshop);
            TextView useConditionView = fv(v,
                    R.id.coupons_applicablecondition);
            TextView timeView = fv(v, R.id.coupons_time);
            TextView isUseView = fv(v, R.id.coupons_isuse);
            TextView moneyView = fv(v, R.id.coupons_money);
            LinearLayout containerCoupons = fv(v,
                    R.id.coupons_container);
            CheckBox checkBox = fv(v, R.id.coupons_checkbox);
            shopNameView.setText("适用店铺:"
                    + couponsList.get(i).get("companyname"));
            useConditionView.setText("使用条件:"
                    + couponsList.get(i).get("use_time"));
            timeView.setText("有效时间:"
                    + couponsList.get(i).get("effective_time"));
            moneyView.setText(couponsList.get(i).get("money"));
            String useStatus = couponsList.get(i).get("state");
            String isSelect = couponsList.get(i).get("isSelect");

            // The style call may set the unusable background first; the state branch below then
            // replaces the background, so the state decides the final look.
            setCouponsBoxsStyle(checkBox, isSelect, containerCoupons);

            if ("1".equals(useStatus)) {
                isUseView.setText("可用");
                checkBox.setEnabled(true);
                v.setEnabled(true);
                containerCoupons
                        .setBackgroundResource(R.drawable.sg_item_coupons_bg_use);
            } else {
                isUseView.setText("不可用");
                checkBox.setEnabled(false);
                v.setEnabled(false);
                containerCoupons
                        .setBackgroundResource(R.drawable.sg_item_coupons_bg_nouse);
            }

            final int index = i;
            // Records the coupon that was selected in an earlier opening of the picker.
            if ("true".equals(isSelect)) {
                selectIndex = i;
            }

            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < boxs.size(); j++) {
                        // boxs and couponsList share indexes, so j addresses the same coupon in
                        // both.
                        if (j == index) {
                            boxs.get(j).setChecked(true);
                            couponsList.get(j).put("isSelect", "true");
                            cpsId = couponsList.get(j).get("cpsid");
                            couponsMoney = couponsList.get(j).get("money");
                            aq.id(R.id.check_coupsonstext).text("优惠券");
                            aq.id(R.id.check_coupsonsmoney).text(
                                    "￥" + couponsMoney);
                            changePlusMode();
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
     * Checks the box of a selected coupon. An unselected one is unchecked, its checkbox and
     * container are made non-clickable, and it gets the unusable background. The click listener on
     * the row's inflated root view is not affected by this.
     */
    private void setCouponsBoxsStyle(CheckBox checkBox, String isSelect,
                                     LinearLayout containerCoupons) {
        if ("true".equals(isSelect)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
            checkBox.setClickable(false);
            containerCoupons.setClickable(false);
            containerCoupons
                    .setBackgroundResource(R.drawable.sg_item_coupons_bg_nouse);
        }
    }

    /**
     * 获取验证码窗口
     *
     * @param shouHuoRenEdt
     * @param addressEdt
     * @param phone
     * @param type
     */
    private void getSMSDialog(final String cidF, final String cartidF,
                              final String num_copyF, final String shouHuoRenEdt,
                              final String addressEdt, final String phone, String type,
                              final Boolean isThrough) {
        // Opens the verification dialog and requests a code for phone at once, passing type to
        // GetSMS. On submit, isThrough true registers the number through aotuRegister, and false
        // stores the code and calls gotoOrder. The Dialog object is reused, but its content view
        // is replaced on every call.
        if (SMSDialog == null) {
            SMSDialog = new Dialog(this, R.style.LoadingAlertStyle);
        }
        final View v = getLayoutInflater().inflate(R.layout.sg_dialog_ordergetmsg,
                null);
        Window window = SMSDialog.getWindow();
        window.setContentView(v);
        window.setGravity(Gravity.CENTER);
        SMSDialog.setCanceledOnTouchOutside(false);
        // The back key closes the dialog as the close button does.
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

        // If sms is still set from an earlier dialog, that instance and the button it was built
        // with are kept.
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
                // Closing stops the resend timer and nulls both the dialog and the sender, so the
                // next submit builds both anew.
                if (SMSDialog != null && SMSDialog.isShowing()) {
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
                    sms = new GetSMS(ActOrderCheckOfXLF.this, fv(
                            v, R.id.getmsg_send), type);
                }
                sms.getSms(phone);
            }
        });

        // Replaces any earlier listener. A code the receiver extracts from an incoming SMS fills
        // the code box, and the cursor moves to its end.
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
                    // Only the non-registration branch stores the code in the field, so
                    // gotoOrder's URL carries code= there. The registration branch orders without
                    // it unless the field was set before.
                    if (isThrough) {
                        aotuRegister(num_copyF, cidF, cartidF, shouHuoRenEdt,
                                addressEdt, phone, code);
                    } else {
                        ActOrderCheckOfXLF.this.code = codeEdit.getText().toString();
                        gotoOrder(cidF, cartidF, num_copyF, phone,
                                shouHuoRenEdt.trim(), addressEdt, note);
                    }
                }
            }
        });
    }

    /**
     * Registers the number with the typed code and the XGPushConfig token, all URL-encoded. On
     * code 1 it copies userid, username and phone into sg, stores the phone in SGLogin first with
     * an empty password and then with the returned password via setPhoneAndMD5PassWord, and places
     * the order. Other codes show the message, and parsing errors are printed.
     */
    private void aotuRegister(final String num_copyF, final String cidF,
                              final String cartidF, final String name,
                              final String addressEdt, final String phoneNumber,
                              String code) {
        String url = String
                .format(Const.URL_SUFFIX_INDEX
                                + "&c=order&f=user_order_reg&phone=%s&code=%s&user_pushid=%s&is_app=0",
                        encodeParam(phoneNumber), encodeParam(code),
                        encodeParam(XGPushConfig.getToken(getApplicationContext())));

        aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject ob,
                                         AjaxStatus status) {
                        if (ob == null) {
                            toast_net_error();
                        }
                        try {
                            String code = ob.getString("code");
                            if (!"1".equals(code)) {
                                toast(ob.getString("msg"));
                            } else {
                                JSONObject obb = ob.getJSONObject("result");
                                String phone = obb.getString("phone");
                                String app_phone = obb.getString("app_phone");
                                String psw = obb.getString("password");
                                String id = obb.getString("userid");
                                String truename = obb.getString("truename");
                                String usename = obb.getString("username");
                                String address = obb.getString("address");

                                // sg.id becomes non-empty here, so gotoOrder sends this userid.
                                sg.id = id;
                                sg.name = usename;
                                sg.phone = phone;
                                login.setPhoneAndPassWord(phone, "");
                                login.setPhoneAndMD5PassWord(phone, psw);
                                gotoOrder(cidF, cartidF, num_copyF, phone,
                                        sg.truename, addressEdt, note);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Dismisses the dialog captured at construction, which choseCoupons passes in as the current
     * picker.
     */
    private class CouponsChoseListener implements OnClickListener {
        private Dialog dialog;

        public CouponsChoseListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View arg0) {
            dialog.dismiss();
        }
    }

    private void showPayMethodOtherDialog() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.LoadingAlertStyle);
        }

        View v = getLayoutInflater().inflate(
                R.layout.sg_act_ordercheck_chosedialog, null);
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
                case R.id.check_1:
                    payment = PAY_METHOD_2;
                    aq.id(R.id.payment_cb01).checked(true);
                    aq.id(R.id.payment_cb02).checked(false);
                    aq.id(R.id.payment_cb03).checked(false);
                    aq.id(R.id.payment_cb04).checked(false);
                    chanageCanUseHongBaoState();
                    changePlusMode();
                    break;
                case R.id.check_2:
                    payment = PAY_METHOD_4;
                    aq.id(R.id.payment_cb01).checked(false);
                    aq.id(R.id.payment_cb02).checked(true);
                    aq.id(R.id.payment_cb03).checked(false);
                    aq.id(R.id.payment_cb04).checked(false);
                    chanageCanUseHongBaoState();
                    changePlusMode();
                    break;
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
     * Loads the hongbao settings: config_pre becomes hb_percebtage and config_min_money becomes
     * hb_min_money, then the ordercheck view is shown and the hongbao controls refreshed. A null
     * response, a code other than 1, an empty value or a JSON error shows a message and closes the
     * screen. The loading dialog cannot be cancelled.
     */
    private void getConfig() {
        String url = Const.URL_SUFFIX_INDEX + "&c=order&f=config_red";
        Dialog dialog = Utils.createLoadingDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        aq.progress(dialog).ajax(url, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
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
                                    JSONObject jsonObj = object
                                            .getJSONObject("result");
                                    String config_pre = jsonObj
                                            .getString("config_pre");
                                    String config_min_money = jsonObj
                                            .getString("config_min_money");
                                    if ("".equals(config_pre)
                                            || "".equals(config_min_money)) {
                                        toast("服务器数据有误，请稍后再试");
                                        finish();
                                    } else {
                                        hb_percebtage = Float
                                                .parseFloat(config_pre);
                                        hb_min_money = Float
                                                .parseFloat(config_min_money);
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
     * Runs after init and on every return to this screen, such as from the address or payment
     * pages. It clears the WXPayEntryActivity.isSuccess and ActRecharge.isClose flags, fills the
     * sg contact fields from SGLogin when sg.id is empty, and redraws point, xlf_money and the
     * address block.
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
        // An empty or literal "null" address hides the name line and shows the add-address prompt.
        if (TextUtils.isEmpty(sg.addr) || "null".equals(sg.addr)) {
            aq.id(R.id.ordercheck_username).text("").visibility(View.GONE);
            aq.id(R.id.ordercheck_useraddr).text("添加配送收货地址");
        } else {
            aq.id(R.id.ordercheck_username)
                    .text(String.format("%s  %s", sg.truename, sg.app_phone))
                    .visibility(View.VISIBLE);
            aq.id(R.id.ordercheck_useraddr).text(
                    String.format("配送地址:%s", sg.addr));
        }
    }

    /**
     * Posts the order with every text value URL-encoded and payment as a number. code is added
     * only when the field is set, and red with hb_curr_use only for balance payment. On code 1 it
     * dismisses the picker and SMS dialogs, stops the code timer and continues according to
     * payment.
     */
    private void gotoOrder(String cid, String cartid, String num_copy,
                           String phone, String truename, String address, String note) {
        String url = "";
        if (TextUtils.isEmpty(code)) {
            url = Const.URL_SUFFIX_INDEX
                    + String.format(
                    "&c=order&f=user_order&userid=%s&" + "username=%s&"
                            + "phone=%s&" + "truename=%s&" + "address=%s&"
                            + "num_copy=%s&" + "cid=%s&" + "payment=%d&"
                            + "cartid=%s&" + "note=%s&" + "cpsid=%s&"
                            + "taste=%s",
                    encodeParam(sg.id), encodeParam(sg.name), encodeParam(phone),
                    encodeParam(truename), encodeParam(address), encodeParam(num_copy),
                    encodeParam(cid), payment, encodeParam(cartid), encodeParam(note),
                    encodeParam(cpsId), encodeParam(eatMethod));
        } else {
            url = Const.URL_SUFFIX_INDEX
                    + String.format(
                    "&c=order&f=user_order&userid=%s&" + "username=%s&"
                            + "phone=%s&" + "truename=%s&" + "address=%s&"
                            + "num_copy=%s&" + "cid=%s&" + "payment=%d&"
                            + "cartid=%s&" + "note=%s&" + "cpsid=%s&"
                            + "code=%s&"+ "taste=%s",
                    encodeParam(sg.id), encodeParam(sg.name), encodeParam(phone),
                    encodeParam(truename), encodeParam(address), encodeParam(num_copy),
                    encodeParam(cid), payment, encodeParam(cartid), encodeParam(note),
                    encodeParam(cpsId), encodeParam(code), encodeParam(eatMethod));
        }
        if (PAY_METHOD_3 == payment) {
            // hb_curr_use is a float, so three units are sent as red=3.0.
            url += "&red=" + String.valueOf(hb_curr_use);
        }

        Dialog loading = Utils.createLoadingDialog(this);
        loading.setCancelable(false);
        loading.setCanceledOnTouchOutside(false);

        aq.progress(loading).ajax(url, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
                        if (object == null) {
                            toast_net_error();
                        } else {
                            try {
                                String code = object.getString("code");
                                // msg is read before code is checked, so a response without msg
                                // goes to the JSONException handler.
                                String msg = object.getString("msg");
                                if (!"1".equals(code)) {
                                    toast(msg);
                                } else {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                    if (SMSDialog != null
                                            && SMSDialog.isShowing()) {
                                        SMSDialog.dismiss();
                                        SMSDialog = null;
                                        if (sms != null) {
                                            sms.setStopTimer(true);
                                            sms = null;
                                        }
                                    }

                                    JSONObject result = object
                                            .getJSONObject("result");
                                    final String order_id = result
                                            .getString("order_id");
                                    String order_number = result
                                            .getString("order_number");
                                    String order_price = result.getString("order_price");


                                    // Cash, balance and PAY_METHOD_5 open ActOrderAfter and
                                    // finish; balance first copies point and hongbao into sg, and
                                    // PAY_METHOD_5 copies xlf_money. PAY_METHOD_2 starts SGAlipay
                                    // and PAY_METHOD_4 starts WXPay, and both leave this screen
                                    // open. OnPayListenerImpl handles the SGAlipay result.
                                    switch (payment) {
                                        case PAY_METHOD_1:
                                            skipPage(ActOrderAfter.class, "id", order_id);
                                            finish();
                                            break;
                                        case PAY_METHOD_2:
                                            alipay.setOrderNo(order_number);
                                            alipay.setTag(order_id);
                                            alipay.pay(getSubject(),
                                                    getBody(order_price), order_price);
                                            break;
                                        case PAY_METHOD_3: {
                                            sg.point = result.getString("point");
                                            sg.hongbao = result.getString("hongbao");
                                            skipPage(ActOrderAfter.class, "id", order_id);
                                            finish();
                                            break;
                                        }
                                        case PAY_METHOD_4:
                                            WXPay pay = new WXPay(ActOrderCheckOfXLF.this);
                                            pay.setCont(getSubject());
                                            pay.setOrderNumber(order_number);
                                            pay.setTotalMoney(order_price);
                                            // order_id goes through a static field on WXPay, not
                                            // the instance.
                                            WXPay.order_id = order_id;
                                            pay.startPay();
                                            break;
                                        case PAY_METHOD_5:
                                            sg.xlf_money = result.getString("xlf_money");
                                            skipPage(ActOrderAfter.class, "id", order_id);
                                            finish();
                                            break;
                                    }
                                    // Refreshed for the routes that keep this screen open; the
                                    // others have already called finish().
                                    aq.id(R.id.ordercheck_point)
                                            .text("￥" + sg.point);
                                    aq.id(R.id.ordercheck_xlf_money)
                                            .text("￥" + sg.xlf_money);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * tag is the order_id set before alipay.pay, so success opens that order's ActOrderAfter page;
     * this screen is not finished. Failure only shows the error message.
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

    private String getSubject() {
        return "手购外卖-在线付款";
    }

    /**
     * Percent-encodes as UTF-8 form data, so a space becomes + and non-ASCII text becomes %XX
     * sequences of its UTF-8 bytes. null passes through, and String.format then writes it as the
     * text null. UTF-8 is supported on every Java platform, so the catch only wraps the checked
     * exception.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Payment body text with the server's order_price inserted.
     */
    private String getBody(String price) {
        return String.format("您将要支付%s元", price);
    }

    private class onFocusChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean isSelect) {
            if (isSelect) {
                v.setBackgroundResource(R.drawable.edit_checkshouhuoinformation);
            } else {
                v.setBackgroundResource(Color.parseColor("#00000000"));
            }
        }
    }

    /**
     * 返回红包使用状态影音决定界面效果 默认余额抵用 3 红包的最大使用金额还要按照百分比进行扣除
     */
    private void chanageCanUseHongBaoState() {
        // Parses sg.hongbao on each call, so it follows the latest value held in sg.
        hb_curr = Float.parseFloat(sg.hongbao);
        BigDecimal totalBigDecimal = new BigDecimal(finalTotalMoney);
        BigDecimal minMoneyBigDecimal = new BigDecimal(hb_min_money);
        // The float constructor keeps the binary error of hb_percebtage; 0.1f becomes about
        // 0.1000000015, and the floor below removes such tails.
        BigDecimal percebtageBigDecimal = new BigDecimal(hb_percebtage);

        if (PAY_METHOD_3 != payment) {// 如果不是余额支付的话，红包布局隐藏掉
            aq.id(R.id.ordercheck_hb_layout).gone();
            aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));
        } else {
            if (hb_curr <= 0) {
                aq.id(R.id.ordercheck_hb_layout).gone();
                aq.id(R.id.ordercheck_total).text("￥" + total);
            } else {
                aq.id(R.id.ordercheck_hb_layout).visible();
                aq.id(R.id.ordercheck_hb_myhb).text(sg.hongbao);

                // The threshold test and the shortfall use finalTotalMoney, before coupon and
                // hongbao, as the cap below does. Example: a minimum of 20 with finalTotalMoney 15
                // prompts for 5.0 more.
                if (totalBigDecimal.compareTo(minMoneyBigDecimal) < 0) {
                    aq.id(R.id.ordercheck_hb_use).text("0.0");
                    float subtract = minMoneyBigDecimal.subtract(totalBigDecimal).floatValue();
                    aq.id(R.id.ordercheck_hb_prompt).text(
                            String.format("消费满%s元可以使用红包，还差%s元", String.valueOf(hb_min_money), String.valueOf(subtract)));
                } else {
                    // Example: finalTotalMoney 57 with hb_percebtage 0.1 gives floor(5.7) = 5.
                    // With sg.hongbao 3 the cap becomes 3, and an hb_curr_use of 4 drops to 3,
                    // leaving 0.0 shown as remaining.
                    hb_can_use = (float) Math.floor(totalBigDecimal.multiply(percebtageBigDecimal).floatValue());
                    if (hb_can_use > hb_curr) {
                        hb_can_use = hb_curr;
                    }
                    if (hb_curr_use > hb_can_use) {
                        hb_curr_use = hb_can_use;
                    }

                    BigDecimal canUseDecimal = new BigDecimal(hb_can_use);
                    BigDecimal currUseBigDecimal = new BigDecimal(hb_curr_use);

                    // Shows how many units can still be added, hb_can_use minus hb_curr_use.
                    // ordercheck_hb_num is written as an integer because minus and add read it
                    // back with Integer.parseInt.
                    aq.id(R.id.ordercheck_hb_use).text(String.valueOf(canUseDecimal.subtract(currUseBigDecimal).floatValue()));
                    aq.id(R.id.ordercheck_hb_num).text(String.valueOf((int) hb_curr_use)); // 当前使用的红包数量

                    aq.id(R.id.ordercheck_hb_prompt).text(
                            String.format("消费满%s元可以使用红包，还差%s元", String.valueOf(hb_min_money), "0.0"));
                    aq.id(R.id.ordercheck_total).text("￥" + total);
                }
            }
        }
    }

    /**
     * Takes one unit off hb_curr_use and adds 1 to total, starting from the count shown in
     * ordercheck_hb_num. It edits total directly; changePlusMode later rebuilds the same value
     * from hb_curr_use. Example: count 3, hb_can_use 3 and total 17.0 become count 2, remaining 1
     * and total 18.0. At count 0 nothing changes.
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

            hb_curr_use = currUseBigDecimal.subtract(oneBigDecimal)
                    .floatValue();
            BigDecimal currUseBigDecimal1 = new BigDecimal(hb_curr_use);

            total = totalBigDecimal.add(oneBigDecimal).floatValue();

            aq.id(R.id.ordercheck_hb_num).text(String.valueOf((int) hb_curr_use));
            aq.id(R.id.ordercheck_hb_use).text(
                    String.valueOf(canUseDecimal.subtract(currUseBigDecimal1)));
            aq.id(R.id.ordercheck_total).text("￥" + String.valueOf(total));
        }
    }

    /**
     * Adds one unit while the shown count is below hb_can_use and lowers total by 1; at the cap
     * nothing happens. Example: count 2, hb_can_use 3 and total 18.0 become count 3, remaining 0
     * and total 17.0.
     */
    private void add() {
        hb_curr_use = Integer.parseInt(aq.id(R.id.ordercheck_hb_num).getText().toString());
        if (hb_curr_use < hb_can_use) {
            BigDecimal currUseBigDecimal = new BigDecimal(hb_curr_use);
            BigDecimal oneBigDecimal = new BigDecimal(1);
            BigDecimal canUseDecimal = new BigDecimal(hb_can_use);
            BigDecimal totalBigDecimal = new BigDecimal(total);

            hb_curr_use = currUseBigDecimal.add(oneBigDecimal).floatValue();
            BigDecimal currUseBigDecimal1 = new BigDecimal(hb_curr_use);
            aq.id(R.id.ordercheck_hb_num).text(String.valueOf((int) hb_curr_use));
            aq.id(R.id.ordercheck_hb_use).text(
                    String.valueOf(canUseDecimal.subtract(currUseBigDecimal1)));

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
     * Stops any running code timer and unregisters the SMS receiver that init registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sms != null) {
            sms.setStopTimer(true);
        }
        unregisterReceiver(sr);
    }
}
