/*
 * Configures the library's DownloaderService for this app: it supplies the licensing public key,
 * read from a text asset, a salt, and the alarm receiver class. The inherited service does all the
 * downloading.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class s3eGoogleAPKDownloaderService
        extends DownloaderService {
    private static final String LOG_TAG = "s3eGoogleAPKDownloaderService_JAVA";
    @Override
    public String getPublicKey() {
        String public_key = "";
        try {
            // Sizes the buffer from available() and reads once; a missing asset or an I/O error is
            // logged, and the initial value is returned instead.
            InputStream input = getAssets().open("google_lic_pub_key.txt");
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            // byte buffer into a string
            public_key = new String(buffer);
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "getPublicKey FileNotFoundException");
        } catch (IOException e) {
            Log.d(LOG_TAG, "getPublicKey IOException");
        }
        Log.d(LOG_TAG, "getPublicKey "+public_key);
        return public_key;
    }

    @Override
    public byte[] getSALT() { return SALT; }

    @Override
    public String getAlarmReceiverClassName() {
        // Gives the library the receiver class that its download alarms are sent to.
        return s3eGoogleAPKDownloaderAlarmReceiver.class.getName();
    }

    // Salt for the license obfuscator.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
}
