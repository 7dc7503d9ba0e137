/*
 * Schedules one-shot local notifications through AlarmManager and keeps a record of each one in a
 * binary file in the app cache directory, so a later call can cancel alarms by title and message.
 * The constructor loads that file and drops entries whose time has passed. Create and erase change
 * the in-memory list and then rewrite the file. Each alarm fires a broadcast to
 * s3eNotificationsLocalBroadcastReceiver. Its numeric id is also the PendingIntent request code
 * and the NotificationManager id, which lets cancellation find the same alarm and notification
 * again.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

class s3eNotifications
{
	/**
	 * In-memory record of one scheduled alarm: timeStamp is in epoch milliseconds, and notificID
	 * is both the PendingIntent request code and the notification id.
	 */
	private class ScheduledTask
	{
		public String message;
		public String title;
		public long timeStamp;
		public int notificID;
		public String bigPicture;
	}
	
	private static String TAG = "s3eNotifications";

	private static int RECURRENCE_NONE = 0;
	private static int RECURRENCE_DAY = 1;
	private static int RECURRENCE_WEEK = 2;
	private static int RECURRENCE_MONTH = 3;
	private static int RECURRENCE_YEAR = 4;
	
	private static int S3E_NOTIFICATIONS_LAUNCH_LOCAL = 1;
	private static int S3E_NOTIFICATIONS_LAUNCH_REMOTE = 2;
	private static int S3E_NOTIFICATIONS_LAUNCH_NONE = 3;

	/**
	 * Tasks in creation order, filled by readScheduledTasks in the constructor and written to
	 * serializedSchaduledTasksPath by saveScheduledTasks after each change.
	 */
	private ArrayList<ScheduledTask> scheduledTasks;
	private static String serializedSchaduledTasksFName = "scheduledNotTask.ser";
	private final File serializedSchaduledTasksPath;
	
	/**
	 * Format version written first in the cache file; readScheduledTasks ignores a file whose
	 * first int differs, so changing this value makes previously saved lists load as empty.
	 */
	public final int CurFileVer = 1000000;
	
	/**
	 * Requires LoaderAPI.getActivity() to return an activity, because the cache path comes from
	 * its application context. Reading must come before clearing, since clearOldScheduledTasks
	 * works on the list that readScheduledTasks builds.
	 */
	public s3eNotifications()
	{
		serializedSchaduledTasksPath = new File(LoaderAPI.getActivity().getApplicationContext().getCacheDir(), serializedSchaduledTasksFName);
		readScheduledTasks();
		clearOldScheduledTasks();
	}

	/**
	 * Returns S3E_NOTIFICATIONS_LAUNCH_NONE on every call.
	 */
	public int s3eNotificationsGetLaunchNotification()
	{
		Log.d(TAG,"s3eNotificationsGetLaunchNotification start");
		return S3E_NOTIFICATIONS_LAUNCH_NONE;
	}
	

	public int s3eNotificationsGetScheduleSize()
	{
		Log.d(TAG,"s3eNotificationsGetScheduleSize start");

		return scheduledTasks.size();
	}

	/**
	 * timeStamp is in epoch seconds and must be positive and not in the past; data and badgeNo are
	 * not read here. Any stored task with the same title and message is cancelled first, so
	 * calling this twice with identical text leaves one alarm, at the newer time.
	 */
	public void s3eNotificationsCreate(String title, String message, String data, long timeStamp, int badgeNo, String bigPictureFile)
	{
		Log.d(TAG,"s3eNotificationsCreate start");
		// Fixed to RECURRENCE_NONE in this method, so the branch chain below reaches the one-shot
		// am.set call.
		int recurrenceType = RECURRENCE_NONE;
		
		// Devices whose manufacturer string equals the checked value get no alarm and no stored
		// task.
		if(Build.MANUFACTURER.equals("Amazon")) 
		{
			Log.d(TAG,"push notifications disabled on amazon devices, ignoring local notification");
			return;
		}
		if(message==null || timeStamp <= 0)
		{
			Log.d(TAG,"cannot set local notification, not enough params");
			return;
		}
		
		Context appContext = LoaderAPI.getActivity().getApplicationContext();

		Calendar cal = Calendar.getInstance();		
		// Converts seconds to the milliseconds used by RTC_WAKEUP and Calendar: 1700000123 becomes
		// 1700000123000.
		long realTimeStamp = timeStamp*1000L;
		
		Log.d(TAG,"timeStamp " + Long.toString(realTimeStamp));
		Log.d(TAG,"current time " + Long.toString(cal.getTimeInMillis()));
		
		if(cal.getTimeInMillis()>realTimeStamp)
		{
			Log.d(TAG,"timestamp is older than current time");
			return;
		}

		Intent intent = new Intent(appContext, s3eNotificationsLocalBroadcastReceiver.class);
		
		if(title != null && message != null)
		{
			// Erase returns 1 and logs an error when no earlier task matches; that result is
			// ignored here, so a first-time schedule still goes ahead.
			this.s3eNotificationsErase(title,message);
		}
		else
		{
			Log.d(TAG,"title == null || message == null");
			return;
		}
		
		// Keeps the low nine decimal digits of the millisecond time so the id fits in an int:
		// 1700000123000 % 1000000000 = 123000. Times that differ by an exact multiple of
		// 1000000000 ms give the same id and request code.
		int notificID = (int)(realTimeStamp%1000000000L);
		int requestCode = notificID;
		
		// These extras must match the ones s3eNotificationsCancelTask builds and the ones the
		// receiver reads; the id travels as a string and the service parses it back to an int.
		intent.putExtra("messageType","StartNotification");
		intent.putExtra("contentTitle", title);
		intent.putExtra("contentText", message);
		intent.putExtra("contentBigPicture", bigPictureFile);
		intent.putExtra("contentNotificID", Integer.toString(notificID));
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code and component instead of creating a second one.
		PendingIntent sender = PendingIntent.getBroadcast(appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
		if(recurrenceType==RECURRENCE_DAY)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP, realTimeStamp, 24*60*60*1000, sender);
		}
		else if(recurrenceType==RECURRENCE_WEEK)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP, realTimeStamp, 7*24*60*60*1000, sender);
		}
		else if(recurrenceType==RECURRENCE_MONTH)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP, realTimeStamp, 964130816L, sender);
		}
		else if(recurrenceType==RECURRENCE_YEAR)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP, realTimeStamp, 1708667904L, sender);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, realTimeStamp, sender);
		}

		Log.d(TAG,"Setting alarm with intent {title:" + title + ",message:" + message + ", timeStamp:" + Long.toString(realTimeStamp) + ", notificID:" + Integer.toString(notificID)+"}");
		
	    // The task is recorded only after the alarm is set, and the file is rewritten at once so
	    // the record outlives the process.
	    ScheduledTask newTask = new ScheduledTask();
	    newTask.message = message;
	    newTask.title = title;
	    newTask.timeStamp = realTimeStamp;
	    newTask.notificID = notificID;
	    newTask.bigPicture = bigPictureFile;
	    scheduledTasks.add(newTask);
	    saveScheduledTasks();
	}
	
	/**
	 * Compares its arguments with the stored title and message. A null first argument cancels
	 * every stored alarm and all of the app's shown notifications. Otherwise, every task with an
	 * equal title and message is cancelled and removed. Returns 0 on success, and 1 when nothing
	 * matched or a system service was unavailable.
	 */
	public int s3eNotificationsErase(String notificationID, String notificationMessage)
	{
		Context appContext = LoaderAPI.getActivity().getApplicationContext();
		AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(appContext!=null && am!=null && nm!=null)
		{
			Log.d(TAG,"s3eNotificationsErase start scheduledTasks = " + scheduledTasks.size());
			if(notificationID == null)
			{
				Log.d(TAG,"notificationID == null, so clear all tasks and all notifications");
				if(scheduledTasks.size()>0)
				{
					while(scheduledTasks.size()>0)
					{
						// Removing index 0 until the list is empty cancels each task once while
						// shrinking the list.
						s3eNotificationsCancelTask(appContext, am, nm, scheduledTasks.remove(0));
					}
					saveScheduledTasks();
				}
				// Runs even when the list was already empty, so notifications that no stored task
				// refers to are cleared too.
				nm.cancelAll();
			}
			else 
			{
				boolean taskFound = false;
				for(int taskIndex=0; taskIndex<scheduledTasks.size(); taskIndex++)
				{
					if(scheduledTasks.get(taskIndex).title.equals(notificationID))
					{
						if(scheduledTasks.get(taskIndex).message.equals(notificationMessage))
						{
							taskFound=true;
							s3eNotificationsCancelTask(appContext, am, nm, scheduledTasks.remove(taskIndex));
							// Steps back so that, after the loop's increment, the element shifted
							// into the removed slot is checked.
							taskIndex--;
						}
					}
				}
				saveScheduledTasks();
				if(taskFound==false)
				{
					Log.d(TAG,"ERROR: task with title:"+notificationID+" and message: "+notificationMessage+" not found");
					return 1;
				}
				saveScheduledTasks();
			}
		}
		else
		{
			Log.d(TAG,"ERROR: appContext==null || am==null || nm==null");
			return 1;
		}
		
		return 0;
	}

	
	/**
	 * Rebuilds an intent for the same receiver with the same request code so AlarmManager can
	 * match the PendingIntent from s3eNotificationsCreate; Android matching ignores extras.
	 * nm.cancel removes a notification already posted under that id.
	 */
	private void s3eNotificationsCancelTask(Context appContext, AlarmManager am, NotificationManager nm, ScheduledTask taskForCancel)
	{
		Intent intent = new Intent(appContext, s3eNotificationsLocalBroadcastReceiver.class);
		intent.putExtra("messageType","StartNotification");
		intent.putExtra("contentTitle", taskForCancel.title);
		intent.putExtra("contentText", taskForCancel.message);
		intent.putExtra("contentBigPicture", taskForCancel.bigPicture);
		intent.putExtra("contentNotificID", Integer.toString(taskForCancel.notificID));
		PendingIntent sender = PendingIntent.getBroadcast(appContext, taskForCancel.notificID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
		nm.cancel(taskForCancel.notificID);
		
		Log.d(TAG,"cancel task " + taskForCancel.title + ", message " + taskForCancel.message + ", notificID " + taskForCancel.notificID);
	}
	
	public void s3eNotificationsSetAppBadge(short badgeNumber)
	{
		Log.d(TAG,"s3eNotificationsSetAppBadge start");
	}
	
	public void s3eNotificationsTerminate()
	{
		saveScheduledTasks();
	}

	/**
	 * File layout: int version, int task count, then for each task a UTF message, UTF title, long
	 * time, int id and UTF picture name. A missing or empty file or a version mismatch leaves the
	 * list empty; an IOException partway through keeps the tasks read before it.
	 */
	private void readScheduledTasks()
	{
		Log.d(TAG,"readScheduledTasks start");
		scheduledTasks = new ArrayList<ScheduledTask>();
		try (DataInputStream dinput = new DataInputStream(new FileInputStream(serializedSchaduledTasksPath)))
		{
			if(dinput.available() == 0)
				return;
			
			int cFileVer = dinput.readInt();
			if(cFileVer!=CurFileVer)
				return;

			int tasksSize = dinput.readInt();
			for(int i=0; i<tasksSize; i++)
			{
			    ScheduledTask task = new ScheduledTask();
			    task.message = dinput.readUTF();
			    task.title = dinput.readUTF();
			    task.timeStamp = dinput.readLong();
			    task.notificID = dinput.readInt();
			    task.bigPicture = dinput.readUTF();
			    scheduledTasks.add(task);
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG,"readScheduledTasks FileNotFoundException " + serializedSchaduledTasksPath.getPath());
		}
		catch (IOException ioe)
		{
			Log.d(TAG,"readScheduledTasks IOException " + ioe.getMessage());
		}
		Log.d(TAG,"readScheduledTasks read from file count = " + scheduledTasks.size());
	}
	
	/**
	 * Writes the fields in the order readScheduledTasks reads them, replacing the previous file.
	 * Errors are only logged, so afterwards the file can differ from the in-memory list.
	 */
	private void saveScheduledTasks()
	{
		Log.d(TAG,"saveScheduledTasks " + scheduledTasks.size());
		try (DataOutputStream doutput = new DataOutputStream(new FileOutputStream(serializedSchaduledTasksPath)))
		{
			doutput.writeInt(CurFileVer);
			doutput.writeInt(scheduledTasks.size());
			for(int i=0; i<scheduledTasks.size(); i++)
			{
				ScheduledTask task = scheduledTasks.get(i);
				doutput.writeUTF(task.message);
				doutput.writeUTF(task.title);
				doutput.writeLong(task.timeStamp);
				doutput.writeInt(task.notificID);
				doutput.writeUTF(task.bigPicture);
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG,"saveScheduledTasks FileNotFoundException " + serializedSchaduledTasksPath.getPath());
		}
		catch (IOException ioe)
		{
			Log.d(TAG,"saveScheduledTasks IOException " + ioe.getMessage());
		}
		Log.d(TAG,"saveScheduledTasks count = " + scheduledTasks.size());
	}
	
	/**
	 * Removes tasks earlier than now from memory only; the file keeps them until the next
	 * saveScheduledTasks call.
	 */
	private void clearOldScheduledTasks()
	{
		long curTime = Calendar.getInstance().getTimeInMillis();
		int clearedTasks = 0;
		for(int i=0; i<scheduledTasks.size(); i++)
		{
			ScheduledTask task = scheduledTasks.get(i);
			// stored time stamps are already in milliseconds
			if(task.timeStamp < curTime)
			{
				scheduledTasks.remove(i);
				clearedTasks++;
				// Makes up for the shift after remove(i) so the next element is not skipped.
				i--;
			}
		}
		
		if(clearedTasks>0)
		{
			Log.d(TAG,"clearOldScheduledTasks count = " + clearedTasks);
		}
	}
}
