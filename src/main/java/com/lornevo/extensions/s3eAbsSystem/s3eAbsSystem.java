/*
 * Connects a native game runtime to Android: it reads an INI config from the app's assets,
 * collects device identifiers and version numbers, and reports a session start when the first
 * instance is built. Native code calls the public s3eAbsSystem* methods for device properties,
 * files, URLs, screen wake and exit, and receives window focus events through the native
 * s3eAbsSystemEventCallback. Crash reports combine named state values kept in headerParams, recent
 * logcat lines and message addresses resolved through a viewer.map asset. Each report is saved to
 * external storage and posted over HTTP on background threads. Config lookups return their
 * defaults until s3eAbsConfigInit has parsed the file, which the constructor triggers through
 * s3eAbsSystemInitCrashReport.
 */
package com.lornevo.extensions.s3eAbsSystem;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lornevo.viewer.ActivityListener;
import com.solvito.MainActivity;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ActivityListener so that window focus changes arrive through onWindowFocusChanged. Each
 * constructed object replaces the static instance reference.
 */
public class s3eAbsSystem extends ActivityListener{
	/**
	 * Stays null until the constructor runs. After that it always points at the most recently
	 * constructed object, which is also what instance() returns.
	 */
	public static s3eAbsSystem instance = null;
	
	private static final String TAG = "s3eAbsSystem";
	/**
	 * Event codes passed to the native callback. The shown code sends only the two window focus
	 * codes, from focus changes and from system UI visibility changes.
	 */
	private static final int ABS_SYSTEM_EVENT_PHONE_CALL_RING = 0;
	private static final int ABS_SYSTEM_EVENT_PHONE_CALL_IDLE = 1;
	private static final int ABS_SYSTEM_EVENT_WINDOW_FOCUS_RECEIVE = 2;
	private static final int ABS_SYSTEM_EVENT_WINDOW_FOCUS_LOST = 3;
	/**
	 * Tags stored in HeaderParam.paramType. s3eAbsSystemSendError switches on them to decide which
	 * value field of an entry to write into the report.
	 */
	private static final int PARAM_TYPE_STR = 0;
	private static final int PARAM_TYPE_FLOAT = 1;
	private static final int PARAM_TYPE_INT = 2;
	
	/**
	 * Milliseconds since the epoch, set in s3eAbsSystemStartApp. setDynamicAppParams subtracts it
	 * from the current time to get the run time.
	 */
	private static long appStartTime = 0;
	/**
	 * Incremented once per s3eAbsSystemSendError call, and read nowhere in this class.
	 */
	private static int sendErrCnt = 0;
	/**
	 * Null until s3eAbsConfigInit parses the asset successfully. While it is null, both config
	 * getters return the default they were given.
	 */
	private static Ini iniFile = null;
	/**
	 * Static, so the config load and start-up reporting in s3eAbsSystemInitCrashReport happen only
	 * for the first instance created in the process.
	 */
	private static boolean firstRun = true;
	
	/**
	 * Named values in insertion order. That order is the order of the lines in the HTML header of
	 * every crash report.
	 */
	private List<HeaderParam> headerParams = null;
	/**
	 * Set true only when every crash-report system parameter passed validation. Both the session
	 * send and the JSON crash send return early while it is false.
	 */
	private boolean cloudSendReady = false;
	/**
	 * Each send builds a new client and post and stores them here, replacing the ones from the
	 * previous send.
	 */
	private DefaultHttpClient cloudHttpClient = null;
	private DefaultHttpClient mailHttpClient = null;
	private HttpPost cloudHttpPost = null;
	private HttpPost mailHttpPost = null;
	
	//system params
	private String sysParamDeviceID = "";
	/**
	 * These keep their earlier values, empty or zero at first, unless
	 * s3eAbsSystemReporterSetCrashReportSystemParams accepts a complete set of parameters.
	 */
	private String sysParamDeviceModel = "";
	private String sysParamMarket = "";
	private int sysParamGameVersion = 0;
	private String sysParamOsVersion = "";
	private String sysParamCloudAppID = "";
        private String sysParamCrashURL = "";
	private String sysParamCrashAppID = "";
	private String sysParamCrashAppKey = "";
	
	/**
	 * Filled in viewer.map line order by s3eAbsSystemInsertFunctionNames. getFuncName treats the
	 * first and last entries as bounds and scans for the first larger address, so it relies on the
	 * file listing addresses in ascending order.
	 */
	private ArrayList<AbsSystemFunctionInfo> functionMapList = new ArrayList<AbsSystemFunctionInfo>();
	/**
	 * mainVirtualAddress is the map address of the entry named main, and mainRealAddress is the
	 * runtime address given through the "Main address" state param. getFuncName uses their
	 * difference to move a runtime address into map coordinates.
	 */
	private long mainVirtualAddress = 0;
	private long mainRealAddress = 0;
	

	/**
	 * Property codes received from native code and used as switch cases in s3eAbsSystemGetInt and
	 * s3eAbsSystemGetString.
	 */
	final private int S3E_DEVICE_OS				= 0x0000;
	final private int S3E_DEVICE_ID				= 0x0002;
	final private int S3E_DEVICE_LANGUAGE		= 0x0004;
	final private int S3E_DEVICE_NAME			= 0x0015;
	final private int S3E_DEVICE_MEM_FREE		= 0x001e;
	final private int S3E_DEVICE_LOCALE			= 0x001f;
	final private int S3E_DEVICE_OS_VERSION		= 0x0020;
	final private int S3E_DEVICE_UNIQUE_ID		= 0x0021;

	// s3eDeviceOSID
	final private int S3E_OS_ID_ANDROID			= 0x0012;

	// s3eDeviceLanguage
	final private int S3E_DEVICE_LANGUAGE_ENGLISH	= 0x0001;

	
	/**
	 * instance and headerParams are set before the start-up code runs, because that code adds the
	 * BundleID entry to headerParams.
	 */
	public s3eAbsSystem(){
		instance = this;
		headerParams = new ArrayList<HeaderParam>();
		
		s3eAbsSystemInitCrashReport();
	}
	
    /**
     * The native callback is called inside a try. If the native library is not yet linked, the
     * UnsatisfiedLinkError is logged and the focus event is dropped.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        try{
        	if(hasFocus){
        		s3eAbsSystemEventCallback(ABS_SYSTEM_EVENT_WINDOW_FOCUS_RECEIVE, "");
        	} else {
        		s3eAbsSystemEventCallback(ABS_SYSTEM_EVENT_WINDOW_FOCUS_LOST, "");
        	}
        } catch (UnsatisfiedLinkError e){
        	Log.d(TAG, "UnsatisfiedLinkError s3eAbsSystemEventCallback ");
        }
    }

    /**
     * Reads device and config values, then hands them to s3eAbsSystemStartApp. The config must be
     * loaded first, since every lookup below depends on iniFile.
     */
    private void s3eAbsSystemInitCrashReport(){
    	if(firstRun){
    		Log.d(TAG, "s3eAbsSystemInitCrashReport ");
    		firstRun = false;
			
    		s3eAbsConfigInit();
    		String deviceID = s3eAbsSystemGetDeviceUniqueIDStr();
    		String deviceModel = Build.MODEL;
    		String deviceOS = "ANDROID " + Build.VERSION.SDK_INT;
    		
    		String cloudAppID = s3eAbsConfigGetString("Cloud", "app", null);
    		// The server has a default, but app, key, Cloud app and Market have none. A missing
    		// key leaves that value null, and validation then keeps cloudSendReady false.
    		String crashURL = s3eAbsConfigGetString("Crash", "server", "https://api.parse.com/1/");
    		String crashAppID = s3eAbsConfigGetString("Crash", "app", null);
    		String crashAppKey = s3eAbsConfigGetString("Crash", "key", null);
    		String market = s3eAbsConfigGetString("Game", "Market", null);
    		
			int verMainI = s3eAbsConfigGetInt("Game", "VersionMain", 0);
			int verGraphicI = s3eAbsConfigGetInt("Game", "VersionGraphic", 0);
			int verLogicI = s3eAbsConfigGetInt("Game", "VersionLogic", 0);

			// Packs three version parts into one int. Main 2, graphic 15 and logic 7 give
			// 2*1000000 + 15*1000 + 7 = 2015007, and the parts stay distinct only while graphic
			// and logic are below 1000.
			int appVersion = verGraphicI * 1000 + verLogicI + 1000000 * verMainI;
	        
    		Log.d(TAG, "Device ID: 	  " + deviceID);
    		Log.d(TAG, "Device model: " + deviceModel);
    		Log.d(TAG, "Device OS:    " + deviceOS);
    		Log.d(TAG, "Market:       " + market);
    		Log.d(TAG, "Version:      " + appVersion);
    		
    		s3eAbsSystemStartApp(deviceID, deviceModel, market, appVersion, deviceOS, 
    				cloudAppID, crashURL, crashAppID, crashAppKey);
    	}
    }
    
	public static s3eAbsSystem instance() {
		return instance;
	}

	//-----------------------
	// Ini file parsing
	
	public static void s3eAbsConfigInit(){
		String fileName = "app_public.icf";
		DataInputStream input = null;

		try {
			input = new DataInputStream(LoaderAPI.getActivity().getAssets().open(fileName));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException " + e);
		} catch (IOException e) {
			Log.e(TAG, "IOException " + e);
		}
		if ( input != null) {
			try {
				iniFile = new Ini(input);
			} catch (InvalidFileFormatException e) {
				Log.e(TAG, "InvalidFileFormatException " + e);
			} catch (IOException e) {
				Log.e(TAG, "IOException " + e);
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException " + e);
				}
			}
		}
	}

	/**
	 * Tries five spellings in order: exact group and param, upper-case group, upper-case group and
	 * param, upper-case group with lower-case param, and both lower-case. All double quotes are
	 * removed from the value found, so Market = "store" yields store. When no spelling matches, or
	 * the config is not loaded, defaultVal is returned.
	 */
	public static String s3eAbsConfigGetString( String groupName, String paramName, String defaultVal){
		if (iniFile != null) {
			String val = iniFile.get(groupName, paramName);
			if (val == null) {
				val = iniFile.get(groupName.toUpperCase(), paramName);
			}
			if (val == null) {
				val = iniFile.get(groupName.toUpperCase(), paramName.toUpperCase());
			}
			if (val == null) {
				val = iniFile.get(groupName.toUpperCase(), paramName.toLowerCase());
			}

			if (val == null) {
				val = iniFile.get(groupName.toLowerCase(), paramName.toLowerCase());
			}
			if (val != null) {
				val = val.replaceAll("\"", "");
			}
			
			if (val != null){
				defaultVal = val;
			}
		}
		return defaultVal;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a value that is not a plain integer. That
	 * exception is not caught here and reaches the caller, including the constructor path.
	 */
	public static int s3eAbsConfigGetInt(String groupName, String paramName, int defaultVal){
		if (iniFile != null) {
			String valStr = s3eAbsConfigGetString(groupName,paramName,null);
			if (valStr != null) {
				defaultVal = Integer.parseInt(valStr);
			}
		}
		return defaultVal;
	}

	// Local device synchronization
	public boolean s3eAbsSystemLocalDeviceSynchronizationAvailable() {
		return false;
	}
	
	public String s3eAbsSystemLocalDeviceSynchronize(String groupName, String paramName, String objParamValue, int saveVersion, int currentVersion) {
		return "";
	}
	
	//------------------------------------------------
	public String s3eAbsSystemAppBundleID() {
		return (LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null) ? LoaderAPI.getActivity().getApplicationContext().getPackageName() : "";
	}
	
	/**
	 * Any exception from the helper, including a missing activity, is logged and yields an empty
	 * string.
	 */
	public String s3eAbsSystemAppInstallReferrer() {
		String installReferrer = "";
		try {
			Context context = LoaderAPI.getActivity().getApplicationContext();
			installReferrer = s3eAbsSystemUtils.getInstallReferrer(context);
		} catch (Exception e) {
			Log.v(TAG, "s3eAbsSystemAppInstallReferrer exception caught: " + e.getMessage());
		}
		return installReferrer;
	}

	/**
	 * Posts the notification to the UI thread. It is silently skipped if no MainActivity exists
	 * when the runnable executes.
	 */
	public void s3eAbsSystemLoadStepCompleted(final int loadStep) {
		Log.d(TAG, "s3eAbsSystemLoadStepCompleted " + loadStep);
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity mainActivity = MainActivity.GetMainActivity();
				if (mainActivity != null) {
					mainActivity.loadStepCompleted(loadStep);
				}
			}
		});
	}
	
	/**
	 * Holds only values that do not change while the app runs. It is called once from
	 * s3eAbsSystemStartApp.
	 */
	private void setStaticAppParams() {
		s3eAbsSystemSetAppStateParam("BundleID", s3eAbsSystemAppBundleID(), true);
	}
	
	/**
	 * Refreshes time, storage and memory entries just before a report is built. Every call passes
	 * replace true, so repeated reports update the existing entries instead of adding new ones.
	 */
	private void setDynamicAppParams() {
		long  lCurrentTime = (new Date()).getTime();
		
		long difference = lCurrentTime - appStartTime;
		// Splits the elapsed milliseconds into day, hour, minute and second parts. For example,
		// 93784000 ms gives 1 day, then 2 h from the remaining 7384000, 3 m from 184000, and 4 s,
		// which formats as "1d 2h 3m 4s".
		long diffSeconds = difference / 1000 % 60;
		long diffMinutes = difference / (60 * 1000) % 60;
		long diffHours = difference / (60 * 60 * 1000) % 24;
		long diffDays = difference / (24 * 60 * 60 * 1000);

		String runTime = diffDays+"d "+diffHours+"h "+diffMinutes+"m "+diffSeconds+"s";
		
		SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		s3eAbsSystemSetAppStateParam("Current Time", formater.format(lCurrentTime), true);
		s3eAbsSystemSetAppStateParam("Run Time", runTime, true);
                // The cast keeps the low 32 bits, so after about 24.8 days of run time the value
                // becomes negative.
                int diffTime = (int)difference;
		s3eAbsSystemSetAppStateParamI("time", diffTime, true);
		
        long totalSpace = Environment.getExternalStorageDirectory().getTotalSpace();
        long usableSpace = Environment.getExternalStorageDirectory().getUsableSpace();
        
        // Integer division converts bytes to whole mebibytes, so 1610612736 bytes becomes 1536MB.
        long totalSpaceMB = totalSpace/(1024*1024);
        long usableSpaceMB = usableSpace/(1024*1024);
        
		s3eAbsSystemSetAppStateParam("SDCard memory total/available", "" + totalSpaceMB + "MB/" + usableSpaceMB + "MB", true);


		// s3eAbsSystemGetMemFree returns kilobytes
		long memFreeMB = s3eAbsSystemGetMemFree()/1024;
		s3eAbsSystemSetAppStateParam("RAM memory available", memFreeMB+"MB", true);
		
	}
	
	//-------------------------------------------
	//operations with java exceptions
	
	//register java exception handler
	private void registerJavaExceptionHandler(){
		// Installs a process-wide default handler for uncaught exceptions on every thread,
		// replacing any default handler set earlier. It receives this object and the current
		// activity.
		Thread.setDefaultUncaughtExceptionHandler(new s3eAbsSystemExceptionHandler(LoaderAPI.getActivity(), this));
	}
	
	//-------------------------------------------
	//operations with crash report dumps
	
	//Set system parameters for cloud crash reports
	private void s3eAbsSystemReporterSetCrashReportSystemParams(String deviceID, String deviceModel, String market, int gameVersion, 
			String osVersion, String cloudAppID, String crashURL, String crashAppID, String crashAppKey){
		if (deviceID == null || deviceModel == null 
				|| market == null || osVersion == null 
				|| cloudAppID == null || crashURL == null 
				|| crashAppID == null || crashAppKey == null 
				|| deviceID.isEmpty() ||  deviceModel.isEmpty()
				|| market.isEmpty() ||  osVersion.isEmpty() 
				|| cloudAppID.isEmpty() ||  crashURL.isEmpty() 
				|| crashAppID.isEmpty() ||  crashAppKey.isEmpty()){
			Log.d(TAG, "s3eAbsSystemReporterSetCrashReportSystemParams not enough parameters for send data to cloud crash server");
			cloudSendReady = false;
			return;
		}
		
		sysParamDeviceID = deviceID;
		sysParamDeviceModel = deviceModel;
		sysParamMarket = market;
		sysParamGameVersion = gameVersion;
		sysParamOsVersion = osVersion;
		sysParamCloudAppID = cloudAppID;
		sysParamCrashURL = crashURL;
		sysParamCrashAppID = crashAppID;
		sysParamCrashAppKey = crashAppKey;
		cloudSendReady = true;
	}
	
	//Send crash report JSON data to cloud server
	private void s3eAbsSystemReporterSendDataToCloudCrashService(String classname, String jsonData, boolean async){

		if(!cloudSendReady){
			return;
		}
		String url = sysParamCrashURL + "functions/" + classname;

		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 5000 ms, which also limits how
		// long a synchronous send can block.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		cloudHttpClient = new DefaultHttpClient(httpParameters);
		StringEntity dataEntity;
		try {
			dataEntity = new StringEntity(jsonData, "UTF-8");
		} catch (java.nio.charset.UnsupportedCharsetException e1) {
			Log.d(TAG, "s3eAbsSystemReporterSendDataToCloudCrashService UnsupportedEncodingException");
			return;
		}
		cloudHttpPost = new HttpPost(url);

		cloudHttpPost.setEntity(dataEntity);

		cloudHttpPost.setHeader("X-Parse-Application-Id", sysParamCrashAppID);
		cloudHttpPost.setHeader("X-Parse-REST-API-Key", sysParamCrashAppKey);
		cloudHttpPost.setHeader("Content-Type", "application/json");
		
		Log.d(TAG, "s3eAbsSystemReporterSendDataToCloudCrashService Trying to send "+classname+" data to cloud crash server");
		
		// The request runs on a new thread using local final copies. A later send that replaces
		// the fields therefore cannot change which client or post this thread uses.
		final DefaultHttpClient httpClient = cloudHttpClient;
		final HttpPost httpPost = cloudHttpPost;
		Thread thread = new Thread() {
		    @Override
		    public void run() {
		        try {
		            HttpResponse response = httpClient.execute(httpPost);

		            HttpEntity entity = response.getEntity();
		            if (entity != null) {
		                String result = EntityUtils.toString(entity);
		                Log.i(TAG, "Async result: " + result);
		            }
		        } catch (ClientProtocolException e) {
        			Log.e(TAG, "ClientProtocolException: " + e);
		        } catch (IOException e) {
        			Log.e(TAG, "IOException: " + e);
		        }
		    }
		};
		thread.start();
		
		// With async false the caller waits for the thread to finish, which is bounded by the
		// timeouts above. The crash path passes false and the session path passes true.
		if(!async){
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException: " + e);
			}
		}
	}
	/**
	 * Sends {"user":{"udid":…},"details":{appId, market, version, os, device}} to the session
	 * endpoint without waiting. If JSON building fails, the trace is printed and nothing is sent.
	 */
	private void s3eAbsSystemReporterSendStartSession() {
		if(!cloudSendReady){
			return;
		}
		Log.d(TAG, "s3eAbsSystemReporterSendStartSession");
		
		JSONObject userJson = new JSONObject();
		JSONObject detailsJson = new JSONObject();
		JSONObject resultJson = new JSONObject();
		try {
			userJson.put("udid", sysParamDeviceID);
			
			detailsJson.put("appId", sysParamCloudAppID);
			detailsJson.put("market", sysParamMarket);
			detailsJson.put("version", sysParamGameVersion);
			detailsJson.put("os", sysParamOsVersion);
			detailsJson.put("device", sysParamDeviceModel);
			
			resultJson.put("user", userJson);
			resultJson.put("details", detailsJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String jsonString = resultJson.toString();
		s3eAbsSystemReporterSendDataToCloudCrashService("session", jsonString, true);
	}
	
	//====================================================================
	
	public void s3eAbsSystemStartApp(String deviceID, String deviceModel, String market, int gameVersion, 
			String osVersion, String cloudAppID, String crashURL, String crashAppID, String crashAppKey) {
		// Order matters here. Validation must come first because the session send checks
		// cloudSendReady, and appStartTime must be set before any report computes run time.
		s3eAbsSystemReporterSetCrashReportSystemParams(deviceID, deviceModel, market, gameVersion, 
				osVersion, cloudAppID, crashURL, crashAppID, crashAppKey);
		
		setStaticAppParams();
		
		appStartTime = (new Date()).getTime();
		s3eAbsSystemReporterSendStartSession();
		registerJavaExceptionHandler();
   		// From KitKat on, a visibility value of 0, meaning no system UI visibility flags are set,
   		// is reported to native code as a focus-receive event.
   		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			LoaderAPI.getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
			    new View.OnSystemUiVisibilityChangeListener()
			    {
			        @Override
			        public void onSystemUiVisibilityChange(int visibility) {
			            Log.d(TAG, "onSystemUiVisibilityChange " + visibility);
			            if (visibility == 0) {
							try{
			    				s3eAbsSystemEventCallback(ABS_SYSTEM_EVENT_WINDOW_FOCUS_RECEIVE, "");
							} catch (UnsatisfiedLinkError e){
								Log.d(TAG, "UnsatisfiedLinkError s3eAbsSystemEventCallback ");
							}
			            }
			        }
			    });
		}
	}
	
	/**
	 * With replace true, every existing entry of that name gets the new string and nothing is
	 * added unless no entry matched. With replace false, a duplicate entry is always appended.
	 * Only valueStr is written, so an entry first created with another type keeps its paramType
	 * and is still reported with its old value. A "Main address" value such as "0x4e288fee" also
	 * sets mainRealAddress for address lookup.
	 */
	public void s3eAbsSystemSetAppStateParam(String name, String value, boolean replace){ 
		boolean needAdd = true;		
		if(name.equals("Main address")){
			mainRealAddress = convertAddressHexToLong(value);
		}
		if(replace){
			for(int i=0; i<headerParams.size(); i++){
				if(headerParams.get(i).name.equals(name)){
					headerParams.get(i).valueStr = value;
					needAdd = false;
				}
			}		
 		}
		if(needAdd){
			headerParams.add(new HeaderParam(name, value));
		}
	}
	/**
	 * Same replace-or-append rule as the string setter, but it writes only valueF.
	 */
	public void s3eAbsSystemSetAppStateParamF(String name, float value, boolean replace){
		boolean needAdd = true;
 		if(replace){
			for(int i=0; i<headerParams.size(); i++){
				if(headerParams.get(i).name.equals(name)){
					headerParams.get(i).valueF = value;
					needAdd = false;
				}
			}			
 		}
		if(needAdd){
			headerParams.add(new HeaderParam(name, value));
		}
	}
	/**
	 * Same replace-or-append rule, but it writes only valueI. The "time" run-time entry is kept up
	 * to date through this method.
	 */
	public void s3eAbsSystemSetAppStateParamI(String name, int value, boolean replace){ 		
		boolean needAdd = true;
 		if(replace){
			for(int i=0; i<headerParams.size(); i++){
				if(headerParams.get(i).name.equals(name)){
					headerParams.get(i).valueI = value;
					needAdd = false;
				}
			}			
 		}
		if(needAdd){
			headerParams.add(new HeaderParam(name, value));
		}
	}	
	
	/**
	 * Implemented in the native library. Calls made before that library is loaded throw
	 * UnsatisfiedLinkError, which both callers in this class catch.
	 */
	public native static void s3eAbsSystemEventCallback(int event, String data);
	
	//=====================================
	// misc functions
	public void s3eAbsSystemPreventSleep(final boolean val) {
		Log.d(TAG, "s3eAbsSystemPreventSleep val: " + val);
		
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if ((LoaderAPI.getActivity() != null) && (LoaderAPI.getActivity().getWindow() != null)) {
					if (val) {
						LoaderAPI.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
					} else {
						LoaderAPI.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		});
	}
	
	/**
	 * Kills the process at once, so no activity lifecycle callbacks or pending background sends
	 * get to run.
	 */
	public void s3eAbsSystemExit() {		
		android.os.Process.killProcess(android.os.Process.myPid());    
	}
	
	/**
	 * Hex-encodes the MD5 digest of the string's bytes in the platform default charset. Adding
	 * 0x100 and dropping the first digit keeps leading zeros, so byte 0x0a becomes "10a" and then
	 * "0a". If MD5 is unavailable, the initial placeholder string is returned.
	 */
	public String md5Hash(String inpStr) {
		String s = "abcd";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(inpStr.getBytes());
			byte[] byteData = m.digest();
			
			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			s = sb.toString();			
		 } catch(NoSuchAlgorithmException e) {}
		
		return s;
	}
	
	/**
	 * Returns true without doing anything when the path already exists, even as a plain file.
	 * Otherwise mkdirs creates any missing parents and its result is returned.
	 */
	public boolean s3eAbsSystemMakeDirectory(String dirName) {
	    boolean result = true;
	    File folder = new File(dirName);
	    if (!folder.exists()) 
	        result = folder.mkdirs(); 
	    return result;
	}
	
	/**
	 * Returns null when the path is not a directory or cannot be listed. Otherwise it returns bare
	 * names in the order File.listFiles gives, which is not sorted.
	 */
	public ArrayList<String> s3eAbsSystemGetFileListDirectory(String dirName) {
		File directory = new File(dirName);
		File[] files = directory.listFiles();
		ArrayList<String> fileNames;
		if (files == null) {
			fileNames = null;
		} else {
			fileNames = new ArrayList<String>(files.length);
			for (int i=0; i< files.length; i++) {
				fileNames.add(files[i].getName());
			}
		}
		return fileNames;
	}	
	
	/**
	 * The argument is appended directly to the external storage path, so it needs a leading slash:
	 * "/foo" checks <storage>/foo. The file check below builds its path the same way.
	 */
	public boolean s3eAbsSystemFileIsDir(String fileName) {
		String path = Environment.getExternalStorageDirectory().toString() + fileName;
		File file = new File(path);
		return file.isDirectory();
	}
	
	public boolean s3eAbsSystemFileIsFile(String fileName) {
		String path = Environment.getExternalStorageDirectory().toString() + fileName;
		File file = new File(path);
		return file.isFile();
	}
	
	/**
	 * Builds a crash report from the message, the stack, state params and recent logcat lines. It
	 * saves the report locally, sends the JSON form synchronously when cloud sending is ready, and
	 * always posts the HTML form asynchronously.
	 */
	public void s3eAbsSystemSendError(String message, String stack){
		message = s3eAbsSystemInsertFunctionNames(message);
		String splitter = "<br>";
		String logcat = "";
		JSONObject paramsJson = new JSONObject();
		Process process = null;
		try {
			// Reads the last 20 logcat lines with timestamps and joins them with <br>. An
			// IOException is ignored, leaving the log empty or partial, and the process is always
			// destroyed.
			process = Runtime.getRuntime().exec("logcat -t 20 -v time");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while((line = bufferedReader.readLine()) != null) {
				logcat += line + splitter;
			}
			bufferedReader.close();
		} catch (IOException e) {
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		Log.d(TAG, "s3eAbsSystemSendError message: " + message);
		sendErrCnt++;
		
		String cloudSubject = "viewer_java";
		// The subject is the text before the first colon, so "SIGSEGV: fault" gives "SIGSEGV". A
		// message with no colon keeps "viewer_java".
		int subjectEndIndex = message.indexOf(":",0);
		if(subjectEndIndex > -1){
			cloudSubject = message.substring(0, subjectEndIndex);
		}
		
		String messageShort = message;
		// Any message containing "signal" is shortened to just "signal" in the JSON message field.
		// The full text still goes into messageWithSplit.
		if(message.indexOf("signal") > -1){
			messageShort = "signal";
		}
		
		// A null stack is concatenated as the text "null". The JSON below then gets code 0 and no
		// stack key, while a non-null stack gives code 11.
		String messageWithSplit = message + stack;
		
		try {
			paramsJson.put("log", logcat);
			paramsJson.put("message", messageShort);
			paramsJson.put("subject", cloudSubject);
			if(stack != null){
				paramsJson.put("stack", stack);
				paramsJson.put("code", 11);
			} else {
				paramsJson.put("code", 0);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		String url = "https://crash-reports.example/social/service/crashReport/";
		String subject = "viewer_java";
		String header = "-x-x-x-START-x-x-x-" + splitter;
		header += "-x-x-x-Params:-x-x-x-" + splitter;

		// Dynamic params are refreshed before the header loop, so each report carries the current
		// time, run time and memory.
		setDynamicAppParams();
		
		try {

		// Each param is written both as an HTML line and as a JSON key. A param named like an
		// existing key, such as log or message, overwrites that key's earlier value.
		for (int i=0; i< headerParams.size(); i++) {
			header += "<b>" + headerParams.get(i).name + ":</b> ";
			switch(headerParams.get(i).paramType){
				case PARAM_TYPE_STR:
					header += headerParams.get(i).valueStr;
					paramsJson.put(headerParams.get(i).name, headerParams.get(i).valueStr);
				break;
				case PARAM_TYPE_FLOAT:
					header += headerParams.get(i).valueF;
					paramsJson.put(headerParams.get(i).name, headerParams.get(i).valueF);
				break;
				case PARAM_TYPE_INT:
					header += headerParams.get(i).valueI;
					paramsJson.put(headerParams.get(i).name, headerParams.get(i).valueI);
				break;
			};
			header += splitter;
		}

		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		String text = header;
		
		text += "-x-x-x-Message:-x-x-x-" + splitter;
		text += messageWithSplit + splitter;
		text += "-x-x-x-Logs:-x-x-x-" + splitter;
		text += logcat + splitter;		
		text += "-x-x-x-END-x-x-x-";		


		// The query value is the MD5 of a fixed prefix plus the final text length, so text must
		// not change after this line. The subject gets the MD5 of message plus stack, so identical
		// errors share a subject.
		url += "?secret=" + md5Hash("SECRET_SALT"+text.length());
		subject += ": " + md5Hash(messageWithSplit);
		MultipartEntity multiPartEntity = new MultipartEntity();
		
		try {
			multiPartEntity.addPart("text", new StringBody(text));
			multiPartEntity.addPart("subject", new StringBody(subject));
		
		} catch (UnsupportedEncodingException e1) {
			Log.d(TAG, "s3eAbsSystemSendAppState UnsupportedEncodingException");
			return;
		}

		// The HTML text is written to disk before any network send, so a local copy exists even if
		// sending fails.
		saveLastCrashReport(text, "lastCrashReport.html");

		// The JSON form wraps paramsJson, with the device fields added, in the same user and
		// details shape as the session report. It is sent synchronously and then saved next to the
		// HTML copy.
		if (cloudSendReady) {
			JSONObject userJson = new JSONObject();
			JSONObject resultJson = new JSONObject();

			try {
				userJson.put("udid", sysParamDeviceID);

				paramsJson.put("appId",sysParamCloudAppID);
				paramsJson.put("market",sysParamMarket);
				paramsJson.put("version", sysParamGameVersion);
				paramsJson.put("os",sysParamOsVersion);
				paramsJson.put("device",sysParamDeviceModel);

				resultJson.put("user",userJson);
				resultJson.put("details", paramsJson);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			String jsonString = resultJson.toString();
			s3eAbsSystemReporterSendDataToCloudCrashService("crash", jsonString, false);
			saveLastCrashReport(jsonString, "lastCrashReport.json");
		}

		// The multipart post runs on a thread that the caller does not wait for, unlike the
		// synchronous cloud send above.
		mailHttpClient = new DefaultHttpClient(httpParameters);
		mailHttpPost = new HttpPost(url);
		mailHttpPost.setEntity(multiPartEntity);

		new Thread() {
            @Override
            public void run() {
            	try {
					HttpResponse response = mailHttpClient.execute(mailHttpPost);
					
					HttpEntity entity = response.getEntity();
					
					if (entity != null) {
						String result = EntityUtils.toString(entity);
						Log.i(TAG, "Result: " + result);
					}
				} catch (ClientProtocolException e) {
        			Log.e(TAG, "ClientProtocolException: " + e);
				} catch (IOException e) {
        			Log.e(TAG, "IOException: " + e);
        		}
            }
        }.start();


	}

	/**
	 * Writes the text to <external storage>/Android/data/<package>/files/<fileName>, replacing any
	 * earlier file with the same name. The mkdirs result is ignored, and write failures are only
	 * logged.
	 */
	private void saveLastCrashReport(String text,String fileName) {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/Android/data/" + s3eAbsSystemAppBundleID() + "/files");
		dir.mkdirs();
		File file = new File (dir, fileName);
		try {
			FileOutputStream f = new FileOutputStream(file);
			try {
				f.write(text.getBytes());
			}finally{
				f.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "saveLastCrashReport IOException: " + e);
		}

}

		/**
		 * Each call reads viewer.map again and appends its entries. Each line needs a 10-character
		 * hex address, one separator character and then the name: "0x0001a2b0 main" gives address
		 * 0x1a2b0 and function main. A line shorter than 11 characters throws
		 * StringIndexOutOfBoundsException, which is not caught. A missing map returns the message
		 * unchanged.
		 */
		private String s3eAbsSystemInsertFunctionNames(String message){
		String viewerMapFile = "viewer.map";
		try {
	        DataInputStream dinput = new DataInputStream(LoaderAPI.getActivity().getAssets().open(viewerMapFile));
	        BufferedReader br = new BufferedReader(new InputStreamReader(dinput));
	
		    String line;
		    while ((line =br.readLine()) != null) {
		    	AbsSystemFunctionInfo functionInfo = new AbsSystemFunctionInfo();
		    	functionInfo.address = convertAddressHexToLong(line.substring(0, 10));
		    	functionInfo.function = line.substring(11, line.length());
		    	if(functionInfo.function.equals("main")){
		    		mainVirtualAddress = functionInfo.address;
		    	}
		    	functionMapList.add(functionInfo);
		    }
		    dinput.close();    
		} catch (FileNotFoundException e) {
			Log.d(TAG, "readActiveNotifications FileNotFoundException " + viewerMapFile);
			return message;
		} catch (IOException ioe) {
			Log.d(TAG, "readActiveNotifications IOException " + ioe.getMessage());
			return message;
		}
		
	    //message example:
	    //pc: 0xb62376ee (0x4e288fee) vaddr: 0x4ca5fcf8

	    long baseAddress = 0;
	    int fromIndex = 0;
	    int index = message.indexOf("pc:", 0);
	    if(index > -1){
	    	// The program counter is read as the ten characters after "pc: ", so "pc: 0xb62376ee"
	    	// gives "0xb62376ee"; a shorter tail throws StringIndexOutOfBoundsException, which is
	    	// not caught here.
	    	String addr = message.substring(index + 4, index + 14);
	    	long pcAddress = convertAddressHexToLong(addr);
	    	String funcName = getFuncName(pcAddress);
	    	if(funcName.length() > 0){
				message = message.substring(0, index + 14) + "(" + funcName + ")" + message.substring(index + 14 , message.length());
	    	}
	       	// The first vaddr sets the load offset: with pc 0xb62376ee and vaddr 0x4ca5fcf8,
	       	// baseAddress becomes 0x697d79f6. That offset is then added to every later vaddr in
	       	// the message.
	       	index = message.indexOf("vaddr:", 0);
	    	if(index > -1){
	    		addr = message.substring(index + 7, index + 17);
				long baddr = convertAddressHexToLong(addr);
				baseAddress = pcAddress - baddr;
	    	}
	    	// Resolves each remaining vaddr in turn. A vaddr is skipped when a ".so" appears
	    	// between the search start and that vaddr. Resolved names are inserted right after the
	    	// 10-character address, and the search continues past the inserted name.
	    	while((index = message.indexOf("vaddr:", fromIndex)) > -1){
	    		int soIndex = message.indexOf(".so", fromIndex);
	    		if(soIndex > -1 && soIndex < index){
	    			fromIndex = index + 1;
	    			continue;
	    		}
	    		
	    		addr = message.substring(index + 7, index + 17);
				long realAddress = baseAddress + convertAddressHexToLong(addr);
				String realFuncName = getFuncName(realAddress);
		    	if(realFuncName.length() > 0){
		    		message = message.substring(0, index + 17) + "(" + realFuncName + ")" + message.substring(index + 17 , message.length());
		    		fromIndex = index + 17 + realFuncName.length();
		    	} else {
		    		fromIndex = index + 1;
		    		continue;
		    	}
	    	}
	    }
	    
	    return message;
	}
	
	/**
	 * Needs at least 10 characters. It drops the first two, expected to be 0x, and parses the rest
	 * as hex: "0x4ca5fcf8" gives 1285946616. Shorter input or invalid hex gives 0.
	 */
	private long convertAddressHexToLong(String hexAddr){
		long res = 0;
		if (hexAddr.length() >= 10) {
			try {
				res = Long.parseLong(hexAddr.substring(2, hexAddr.length()),16) ;
			} catch (NumberFormatException e) {
				Log.d(TAG, "NumberFormatException " + hexAddr);
				res = 0;
			}
		}
		return res;
	}
	
	/**
	 * Moves a runtime address into map coordinates and finds the nearest entry at or below it. It
	 * returns text such as "0x1a2b0+0x10 main", meaning the entry address plus the offset into it.
	 * It returns an empty string for a negative address, an address outside the first-to-last
	 * range, an address equal to the last entry, or an empty map.
	 */
	private String getFuncName(long realAddr){
		String funcName = "";
		long virtualAddess = mainVirtualAddress + realAddr - mainRealAddress;
		if(virtualAddess >= 0 ){
			if(functionMapList.size() > 0){
				AbsSystemFunctionInfo firstFunction = functionMapList.get(0);
				AbsSystemFunctionInfo lastFunction = functionMapList.get(functionMapList.size() - 1);
				if (virtualAddess < firstFunction.address || virtualAddess > lastFunction.address) {
					return funcName;
				}
			}
			for(int i=0; i < functionMapList.size(); i++){
				AbsSystemFunctionInfo function = functionMapList.get(i);
				if(function.address <= virtualAddess){
					continue;
				}
				if (i > 0) {
					AbsSystemFunctionInfo prevFunction = functionMapList.get(i - 1);
						funcName = "0x" + Long.toHexString(prevFunction.address) + "+0x" + Long.toHexString(virtualAddess - prevFunction.address) + " " + prevFunction.function;
					}
				break;
			}
		}
		return funcName;
	}
	
	//=====================================
	// System property functions
	
	private int s3eAbsSystemGetOSVersionInt() {
		// Places the SDK level in the upper 16 bits, so level 19 becomes 19<<16 = 1245184.
		return Build.VERSION.SDK_INT << 16;
	}
	
	private String s3eAbsSystemGetOSVersionStr() {
		return "ANDROID " + Build.VERSION.SDK_INT;
	}
	
	/**
	 * Returns the memory MemoryInfo reports as available, in KiB cast to int, or 0 when there is
	 * no activity or context.
	 */
	private int s3eAbsSystemGetMemFree(){
		long availableKilobytes = 0;
		if (LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null) {
    		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = 
            		(ActivityManager) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            availableKilobytes = mi.availMem / 1024;
		}
		return (int)availableKilobytes;
	}
	
	/**
	 * Always returns the English code whatever the locale, while the string form below returns the
	 * real language code.
	 */
	private int s3eAbsSystemGetDeviceLanguageInt() {
		return S3E_DEVICE_LANGUAGE_ENGLISH;
	}
	private String s3eAbsSystemGetDeviceLanguageStr() {
		return Locale.getDefault().getLanguage();
	}
	
	private String s3eAbsSystemGetDeviceLocaleStr() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * Always returns the fixed text "localhost".
	 */
	private String s3eAbsSystemGetDeviceNameStr() {
		return "localhost";
	}
	
	/**
	 * Returns the device model, not a per-device identifier. The unique ID is produced by
	 * s3eAbsSystemGetDeviceUniqueIDStr.
	 */
	private String s3eAbsSystemGetDeviceIDStr() {
		return Build.MODEL;
	}
	
	/**
	 * Returns null when there is no context or telephony service, or when reading the ID throws
	 * SecurityException, as it does without the phone-state permission.
	 */
	private String getTelephonyId(){
		if (LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null) {
			TelephonyManager telephonyManager = (TelephonyManager)LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null){
				try{
					return telephonyManager.getDeviceId();
				} catch (SecurityException e){
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries sources in order: ANDROID_ID unless it is null or one specific rejected value, then
	 * Build.SERIAL, then the telephony ID. If none gives a value, it returns an empty string.
	 */
	private String s3eAbsSystemGetDeviceUniqueIDStr() {
		String uniqueID;
		
		if(LoaderAPI.getActivity() != null){
			uniqueID = Settings.Secure.getString(LoaderAPI.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			if(uniqueID != null && !"9774d56d682e549c".equals(uniqueID)){
				return uniqueID;
			}
		}
		
		try {
			uniqueID = Build.SERIAL;
			if(uniqueID != null){
				return uniqueID;
			}
		} catch (Exception e) {}

		uniqueID = getTelephonyId();
		if(uniqueID != null && uniqueID != ""){
			return uniqueID;
		}
		
		return "";
	}
	
	/**
	 * Property codes without a case return 0.
	 */
	public int s3eAbsSystemGetInt(int property) {
		int result = 0;
		switch (property) {
			case S3E_DEVICE_OS:
				result = S3E_OS_ID_ANDROID;
			break;
			case S3E_DEVICE_LANGUAGE:
				result = s3eAbsSystemGetDeviceLanguageInt();
			break;
			case S3E_DEVICE_MEM_FREE:
				result = s3eAbsSystemGetMemFree();
			break;
			case S3E_DEVICE_OS_VERSION:
				result = s3eAbsSystemGetOSVersionInt();
			break;
			default:
			break;
		};
		return result;
	}
	
	public String s3eAbsSystemGetString(int property) {
		String result = "TODO";
		switch(property){
			case S3E_DEVICE_OS:
				result = "ANDROID";
			break;
			case S3E_DEVICE_ID:
				result = s3eAbsSystemGetDeviceIDStr();
			break;
			case S3E_DEVICE_LANGUAGE:
				result = s3eAbsSystemGetDeviceLanguageStr();
			break;
			case S3E_DEVICE_NAME:
				result = s3eAbsSystemGetDeviceNameStr();
			break;
			case S3E_DEVICE_LOCALE:
				result = s3eAbsSystemGetDeviceLocaleStr();
			break;
			case S3E_DEVICE_OS_VERSION:
				result = s3eAbsSystemGetOSVersionStr();
			break;
			case S3E_DEVICE_UNIQUE_ID:
				result = s3eAbsSystemGetDeviceUniqueIDStr();
			break;
			default:
			break;
		};
		return result;
	}
	
    /**
     * The argument is looked up as a package name, not parsed as a URL. The result is true only
     * when getPackageInfo finds that package installed.
     */
    public boolean s3eAbsSystemCanOpenURL(String url) {
    	Log.d("canOpenURL", "search url = "+url);
    	Context context = LoaderAPI.getActivity().getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		boolean installed;
		try {
		    packageManager.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
		    
		    installed = true;
		    Log.d("canOpenURL", "found activities");	    
		} catch (PackageManager.NameNotFoundException e) {
		    installed = false;
		}
		
		return installed;
    }

	/**
	 * Parses "mailto:a,b?subject=Hi%20there&body=Yo" into recipients a and b, subject "Hi there"
	 * and body "Yo". Keys are lower-cased and values URI-decoded. A URL with no ? returns false
	 * without starting anything, and "subject" with no = leaves the subject null.
	 */
	private boolean s3eAbsSystemSendMail(String url) {
		//mailto:address1,address2,...?subject=subject&body=body
		
		String[] uriStrArr = url.split("\\?"); 
		if (uriStrArr.length < 2) {
			return false;
		}
		String mailListStr = uriStrArr[0].split(":")[1]; 
		if (uriStrArr.length < 1) {
			return false;
		}
		String[] mailListArr = mailListStr.split(",");
		String[] queries = uriStrArr[1].split("&");
		HashMap<String, String> parameters = new HashMap<String, String>();
		String[] nameval;
		for (String s:queries) {
			nameval = s.split("=");
			if (nameval.length == 0) {
				continue;
			}
			parameters.put(Uri.decode(nameval[0]).toLowerCase(), nameval.length > 1 ? Uri.decode(nameval[1]) : null);
		}
		
		String subject = "";
		String body = "";
		
		if (parameters.containsKey("subject")) {
			subject = parameters.get("subject");
		}
		if (parameters.containsKey("body")) {
			body = parameters.get("body");
		}
		Intent localIntent = new Intent();
		localIntent.setAction("android.intent.action.SEND");
		localIntent.setType("message/rfc822");
		localIntent.putExtra(Intent.EXTRA_EMAIL, mailListArr);
		localIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		localIntent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			// Returns true as soon as an activity accepts the send intent. If no mail app handles
			// it, the ActivityNotFoundException is logged and false is returned.
			LoaderAPI.getActivity().startActivity(localIntent);

			return true;
		} catch (ActivityNotFoundException exc) {
			Log.d("openURL", "s3eAbsSystemSendMail: url = "+ url + " exception: " + exc);
			return false;
		}
	}
		
	public boolean s3eAbsSystemOpenURL(String url) {
    	Log.d("openURL", "s3eAbsSystemOpenURL: url = "+url);
    	// Mail is checked before http, so a URL containing both is treated as mail. An http URL
    	// starts the browser and returns true.
    	if (url.contains("mailto:")) {
    		return s3eAbsSystemSendMail(url);
    	}
    	if (url.contains("http")) {
			// ActivityNotFoundException from startActivity is not caught here and reaches the
			// caller.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			LoaderActivity.m_Activity.startActivity(browserIntent);
			return true;
		}
    	return false;
	}

	/**
	 * Returns File.delete's result. The directory variant below uses the same call, so it removes
	 * only empty directories and returns false otherwise.
	 */
	public boolean s3eAbsSystemDeleteFile(String fileName) {
		Log.d(TAG, "s3eAbsSystemDeleteFile" + fileName);
		File file = new File(fileName);
		return file.delete();
	}

	public boolean s3eAbsSystemDeleteDirectory(String dirName) {
		Log.d(TAG, "s3eAbsSystemDeleteDirectory" + dirName);
		File file = new File(dirName);
		return file.delete();
	}

	/**
	 * Takes the short library name that System.loadLibrary expects, and returns false when linking
	 * fails.
	 */
	public boolean s3eAbsSystemLoadLibrary(String libName) {
		Log.d(TAG, "s3eAbsSystemLoadLibrary: libName = "+libName);
		try {
			System.loadLibrary(libName);
			return true;
		} catch (UnsatisfiedLinkError exc) {
			Log.v(TAG, "loadLibraries can't load "+libName+" exception: "+exc);
			return false;
		}
	}

	//------------------------------------------------------------------------
	private class HeaderParam{
		public String name;
		public String valueStr;
		public float valueF;
		public int valueI;
		public int paramType;
		
		public HeaderParam(String nameV, String valueV){
			paramType = PARAM_TYPE_STR;
			name = nameV;
			valueStr = valueV;
		}
		public HeaderParam(String nameV, float valueV){
			paramType = PARAM_TYPE_FLOAT;
			name = nameV;
			valueF = valueV;
		}
		public HeaderParam(String nameV, int valueV){
			paramType = PARAM_TYPE_INT;
			name = nameV;
			valueI = valueV;
		}
	}
	
	/**
	 * One viewer.map entry: the parsed hex address and the name text that follows it on the line.
	 */
	private class AbsSystemFunctionInfo{
		public long address = 0;
		public String function = "";
	}
}
