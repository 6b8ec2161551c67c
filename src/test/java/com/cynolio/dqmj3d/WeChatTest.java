/*
 * Tests the WeChat entry points under Robolectric by faking the WeChat app and its replies.
 * installWeChat registers a fake WeChat package with the SDK's signature, and finishes() sends a
 * reply through the SDK's own channel. The tests check that login stores its callback only when
 * WeChat is present, that the login reply forwards the code only when auth was granted, and that
 * payment results reach the listener set with setActResponse. WXEntryActivity.mWeChatCode and the
 * pay listener are static, so each test sets them before sending a reply.
 */
package com.cynolio.dqmj3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.cynolio.dqmj3d.wxapi.WXEntryActivity;
import com.cynolio.dqmj3d.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tests play the WeChat app: its package, its signature and its replies, built with the SDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void installWeChat() throws Exception {
		// The SDK keeps WeChat's expected signature in this private field, so it is read
		// reflectively rather than copied into the test.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		// After this the package manager reports WeChat as installed, with a signature that
		// matches the SDK's stored value.
		shadowOf(app.getPackageManager()).installPackage(weChat);
	}

	/** Starts the entry activity as WeChat does with its reply or request; tells whether it finished. */
	private boolean finishes(Class<? extends Activity> entry, Consumer<Bundle> message) {
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.bundle = new Bundle();
		message.accept(args.bundle);
		MMessageActV2.send(app, args);
		// The SDK launches an activity in WeChat's place; that intent is captured and given the
		// token extra that the entry activity's intent handling expects.
		Intent intent = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		// The activity is only created, so isFinishing is true only if onCreate itself calls
		// finish.
		return Robolectric.buildActivity(entry, intent).create().get().isFinishing();
	}

	@Test
	public void appStartRegistersWeChatApi() {
		assertTrue(app instanceof MyApplication);
		assertNotNull(MyApplication.sApi);

		// An empty app id still yields an API object, but a warning toast is shown.
		assertNotNull(WXEntryActivity.initWeiXin(app, ""));
		assertEquals("app_id 不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginAsksWeChatOnlyWhenInstalled() throws Exception {
		installWeChat();
		// The stored callback is kept so the uninstalled case below can show it was not replaced.
		WXEntryActivity.WeChatCode earlier = code -> { };
		WXEntryActivity.loginWeixin(app, MyApplication.sApi, earlier);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// The request is rebuilt from the intent extras to check the scope and state that login
		// sends.
		SendAuth.Req req = new SendAuth.Req(sent.getExtras());
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals("app_wechat", req.state);

		shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
		WXEntryActivity.loginWeixin(app, MyApplication.sApi, code -> fail());
		assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// When WeChat is missing, login returns before it stores the new callback.
		assertSame(earlier, WXEntryActivity.mWeChatCode);
	}

	@Test
	public void loginReplyPassesCodeOnlyWhenAuthGranted() {
		List<String> codes = new ArrayList<>();
		WXEntryActivity.mWeChatCode = codes::add;
		SendAuth.Resp granted = new SendAuth.Resp();
		granted.code = "auth-code";
		// A new Resp has the success error code by default, so its code is forwarded.
		assertTrue(finishes(WXEntryActivity.class, granted::toBundle));
		assertEquals(List.of("auth-code"), codes);

		SendAuth.Resp cancelled = new SendAuth.Resp();
		cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		cancelled.code = "unused";
		assertTrue(finishes(WXEntryActivity.class, cancelled::toBundle));
		// Replies that are not auth responses, and requests from WeChat, still finish the activity
		// but add no code.
		assertTrue(finishes(WXEntryActivity.class, new SendMessageToWX.Resp()::toBundle));
		assertTrue(finishes(WXEntryActivity.class, new GetMessageFromWX.Req()::toBundle));
		assertEquals(List.of("auth-code"), codes);
	}

	@Test
	public void paymentResultReachesListener() {
		List<BaseResp> results = new ArrayList<>();
		WXPayEntryActivity.setActResponse(results::add);
		PayResp paid = new PayResp();
		paid.prepayId = "prepay-1";
		assertTrue(finishes(WXPayEntryActivity.class, paid::toBundle));
		assertEquals("prepay-1", ((PayResp) results.get(0)).prepayId);

		// With a null listener the reply is still handled and the activity finishes, but nothing
		// is recorded.
		WXPayEntryActivity.setActResponse(null);
		assertTrue(finishes(WXPayEntryActivity.class, paid::toBundle));
		assertEquals(1, results.size());
	}
}
