package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Stand-in for the expansion downloader library's download service. A download starts with a
 * licence check that asks for the expansion file's location; the licence library's stand-in
 * always refuses, so the service ends in STATE_FAILED_UNLICENSED and downloads nothing. While a
 * check is under way an alarm to getAlarmReceiverClassName() stands ready to start it again.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "LVLDL";
    private static final long WATCHDOG_DELAY = 60 * 1000;

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClientMessenger;
    private PendingIntent mNotificationIntent;
    private LicenseChecker mChecker;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    setDownloadFlags(data.getInt(DownloaderServiceMarshaller.PARAMS_FLAGS));
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated((Messenger) data.getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER));
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            mNotificationIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        }
        checkLicense();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * In the library a pause stops the running transfer. Here there is no transfer, so the pause
     * drops the checker's pending answer and reports STATE_PAUSED_BY_REQUEST at once.
     */
    public void requestPauseDownload() {
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        finishCheck(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    public void requestContinueDownload() {
        checkLicense();
    }

    /**
     * The library stores these flags in its download database for later downloads, such as whether
     * cellular data may be used. This stub only logs them, so FLAGS_DOWNLOAD_OVER_CELLULAR changes
     * nothing here.
     */
    public void setDownloadFlags(int flags) {
        Log.d(TAG, "setDownloadFlags " + flags);
    }

    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        sendState();
    }

    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        setAlarm(true);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(getSALT(), getPackageName(), deviceId)), getPublicKey());
        mChecker.checkAccess(new LicenseCheckerCallback() {
            public void allow(int reason) {
                // The licence stand-in hands no file location to fetch.
                finishCheck(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            public void dontAllow(int reason) {
                Log.d(TAG, "licence refused, reason " + reason);
                finishCheck(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            public void applicationError(int errorCode) {
                finishCheck(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }
        });
    }

    private void finishCheck(int state) {
        setAlarm(false);
        setState(state);
    }

    private void setAlarm(boolean set) {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mNotificationIntent);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (set) {
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WATCHDOG_DELAY, alarm);
        } else {
            alarms.cancel(alarm);
        }
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null) {
            return;
        }
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle params = new Bundle();
        params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        m.setData(params);
        try {
            mClientMessenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
