/*
 * Adapts the abstract Connect base to two ad SDKs: AppUnionSDK supplies the app list and banner,
 * while the AdManager, OffersManager and PointsManager singletons supply the offer wall and a
 * points balance. init starts both SDKs and registers this object for balance callbacks, and clean
 * undoes each of those steps.
 */
package com.ixrebex.lib.connect;

import android.content.Context;
import android.view.ViewGroup;

import com.baidu.ops.appunion.sdk.AppUnionSDK;
import com.baidu.ops.appunion.sdk.banner.BaiduBanner;

import net.slidingmenu.tools.AdManager;
import net.slidingmenu.tools.os.OffersManager;
import net.slidingmenu.tools.os.PointsChangeNotify;
import net.slidingmenu.tools.os.PointsManager;

/**
 * 百度联盟.
 */
public class UnionConnect extends Connect implements PointsChangeNotify {

  protected UnionConnect(Context ctx) {
    super(ctx);
  }

  @Override
  protected void init() {
    // 百度推荐列表初始化
    AppUnionSDK.getInstance(getContext()).initSdk();
    // The inherited appId_ and appSecret_ are read here, so they must be set before init runs.
    AdManager.getInstance(getContext()).init(appId_, appSecret_);
    OffersManager.getInstance(getContext()).onAppLaunch();
    // Registration routes the manager's balance updates into onPointBalanceChange.
    PointsManager.getInstance(getContext()).registerNotify(this);
  }

  @Override
  public void clean() {
    AppUnionSDK.getInstance(getContext()).quitSdk();
    OffersManager.getInstance(getContext()).onAppExit();
    // Removes the same instance registered in init, ending balance callbacks.
    PointsManager.getInstance(getContext()).unRegisterNotify(this);
  }

  @Override
  protected int queryPoints() {
    return PointsManager.getInstance(getContext()).queryPoints();
  }

  @Override
  protected boolean reducePoints(int amount) {
    return PointsManager.getInstance(getContext()).spendPoints(amount);
  }

  @Override
  protected boolean increasePoints(int amount) {
    return PointsManager.getInstance(getContext()).awardPoints(amount);
  }

  @Override
  public void showPopAd() {}

  @Override
  public void showBannerAd(ViewGroup vg) {
    // Each call adds a new banner, so repeated calls stack banners in vg.
    BaiduBanner ad = new BaiduBanner(getContext());
    vg.addView(ad);
  }

  @Override
  public void showRecommendAd() {
    if (isOn()) {
      AppUnionSDK.getInstance(getContext()).showAppList();
    }
  }

  @Override
  public void showOfferAd() {
    // Both the switch and a non-null context are needed before the offer wall opens.
    if (isOn() && getContext() != null) {
      OffersManager.getInstance(getContext()).showOffersWall();
    }
  }

  @Override
  public void showVideoAd() {

  }

  @Override
  public void onPointBalanceChange(int points) {
    // Copies the balance the SDK reports into the base class's points.
    setPoints(points);
  }

}
