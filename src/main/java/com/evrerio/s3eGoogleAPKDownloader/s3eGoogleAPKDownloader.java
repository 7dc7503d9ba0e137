/*
 * Connects the Play expansion-file downloader library to native callbacks for a Marmalade app.
 * s3eGoogleAPKDownloaderInitialize records the expected main file's version and size. It then
 * reports the existing file's path to native code, resumes a paused download, or asks the
 * downloader service to start. The client stub created in onActivityCreate connects on start and
 * disconnects on stop, and onServiceConnected yields the remote proxy used for pause, resume and
 * cellular flags. Service state changes and progress become native response codes, fractional
 * progress or completion paths, and validateXAPKZipFiles separately CRC-checks zip entries on a
 * background task.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Receives lifecycle calls from the host activity as an ActivityListener, and receives service
 * messages relayed through the stub as the IDownloaderClient.
 */
public class s3eGoogleAPKDownloader
        extends ActivityListener
        implements IDownloaderClient{

    // Maintain a reference to the current download state value.
    private int mState;
    private static final String LOG_TAG = "Abs_s3eGoogleAPKDownloader";

    /**
     * Set only by s3eGoogleAPKDownloaderCancelDownload; the next Initialize call reads it to
     * resume rather than start a download, and clears it.
     */
    private boolean mStatePaused = false;
    /**
     * Stops STATE_COMPLETED from reporting paths twice; Initialize resets it so a later completion
     * reports again.
     */
    private boolean mStateDownloaded = false;

    /**
     * Stays null until onActivityCreate runs initializeDownloadUI, which is why start and stop
     * test it before use.
     */
    private IStub mDownloaderClientStub;
    /**
     * Stores the latest downloader state; nothing else in this class reads mState.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }
    }

    /**
     * Defaults to true and is overwritten by each Initialize call; read when the service connects
     * and when a paused download resumes.
     */
    private static boolean sAllowCellular = true;
    /**
     * Each wrapper catches UnsatisfiedLinkError, so a missing native implementation only logs and
     * the Java flow carries on.
     */
    private static void run_native_onResponseCallback(int respCode)
    {
        try {
            native_onResponseCallback(respCode);
        } catch (UnsatisfiedLinkError e) {
            Log.d(LOG_TAG, "native method native_onResponseCallback not available");
        }
    }

    private static void run_native_onDownloadUpdate(float progress)
    {
        try {
            native_onDownloadUpdate(progress);
        } catch (UnsatisfiedLinkError e) {
            Log.d(LOG_TAG, "native method native_onDownloadUpdate not available");
        }
    }

    private static void run_native_onDownloadCompleteCallback(String szPath)
    {
        try {
            native_onDownloadCompleteCallback(szPath);
        } catch (UnsatisfiedLinkError e) {
            Log.d(LOG_TAG, "native method native_onDownloadCompleteCallback not available");
        }
    }

    /**
     * Builds each expected file name from its main flag and version, and requires the file on disk
     * to have exactly mFileSize bytes; the false argument keeps a mismatched file on disk.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false)) {
                // One missing or wrong-size file makes the whole set undelivered.
                return false;
            }
        }
        return true;
    }

    /**
     * Set by onActivityDestroy and polled after every chunk the validation task reads.
     */
    private boolean mCancelValidation;
    /**
     * Runs the check on an AsyncTask so the UI thread is not blocked. A true result makes
     * onPostExecute report every file path. A run stopped by mCancelValidation also returns true.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask =
                new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        Log.d(LOG_TAG, "onPreExecute");
                    }

                    @Override
                    protected Boolean doInBackground(Object... params) {
                        // Becomes false only when a file is missing or has the wrong size, and
                        // that stops any further files being checked.
                        boolean bres=true;
                        for (XAPKFile xf : xAPKS) {
                            String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
                            if (!Helpers
                                    .doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false)){
                                bres= false;
                                break;
                            }
                            // Turns the bare expansion file name into the full path that
                            // ZipResourceFile can open.
                            fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
                            Log.d(LOG_TAG, "doInBackground "+fileName);

                            ZipResourceFile zrf;
                            // A 256 KiB buffer is reused for every entry, so no single read is
                            // larger than that.
                            byte[] buf = new byte[1024 * 256];
                            try {
                                zrf = new ZipResourceFile(fileName);
                                ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                            /**
                             * First calculate the total compressed length
                             */
                                long totalCompressedLength = 0;
                                // The summed compressed length is the total reported in each
                                // progress update.
                                for (ZipResourceFile.ZipEntryRO entry : entries) {
                                    totalCompressedLength += entry.mCompressedLength;
                                }
                                float averageVerifySpeed = 0;
                                long totalBytesRemaining = totalCompressedLength;
                                long timeRemaining;
                            /**
                             * Then calculate a CRC for every file in the
                             * Zip file, comparing it to what is stored in
                             * the Zip directory. Note that for compressed
                             * Zip files we must extract the contents to
                             * do this comparison.
                             */
                                for (ZipResourceFile.ZipEntryRO entry : entries) {
                                    // Entries whose stored CRC is -1 are skipped, so they are
                                    // neither verified nor counted in progress.
                                    if (-1 != entry.mCRC32) {
                                        long length = entry.mUncompressedLength;
                                        CRC32 crc = new CRC32();
                                        DataInputStream dis = null;
                                        try {
                                            dis = new DataInputStream(
                                                    zrf.getInputStream(entry.mFileName));

                                            long startTime = SystemClock.uptimeMillis();
                                            while (length > 0) {
                                                // Reads at most one buffer at a time. For example,
                                                // 600000 bytes left gives reads of 262144, 262144
                                                // and then 75712.
                                                int seek = (int) (length > buf.length ? buf.length
                                                        : length);
                                                dis.readFully(buf, 0, seek);
                                                crc.update(buf, 0, seek);
                                                length -= seek;
                                                long currentTime = SystemClock.uptimeMillis();
                                                long timePassed = currentTime - startTime;
                                                // Fast reads can take 0 ms; skipping the sample
                                                // avoids dividing by zero, but those bytes are then
                                                // not subtracted from totalBytesRemaining.
                                                if (timePassed > 0) {
                                                    float currentSpeedSample = (float) seek
                                                            / (float) timePassed;
                                                    if (0 != averageVerifySpeed) {
                                                        // Exponential moving average in bytes per
                                                        // millisecond: an average of 100 and a sample of 200
                                                        // give 0.005*200 + 0.995*100 = 100.5.
                                                        averageVerifySpeed =
                                                                SMOOTHING_FACTOR * currentSpeedSample
                                                                        + (1 - SMOOTHING_FACTOR)
                                                                        * averageVerifySpeed;
                                                    } else {
                                                        averageVerifySpeed = currentSpeedSample;
                                                    }
                                                    totalBytesRemaining -= seek;
                                                    // Remaining bytes divided by bytes per millisecond
                                                    // gives milliseconds: 1000000 bytes at 100 bytes/ms
                                                    // is 10000 ms.
                                                    timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                                    this.publishProgress(
                                                            new DownloadProgressInfo(
                                                                    totalCompressedLength,
                                                                    totalCompressedLength
                                                                            - totalBytesRemaining,
                                                                    timeRemaining,
                                                                    averageVerifySpeed)
                                                    );
                                                }
                                                // Resetting startTime makes each speed sample cover
                                                // only the chunk just read.
                                                startTime = currentTime;
                                                // Cancellation is checked after every chunk and ends
                                                // the task with true, not false.
                                                if (mCancelValidation){
                                                    return true;
                                                }
                                            }
                                            // One mismatched entry fails the whole validation at
                                            // once, without checking the rest.
                                            if (crc.getValue() != entry.mCRC32) {
                                                Log.e("LVLDL",
                                                        "CRC does not match for entry: "
                                                                + entry.mFileName);
                                                Log.e("LVLDL",
                                                        "In file: " + entry.getZipFileName());
                                                return false;
                                            }
                                        } finally {
                                            // Closing in finally releases the stream even on a CRC
                                            // mismatch or a failed read; an IOException from close
                                            // reaches the outer catch.
                                            if (null != dis) {
                                                dis.close();
                                            }
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // Any IOException while opening or reading a file makes the whole
                                // result false.
                                e.printStackTrace();
                                return false;
                            }
                        }
                        return bres;
                    }

                    @Override
                    protected void onProgressUpdate(DownloadProgressInfo... values) {
                        // Progress is only logged here and is not passed to native code.
                        Log.d(LOG_TAG, "onProgressUpdate mOverallTotal= "+values[0].mOverallTotal+" mOverallProgress="+values[0].mOverallProgress+" mTimeRemaining="+values[0].mTimeRemaining+" mCurrentSpeed="+values[0].mCurrentSpeed);
                        super.onProgressUpdate(values);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        Log.d(LOG_TAG, "onPostExecute "+result);
                        // On success, reports each file's full path through the same callback that
                        // STATE_COMPLETED uses.
                        if (result) {
                            for (XAPKFile xf : xAPKS) {
                                String fileName = Helpers
                                        .getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
                                fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
                                Log.d(LOG_TAG, "onPostExecute native_onDownloadCompleteCallback "+fileName);
                                run_native_onDownloadCompleteCallback(fileName);
                            }
                        }
                        super.onPostExecute(result);
                    }
                };
        // The argument is a placeholder because doInBackground ignores its params.
        validationTask.execute(new Object());
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState){
        Log.d(LOG_TAG, "onActivityCreate");
        // The stub has to exist before onActivityStart can connect it.
        initializeDownloadUI();
    }

    @Override
    public void onActivityStart() {
        Log.d(LOG_TAG, "onActivityStart");
        // The static m_Activity points at this listener from the first start onward.
        m_Activity = this;
        if (null != mDownloaderClientStub) {
            // Connecting binds to the download service; the library then calls onServiceConnected
            // with its messenger.
            mDownloaderClientStub.connect(LoaderAPI.getActivity());
        }
    }

    @Override
    public void onActivityWillStop(){
        Log.d(LOG_TAG, "onActivityWillStop");
        if (null != mDownloaderClientStub) {
            // A failed disconnect is only logged, so stopping the activity continues.
            try {
                mDownloaderClientStub.disconnect(LoaderAPI.getActivity());
            }   catch (Exception e) {
                Log.d(LOG_TAG, "mDownloaderClientStub.disconnect error "+e.getMessage());
            }
        }
    }

    private IDownloaderService mRemoteService;

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(LOG_TAG, "onServiceConnected");
        // Wraps the service messenger in a proxy that the pause, resume and flag requests go
        // through.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        if (sAllowCellular) {
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        }
        // Gives the service the stub's messenger so that state and progress callbacks reach this
        // object; the stub must already exist at this point.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Calculating a moving average for the validation speed so we don't get
     * jumpy calculations for time etc.
     */
    static private final float SMOOTHING_FACTOR = 0.005f;

    /**
     * Called when the activity is first created; creates the downloader
     * client stub.
     */
    private void initializeDownloadUI() {

        Log.d(LOG_TAG, "initializeDownloadUI");

        // Ties this client to s3eGoogleAPKDownloaderService; state and progress callbacks arrive
        // only after the stub connects.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                s3eGoogleAPKDownloaderService.class);
    }

    /**
     * Called when the download state changes.
     *
     * @param newState the new state that we've transitioned to. See the
     * various [IDownloaderClient] objects for reference
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(LOG_TAG, "onDownloadStateChanged newState = "+newState);
        setState(newState);
        // Only failure states reach native code. Code 1 covers FAILED, FAILED_FETCHING_URL,
        // FAILED_UNLICENSED, a failed COMPLETED check and unknown states. SD card full sends 4,
        // Wi-Fi disabled needing cellular sends 2, and SD card unavailable sends 3; every other
        // state is only logged.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_IDLE:");
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_FETCHING_URL:");
                break;
            case IDownloaderClient.STATE_CONNECTING:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_CONNECTING:");
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_DOWNLOADING:");
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_CANCELED:");
                break;
            case IDownloaderClient.STATE_FAILED:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);

                break;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_FETCHING_URL:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
                break;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_SDCARD_FULL:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL);
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_BY_REQUEST:");
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_ROAMING:");
                break;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE);
                break;
            case IDownloaderClient.STATE_COMPLETED:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED:");
                // Repeated completion notices after the first successful report are ignored.
                if (mStateDownloaded)
                    return;
                // Rechecks the files on disk instead of trusting the service, so wrong sizes are
                // reported as an unknown error.
                if (expansionFilesDelivered()) {
                    mStateDownloaded = true;
                    Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: expansionFilesDelivered");
                    for (XAPKFile xf : xAPKS) {
                        String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
                        fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
                        Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: native_onDownloadCompleteCallback "+fileName);
                        run_native_onDownloadCompleteCallback(fileName);
                    }
                } else {
                    Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: !expansionFilesDelivered");
                    run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
                }
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_UNLICENSED:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:");
                break;
            default:
                Log.d(LOG_TAG, "IDownloaderClient.STATE_UNKNOWN:");
                run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
                break;
        }
    }


    /**
     * Called when there is a change to the download progress.
     *
     * @param progress the DownloadProgressInfo representing the current
     * progress of the download
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Log.d(LOG_TAG, "onDownloadProgress mOverallTotal= "+progress.mOverallTotal+" mOverallProgress="+progress.mOverallProgress+" mTimeRemaining="+progress.mTimeRemaining+" mCurrentSpeed="+progress.mCurrentSpeed);
        // Converts bytes to a fraction, for example 300 of 1200 gives 0.25. A total of 0 yields
        // NaN or Infinity in float division rather than throwing.
        float fprogress = (float)progress.mOverallProgress/(float)progress.mOverallTotal;
        Log.d(LOG_TAG, "onDownloadProgress native_onDownloadUpdate "+fprogress);
        run_native_onDownloadUpdate(fprogress);
    }

    /**
     * Static reference to the most recently started listener, assigned in onActivityStart.
     */
    public static s3eGoogleAPKDownloader m_Activity=null;

    @Override
    public void onActivityDestroy() {
        // Makes any running validation task stop after its current chunk.
        mCancelValidation=true;
        Log.d(LOG_TAG, "onActivityDestroy");
    }

    /**
     * Must run before delivery checks mean anything, because it overwrites the only xAPKS entry
     * with the caller's version and size; packSize is widened from int to long.
     */
    public void s3eGoogleAPKDownloaderInitialize(int versionCode, int packSize, boolean allowCellular){
        Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize versionCode="+versionCode+" packSize="+packSize+" allowCellular="+allowCellular);
        xAPKS[0].mIsMain = true;
        xAPKS[0].mFileVersion = versionCode;
        xAPKS[0].mFileSize = packSize;
        sAllowCellular = allowCellular;

        // Clearing this lets the next STATE_COMPLETED report paths again.
        mStateDownloaded = false;
        if (!expansionFilesDelivered()) {
            Log.d(LOG_TAG, "!expansionFilesDelivered()");
            // Resumes only if the service proxy exists; when it is null the paused flag is still
            // cleared but nothing is requested.
            if (mStatePaused){
                mStatePaused = false;
                if (mRemoteService!=null) {
                    if (sAllowCellular) {
                        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    }
                    mRemoteService.requestContinueDownload();
                }
            }
            else
            {
                try {
                    // Build an Intent to start this activity from the Notification
                    Intent launchIntent = LoaderAPI.getActivity().getIntent();
                    // Targets the host activity's class and copies the launch action and
                    // categories, so tapping the notification reopens the app the way its launcher
                    // did.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(LoaderAPI.getActivity(), LoaderAPI.getActivity().getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }

                    // Build PendingIntent used to open this activity from
                    // Notification
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            LoaderAPI.getActivity(),
                            0, intentToLaunchThisActivityFromNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // Request to start the download
                    DownloaderClientMarshaller.startDownloadServiceIfRequired(
                            LoaderAPI.getActivity(),
                            pendingIntent, s3eGoogleAPKDownloaderService.class);
                } catch (PackageManager.NameNotFoundException e) {
                    // Failure is only logged, so native code gets no response code for this case.
                    Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize: expansionFilesDelivered()");
            // Files are already present, so paths go straight to native code without contacting
            // the service.
            for (XAPKFile xf : xAPKS) {
                String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
                fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
                Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize:  native_onDownloadCompleteCallback "+fileName);
                run_native_onDownloadCompleteCallback(fileName);
            }
        }
    }

    /**
     * Pauses rather than cancels, and does nothing before the service has connected; the flag
     * makes the next Initialize resume the download.
     */
    public void s3eGoogleAPKDownloaderCancelDownload(){
        if (mRemoteService!=null) {
            Log.d(LOG_TAG, "s3eGoogleAPKDownloaderCancelDownload");
            mRemoteService.requestPauseDownload();
            mStatePaused = true;
        }
    }

    /**
     * Implemented on the native side and called only through the run_ wrappers above.
     */
    private static native void native_onResponseCallback(int respCode);
    private static native void native_onDownloadUpdate(float progress);
    private static native void native_onDownloadCompleteCallback(String path);

    // Response codes
    private final static int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN = 1;
    /**
     * Code 1, the unknown error, is sent for every failure that has no dedicated code.
     */
    private final static int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED = 2;
    private final static int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE = 3;
    private final static int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL = 4;

    /**
      * This struct is used to hold the information about an XAPK that is
      * either on the local disk or still needs to be delivered from Market
    */
    private static class XAPKFile {
	/**
	 * The fields are public and mutable so that Initialize can rewrite the entry in place.
	 */
	public boolean mIsMain;
	public int mFileVersion;
	public long mFileSize;

	XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
    }

    // Expected expansion files; the first entry is overwritten by
    // s3eGoogleAPKDownloaderInitialize.
    private static final XAPKFile[] xAPKS = {
	new XAPKFile(true, 1, 609024L)
    };

}
