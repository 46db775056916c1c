/*
 * Implements every backend hook as a no-op: it reports zero points, refuses every point change and
 * shows no ads, so Connect's cached preference values alone drive the balance.
 */
package com.ixrebex.lib.connect;

import android.content.Context;
import android.view.ViewGroup;

public class EmptyConnect extends Connect {

	protected EmptyConnect(Context context) {
		super(context);
	}

	@Override
	public void clean() {
	}

	@Override
	protected int queryPoints() {
		return 0;
	}

	@Override
	protected boolean reducePoints(int p) {
		// Returning false is what spend passes back to its caller, though Connect still lowers its
		// cached balance.
		return false;
	}

	@Override
	protected boolean increasePoints(int p) {
		return false;
	}

	@Override
	public void showPopAd() {
	}

	@Override
	public void showBannerAd(ViewGroup viewGroup) {
	}

	@Override
	public void showRecommendAd() {
	}

	@Override
	public void showOfferAd() {
	}

	@Override
	public void showVideoAd() {
	}

	@Override
	protected void init() {
	}

}
