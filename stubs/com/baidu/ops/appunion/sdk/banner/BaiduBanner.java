/*
 * Stand-in for the Baidu banner ad view (com.baidu.ops.appunion.sdk.banner.BaiduBanner): the ad
 * network can't be had here, so the banner is an empty view.
 */
package com.baidu.ops.appunion.sdk.banner;

import android.content.Context;
import android.view.View;

public class BaiduBanner extends View {
	public BaiduBanner(Context context) {
		super(context);
	}
}
