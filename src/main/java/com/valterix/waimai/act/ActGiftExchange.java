/*
 * Shows one gift from intent extras, lets the user pick a quantity bounded by their points, and
 * submits an exchange request carrying the name, phone and address from sg plus a typed zip code
 * and note. The quantity lives only as text in gift_dynamic_num, which add, minus, go and submit
 * each parse back to an int. onResume refreshes the recipient line so an address chosen in
 * ActAddrList shows on return. The server's reply message is shown as a toast whatever its code.
 */
package com.valterix.waimai.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valterix.waimai.custom.ParamsMap;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.template.TempBaseActivity;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼品兑换
 * 
 */
public class ActGiftExchange extends TempBaseActivity implements View.OnClickListener{

	
	/**
	 * Built by inttOptions in init before the thumbnail loads: placeholder images for an empty
	 * URL, loading and failure, disk caching, RGB_565 bitmaps, a 100 ms delay and a 300 ms
	 * fade-in.
	 */
	private DisplayImageOptions options;

	private void inttOptions() {

		options = new DisplayImageOptions.Builder().showImageForEmptyUri(
				R.drawable.ic_empty).showImageOnLoading(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_error)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.delayBeforeLoading(100).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}
	
	private Bundle extras;

	@Override
	protected void init() {
		
		loadMainUI(R.layout.sg_act_gift_exchange);
		
		title("礼品兑换");
		inttOptions();
		
		// Expected to hold title, integral, inventory, thumb and id as strings; integral must be a
		// whole number for add to parse it.
		extras = getIntent().getExtras();
		
		aq.id(R.id.gift_edit_addr_layout).clicked(this);
		aq.id(R.id.gift_edit_addr).clicked(this);
		aq.id(R.id.gift_minus).clicked(this);
		aq.id(R.id.gift_add).clicked(this);
		aq.id(R.id.gift_go).clicked(this);
		
		String title = extras.getString("title");
		String integral = extras.getString("integral");
		String inventory = extras.getString("inventory");
		// The thumb extra is prefixed with Const.URL_SEPARATOR to form the URL passed to
		// ImageLoader.
		String thumb = Const.URL_SEPARATOR + extras.getString("thumb");
		
		
		aq.id(R.id.gift_title).text(title);
		aq.id(R.id.gift_integral).text("所需积分：" + integral);		
		aq.id(R.id.gift_num).text("所剩库存：" + inventory);
		aq.id(R.id.gift_my_integral).text(Html.fromHtml(String.format("（你的积分：<font color='#E53B21'>%s</font>）", sg.integral)));
		
		ImageLoader.getInstance().displayImage(thumb,
				aq.id(R.id.gift_logo).getImageView(), options);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Set in onResume rather than init so that changes to sg made while on the address list
		// are displayed on return.
		aq.id(R.id.gift_name).text(String.format("%s（%s）", sg.truename, sg.phone));
		aq.id(R.id.gift_addr).text(sg.addr);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.gift_minus:
			minus();
			break;
			
		case R.id.gift_add:
			add();
			break;
			
		case R.id.gift_edit_addr_layout:
		case R.id.gift_edit_addr:
			skipPage(ActAddrList.class);
			break;
			
		case R.id.gift_go:
			go();
			break;
		}
	}
	
	/**
	 * 增加按钮
	 */
	private void add() {

		String numStr = aq.id(R.id.gift_dynamic_num).getText().toString();
		int num = Integer.parseInt(numStr);
		// Both sg.integral and the gift's integral extra must parse as integers, or parseInt
		// throws NumberFormatException.
		int myIntegral = Integer.parseInt(sg.integral);
		int integral = Integer.parseInt(extras.getString("integral"));

		// Blocks a step that would exceed the user's points: with 250 points and a gift costing
		// 100, going from 2 to 3 needs 300, so the alert shows and the count stays at 2.
		if ((num + 1) * integral > myIntegral) {
			PromptAlert.createSimpleAlert(ActGiftExchange.this, "提示", "您的积分不足！", "确定").show();
			return;
		}

		aq.id(R.id.gift_dynamic_num).text(String.valueOf(++num));
	}
	
	/**
	 * 减少按钮
	 */
	private void minus() {

		String numStr = aq.id(R.id.gift_dynamic_num).getText().toString();
		int num = Integer.parseInt(numStr);

		// Keeps the quantity from dropping below zero.
		if (num == 0) {
			return;
		}

		aq.id(R.id.gift_dynamic_num).text(String.valueOf(--num));
	}
	
	/**
	 * 点击兑换按钮
	 */
	private void go(){
		
		String numStr = aq.id(R.id.gift_dynamic_num).getText().toString();
		String zipcode = aq.id(R.id.gift_zipcode).getText().toString();
		String note = aq.id(R.id.gift_note).getText().toString();
		int num = Integer.parseInt(numStr);
		
		if(num == 0){
			toast("请添加您要兑换礼品的份数");
			return;
		}
		
		if(TextUtils.isEmpty(zipcode)){
			toast("请输入邮编");
			return;
		}
		
		String regex = "[\\d]+";
		Pattern p = Pattern.compile(regex);
		Matcher match = p.matcher(note);

		// Precedence groups this as (non-empty and shorter than 5) or all digits: an empty note
		// passes, "abc" and "12345" are rejected, and "hello" passes.
		if((!"".equals(note)) && (note.length() < 5) || (match.matches())){
			toast("备注为5~60个 字，不能全部为数字");
			return ;
		}
		
		submit();
	}
	
	/**
	 * 提交积分兑换
	 */
	private void submit(){
		
		String id = extras.getString("id");
		String numbers = aq.id(R.id.gift_dynamic_num).getText().toString();
		String explain = aq.id(R.id.gift_note).getText().toString();
		String zipcode = aq.id(R.id.gift_zipcode).getText().toString();
		
 		String prefix = Const.URL_SUFFIX_INDEX + "&c=user&f=exchange_integral&";
		
		// Utils.createUrl joins these pairs onto prefix, which already ends with & ready for the
		// first parameter.
		Map<String, String> params = new ParamsMap<>(); 
		params.put("id", id);
		params.put("userid", sg.id);
		params.put("numbers", numbers);
		params.put("truename", sg.truename);
		params.put("phone", sg.phone);
		params.put("zipcode", zipcode);
		params.put("address", sg.addr);
		params.put("explain", explain);
		
		String url  = Utils.createUrl(prefix, params);

		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {

						if (null == object) {
							toast_net_error();
							return;
						}

						try {
							// Read only so that a reply without a code key throws and skips the
							// toast; its value does not change the message shown.
							object.getString("code");
							String msg = object.getString("msg");

							toast(msg);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
