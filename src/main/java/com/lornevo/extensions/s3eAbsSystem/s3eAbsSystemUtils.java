package com.lornevo.extensions.s3eAbsSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receives the store's install-referrer broadcast (com.android.vending.INSTALL_REFERRER) and keeps
 * its "referrer" extra for s3eAbsSystemAppInstallReferrer.
 */
public class s3eAbsSystemUtils extends BroadcastReceiver {
	private static final String TAG = "s3eAbsSystemUtils";
	private static final String PREFS_NAME = "s3eAbsSystem";
	private static final String KEY_REFERRER = "installReferrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		Log.d(TAG, "onReceive referrer: " + referrer);
		// A broadcast without the extra leaves any stored referrer unchanged.
		if (referrer != null) {
			// apply() updates the in-memory preferences at once and writes to disk later, so
			// getInstallReferrer sees the new value straight away.
			getPreferences(context).edit().putString(KEY_REFERRER, referrer).apply();
		}
	}

	/**
	 * The referrer that the last install-referrer broadcast delivered, or "" before any.
	 */
	public static String getInstallReferrer(Context context) {
		// The default is "" and only non-null values are stored, so this never returns null.
		return getPreferences(context).getString(KEY_REFERRER, "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
