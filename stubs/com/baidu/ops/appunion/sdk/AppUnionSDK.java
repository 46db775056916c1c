/*
 * Stand-in for the Baidu app-union ad SDK (com.baidu.ops.appunion.sdk.AppUnionSDK): the ad network
 * can't be had here. showAppList shows a toast in place of the recommended-apps list.
 */
package com.baidu.ops.appunion.sdk;

import android.content.Context;
import android.widget.Toast;

public class AppUnionSDK {
	private static AppUnionSDK instance;
	private Context context;

	public static AppUnionSDK getInstance(Context context) {
		if (instance == null) {
			instance = new AppUnionSDK();
		}
		instance.context = context;
		return instance;
	}

	public void initSdk() {
	}

	public void quitSdk() {
	}

	public void showAppList() {
		Toast.makeText(context, "推荐应用列表（广告替身）", Toast.LENGTH_SHORT).show();
	}
}
