/*
 * Robolectric tests that drive the account screens by clicking views, typing into fields and
 * waiting for toasts, against the local backend that Host starts before each test. Most steps go
 * through tap(): it clears shown toasts, clicks, and waits until the expected text is the last
 * toast, so each test also pins the order in which a screen checks its input. A screen change is
 * followed by reading the next started Intent and opening its class, and back() imitates a return
 * to an earlier screen. Users and codes come from the backend through newUser and
 * UserApi.lastCode, and sms() injects an incoming message to test code auto-fill.
 */
package com.valterix.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.shougou.kuaican.R;
import com.valterix.waimai.act.*;
import com.valterix.waimai.custom.ShareAlert;
import com.valterix.waimai.util.Const;

import stub.backend.UserApi;

/** Log in, SMS login, register, reset and change password, bind phone, my information, user centre. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Random phone numbers give each registration a fresh number.
	 */
	private static final Random random = new Random();
	/**
	 * The toast that GetSMS shows when the server accepts a code request.
	 */
	private static final String SENT = "验证码发送成功，请注意查看短信";

	@Before
	public void setUp() {
		Host.startBackend();
	}

	@Test
	public void logInFromUserCentre() {
		Activity home = centre();
		ActLogin login = go(home, R.id.sg_center_goto_login, ActLogin.class);
		Host.type(login, R.id.login_name, "13800000001");
		Host.type(login, R.id.login_pwd, "123456");
		Host.click(login, R.id.login);
		until("login closes", login);
		// A logged-in user shows as a non-empty id on the app object; after a refused login the id
		// stays "".
		assertEquals("1", Host.app().id);
		back(home);
		assertEquals("用户名：张三", Host.text(home, R.id.sg_center_username));
		assertEquals("手机号：13800000001", Host.text(home, R.id.sg_center_userphone));
		assertFalse(shown(home, R.id.sg_center_login_layout));
		// Reopening the login screen checks that the credentials just used were kept and are
		// filled in again.
		ActLogin again = Host.open(ActLogin.class);
		assertEquals("13800000001", Host.text(again, R.id.login_name));
		assertEquals("123456", Host.text(again, R.id.login_pwd));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		ActLogin login = Host.open(ActLogin.class);
		// The order of the toasts shows the checks run on the name, then the password, then the
		// server's answer.
		tap(login, R.id.login, "请输入用户名");
		Host.type(login, R.id.login_name, "13800000001");
		tap(login, R.id.login, "请输入密码");
		Host.type(login, R.id.login_pwd, "1234567");
		tap(login, R.id.login, "手机号或密码错误");
		assertEquals("", Host.app().id);
		assertFalse(login.isFinishing());
	}

	@Test
	public void smsLoginSavesPhoneAndMd5ForLogin() throws Exception {
		// The user is registered directly over HTTP, so the SMS login finds an existing account.
		String phone = newUser("pass123");
		ActLogin login = Host.open(ActLogin.class);
		ActLoginOfMSG msg = go(login, R.id.login_ofmsg, ActLoginOfMSG.class);
		tap(msg, R.id.msg_send, "请输入手机号码");
		Host.type(msg, R.id.msg_phone, phone);
		tap(msg, R.id.msg_send, SENT);
		// Checks that GetSMS has taken over the button: its label has turned into a countdown and
		// it is disabled.
		countsDown(msg, R.id.msg_send);
		tap(msg, R.id.msg_next, "请输入验证码");
		Host.type(msg, R.id.msg_code, UserApi.lastCode(phone));
		tap(msg, R.id.msg_next, "验证成功");
		until("SMS login closes", msg);
		back(login);
		assertEquals(phone, Host.text(login, R.id.login_name));
		// After an SMS login the password field holds 32 characters, the length of an MD5 hex
		// digest, and the plain login then accepts them.
		assertEquals(32, Host.text(login, R.id.login_pwd).length());
		Host.click(login, R.id.login);
		until("login closes", login);
		assertEquals(phone, Host.app().phone);
	}

	@Test
	public void registerWithInviterThenLogsInOnItsOwn() {
		ActLogin login = Host.open(ActLogin.class);
		ActRegist reg = go(login, R.id.sg_header_btn, ActRegist.class);
		Host.type(reg, R.id.regist_phone, "13800000001");
		// 13800000001 is the account used by the other login tests, so the server refuses to send
		// it a code.
		tap(reg, R.id.regist_send, "该手机号已注册");
		String phone = phone();
		Host.type(reg, R.id.regist_phone, phone);
		tap(reg, R.id.regist_send, SENT);
		Host.type(reg, R.id.regist_code, UserApi.lastCode(phone));
		Host.type(reg, R.id.regist_name, "新用户" + phone);
		Host.type(reg, R.id.regist_pwd, "Mima#2024");
		Host.type(reg, R.id.regist_pwd2, "Mima#2024");
		// Inviter "2" is an existing user; the test reads it back later as the app's request_code.
		Host.type(reg, R.id.regist_invitation_code, "2");
		tap(reg, R.id.regist, "注册成功");
		until("register closes", reg);
		back(login);
		// Returning to the login screen after registration logs the new user in with no further
		// taps.
		until("automatic login", login);
		assertEquals("新用户" + phone, Host.app().name);
		assertEquals("2", Host.app().request_code);
	}

	@Test
	public void registerChecksInTheCodesOrder() {
		ActRegist reg = go(Host.open(ActLogin.class), R.id.sg_header_btn, ActRegist.class);
		// Each tap fills only the field that the previous toast asked for, so the toasts give the
		// order of the checks: code, name, phone, password length, match, and then the server's
		// code check.
		tap(reg, R.id.regist, "请输入验证码");
		Host.type(reg, R.id.regist_code, "000000");
		tap(reg, R.id.regist, "请输入用户名");
		Host.type(reg, R.id.regist_name, "某人");
		tap(reg, R.id.regist, "请输入正确的手机号码");
		Host.type(reg, R.id.regist_phone, phone());
		tap(reg, R.id.regist, "密码长度必须在6~16之间");
		Host.type(reg, R.id.regist_pwd, "abc123");
		tap(reg, R.id.regist, "两次密码不一致");
		Host.type(reg, R.id.regist_pwd2, "abc123");
		// 000000 passes the screen's own checks but is not the code the backend sent.
		tap(reg, R.id.regist, "验证码错误");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void phonePatternOnEachSendButton() {
		// Each row holds a screen, its phone field, its send button and the toast expected for a
		// valid number. On register that fixed number is already taken; on the other screens a
		// code is sent.
		Object[][] screens = { { ActRegist.class, R.id.regist_phone, R.id.regist_send, "该手机号已注册" },
				{ ActFindPwd.class, R.id.find_phone, R.id.find_send, SENT },
				{ ActUpdatePhone.class, R.id.update_phone_phone, R.id.update_phone_send, SENT } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Host.open((Class<Activity>) s[0]);
			int field = (Integer) s[1], send = (Integer) s[2];
			tap(a, send, "请输入您的手机号码");
			// The rejected inputs are the prefixes 170 and 128, ten digits, twelve digits, and a
			// letter.
			for (String bad : new String[] { "17012345678", "12812345678", "1380000000", "138000000012", "1380000000a" }) {
				Host.type(a, field, bad);
				tap(a, send, "请输入正确的手机号码");
			}
			Host.type(a, field, "13800000001");
			tap(a, send, (String) s[3]);
		}
	}

	@Test
	public void passwordRulesOnEachScreen() {
		ActRegist reg = Host.open(ActRegist.class);
		Host.type(reg, R.id.regist_code, "000000");
		Host.type(reg, R.id.regist_name, "某人");
		Host.type(reg, R.id.regist_phone, phone());
		// Clicking find_next with a code filled in shows the reset fields, so the password rules
		// can be checked there.
		ActFindPwd find = Host.open(ActFindPwd.class);
		Host.type(find, R.id.find_code, "000000");
		Host.click(find, R.id.find_next);
		ActUpdatePSW upd = Host.open(ActUpdatePSW.class);
		Host.type(upd, R.id.update_pwd_curr, "123456");
		// Each row holds a screen, both password fields, the confirm button and that screen's
		// length message; the change screen uses shorter wording.
		Object[][] screens = { { reg, R.id.regist_pwd, R.id.regist_pwd2, R.id.regist, "密码长度必须在6~16之间" },
				{ find, R.id.reset_pwd, R.id.reset_pwd2, R.id.reset, "密码长度必须在6~16之间" },
				{ upd, R.id.update_pwd_newpwd, R.id.update_pwd_newpwd2, R.id.update_ok, "密码在6~16之间" } };
		for (Object[] s : screens) {
			Activity a = (Activity) s[0];
			int pwd = (Integer) s[1], pwd2 = (Integer) s[2], ok = (Integer) s[3];
			// Lengths 5 and 17 lie just outside 6~16.
			for (String p : new String[] { "12345", "12345678901234567" }) {
				Host.type(a, pwd, p);
				Host.type(a, pwd2, p);
				tap(a, ok, (String) s[4]);
			}
			// Lengths 6 and 16 pass the length check, so the appended x reaches the match check.
			for (String p : new String[] { "123456", "1234567890123456" }) {
				Host.type(a, pwd, p);
				Host.type(a, pwd2, p + "x");
				tap(a, ok, "两次密码不一致");
			}
		}
	}

	@Test
	public void resetPasswordBySms() throws Exception {
		String phone = newUser("first1");
		ActLogin login = Host.open(ActLogin.class);
		ActFindPwd find = go(login, R.id.login_find, ActFindPwd.class);
		// A random unregistered number gets the not-registered toast.
		Host.type(find, R.id.find_phone, phone());
		tap(find, R.id.find_send, "该手机号未注册");
		Host.type(find, R.id.find_phone, phone);
		tap(find, R.id.find_send, SENT);
		tap(find, R.id.find_next, "请输入验证码");
		Host.type(find, R.id.find_code, "000000");
		// Any typed code opens the reset form. The code is checked only when reset is tapped, as
		// the next steps show.
		Host.click(find, R.id.find_next);
		assertTrue(shown(find, R.id.reset_layout));
		Host.type(find, R.id.reset_pwd, "second2");
		Host.type(find, R.id.reset_pwd2, "second2");
		tap(find, R.id.reset, "验证码错误");
		// Correcting the code field while the reset form is open is enough for the next reset to
		// succeed.
		Host.type(find, R.id.find_code, UserApi.lastCode(phone));
		tap(find, R.id.reset, "密码重置成功");
		until("reset closes", find);
		back(login);
		// After the reset, the new password is filled into the login field.
		assertEquals("second2", Host.text(login, R.id.login_pwd));
		Host.click(login, R.id.login);
		until("login closes", login);
		assertEquals(phone, Host.app().phone);
	}

	@Test
	public void changePasswordNeedsTheOldOneAndLogsOut() throws Exception {
		String phone = newUser("first1");
		login(phone, "first1");
		ActMyInformation info = go(centre(), R.id.sg_center_edit_layout, ActMyInformation.class);
		ActUpdatePSW upd = go(info, R.id.information_layout3, ActUpdatePSW.class);
		// The current password is checked first, while every field is still empty.
		tap(upd, R.id.update_ok, "请输入当前密码");
		Host.type(upd, R.id.update_pwd_curr, "wrong1");
		Host.type(upd, R.id.update_pwd_newpwd, "second2");
		Host.type(upd, R.id.update_pwd_newpwd2, "second2");
		tap(upd, R.id.update_ok, "当前密码错误");
		Host.type(upd, R.id.update_pwd_curr, "first1");
		tap(upd, R.id.update_ok, "密码修改成功");
		until("change closes", upd);
		// A successful change logs the user out at once.
		assertEquals("", Host.app().id);
		back(info);
		// Returning to my information after the change closes that screen too.
		assertTrue(info.isFinishing());
		// login() waits for the login screen to close, so the test passes only if the new password
		// works.
		login(phone, "second2");
	}

	@Test
	public void bindPhoneSendsCodeCountsDownAndTakesTheSms() throws Exception {
		Host.login();
		ActMyInformation info = go(centre(), R.id.sg_center_edit_layout, ActMyInformation.class);
		ActUpdatePhone upd = go(info, R.id.information_layout2, ActUpdatePhone.class);
		String phone = phone();
		Host.type(upd, R.id.update_phone_phone, phone);
		tap(upd, R.id.update_phone_send, SENT);
		countsDown(upd, R.id.update_phone_send);
		// The SMS fills the code field of the bind-phone screen.
		sms(UserApi.lastCode(phone));
		assertEquals(UserApi.lastCode(phone), Host.text(upd, R.id.update_phone_code));
	}

	@Test
	public void updateUserNameOpensWithItsTitle() {
		Host.login();
		ActMyInformation info = go(centre(), R.id.sg_center_edit_layout, ActMyInformation.class);
		ActUpdateUserName name = go(info, R.id.information_layout1, ActUpdateUserName.class);
		assertTrue(Host.texts(name.getWindow().getDecorView()).contains("修改用户名"));
	}

	@Test
	public void myInformationBindsInviterAndLogsOut() throws Exception {
		String phone = newUser("first1");
		login(phone, "first1");
		Activity home = centre();
		ActMyInformation info = go(home, R.id.sg_center_edit_layout, ActMyInformation.class);
		assertEquals("新用户" + phone, Host.text(info, R.id.user_info_name));
		assertEquals(phone, Host.text(info, R.id.user_info_phone));
		// The user's own invite code is their id, and the inviter field starts empty.
		assertEquals(Host.app().id, Host.text(info, R.id.user_info_mycode));
		assertEquals("", Host.text(info, R.id.user_info_othercode));
		ActRequestCode code = go(info, R.id.information_layout4, ActRequestCode.class);
		tap(code, R.id.request_ok, "请输入邀请码");
		// Entering your own id is refused as not existing.
		Host.type(code, R.id.request_code, Host.app().id);
		tap(code, R.id.request_ok, "邀请码不存在");
		Host.type(code, R.id.request_code, "2");
		tap(code, R.id.request_ok, "绑定成功");
		until("bind closes", code);
		back(info);
		assertEquals("2", Host.text(info, R.id.user_info_othercode));
		// Once an inviter is bound, the inviter row is disabled.
		assertFalse(info.findViewById(R.id.information_layout4).isEnabled());
		Host.click(info, R.id.myinformation_logout);
		// Confirms the logout in the prompt dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.prompt_btn2).performClick();
		Host.settle(100);
		assertEquals("", Host.app().id);
		assertTrue(info.isFinishing());
		back(home);
		assertTrue(shown(home, R.id.sg_center_login_layout));
		// Reopening home and waiting a second checks that saved credentials do not log the user
		// back in.
		Host.open(ActHome.class);
		Host.settle(1000);
		assertEquals("no automatic login after logging out", "", Host.app().id);
	}

	@Test
	public void userCentreButtons() {
		Activity home = centre();
		assertEquals("v1.0", Host.text(home, R.id.sg_center_version));
		assertFalse(shown(home, R.id.sg_center_edit_layout));
		assertTrue(shown(home, R.id.sg_center_login_layout));
		// Logged out, all five of these buttons lead to login. After login, the same buttons plus
		// the edit button open their own screens, in the order of screens.
		int[] needUser = { R.id.sg_center_btn1, R.id.sg_center_btn2, R.id.sg_center_btn3, R.id.sg_center_btn4,
				R.id.sg_center_btn10 };
		for (int id : needUser) {
			assertEquals(ActLogin.class.getName(), started(home, id));
		}
		assertEquals(ActMyRedBag.class.getName(), started(home, R.id.sg_center_btn_myhongbao));
		assertEquals(ActFeedBack.class.getName(), started(home, R.id.sg_center_btn7));
		assertEquals(ActAbout.class.getName(), started(home, R.id.sg_center_btn9));
		// The update check toasts twice: first the checking message, then the up-to-date result.
		// The first is read back from the list of shown toasts.
		tap(home, R.id.sg_center_btn8, "当前版本是最新版本");
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		assertEquals("检查中，请稍后...", Host.texts(toasts.get(0).getView()).get(0));
		Host.click(home, R.id.sg_center_btn6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareAlert);
		ShadowDialog.getLatestDialog().dismiss();
		Host.login();
		back(home);
		Class<?>[] screens = { ActMyWallet.class, ActIntegral.class, ActColle.class, ActAddrList.class, ActMyRequest.class,
				ActMyInformation.class };
		needUser = new int[] { R.id.sg_center_btn1, R.id.sg_center_btn2, R.id.sg_center_btn3, R.id.sg_center_btn4,
				R.id.sg_center_btn10, R.id.sg_center_edit };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), started(home, needUser[i]));
		}
	}

	@Test
	public void incomingSmsFillsTheCodeField() throws Exception {
		ActLogin login = Host.open(ActLogin.class);
		ActLoginOfMSG msg = go(login, R.id.login_ofmsg, ActLoginOfMSG.class);
		// Three screens are open at once, so one broadcast tests that each of them fills its code
		// field.
		ActRegist reg = go(login, R.id.sg_header_btn, ActRegist.class);
		ActFindPwd find = go(login, R.id.login_find, ActFindPwd.class);
		sms("482913");
		assertEquals("482913", Host.text(msg, R.id.msg_code));
		assertEquals("482913", Host.text(reg, R.id.regist_code));
		assertEquals("482913", Host.text(find, R.id.find_code));
		Host.type(find, R.id.find_code, "111111");
		// A code that differs from the one just received is refused on find_next with this
		// message.
		tap(find, R.id.find_next, "您输入的验证码不正确");
	}

	// --- helpers

	/** ActHome on its user-centre tab. */
	private static Activity centre() {
		Activity home = Host.open(ActHome.class);
		Host.click(home, R.id.sg_bottom_btn5);
		return home;
	}

	/** Taps the view and opens the screen the app starts, which must be of the class. */
	private static <T extends Activity> T go(Activity from, int id, Class<T> cls) {
		Intent next = start(from, id);
		// Fails the test if the click opened a different screen.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Host.open(cls, next);
	}

	/** Taps the view and answers the class name of the activity the app started. */
	private static String started(Activity from, int id) {
		Intent next = start(from, id);
		return next == null ? null : next.getComponent().getClassName();
	}

	private static Intent start(Activity from, int id) {
		// Drains intents started earlier, so the one returned comes from this click; it is null if
		// the click started nothing.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Host.click(from, id);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps and waits for the toast. */
	private static void tap(Activity a, int id, String toast) {
		// Clearing the shown toasts first means an earlier identical toast cannot end the wait.
		ShadowToast.reset();
		Host.click(a, id);
		until("toast " + toast, toast);
	}

	private static void until(String what, final String toast) {
		// The message includes the last toast, taken once when the wait begins.
		Host.until(what + " (last: " + Host.lastToast() + ")", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return toast.equals(Host.lastToast());
			}
		});
	}

	private static void until(String what, final Activity closing) {
		Host.until(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return closing.isFinishing();
			}
		});
	}

	private static void countsDown(final Activity a, final int send) {
		Host.until("countdown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any number of seconds matches, so the wait ends at the first tick that has
				// rewritten the label.
				return Host.text(a, send).matches("\\d+秒后可重新发送");
			}
		});
		assertFalse(a.findViewById(send).isEnabled());
	}

	/** Returns to the activity as the system does when the screen above it closes. */
	private static void back(Activity a) {
		// Reads the activity's own Instrumentation through reflection and runs onPause and then
		// onResume, as on a return, then lets queued work settle for 300 ms.
		Instrumentation in = ReflectionHelpers.getField(a, "mInstrumentation");
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		Host.settle(300);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void login(String phone, String pwd) {
		ActLogin login = Host.open(ActLogin.class);
		Host.type(login, R.id.login_name, phone);
		Host.type(login, R.id.login_pwd, pwd);
		Host.click(login, R.id.login);
		until("login of " + phone, login);
	}

	private static String phone() {
		// 159 followed by eight digits from 10000000 to 99999999, which gives an 11-digit number.
		return "159" + (10000000 + random.nextInt(90000000));
	}

	/** A user registered on the stand-in, named "新用户" + phone. */
	private static String newUser(String pwd) throws Exception {
		String phone = phone();
		// Requests a type-1 code for the phone, so the backend has a code to check at
		// registration.
		call("&c=feedback&f=return_code&type=1&phone=" + phone);
		JSONObject o = call("&c=user&f=register&username=" + java.net.URLEncoder.encode("新用户" + phone, "UTF-8")
				+ "&password=" + pwd + "&password_two=" + pwd + "&phone=" + phone + "&code=" + UserApi.lastCode(phone));
		// Code "1" means registered; on failure the assertion message is the whole reply.
		assertEquals(o.toString(), "1", o.getString("code"));
		return phone;
	}

	private static JSONObject call(String query) throws Exception {
		// The \A delimiter makes next() return the whole response body.
		Scanner s = new Scanner(new java.net.URL(Const.URL_SUFFIX_INDEX + query).openStream(), "UTF-8");
		try {
			return new JSONObject(s.useDelimiter("\\A").next());
		} finally {
			s.close();
		}
	}

	/** Delivers an incoming SMS carrying the code, as the phone's radio would (a 3GPP SMS-DELIVER PDU in UCS-2). */
	private static void sms(String code) throws Exception {
		// The body is encoded in UTF-16BE to match the UCS-2 data coding of the PDU. The header
		// bytes are written as given, followed by the body's length in bytes and the body itself.
		byte[] body = ("【快餐】您的验证码是" + code + "，5分钟内有效").getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, 0x08, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x00, 0x08 });
		pdu.write(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length });
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// pdus and format are the extras that Android's SMS_RECEIVED broadcast carries, so
		// receivers that read them with SmsMessage parse this message.
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		// Gives the receivers time to handle the broadcast and fill in fields before the test
		// reads them.
		Host.settle(200);
	}
}
