/*
 * Posts the notification when an alarm fires and tracks which messages are currently shown, so
 * several pending messages are merged into one inbox-style notification. StartNotification reads
 * the tracked list from a cache file, adds the new message, posts the notification, saves the list
 * and stops the service. DeleteNotification, sent when the user dismisses the notification,
 * empties the list and saves it. The list, activeNotificationInfo and the file path are instance
 * state shared by these handlers. Reading and saving do nothing until handleMessage sets the path.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import string.R;

public class s3eNotificationslocalService extends Service {

	private static String TAG = "s3eNotificationsLocalService";
	
	private static String serializedActiveNotificationsFName = "activeNotList.ser";
	/**
	 * Messages counted as shown: pushNotificationToList adds to it and
	 * handleMessageDeleteNotification empties it.
	 */
	private ArrayList<ActiveNotification> activeNotifications = new ArrayList<ActiveNotification>();
	
	/**
	 * Header read from the file; saveActiveNotifications writes its title back.
	 */
	private ActiveNotificationInfo activeNotificationInfo = new ActiveNotificationInfo();
	private File serializedActiveNotificationsPath;
	
	/**
	 * Format version checked by readActiveNotifications; a file whose first int differs is
	 * ignored.
	 */
	public final int CurFileVer = 1000000;
	
	/**
	 * Drawable id for the small icon, set by registerResources before each notification is built.
	 */
	private static int notificationIcon = 0;
	private static int NotifId = 1;
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		LoaderActivity activity = LoaderAPI.getActivity();
    	if(activity!=null)
    	{
	    	Context context = activity.getApplicationContext();
	    	if(context!=null)
	    	{
	    		Log.d(TAG, "context not null");
	    	}
	    	else
	    	{
	    		Log.d(TAG, "context is null");
	    	}
    	}
    	else 
    	{
    		Log.d(TAG, "activity is null");
    	}
        handleMessage(this, intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
	}

	private void registerResources(Context context){
		
		notificationIcon = R.drawable.icon;
	}	
	
	public void handleMessage(Context context, Intent intent) {

		if(intent == null) {
			Log.d(TAG, "intent is null");
			return;
		}
		if(context == null) {
			Log.d(TAG, "context is null");
			return;
		}

		Bundle extras = intent.getExtras();
		String messageType = extras.getString("messageType");
		
        // Set from the first context seen; reading and saving are skipped while it is null.
        if(serializedActiveNotificationsPath==null)
        {
        	serializedActiveNotificationsPath = new File(context.getCacheDir(), serializedActiveNotificationsFName);
        }
        
		if(messageType.equals("StartNotification"))
		{
			handleMessageStartNotification(context, intent);
		}
		else if(messageType.equals("DeleteNotification"))
		{
			handleMessageDeleteNotification(context, intent);
		}
	}
	
	/**
	 * The saved list is read before the new message is added, so the inbox lines include messages
	 * still shown from earlier alarms. Any exception, such as a missing .Main class or an id that
	 * is not a number, is logged, and no notification is posted.
	 */
	public void handleMessageStartNotification(Context context, Intent intent)
	{
		try
		{
			Log.d(TAG, "registering resources");
			registerResources(context);
		
			Log.d(TAG, "getting nm");
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        	Log.d(TAG,"getting extra params");
			CharSequence contentTitle = intent.getStringExtra("contentTitle");
        	CharSequence contentText = intent.getStringExtra("contentText");
        	CharSequence contentNotificID = intent.getStringExtra("contentNotificID");
        
        	// Concatenation turns a missing extra into the text null, so the length check passes
        	// and the asset open then fails and is only logged.
        	String bigPictureFile = "" + intent.getStringExtra("contentBigPicture");
        	Log.d(TAG, "bigPictureFile =" + bigPictureFile);
        
        	// The id arrives as a string from the receiver and becomes both the notification id
        	// and the delete intent's request code.
        	int notificID = Integer.parseInt(contentNotificID.toString());
        
        	NotificationCompat.Builder mBuilder;
        
			readActiveNotifications();
		
			Bitmap bm = null;
			if(bigPictureFile.length()>0)
			{
				try 
				{  
					// The picture name is an asset path; a failed decode leaves bm null, and the
					// plain style is used instead.
					DataInputStream input = new DataInputStream(LoaderAPI.getActivity().getAssets().open(bigPictureFile));
					bm = BitmapFactory.decodeStream(input);
					input.close();
				} 
				catch (FileNotFoundException e) 
				{
					Log.e(TAG, "FileNotFoundException " + e);
				}
				catch (IOException e) 
				{
					Log.e(TAG, "IOException " + e);
				}				
			}
		
			if(bm!=null)
			{
				mBuilder = new NotificationCompat.Builder(this)
        	    .setSmallIcon(notificationIcon)
        	    .setAutoCancel(true)
        	    .setStyle(new NotificationCompat.BigPictureStyle().
         	    		 bigPicture(bm));
			}
			else
			{
				mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(notificationIcon);
			}

			// Adds nothing when the same message text is already tracked.
			pushNotificationToList(contentTitle.toString(), contentText.toString(),notificID);
        	
			// After the push the list holds at least one entry, so this branch means no picture
			// and two or more messages. For example, three tracked messages give the summary 3 new
			// messages and three inbox lines, under the newest title.
			if(bm == null && activeNotifications.size()!=1)
			{
			
				String summaryText = activeNotifications.size() + " new messages";
        	
        	
				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(summaryText);
        	
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        	
				inboxStyle.setBigContentTitle(contentTitle);

				inboxStyle.setSummaryText(summaryText);
        	
				for(int i=0; i<activeNotifications.size(); i++)
				{
					inboxStyle.addLine(activeNotifications.get(i).message);
				}
				
				mBuilder.setGroup("messages");
				mBuilder.setGroupSummary(true);
				mBuilder.setStyle(inboxStyle);
			}
			else
			{
				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(contentText);
			}
          
        	saveActiveNotifications();
        
        	Log.d(TAG, "creating intent");
        	// The tap target is the class named by the package name plus .Main, found by
        	// reflection; if it is absent, ClassNotFoundException ends the method through the
        	// catch below.
        	Intent resultIntent = new Intent(context, Class.forName(context.getPackageName() + ".Main"));
        
        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        	stackBuilder.addParentStack(Class.forName(context.getPackageName() + ".Main"));
        	stackBuilder.addNextIntent(resultIntent);
        	Log.d(TAG, "getting penging intent");
        	PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        
        	// Dismissing the notification sends DeleteNotification through the receiver back to
        	// this service, which empties the tracked list.
        	Intent deleteIntent = new Intent(context, s3eNotificationsLocalBroadcastReceiver.class);
        	deleteIntent.putExtra("messageType","DeleteNotification");
        	PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notificID, deleteIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setDeleteIntent(deletePendingIntent);
        
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
			Log.d(TAG, "notifying " + notificID);
			// Clearing everything first leaves only the notification just built, which carries the
			// merged inbox when there are several messages.
			nm.cancelAll();
			nm.notify(notificID, notification);
        
			this.stopSelf();
		} catch (Exception e) {
			Log.e(TAG, "Error activating application:", e);
		}catch (NoClassDefFoundError e) {
			Log.e(TAG, "NoClassDefFoundError: ", e);
		}
	}
	
	/**
	 * Nothing is read first, so the saved header title is whatever activeNotificationInfo holds in
	 * this instance.
	 */
	public void handleMessageDeleteNotification(Context context, Intent intent)
	{
		activeNotifications.clear();
		saveActiveNotifications();
	}
	
	/**
	 * Matches on message text only, so a new title with an already tracked message is not added.
	 */
	private void pushNotificationToList(String title, String message, int notificID)
	{
		boolean alreadyExists = false;
		for(int i=0; i<activeNotifications.size(); i++)
		{
			ActiveNotification activeNotification = activeNotifications.get(i);
			if(activeNotification.message.equals(message))
			{
				alreadyExists = true;
				break;
			}
		}
		if(alreadyExists==false)
		{
			ActiveNotification activeNotification = new ActiveNotification();
			activeNotification.title = title;
			activeNotification.message = message;
			activeNotification.notificID = notificID;
			activeNotifications.add(activeNotification);
		}
	}
	
	/**
	 * File layout: int version, UTF header title, int count, then for each entry a UTF title, UTF
	 * message and int id. Entries are appended to the current list. An empty file or a version
	 * mismatch adds nothing; a read error keeps only the entries read before it.
	 */
	private void readActiveNotifications()
	{
        if(serializedActiveNotificationsPath!=null)
        {
        	Log.d(TAG, "readActiveNotifications start");
        	
        	activeNotificationInfo.notifications = 0;
        	activeNotificationInfo.title = "";
        	try (DataInputStream dinput = new DataInputStream(new FileInputStream(serializedActiveNotificationsPath)))
        	{
        		if(dinput.available() == 0)
        			return;
			
        		int cFileVer = dinput.readInt();
        		if(cFileVer!=CurFileVer)
        			return;

        		activeNotificationInfo = new ActiveNotificationInfo();
        		activeNotificationInfo.title = dinput.readUTF();
        		activeNotificationInfo.notifications = dinput.readInt();
        		for(int i=0; i<activeNotificationInfo.notifications; i++)
        		{
        			ActiveNotification activeNotification = new ActiveNotification();
        			activeNotification.title = dinput.readUTF();
        			activeNotification.message = dinput.readUTF();
        			activeNotification.notificID = dinput.readInt();
        			activeNotifications.add(activeNotification);
        		}
        	}
        	catch (FileNotFoundException e)
        	{
        		Log.d(TAG,"readActiveNotifications FileNotFoundException " + serializedActiveNotificationsPath.getPath());
        	}
        	catch (IOException ioe)
        	{
        		Log.d(TAG,"readActiveNotifications IOException " + ioe.getMessage());
        	}
        	Log.d(TAG,"readActiveNotifications read from file count = " + activeNotifications.size());
        }
	}
	
	/**
	 * Writes the layout readActiveNotifications expects, with the current list size as the count,
	 * replacing the previous file.
	 */
	private void saveActiveNotifications()
	{
        if(serializedActiveNotificationsPath!=null)
        {
        	Log.d(TAG,"readActiveNotifications start");
        	try (DataOutputStream doutput = new DataOutputStream(new FileOutputStream(serializedActiveNotificationsPath)))
        	{
        		doutput.writeInt(CurFileVer);
        		doutput.writeUTF(activeNotificationInfo.title);
        		doutput.writeInt(activeNotifications.size());
        		for(int i=0; i<activeNotifications.size(); i++)
        		{
        			ActiveNotification activeNotification = activeNotifications.get(i);
        			doutput.writeUTF(activeNotification.title);
        			doutput.writeUTF(activeNotification.message);
        			doutput.writeInt(activeNotification.notificID);
        		}
        	}
        	catch (FileNotFoundException e)
        	{
        		Log.d(TAG,"saveActiveNotifications FileNotFoundException " + serializedActiveNotificationsPath.getPath());
        	}
        	catch (IOException ioe)
        	{
        		Log.d(TAG,"saveActiveNotifications IOException " + ioe.getMessage());
        	}
        	Log.d(TAG,"saveActiveNotifications count = " + activeNotifications.size());
        }
        
	}
	
	private class ActiveNotificationInfo
	{
		public String title = "";
		public int notifications = 0;
	}
	
	private class ActiveNotification
	{
		public String title = "";
		public String message = "";
		public int notificID = 0;
	}
}
