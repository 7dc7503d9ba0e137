/*
 * Robolectric tests of s3eGoogleAPKDownloader, driven through the calls the engine makes.
 * Expansion files are written under external storage, service starts are read back from the shadow
 * application, and results are counted as exact log lines under "s3eEngine" and
 * "Abs_s3eGoogleAPKDownloader". The download service runs through AppHarness's ServiceController.
 * finishTasks and idle drain main-looper work before each check, so callbacks from the licence
 * answer and from alarms have arrived.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import static com.solvito.AppHarness.finishTasks;
import static com.solvito.AppHarness.idle;
import static com.solvito.AppHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.solvito.AppHarness;
import com.solvito.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class s3eGoogleAPKDownloaderTest {
	/**
	 * Extra key that the start intent of a real download carries, holding the notification
	 * PendingIntent that the tests inspect and compare.
	 */
	private static final String EXTRA_PENDING_INTENT = "EPI";

	private ActivityController<Main> controller;
	private s3eGoogleAPKDownloader downloader;
	private Application app;

	@Before
	public void launch() throws Exception {
		controller = AppHarness.launch();
		downloader = s3eGoogleAPKDownloader.m_Activity;
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The expansion file path for a version; version 3 gives
	 * Android/obb/com.solvito/main.3.com.solvito.obb under external storage.
	 */
	private static File obbFile(int version) {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.solvito/main." + version + ".com.solvito.obb");
	}

	private static File writeObb(int version, byte[] contents) throws Exception {
		File file = obbFile(version);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(contents);
		}
		return file;
	}

	/**
	 * Counts exact completion lines for this path, so a second report of the same file shows up as
	 * 2.
	 */
	private static int completed(File file) {
		return logged("s3eEngine", "native_onDownloadCompleteCallback(" + file.getPath() + ")");
	}

	/** The intent that started the download service, or null. Binding shows up here too, without the extra. */
	private Intent startedDownload() {
		Intent intent;
		// getNextStartedService removes each intent it returns, so a later call only sees starts
		// made after this one.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.hasExtra(EXTRA_PENDING_INTENT)) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void presentFileIsReportedWithoutTheService() throws Exception {
		File file = writeObb(3, new byte[100]);
		// The file has exactly the expected 100 bytes, so completion is reported straight away and
		// the service is not started.
		downloader.s3eGoogleAPKDownloaderInitialize(3, 100, true);
		assertEquals(1, completed(file));
		assertNull(startedDownload());
	}

	@Test
	public void missingFileStartsTheServiceWhoseLicenceIsRefused() throws Exception {
		// The launch has already logged these download flags before any initialize call.
		assertTrue(logged("LVLDL", "setDownloadFlags 1") > 0);
		// One byte short of the expected 100, so the file does not count as present and a download
		// starts.
		writeObb(3, new byte[99]);
		downloader.s3eGoogleAPKDownloaderInitialize(3, 100, true);
		Intent start = startedDownload();
		PendingIntent notification = start.getParcelableExtra(EXTRA_PENDING_INTENT);
		Intent open = shadowOf(notification).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());

		// The licence answer comes back as a delayed main-thread task, so the response callback is
		// still missing until finishTasks runs it.
		AppHarness.downloaderService.withIntent(start).startCommand(0, 1);
		assertFalse(AppHarness.nativeCalled("native_onResponseCallback(1)"));
		finishTasks();
		// A refused licence is reported to the engine as response code 1.
		assertEquals(1, logged("Abs_s3eGoogleAPKDownloader", "IDownloaderClient.STATE_FAILED_UNLICENSED:"));
		assertTrue(AppHarness.nativeCalled("native_onResponseCallback(1)"));

		// Stopping the activity must release exactly one more connection, the one bound to the
		// download service.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		controller.pause().stop();
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void cancelPausesAndTheNextInitializeContinues() throws Exception {
		downloader.s3eGoogleAPKDownloaderInitialize(3, 100, false);
		AppHarness.downloaderService.withIntent(startedDownload()).startCommand(0, 1);
		finishTasks();
		// Cancelling pauses the download; idle delivers the resulting state change.
		downloader.s3eGoogleAPKDownloaderCancelDownload();
		idle();
		assertEquals(1, logged("Abs_s3eGoogleAPKDownloader", "IDownloaderClient.STATE_PAUSED_BY_REQUEST:"));

		// The second initialize starts no new service yet still gets the unlicensed failure and
		// code 1 a second time.
		downloader.s3eGoogleAPKDownloaderInitialize(3, 100, false);
		finishTasks();
		assertNull(startedDownload());
		assertEquals(2, logged("Abs_s3eGoogleAPKDownloader", "IDownloaderClient.STATE_FAILED_UNLICENSED:"));
		assertEquals(2, logged("s3eEngine", "native_onResponseCallback(1)"));
	}

	@Test
	public void completionIsCheckedAgainstTheFileAndReportedOnce() throws Exception {
		// No file exists yet, so a completed state becomes response code 1 instead of a
		// completion.
		downloader.s3eGoogleAPKDownloaderInitialize(4, 100, false);
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(1, logged("s3eEngine", "native_onResponseCallback(1)"));
		File file = writeObb(4, new byte[100]);
		// Two completed states with the file present give only one completion and no further code
		// 1.
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(1, completed(file));
		assertEquals(1, logged("s3eEngine", "native_onResponseCallback(1)"));
	}

	@Test
	public void statesAndProgressBecomeResponseCodes() {
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_FETCHING_URL);
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_SDCARD_FULL);
		downloader.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_CANCELED);
		// 150 done of 600 in total gives a progress of 150 / 600 = 0.25.
		downloader.onDownloadProgress(new DownloadProgressInfo(600, 150, 0, 0));
		assertTrue(AppHarness.nativeCalled("native_onResponseCallback(1)"));
		assertTrue(AppHarness.nativeCalled("native_onResponseCallback(2)"));
		assertTrue(AppHarness.nativeCalled("native_onResponseCallback(3)"));
		assertTrue(AppHarness.nativeCalled("native_onResponseCallback(4)"));
		// Four distinct codes plus the progress update make five lines, so one of the five states
		// sends nothing to the engine.
		assertEquals(5, ShadowLog.getLogsForTag("s3eEngine").size());
		assertTrue(AppHarness.nativeCalled("native_onDownloadUpdate(0.25)"));
	}

	/**
	 * Counts finished validations of either result, so a wait can notice any outcome.
	 */
	private static int validationsFinished() {
		return logged("Abs_s3eGoogleAPKDownloader", "onPostExecute true")
				+ logged("Abs_s3eGoogleAPKDownloader", "onPostExecute false");
	}

	/**
	 * Validation finishes in onPostExecute on the main thread; this polls for up to 500 × 10 ms,
	 * idling the looper each time, until one more validation has finished.
	 */
	private void validate() throws Exception {
		int finished = validationsFinished();
		downloader.validateXAPKZipFiles();
		for (int i = 0; i < 500 && validationsFinished() == finished; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void validationChecksTheCrcOfEveryEntry() throws Exception {
		byte[] level = "level one data".getBytes(StandardCharsets.UTF_8);
		File file = obbFile(5);
		file.getParentFile().mkdirs();
		// One deflated entry and one stored entry, so validation has to read both kinds.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("packed.txt"));
			zip.write(new byte[3000]);
			ZipEntry stored = new ZipEntry("level.dat");
			// A STORED entry needs its size and CRC set before it is written.
			stored.setMethod(ZipEntry.STORED);
			stored.setSize(level.length);
			CRC32 crc = new CRC32();
			crc.update(level);
			stored.setCrc(crc.getValue());
			zip.putNextEntry(stored);
			zip.write(level);
		}
		// Passing the real file length makes initialize report completion once; the successful
		// validation reports it a second time.
		downloader.s3eGoogleAPKDownloaderInitialize(5, (int) file.length(), true);
		validate();
		assertEquals(2, completed(file));

		byte[] bytes = Files.readAllBytes(file.toPath());
		// ISO_8859_1 maps each byte to one char, so this index is the byte offset of the stored
		// entry's plain data.
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("level one");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(at);
			// Changing one letter keeps the size but breaks that entry's CRC, so validation fails
			// and no third completion follows.
			raf.write('L');
		}
		validate();
		assertEquals(1, logged("Abs_s3eGoogleAPKDownloader", "onPostExecute false"));
		assertEquals(2, completed(file));
	}

	@Test
	public void serviceAlarmRestartsTheService() throws Exception {
		downloader.s3eGoogleAPKDownloaderInitialize(3, 100, true);
		Intent start = startedDownload();
		AppHarness.downloaderService.withIntent(start).startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Starting the service leaves an alarm scheduled to restart it.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		alarms.fireAlarm(alarm);
		idle();
		Intent restart = startedDownload();
		assertEquals(s3eGoogleAPKDownloaderService.class.getName(), restart.getComponent().getClassName());
		// The restart carries the same notification PendingIntent as the first start.
		assertEquals(start.getParcelableExtra(EXTRA_PENDING_INTENT), restart.getParcelableExtra(EXTRA_PENDING_INTENT));
		finishTasks();
		// Once the refused licence has been handled, no alarm remains.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
