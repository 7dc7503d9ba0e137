package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the licence library's checker. The licence server cannot be reached here and its
 * stand-in always refuses: every check answers dontAllow(NOT_LICENSED) on the main thread a second
 * later, as from a server.
 */
public class LicenseChecker {

	private static final String TAG = "LicenseChecker";

	private static final long SERVER_DELAY_MILLIS = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Arguments ignored; the library throws here on an invalid key.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		Log.i(TAG, "checkAccess: refused by the licence server stand-in");
		mHandler.postDelayed(new Runnable() {
			public void run() {
				callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
			}
		}, SERVER_DELAY_MILLIS);
	}

	public synchronized void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
