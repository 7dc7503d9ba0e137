package com.mobiroo.host.drm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for the store's DRM library. The store's validation service cannot be reached here, so
 * every validation is refused: with MobirooStoreNotFoundException when the store app is not
 * installed (with an intent that opens the store's page), with MobirooException when it is.
 */
public class MobirooDrm {

	public static final String STORE_PACKAGE = "com.mobiroo.xgen";

	public static void validateActivity(Activity activity) throws MobirooException {
		try {
			activity.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STORE_PACKAGE));
			throw new MobirooStoreNotFoundException("store application not installed", storeIntent, e);
		}
		throw new MobirooException("application not validated by the store");
	}

	public static class MobirooException extends Exception {

		private final String mErrorDescription;

		public MobirooException(String errorDescription) {
			super(errorDescription);
			mErrorDescription = errorDescription;
		}

		public String getErrorDescription() {
			return mErrorDescription;
		}
	}

	public static class MobirooStoreNotFoundException extends MobirooException {

		private final Intent mStoreIntent;
		private final Throwable mThrowable;

		public MobirooStoreNotFoundException(String errorDescription, Intent storeIntent, Throwable throwable) {
			super(errorDescription);
			mStoreIntent = storeIntent;
			mThrowable = throwable;
		}

		public Intent getStoreIntent() {
			return mStoreIntent;
		}

		public Throwable getThrowable() {
			return mThrowable;
		}
	}
}
