/*
 * Hosts the app inside a loader activity. onCreate shows a splash view and builds an
 * ActivityListenerManager, and each lifecycle override then passes its event on to that manager.
 * Activity results and back presses go to the listeners first, and the default handling runs only
 * when none claims them. The other public methods start the payment activity and pass its outcome
 * codes to static native methods. They also run a license check that reports to native
 * licenseResult, validate DRM on the loader's OS thread, and track nativeState.
 */
package com.solvito;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.lornevo.viewer.ActivityListenerManager;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.mobiroo.host.drm.MobirooDrm;

import string.R;

public class MainActivity extends LoaderActivity
{
    private static final String TAG = "Abs_MainActivity";

    static final int RC_REQUEST = 10001;
    
    // placeholder salt for the license obfuscator
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                    0, 0, 0, 0 };

    /**
     * Kept so onDestroy can release the checker; stays null unless checkLicense has run.
     */
    private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private String mPackageName;
	
	/**
	 * Created in onCreate; every later lifecycle override dereferences it, so they rely on
	 * onCreate having run first.
	 */
	private ActivityListenerManager mListenerManager = null;
	
	public View customSplashScreenView = null;

	/**
	 * Set in onCreate and returned by GetMainActivity; holds the most recently created instance
	 * and is null before any onCreate.
	 */
	private static MainActivity m_Activity = null;
    
	/**
	 * Starts at 0, the wait-for-register value; the methods below assign only REGISTERED and
	 * UNREGISTERED, and isNative tests for REGISTERED.
	 */
	private int nativeState = 0;
	private static final int NATIVE_STATE_WAIT_FOR_REGISTER = 0;
	private static final int NATIVE_STATE_WAIT_FOR_FINISH = 1;
	private static final int NATIVE_STATE_REGISTERED = 2;
	private static final int NATIVE_STATE_UNREGISTERED = 3;
	private static final int NATIVE_STATE_DESTROYED = 4;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        m_Activity = this;
        
        // Inflated with no parent, then added to the loader's mLayout; loadStepCompleted removes
        // this same view, so the field must keep the reference.
        customSplashScreenView = getLayoutInflater().inflate( R.layout.splash_screen, null );
        Log.d(TAG, "showSplashScreen");
        mLayout.addView( customSplashScreenView );
        
        // Listeners are created only after the splash view is in place, and they receive the same
        // saved state the activity got.
        mListenerManager = new ActivityListenerManager(this);
        
        mListenerManager.onActivityCreate(savedInstanceState);
    }

    public static MainActivity GetMainActivity()
    {
    	return m_Activity;
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();

        Log.d(TAG, "onRestart");
    	
    	mListenerManager.onActivityRestart();
    }
    
    @Override
    public void onStart() {
    	super.onStart();

        Log.d(TAG, "onStart");
    	
    	mListenerManager.onActivityStart();
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {        
        super.onNewIntent(newIntent);

        Log.d(TAG, "onNewIntent");

        mListenerManager.onNewIntent(newIntent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        mListenerManager.onActivityResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        mListenerManager.onActivityPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        // WillStop reaches listeners before super.onStop and onActivityStop after it, so listeners
        // can act on both sides of the platform's stop.
        mListenerManager.onActivityWillStop();
        
        super.onStop();
        
        mListenerManager.onActivityStop();
    }

    @Override
    protected void onDestroy() {
    	
    	Log.d(TAG, "onDestroy start nativeState " + nativeState);

        // Same bracket as onStop: WillDestroy comes before super.onDestroy, and onActivityDestroy
        // runs last, after the license checker is released.
        mListenerManager.onActivityWillDestroy();
        
        super.onDestroy();
 
        Log.d(TAG, "onDestroy");
        
        if (mChecker != null)
			mChecker.onDestroy();
        
        mListenerManager.onActivityDestroy();
    }

    @Override 
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
        // Listeners hear the focus change before the superclass does.
        mListenerManager.onWindowFocusChanged(hasFocus);
    	super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // When a listener claims the result, neither the superclass nor any listener's
        // onActivityResult runs.
        if (!mListenerManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
               
            mListenerManager.onActivityResult(requestCode, resultCode, data);        
        } else {
            Log.d(TAG, "onActivityResult handled by mListenerManager.");
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // A true result suppresses both the default back action and onActivityBackPressed.
        if (!mListenerManager.handleActivityBackPressed()) {
            super.onBackPressed();
            mListenerManager.onActivityBackPressed();
        } else {
            Log.d(TAG, "onBackPressed handled by mListenerManager.");
        }
    }

    public void buyFortumoConsumable(String productName, String serviceId, String appSecret, String displayString) {
        // Logs every argument except appSecret, then starts the payment activity with the four
        // strings and consumable set to true as extras.
        Log.e(TAG, "buyFortumoConsumable");
        Log.e(TAG, "productName = ["+productName+"]");
        Log.e(TAG, "serviceId = ["+serviceId+"]");
        Log.e(TAG, "appSecret = [***]");
        Log.e(TAG, "displayString = ["+displayString+"]");
        final Intent intent = new Intent(this, MyFortumoActivivy.class);
        intent.putExtra("productName", productName);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("appSecret", appSecret);
        intent.putExtra("displayString", displayString);
        intent.putExtra("consumable", true);
        startActivity(intent);
    }

    public void buyFortumoNonConsumable(String productName, String serviceId, String appSecret, String displayString) {
        // Differs from the consumable variant above only in the consumable extra, which is false
        // here.
        Log.e(TAG, "buyFortumoNonConsumable");
        Log.e(TAG, "productName = ["+productName+"]");
        Log.e(TAG, "serviceId = ["+serviceId+"]");
        Log.e(TAG, "appSecret = [***]");
        Log.e(TAG, "displayString = ["+displayString+"]");
        final Intent intent = new Intent(this, MyFortumoActivivy.class);
        intent.putExtra("productName", productName);
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("appSecret", appSecret);
        intent.putExtra("displayString", displayString);
        intent.putExtra("consumable", false);
        startActivity(intent);
    }

    public void getFortumoNonConsumablePaymentStatus(String serviceId, String appSecret, String productName) {
        MyFortumoActivivy.getNonConsumablePaymentStatus(serviceId, appSecret, productName);
    }
    
    /**
     * The outcome codes passed to native code are canceled -1, failed 0, success 1 and pending -2.
     */
    public void onFortumoPaymentCanceled(String product) {
        Log.e(TAG, "onFortumoPaymentCanceled " + product);
        fortumoPaymentResult(-1, product);
    }

    public void onFortumoPaymentSuccess(String product) {
        Log.e(TAG, "onFortumoPaymentSuccess " + product);
        fortumoPaymentResult(1, product);
    }

    public void onFortumoPaymentFailed(String product) {
        Log.e(TAG, "onFortumoPaymentFailed " + product);
        fortumoPaymentResult(0, product);
    }

    public void onFortumoPaymentPending(String product) {
        Log.e(TAG, "onFortumoPaymentPending " + product);
        fortumoPaymentResult(-2, product);
    }
    
    public void onFortumoPaymentStatusResponse(int response, String product) {
        Log.e(TAG, "onFortumoPaymentStatusResponse " + product);
        // Passes the response through unchanged, unlike the four outcome methods above, which map
        // to fixed codes.
        fortumoPaymentStatusResponse(response,product);
    }

    public native static void fortumoPaymentResult(int response, String product);
    public native static void fortumoPaymentStatusResponse(int response, String product);

    public void checkLicense(String licenseKey)
    {
        String deviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)), licenseKey);
        // checkAccess returns at once; the outcome arrives later on mLicenseCheckerCallback.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
    public native void licenseResult(int result, int value);
    public native void finishNative();
    
    /**
     * Reports to native licenseResult as (0, 1) when allowed and (1, 1) when not, and skips the
     * call once the activity is finishing.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int reason) {
			if (!isFinishing())
				licenseResult(0, 1);
		}

		@Override
		public void applicationError(int errorCode) {
			if (isFinishing()) {
				return;
			}
		}

		@Override
		public void dontAllow(int reason) {
			if (!isFinishing()) 
				licenseResult(1, 1);
		}

	}

    private void showError(String error) {
        showError(error, null);
    }

    /**
     * The OK button starts intent when it is non-null and finishes the activity in either case;
     * the one-argument overload passes null, so there OK only finishes.
     */
    private void showError(String error, final Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage("MobirooException: " + error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (intent != null)
                    startActivity(intent);
                finish();
            }
        });
        builder.show();
    }

    public void mobirooDRMCheck() {
        // Validation and any error dialog run inside this runnable on the loader's OS thread, not
        // on the caller's thread.
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                try {
                    MobirooDrm.validateActivity(LoaderAPI.getActivity());
                }
                catch (MobirooDrm.MobirooStoreNotFoundException e) {
                    // This case carries a store intent, so the dialog's OK opens it before
                    // finishing; the stack trace printed is that of the wrapped throwable.
                    Log.d(TAG,"MobirooException: " + e);
                    showError(e.getErrorDescription(), e.getStoreIntent());
                    e.getThrowable().printStackTrace();
                }
                catch (MobirooDrm.MobirooException e) {
                    // Any other DRM error shows only the message, and OK just finishes.
                    Log.d(TAG,"MobirooException: " + e);
                    showError(e.getErrorDescription());
                    e.printStackTrace();
                }
            }
        });
    }

    
    public void viewerNativeRegister()
    {
    	Log.d(TAG, "viewerNativeRegister nativeState " + nativeState);
    	// Overwrites whatever state was held; the previous value is only logged.
    	nativeState = NATIVE_STATE_REGISTERED;
    }
    
    public void viewerNativeUnRegister()
    {
    	Log.d(TAG, "viewerNativeUnRegister nativeState " + nativeState);
    	nativeState = NATIVE_STATE_UNREGISTERED;
    }

    @Override
    public void finish()
    {
        super.finish();
    }
    
    public boolean isNative()
    {
    	// False, for example, after viewerNativeUnRegister until the next register call or
    	// reported load step.
    	return nativeState == NATIVE_STATE_REGISTERED;
    }
    
    public void loadStepCompleted(int step)
    {
    	// step 4 hides the splash screen
    	if(step == 4)
    	{
	    	Log.d(TAG, "hideSplashScreen");
	        mLayout.removeView( customSplashScreenView );
    	}
        // Set for every step, not just 4, so isNative returns true after the first reported step.
        nativeState = NATIVE_STATE_REGISTERED;
    }

}
