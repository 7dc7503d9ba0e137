package com.evrerio.s3eGoogleAPKDownloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the download service's alarm and starts the service again if a download is still
 * required, with the notification intent that the alarm carries.
 */
public class s3eGoogleAPKDownloaderAlarmReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "s3eGoogleAPKDownloaderAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive");
        // The alarm carries the notification PendingIntent. Passing it on means the restarted
        // service's notification opens the same activity as the first start's.
        PendingIntent pendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        try {
            // This starts the service only when a download is still required. If the package is
            // not found, the error is logged and the alarm has no further effect.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent,
                    s3eGoogleAPKDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! " + e);
        }
    }
}
