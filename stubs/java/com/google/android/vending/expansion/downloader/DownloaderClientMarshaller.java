package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * Stand-in for the expansion downloader library's client side: the stub that binds the download
 * service and turns the service's state messages into onDownloadStateChanged calls (the stand-in
 * service downloads nothing, so it sends no progress), and the start of the service.
 */
public class DownloaderClientMarshaller {
    private static final String TAG = "LVLDL";

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final String PARAM_NEW_STATE = "newState";

    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int LVL_CHECK_REQUIRED = 1;

    private static class Stub implements IStub {
        private final IDownloaderClient mItf;
        private final Class<?> mDownloaderServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only state messages become calls; the library also passes progress messages to
                // onDownloadProgress, which this stub drops.
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    mItf.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mItf.onServiceConnected(new Messenger(service));
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Stub(IDownloaderClient itf, Class<?> downloaderService) {
            mItf = itf;
            mDownloaderServiceClass = downloaderService;
        }

        public Messenger getMessenger() {
            return mMessenger;
        }

        public void connect(Context c) {
            Intent bindIntent = new Intent(c, mDownloaderServiceClass);
            mBound = c.bindService(bindIntent, mConnection, Context.BIND_DEBUG_UNBIND);
            if (!mBound) {
                Log.d(TAG, "Service Unbound");
            }
        }

        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new Stub(itf, downloaderService);
    }

    /**
     * The stand-in keeps no record of finished downloads, so a download is always required: the
     * service is started with the notification intent, and its licence check comes first.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent fileIntent = new Intent(context, serviceClass);
        fileIntent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(fileIntent);
        return LVL_CHECK_REQUIRED;
    }
}
