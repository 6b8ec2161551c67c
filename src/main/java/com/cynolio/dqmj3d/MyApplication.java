package com.cynolio.dqmj3d;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.cynolio.dqmj3d.wxapi.WXEntryActivity;

public class MyApplication extends Application {

	// The game's WeChat app id; set it to the one WeChat issued for this app.
	private static final String WEIXIN_APP_ID = "wx0123456789abcdef";

	// Read by both WeChat entry activities.
	public static IWXAPI sApi;

	@Override
	public void onCreate() {
		super.onCreate();

		sApi = WXEntryActivity.initWeiXin(this, WEIXIN_APP_ID);
	}
}
