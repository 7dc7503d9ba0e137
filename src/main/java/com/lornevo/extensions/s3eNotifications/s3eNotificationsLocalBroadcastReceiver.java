/*
 * Forwards alarm and dismissal broadcasts to s3eNotificationslocalService. For a StartNotification
 * broadcast it copies the title, text, picture name and id extras onto a service intent. A
 * DeleteNotification broadcast is passed on with only its type.
 */
package com.lornevo.extensions.s3eNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class s3eNotificationsLocalBroadcastReceiver extends BroadcastReceiver {
	
	private static String TAG = "s3eNotificationsLocalBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "receive intent " + intent.toString());
		
	    Bundle bundle = intent.getExtras();
	    String messageType = bundle.getString("messageType");
	    
	    // A broadcast without a messageType starts nothing.
	    if(messageType!=null)
	    {
		    // The service does the posting and the list bookkeeping; the receiver only copies
		    // extras and calls startService.
		    Intent newIntent = new Intent(context, s3eNotificationslocalService.class);
		    if(messageType.equals("StartNotification"))
		    {
			    Log.d(TAG, "receive StartNotification event");
			
			    String title = bundle.getString("contentTitle");
			    String message = bundle.getString("contentText");
			    String notificID = bundle.getString("contentNotificID");
			    String bigPictureFile = bundle.getString("contentBigPicture");
			    
	            newIntent.putExtra("messageType","StartNotification");
				newIntent.putExtra("contentTitle", title);
				newIntent.putExtra("contentText", message);
				newIntent.putExtra("contentBigPicture", bigPictureFile);
				newIntent.putExtra("contentNotificID", notificID);
		    }
		    else if(messageType.equals("DeleteNotification"))
		    {
		    	Log.d(TAG, "receive DeleteNotification event");
		    	newIntent.putExtra("messageType","DeleteNotification");
		    }

		    context.startService(newIntent);
	    }
	}	
}
