package com.solvito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloaderService;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;

import crashserver.CloudCrashServer;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Android's part of a start for the tests, and of the README's launcher: the crash server
 * stand-in runs, the downloader service's binder is registered for binding, and Main goes through
 * create, start and resume.
 */
public final class AppHarness {
	/**
	 * These are static, so they are shared by every test in the process.
	 */
	public static CloudCrashServer crashServer;
	/** The s3eAbsSystem that started crash reporting: the first one built in this process. */
	public static s3eAbsSystem firstAbsSystem;
	public static ServiceController<s3eGoogleAPKDownloaderService> downloaderService;

	public static ActivityController<Main> launch() throws Exception {
		ActivityController<Main> controller = prepare().setup();
		idle();
		return controller;
	}

	/**
	 * The tests' start: the stand-ins, and a first Main built once per process so that the
	 * s3eAbsSystem that starts crash reporting is known; returns the controller of a Main not yet
	 * created.
	 */
	public static ActivityController<Main> prepare() throws Exception {
		startStandIns();
		if (firstAbsSystem == null) {
			// This is built only once per process, so firstAbsSystem stays the instance that
			// started crash reporting.
			Robolectric.buildActivity(Main.class).setup();
			firstAbsSystem = s3eAbsSystem.instance();
		}
		return Robolectric.buildActivity(Main.class);
	}

	/** The crash server stand-in, and the downloader service's binder registered for binding. */
	public static void startStandIns() throws Exception {
		// The config path is relative to the working directory. startOnce lets every test call
		// this.
		crashServer = CloudCrashServer.startOnce(new File("src/main/assets/app_public.icf"));
		Application app = RuntimeEnvironment.getApplication();
		downloaderService = Robolectric.buildService(s3eGoogleAPKDownloaderService.class).create();
		// Binding the service in tests returns this controller's binder, so tests drive the same
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, s3eGoogleAPKDownloaderService.class), downloaderService.get().onBind(null));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's tasks, delayed ones too (a stand-in server's answer). */
	public static void finishTasks() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// This runs up to 10 rounds, because running tasks may post more delayed ones. It stops as
		// soon as none are scheduled.
		for (int i = 0; i < 10 && !looper.getNextScheduledTaskTime().isZero(); i++) {
			looper.runToEndOfTasks();
		}
	}

	/** How many log lines of this tag are exactly this text. */
	public static int logged(String tag, String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// This is an exact match, not a substring.
			if (item.msg.equals(text)) {
				count++;
			}
		}
		return count;
	}

	/** True when the engine stand-in logged exactly this call. */
	public static boolean nativeCalled(String call) {
		return logged("s3eEngine", call) > 0;
	}
}
