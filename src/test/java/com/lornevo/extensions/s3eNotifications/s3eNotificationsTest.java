/*
 * Robolectric tests of s3eNotifications. Each create sets one AlarmManager alarm per title and
 * message, with times given in seconds since the epoch. Tasks are saved on terminate and reloaded
 * by the next instance. A fired alarm starts s3eNotificationslocalService, which
 * runStartedServices runs by hand before the posted notification is read back from the
 * NotificationManager shadow.
 */
package com.lornevo.extensions.s3eNotifications;

import static com.solvito.AppHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvito.AppHarness;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class s3eNotificationsTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;
	private long inAnHour;

	@Before
	public void launch() throws Exception {
		AppHarness.launch();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification times are in seconds; alarms are checked in milliseconds, so they appear
		// multiplied by 1000.
		inAnHour = System.currentTimeMillis() / 1000 + 3600;
	}

	@Test
	public void createSetsOneAlarmPerTitleAndMessage() {
		s3eNotifications engine = new s3eNotifications();
		engine.s3eNotificationsCreate("Farm", "Crops ready", null, inAnHour, 0, "");
		// The same title and message replace the earlier alarm, which now triggers at the later
		// time.
		engine.s3eNotificationsCreate("Farm", "Crops ready", null, inAnHour + 60, 0, "");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals((inAnHour + 60) * 1000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
		engine.s3eNotificationsCreate("Farm", "Cows hungry", null, inAnHour, 0, "");
		assertEquals(2, engine.s3eNotificationsGetScheduleSize());

		// A null message, a past time, time zero and a null title each add neither an alarm nor a
		// task.
		engine.s3eNotificationsCreate("Farm", null, null, inAnHour, 0, "");
		engine.s3eNotificationsCreate("Farm", "Too late", null, inAnHour - 7200, 0, "");
		engine.s3eNotificationsCreate("Farm", "No time", null, 0, 0, "");
		engine.s3eNotificationsCreate(null, "No title", null, inAnHour, 0, "");
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(2, engine.s3eNotificationsGetScheduleSize());
	}

	@Test
	public void theNextInstanceReloadsTheTasksAndDropsPastOnes() throws Exception {
		s3eNotifications engine = new s3eNotifications();
		engine.s3eNotificationsCreate("Farm", "Later", null, inAnHour, 0, "pic.png");
		// One second ahead, so this task's time passes while the test waits.
		long soon = System.currentTimeMillis() / 1000 + 1;
		engine.s3eNotificationsCreate("Farm", "Soon", null, soon, 0, "");
		engine.s3eNotificationsTerminate();
		// Terminate saves both tasks, and a new instance loads them.
		assertEquals(2, new s3eNotifications().s3eNotificationsGetScheduleSize());
		while (System.currentTimeMillis() <= soon * 1000) {
			Thread.sleep(50);
		}
		s3eNotifications reloaded = new s3eNotifications();
		// A task whose time has passed is dropped on reload.
		assertEquals(1, reloaded.s3eNotificationsGetScheduleSize());
		// Erase returns 0 when a task matched and was removed, and 1 when none matched, as for the
		// dropped "Soon".
		assertEquals(0, reloaded.s3eNotificationsErase("Farm", "Later"));
		assertEquals(1, reloaded.s3eNotificationsErase("Farm", "Soon"));
	}

	@Test
	public void eraseCancelsTheMatchingTasksOrAll() {
		s3eNotifications engine = new s3eNotifications();
		engine.s3eNotificationsCreate("Farm", "Crops ready", null, inAnHour, 0, "");
		engine.s3eNotificationsCreate("Farm", "Cows hungry", null, inAnHour + 1, 0, "");
		engine.s3eNotificationsCreate("Mine", "Gold found", null, inAnHour + 2, 0, "");
		// Title and message must both match; "Gold found" belongs to "Mine", so nothing is erased.
		assertEquals(1, engine.s3eNotificationsErase("Farm", "Gold found"));
		assertEquals(0, engine.s3eNotificationsErase("Farm", "Crops ready"));
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(2, engine.s3eNotificationsGetScheduleSize());
		// Null title and message erase every task and cancel every alarm, and the saved list is
		// emptied too.
		assertEquals(0, engine.s3eNotificationsErase(null, null));
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, new s3eNotifications().s3eNotificationsGetScheduleSize());
	}

	/** Gives each intent that started the notification service to a service built for it, as Android would. */
	private void runStartedServices() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Other started services are skipped.
			if (intent.getComponent().getClassName().equals(s3eNotificationslocalService.class.getName())) {
				Robolectric.buildService(s3eNotificationslocalService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	private Notification fire(s3eNotifications engine, String message, String picture) {
		engine.s3eNotificationsCreate("Farm", message, null, inAnHour, 0, picture);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runStartedServices();
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// Each fire leaves one notification: later messages update the same one instead of adding
		// another.
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	@Test
	public void firedAlarmsShowTheMessageThenAnInboxSummary() {
		s3eNotifications engine = new s3eNotifications();
		Notification first = fire(engine, "Crops ready", "");
		assertEquals("Farm", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Crops ready", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("com.solvito.Main",
				shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification second = fire(engine, "Cows hungry", "");
		// The second message turns it into a summary listing the messages in arrival order.
		assertEquals("2 new messages", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertArrayEquals(new CharSequence[] { "Crops ready", "Cows hungry" },
				second.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		Notification repeated = fire(engine, "Cows hungry", "");
		// Repeating a message already listed does not raise the count.
		assertEquals("2 new messages", repeated.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Broadcasting the delete intent clears the kept messages, so the next notification shows
		// a single message again.
		app.sendBroadcast(shadowOf(repeated.deleteIntent).getSavedIntent());
		runStartedServices();
		Notification afterDelete = fire(engine, "Gold found", "");
		assertEquals("Gold found", afterDelete.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void bigPictureComesFromAnAsset() {
		Notification notification = fire(new s3eNotifications(), "Look", "picture.png");
		// A non-empty picture name loads that asset as a big picture, and no inbox lines are
		// added.
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("Look", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNull(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}
}
