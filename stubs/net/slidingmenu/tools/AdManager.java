/*
 * Stand-in for the offers/points SDK's AdManager (net.slidingmenu.tools.AdManager): the ad service
 * can't be had here, so init does nothing.
 */
package net.slidingmenu.tools;

import android.content.Context;

public class AdManager {
	private static AdManager instance;

	public static AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void init(String appId, String appSecret) {
	}
}
