/*
 * Wraps a pluggable ad-and-credits backend behind one process-wide instance. getInstance builds
 * the registered subclass reflectively, initAll fills the app identifiers from its arguments or
 * from manifest meta-data, and subclasses supply points storage and ad display. An on/off switch,
 * stored in default shared preferences, gates points and offer dialogs. While it is off, isOn
 * starts a background HTTP fetch that sets the switch from the server reply or, when the reply is
 * unusable, from a day window after a registered time. Points are cached in preferences;
 * queryPoints can only raise the cache, while spend and earn move it either way.
 */
package com.ixrebex.lib.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

abstract public class Connect {

	public static final String ON_PREF = "b_on";
	public static final String POINTS_PREF = "b_points";
	public static final int POINTS_DEFAULT = Integer.MAX_VALUE;

	/**
	 * These are static, so every instance and each initAll call share them; an empty string marks
	 * a value that loadFromXML may still fill.
	 */
	public static String appId_ = "";
	public static String appChannel_ = "";
	public static String appSecret_ = "";
	/**
	 * This is the value isOn falls back to when the preference has never been written.
	 */
	public static boolean ON_DEFAULT = false;
	public static Connect connect = null;
	/*
	 * A Connect in this project is a class which extends Connect and is
	 * registered like this:
	 * 
	 * Connect.registerConnect(DianJinUnionConnect.class);
	 */
	private static Class<? extends Connect> connectClass = UnionConnect.class;

	/**
	 * register Connect which will be used in this app.
	 * 
	 * @param aConnectClass
	 */
	public static void registerConnect(Class<? extends Connect> aConnectClass) {
		// This takes effect only before the first getInstance call builds the singleton. Passing
		// null makes getInstance build an EmptyConnect instead.
		connectClass = aConnectClass;
	}

	/**
	 * get instance of Connect
	 * 
	 * @param context
	 * @return the instance of the registered class, an EmptyConnect if no
	 *         class is registered, or null if the registered class cannot be
	 *         instantiated
	 */
	@SuppressWarnings("unchecked")
	public static Connect getInstance(Context context) {
		if (connect == null) {
			if (connectClass == null) {
				connect = new EmptyConnect(context);
			} else {
				try {
					// The registered class must declare a constructor taking exactly one Context;
					// setAccessible lets a protected or private one be used.
					Constructor<? extends Connect> constructor = connectClass
							.getDeclaredConstructor(Context.class);
					constructor.setAccessible(true);
					connect = constructor.newInstance(context);
				} catch (InstantiationException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException
						| NoSuchMethodException e) {
					// Because connect stays null, the next call tries construction again.
					connect = null;
				}
			}
		} else {
			// Later calls reuse the existing instance but switch it to the newest context and
			// reload identifiers from that context's manifest.
			connect.setContext(context);
		}
		return connect;
	}

	private Context context_ = null;

	protected Connect(Context context) {
		context_ = context;
	}

	protected Context getContext() {
		return context_;
	}

	protected void setContext(Context context) {
		context_ = context;
		loadFromXML();
	}

	private ApplicationInfo info_;

	private boolean isInited = false;
	private boolean on_ = false;
	private boolean isLoadingOn = false;
	private int timestamp_ = 0;
	/**
	 * Used for both the connect timeout and the read timeout of the on/off request.
	 */
	private int timeOutMiliSeconds = 6000;
	/**
	 * Length of the window, in days, that isReviewTime counts from timestamp_.
	 */
	private int reviewDay = 7;
	private int points_ = 0;

	public void initAll() {
		initAll("", "", "");
	}

	public void initAll(String appId) {
		initAll(appId, "", "");
	}

	public void initAll(String appId, String appSecret) {
		initAll(appId, appSecret, "");
	}

	public void initAll(String appId, String appSecret, String appChannel) {
		appId_ = appId;
		appSecret_ = appSecret;
		appChannel_ = appChannel;

		loadFromXML();

		// Identifiers are refreshed on every call, but subclass init and the first points and
		// switch fetches run once per instance.
		if (!isInited) {
			init();
			updatePoints();
			updateOnOff();
			isInited = true;
		}
	}

	/**
	 * Fills each identifier only while it is still empty, so non-empty initAll arguments win over
	 * the manifest keys UMENG_CHANNEL, APP_ID and APP_SECRET.
	 */
	private void loadFromXML() {
		// getApplicationInfo() is evaluated before info_ is read, which is what makes info_
		// non-null for the metaData check.
		if (appChannel_.equals("") && getApplicationInfo() != null
				&& info_.metaData != null) {
			Object appPid = getApplicationInfo().metaData.get("UMENG_CHANNEL");
			if (appPid != null) {
				appChannel_ = appPid.toString();
			}
		}

		if (appId_.equals("") && getApplicationInfo() != null
				&& info_.metaData != null) {
			Object appId = getApplicationInfo().metaData.get("APP_ID");
			if (appId != null) {
				appId_ = appId.toString();
			}
		}

		if (appSecret_.equals("") && getApplicationInfo() != null
				&& info_.metaData != null) {
			Object appSecret = getApplicationInfo().metaData.get("APP_SECRET");
			if (appSecret != null) {
				appSecret_ = appSecret.toString();
			}
		}
	}

	private ApplicationInfo getApplicationInfo() {
		// The result is cached after the first lookup. If the package is not found, this returns
		// null and the lookup is retried on the next call.
		if (info_ == null) {
			try {
				info_ = context_.getPackageManager().getApplicationInfo(
						context_.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return info_;
	}

	public abstract void clean();

	protected abstract void init();

	public void setOn(boolean on) {
		// The preference is written only on a change, so repeated calls with the same value do
		// nothing.
		if (on != on_) {
			on_ = on;
			PreferenceManager.getDefaultSharedPreferences(context_).edit()
					.putBoolean(ON_PREF, on).commit();
		}
	}

	public boolean isOn() {
		loadFromXML();

		// The stored preference, not the field, is the source of truth; a fetch started by
		// updateOnOff can only affect a later call.
		on_ = PreferenceManager.getDefaultSharedPreferences(context_)
				.getBoolean(ON_PREF, ON_DEFAULT);
		updateOnOff();

		return on_;
	}

	public void updateOnOff() {
		// No fetch starts once the switch is on, and none starts while another fetch thread is
		// still running.
		if (!on_ && !isLoadingOn) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					isLoadingOn = true;
					BufferedReader in = null;
					try {
						PackageManager manager = context_.getPackageManager();
						PackageInfo info = manager.getPackageInfo(
								getApplicationInfo().packageName, 0);
						String urlString = "http://"
								+ System.getProperty("connect.onoff.host", "203.0.113.8")
								+ "/index.php?r=engine/onOff&package="
								+ getApplicationInfo().packageName
								+ "&channel="
								+ appChannel_
								+ "&hid="
								+ appId_
								+ "&version="
								+ info.versionCode;
						if (isDebugable()) {
							urlString += "&debug=1&name="
									+ URLEncoder.encode(
											manager.getApplicationLabel(
													getApplicationInfo())
													.toString(), "UTF-8");
						}
						URL url = new URL(urlString);
						URLConnection connection = url.openConnection();

						connection.setConnectTimeout(timeOutMiliSeconds);
						connection.setReadTimeout(timeOutMiliSeconds);
						connection.connect();
						in = new BufferedReader(new InputStreamReader(
								connection.getInputStream(), "UTF-8"));
						String result = "";
						String line;
						// Lines are joined without separators, so the body must be exactly "on" or
						// "off" to match directly.
						while ((line = in.readLine()) != null) {
							result += line;
						}

						if (result.equals("on")) {
							setOn(true);
						} else if (result.equals("off")) {
							setOn(false);
						} else {
							// Any other reply, and any I/O failure below, falls back to the date
							// window: off inside it, on after it.
							if (isReviewTime()) {
								setOn(false);
							} else {
								setOn(true);
							}
						}
					} catch (MalformedURLException e) {
						// A bad URL or missing package info leaves the switch unchanged.
						e.printStackTrace();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						if (isReviewTime()) {
							setOn(false);
						} else {
							setOn(true);
						}
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					isLoadingOn = false;
				}
			})).start();
		}
	}

	public boolean isDebugable() {
		return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	public void registerTime(int timestamp) {
		timestamp_ = timestamp;
	}

	public void registerDate(String date) {
		// Parses midnight of the given day in the default time zone and stores it in seconds; a
		// string that fails to parse leaves the registered time unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			Date d = sdf.parse(date);
			registerTime((int) (d.getTime() / 1000));
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public boolean isReviewTime() {
		// With no registered time the window never ends, so the fallback always turns the switch
		// off.
		if (timestamp_ == 0) {
			return true;
		} else {
			int now = (int) (System.currentTimeMillis() / 1000);
			// The window is reviewDay times 86400 seconds, which is 604800 with the default of 7.
			// A time registered 10 days ago gives 864000, which exceeds it, so this returns false.
			if (now - timestamp_ > 86400 * reviewDay) {
				return false;
			} else {
				return true;
			}
		}
	}

	public void updatePoints() {
		int p = queryPoints();
		// Only a higher backend value replaces the cache, so a backend reporting fewer points
		// never lowers it here.
		if (p > points_) {
			setPoints(p);
		}
	}

	protected void setPoints(int points) {
		if (points_ != points) {
			PreferenceManager.getDefaultSharedPreferences(context_).edit()
					.putInt(POINTS_PREF, points).commit();
			points_ = points;
		}
	}

	public int getPoints() {
		// While the switch is off, the maximum int is returned so any balance check made by a
		// caller passes.
		if (!isOn()) {
			return POINTS_DEFAULT;
		} else {
			// Reloads the cached balance from preferences, then lets a larger backend value
			// replace it.
			points_ = PreferenceManager.getDefaultSharedPreferences(context_)
					.getInt(POINTS_PREF, 0);

			updatePoints();

			return points_;
		}
	}

	abstract protected int queryPoints();

	abstract protected boolean reducePoints(int cost);

	abstract protected boolean increasePoints(int bonus);

	public boolean spend(int cost) {
		if (isOn()) {
			int points = getPoints();
			// The cache is lowered by cost whatever reducePoints returns. For example, a balance
			// of 50 and a cost of 20 stores 30, while the caller gets the backend's result; earn
			// mirrors this with addition.
			boolean result = reducePoints(cost);
			setPoints(points - cost);
			return result;
		}
		// While the switch is off, nothing is charged and the call reports success.
		return true;
	}

	public boolean earn(int bonus) {
		if (isOn()) {
			int points = getPoints();
			boolean result = increasePoints(bonus);
			setPoints(points + bonus);
			return result;
		}
		return true;
	}

	abstract public void showPopAd();

	abstract public void showBannerAd(ViewGroup viewGroup);

	abstract public void showRecommendAd();

	public void showOfferAd(String tips) {
		if (isOn() && context_ != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context_);
			builder.setMessage(tips);

			builder.setPositiveButton(context_.getString(R.string.earn_credits),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showOfferAd();
						}

					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	public void showOfferVideoAd(String function, int creditNeeded) {
		if (isOn() && context_ != null) {

			// The placeholders {0}, {1} and {2} in the string resource become the credits needed,
			// the function name and the current balance.
			String tips = context_.getString(R.string.offer_tip_videoapp)
					.replace("{0}", creditNeeded + "").replace("{1}", function)
					.replace("{2}", getPoints() + "");
			AlertDialog.Builder builder = new AlertDialog.Builder(context_);
			builder.setMessage(tips);

			// The positive button opens the offer wall and the neutral button opens the video ad.
			builder.setPositiveButton(context_.getString(R.string.earn_credits_app),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showOfferAd();
						}

					}).setNeutralButton(context_.getString(R.string.earn_credits_video),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showVideoAd();
								}

							});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	
	}
	public void showOfferAd(String function, int creditNeeded) {
		// Builds the same three-placeholder message from offer_tip; the dialog appears only if
		// showOfferAd(String) finds the switch on.
		if (context_ != null) {
			String tips = context_.getString(R.string.offer_tip)
					.replace("{0}", creditNeeded + "").replace("{1}", function)
					.replace("{2}", getPoints() + "");
			showOfferAd(tips);
		}
	}

	abstract public void showOfferAd();

	abstract public void showVideoAd();
}
