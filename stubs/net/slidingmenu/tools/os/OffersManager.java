/*
 * Stand-in for the offers SDK's OffersManager (net.slidingmenu.tools.os.OffersManager): the offers
 * service can't be had here. showOffersWall shows a toast in place of the offers wall.
 */
package net.slidingmenu.tools.os;

import android.content.Context;
import android.widget.Toast;

public class OffersManager {
	private static OffersManager instance;
	private Context context;

	public static OffersManager getInstance(Context context) {
		if (instance == null) {
			instance = new OffersManager();
		}
		instance.context = context;
		return instance;
	}

	public void onAppLaunch() {
	}

	public void onAppExit() {
	}

	public void showOffersWall() {
		Toast.makeText(context, "积分墙（广告替身）", Toast.LENGTH_SHORT).show();
	}
}
