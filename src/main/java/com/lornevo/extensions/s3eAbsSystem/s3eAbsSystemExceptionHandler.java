package com.lornevo.extensions.s3eAbsSystem;

import android.app.Activity;
import android.util.Log;

/**
 * Reports an uncaught Java exception through s3eAbsSystemSendError, then hands it on to the
 * default handler that was set before this one.
 */
public class s3eAbsSystemExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "s3eAbsSystemExceptionHandler";

	private final Activity activity;
	private final s3eAbsSystem absSystem;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public s3eAbsSystemExceptionHandler(Activity activity, s3eAbsSystem absSystem) {
		this.activity = activity;
		this.absSystem = absSystem;
		// This is read once, at construction. The handler chained to is whichever one is the
		// default at that moment, not whichever is the default when an exception arrives.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.d(TAG, "uncaughtException in " + thread.getName() + " activity " + activity);
		// The report is sent before chaining, because the previous handler may end the process.
		absSystem.s3eAbsSystemSendError(ex.toString(), Log.getStackTraceString(ex));
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
