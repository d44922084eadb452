/*
 * Turns push-service callbacks into status-bar notifications, and mostly ignores the other
 * callbacks apart from toasts and logging. onTextMessage takes the message's custom content, or
 * its plain content if that is missing. It then wakes the screen and builds an SGNotifycation,
 * which parses the JSON and picks the activity to open from its "type" field. Store, dishes and
 * other types are posted at once through pendingClass; "url" is posted only after a server request
 * succeeds. The static num, act and listener are shared by every SGNotifycation instance.
 */
package com.qq.xg.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.valterix.waimai.act.ActHome;
import com.valterix.waimai.act.ActMenu;
import com.valterix.waimai.act.ActWebView;
import com.valterix.waimai.custom.PromptAlert;
import com.valterix.waimai.util.Const;
import com.valterix.waimai.util.Utils;
import com.shougou.kuaican.R;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信鸽推送消息接收器
 */
public class MessageReceiver extends XGPushBaseReceiver {

	private Intent intent = new Intent(
			"com.qq.xgdemo.activity.UPDATE_LISTVIEW");

	/** 日志TAG */
	public static final String LogTag = "TPushReceiver";

	private void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		// Runs for each notification the push service reports as shown, so every one also produces
		// a short toast.
		show(context, "有一个通知");
	}

	// 反注册
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		// A zero errorCode means success; anything else is a failure code from the push service.
		if (errorCode != 0) {
			String text = "反注册失败" + errorCode;
		}
	}

	// 设置标签
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		if (errorCode == 0) {
			String text = "\"" + tagName + "\"设置成功";
		} else {
			String text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
	}

	// 删除标签
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		if (errorCode == 0) {
			String text = "\"" + tagName + "\"删除成功";
		} else {
			String text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
	}

	// 通知点击回调 actionType=2为该消息被清除，actionType=0为该消息被打开
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			String text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			String text = "通知被清除 :" + message;
		}

		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Null or empty custom content is skipped. A JSON parse error is printed and swallowed so
		// the click callback still returns normally.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// key为前台配置的key
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Only errorCode 0 counts as a successful registration, and only then is the token read.
		if (errorCode == 0) {
			text = message + "注册成功";
			// 在这里拿token
			String token = message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text;
		// If getCustomContent throws or returns null, the plain content is used instead; if both
		// are null or empty, nothing is shown.
		try {
			text = message.getCustomContent();
		} catch (Exception e) {
			e.printStackTrace();
			text = message.getContent();
		}
		if (text == null) {
			text = message.getContent();
		}
		if (text != null && text.length() != 0) {
			Utils.lightUpScreen(context);
			new SGNotifycation(context, text);
		}
	}

	/**
	 * Each instance builds and posts one notification from one JSON payload, using per-instance
	 * state plus a few static fields.
	 */
	public static class SGNotifycation {

		public static interface onPushListener {
			public void push();
		}

		/**
		 * When non-null and running in the foreground, pushes of the default type also show an
		 * in-app dialog on this activity.
		 */
		public static Activity act = null;
		/**
		 * Shared counter bumped once per init. It starts at 0, so the first push gets id 1, the
		 * second id 2, and so on.
		 */
		public static int num = 0;
		/** This push's num, kept for a url push whose notification is posted when the server answers. */
		private int id;
		/**
		 * Told about every push before its notification is built, including pushes that later
		 * fail.
		 */
		public static onPushListener listener = null;
		private Context ctx;
		private String jsonStr;

		NotificationManager manager;
		Notification notification;
		private RemoteViews view;
		private PendingIntent contentIntent;

		public AQuery aq;

		public SGNotifycation(Context ctx, String jsonStr) {
			this.ctx = ctx;
			this.jsonStr = jsonStr;
			try {
				init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Leaves ctx and jsonStr null and never runs init, so this instance posts nothing.
		 */
		public SGNotifycation() {
		}

		private void init() throws JSONException, IOException {
			aq = new AQuery(ctx);
			num++;
			// Keeps this push's number. If pushes 3 and 4 arrive before push 3's url request
			// returns, push 3 still posts under id 3.
			id = num;
			if (listener != null) {
				listener.push();
			}
			// 实例化通知管理器
			manager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			notification.icon = R.drawable.logo;
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// Custom layout; pendingClass writes the title and content into its R.id.title and
			// R.id.cont views.
			view = new RemoteViews(ctx.getPackageName(), R.layout.noti);
			notification.contentView = view;

			JSONObject jsonObj = new JSONObject(jsonStr);

			// getString throws when "type" is missing. The constructor catches it, so such a
			// payload posts nothing.
			String type = jsonObj.getString("type").toString();

			// 获取json中的数据（用来判断跳转活动）

			map = Utils.createMapFromJsonObject(jsonObj);

			final Intent intent = new Intent();
			final Bundle bundle = new Bundle();
			// Every payload field is copied into the extras as a string, e.g.
			// {"type":"store","id":5} gives extras type="store" and id="5".
			if ("store".equals(type) || "dishes".equals(type)) {
				for (String key : map.keySet()) {
					bundle.putString(key, String.valueOf(map.get(key)));
				}
				thisClassTo = ActMenu.class;

				intent.putExtras(bundle);
				notification.defaults |= Notification.DEFAULT_SOUND;
				pendingClass(intent);
				return;
			} else if ("url".equals(type)) {
				// The push's userid is sent to the server. The returned "result" object replaces
				// map and its own type decides the target.
				String url = Const.URL_SUFFIX_INDEX + "&c=user&f=activity"
						+ "&userid=" + map.get("userid");
				toast("");
				aq.progress(Utils.createLoadingDialog(ctx)).ajax(url,
						JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject ob,
									AjaxStatus status) {
								// A null object means the request or JSON parse failed; the user
								// is told and no notification is posted.
								if (ob == null) {
									toast("获取失败，请检查网络");
								} else {
									try {
										String code = ob.getString("code");
										// Only code "1" leads to a notification; any other code
										// just shows a failure toast.
										if ("1".equals(code)) {
											JSONObject obb = ob
													.getJSONObject("result");
											map = Utils
													.createMapFromJsonObject(obb);
											if ("store".equals(map.get("type")
													.toString())
													|| "dishes".equals(map.get(
															"type").toString())) {
												thisClassTo = ActMenu.class;
											} else {
												thisClassTo = ActWebView.class;
											}
											for (String key : map.keySet()) {
												bundle.putString(key,
														String.valueOf(map
																.get(key)));
											}
											intent.putExtras(bundle);
											notification.defaults |= Notification.DEFAULT_SOUND;
											pendingClass(intent);
										} else {
											toast("操作失败，请重新操作");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
			} else {
				// Any other type opens ActHome with no extras. Types "1", "3" and "4" each get
				// their own bundled sound, and all other types get the default sound.
				thisClassTo = ActHome.class;
				if ("1".equals(type)) {
					String path = "android.resource://" + ctx.getPackageName()
							+ "/" + R.raw.done;
					notification.sound = Uri.parse(path);
				} else if ("3".equals(type)) {
					String path = "android.resource://" + ctx.getPackageName()
							+ "/" + R.raw.done_cancel;
					notification.sound = Uri.parse(path);
				} else if ("4".equals(type)) {
					String path = "android.resource://" + ctx.getPackageName()
							+ "/" + R.raw.done_over;
					notification.sound = Uri.parse(path);
				} else {
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				pendingClass(intent);
				// The in-app dialog is added only when an activity is registered and
				// Utils.isRunOnReception reports it in front.
				if (act != null && Utils.isRunOnReception(act)) {
					prompt(act, titleStr, contStr, id);
				}
			}

		}

		/**
		 * Payload fields; pendingClass needs "title" and "content" in it, or toString throws.
		 */
		Map<String, Object> map;

		public Class thisClassTo = null;

		public String titleStr = "";

		public String contStr = "";

		/**
		 * Needs map, thisClassTo, manager and notification set first. It fills the texts, points
		 * the intent at thisClassTo and posts under id.
		 */
		final void pendingClass(Intent intent) {
			titleStr = map.get("title").toString();
			contStr = map.get("content").toString();
			notification.tickerText = titleStr;
			notification.contentView.setTextViewText(R.id.title, titleStr);
			notification.contentView.setTextViewText(R.id.cont, contStr);

			intent.setClass(ctx, thisClassTo);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 绑定要传递的参数，参数已经在intent里了 (request code id: each notification keeps its own extras)
			contentIntent = PendingIntent.getActivity(ctx,
					id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// 设置通知
			notification.contentIntent = contentIntent;

			// Tapping the entry removes it from the status bar.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// 设置通知栏提醒
			manager.notify(id, notification);
		}

		final void toast(String str) {
			Toast.makeText(ctx, str, Toast.LENGTH_LONG).show();
		}

		/**
		 * One-button dialog showing the same title and text as the notification; the right button
		 * is hidden.
		 */
		private void prompt(Activity act, String titleStr, String contStr,
				final int id) {
			final PromptAlert alert = new PromptAlert(act);
			alert.setTitle(titleStr);
			alert.setContent(contStr);
			alert.setBtnLeftText("确定");
			alert.getBtnRight().setVisibility(View.GONE);
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog also removes the matching status-bar entry, because id
					// is the number used in notify.
					manager.cancel(id);
				}
			});
			alert.show();
		}

	}
}
