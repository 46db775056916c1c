/*
 * Keeps per-type unlock flags and one pro flag in the app's default SharedPreferences behind a
 * shared instance; getInstance must run first, since every method reads the static context it
 * stores.
 */
package com.mellevel.smsrestore;

import android.content.Context;
import android.preference.PreferenceManager;

public class CHUserDefaults {

	public static final int UNLOCK_POINTS = 100;
	public static final int UPGRADE_MONNEY = 9;  // 升级的金额
	private static CHUserDefaults defaults = null;
	private static Context context;

	static {
		defaults = null;
		context = null;
	}

	/**
	 * The instance is made once, but the context is replaced on every call, so the latest caller's
	 * context is used.
	 */
	public static CHUserDefaults getInstance(Context context_) {
		if (defaults == null)
			defaults = new CHUserDefaults();
		context = context_;
		return defaults;
	}

	/**
	 * A type reads as locked until unLocked stores false for it; the pro flag overrides all types.
	 */
	public boolean isLocked(int typeId) {
		if (isPro()) {
			return false;
		} else {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("ch_type_" + typeId, true);
		}
	}
	
	public void unLocked(int typeId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		.putBoolean("ch_type_"+typeId, false).commit();;
	}
	
	public boolean isPro() {
		return PreferenceManager.getDefaultSharedPreferences(context)
		.getBoolean("ch_pro", false);
	}
	
	public void pro() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
		.putBoolean("ch_pro", true).commit();
	}
}
