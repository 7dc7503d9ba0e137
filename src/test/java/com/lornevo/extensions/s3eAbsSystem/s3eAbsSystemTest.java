/*
 * Robolectric tests of s3eAbsSystem's calls: config lookup, crash reporting, device properties,
 * URL opening, file helpers and smaller calls. Crash tests use AppHarness.firstAbsSystem, the
 * instance that started crash reporting, and check both the JSON bodies the crash server received
 * and the report files written under the app's external files directory. Each test starts from
 * AppHarness.launch, so reporting is already running.
 */
package com.lornevo.extensions.s3eAbsSystem;

import static com.solvito.AppHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;

import com.solvito.AppHarness;
import com.solvito.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class s3eAbsSystemTest {
	private Main main;
	private s3eAbsSystem absSystem;

	@Before
	public void launch() throws Exception {
		main = AppHarness.launch().get();
		absSystem = s3eAbsSystem.instance();
	}

	@Test
	public void settingsFallBackOnCaseThenToTheDefault() {
		assertEquals("Google", s3eAbsSystem.s3eAbsConfigGetString("Game", "Market", null));
		// The key is written "app" here, so lookups match keys regardless of case.
		assertEquals("viewer-cloud", s3eAbsSystem.s3eAbsConfigGetString("Cloud", "app", null));
		assertEquals("http://127.0.0.1:18337/", s3eAbsSystem.s3eAbsConfigGetString("Crash", "server", null));
		assertEquals(15, s3eAbsSystem.s3eAbsConfigGetInt("Game", "VersionGraphic", 0));
		assertEquals(7, s3eAbsSystem.s3eAbsConfigGetInt("Game", "VersionLogic", 0));
		// Keys found in neither form give back the default the caller passed.
		assertEquals("none", s3eAbsSystem.s3eAbsConfigGetString("Game", "Missing", "none"));
		assertEquals(42, s3eAbsSystem.s3eAbsConfigGetInt("Other", "VersionMain", 42));
	}

	@Test
	public void crashReportingStartPostsTheSession() throws Exception {
		// Index 0 waits for the first session body the server received.
		JSONObject session = new JSONObject(AppHarness.crashServer.awaitBody("session", 0, 10000));
		JSONObject details = session.getJSONObject("details");
		assertFalse(session.getJSONObject("user").getString("udid").isEmpty());
		assertEquals("Google", details.getString("market"));
		assertEquals(2015007, details.getInt("version"));
		assertEquals("robolectric", details.getString("device"));
		assertEquals("viewer-cloud", details.getString("appId"));
		// Starting crash reporting installs s3eAbsSystemExceptionHandler as the default handler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof s3eAbsSystemExceptionHandler);
	}

	private static String readReport(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.solvito/files/" + name);
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static JSONObject nextCrash(Runnable report) throws Exception {
		// The count is taken before reporting so the wait is for the next crash body, not an
		// earlier one.
		int sent = AppHarness.crashServer.count("crash");
		report.run();
		return new JSONObject(AppHarness.crashServer.awaitBody("crash", sent, 10000)).getJSONObject("details");
	}

	@Test
	public void sendErrorWritesTheReportsAndPostsTheCrash() throws Exception {
		final s3eAbsSystem first = AppHarness.firstAbsSystem;
		first.s3eAbsSystemSetAppStateParam("Level", "forest", true);
		first.s3eAbsSystemSetAppStateParamF("Speed", 1.5f, true);
		first.s3eAbsSystemSetAppStateParamI("Score", 10, true);
		// Setting Score again replaces its value but keeps its place, so the report lists Level,
		// Speed, Score with 12.
		first.s3eAbsSystemSetAppStateParamI("Score", 12, true);
		JSONObject details = nextCrash(() -> first.s3eAbsSystemSendError("Render: texture lost", "at draw()"));
		// The subject is the text before the first colon of the message.
		assertEquals("Render", details.getString("subject"));
		assertEquals("Render: texture lost", details.getString("message"));
		assertEquals(11, details.getInt("code"));
		assertEquals("forest", details.getString("Level"));
		assertEquals(12, details.getInt("Score"));
		assertEquals("com.solvito", details.getString("BundleID"));
		String html = readReport("lastCrashReport.html");
		assertTrue(html.contains("<b>Level:</b> forest<br><b>Speed:</b> 1.5<br><b>Score:</b> 12<br>"));
		// Message and stack are joined with no separator.
		assertTrue(html.contains("Render: texture lostat draw()<br>"));
		assertEquals(details.toString(), new JSONObject(readReport("lastCrashReport.json")).getJSONObject("details").toString());

		// A message with no colon gets "viewer_java" as its subject and code 0; a null stack is
		// accepted.
		details = nextCrash(() -> first.s3eAbsSystemSendError("no subject", null));
		assertEquals("viewer_java", details.getString("subject"));
		assertEquals(0, details.getInt("code"));
	}

	@Test
	public void nativeCrashTextGetsFunctionNames() throws Exception {
		final s3eAbsSystem first = AppHarness.firstAbsSystem;
		// This parameter gives the load address, so 0x40001100 becomes 0x40001100 − 0x40001000 =
		// 0x1100, shown as 0x1000+0x100 in main.
		first.s3eAbsSystemSetAppStateParam("Main address", "0x40001000", true);
		JSONObject details = nextCrash(() -> first.s3eAbsSystemSendError(
				"signal 11 pc: 0x40001100 vaddr: 0x00001100 #01 vaddr: 0x00002040 #02 lib.so vaddr: 0x00001200", null));
		// For native crash text the message is only its first word.
		assertEquals("signal", details.getString("message"));
		assertTrue(readReport("lastCrashReport.html").contains(
				"pc: 0x40001100(0x1000+0x100 main) vaddr: 0x00001100(0x1000+0x100 main)"
						+ " #01 vaddr: 0x00002040(0x2000+0x40 renderFrame) #02 lib.so vaddr: 0x00001200null<br>"));
	}

	@Test
	public void uncaughtExceptionReachesTheServer() throws Exception {
		// An exception thrown on a new thread reaches the default handler; joining makes sure the
		// handler has run before the wait.
		JSONObject details = nextCrash(() -> {
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("worker died");
			});
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		// The handler sends ex.toString(), "java.lang.IllegalStateException: worker died", so the
		// subject is the part before the colon.
		assertEquals("java.lang.IllegalStateException", details.getString("subject"));
		assertTrue(details.getString("stack").contains("worker died"));
	}

	@Test
	public void deviceProperties() {
		assertEquals(0x12, absSystem.s3eAbsSystemGetInt(0x0000));
		assertEquals(35 << 16, absSystem.s3eAbsSystemGetInt(0x0020));
		assertEquals(1, absSystem.s3eAbsSystemGetInt(0x0004));
		// An unknown id gives 0 from the int getter.
		assertEquals(0, absSystem.s3eAbsSystemGetInt(0x7777));
		assertEquals("ANDROID", absSystem.s3eAbsSystemGetString(0x0000));
		assertEquals("ANDROID 35", absSystem.s3eAbsSystemGetString(0x0020));
		assertEquals("robolectric", absSystem.s3eAbsSystemGetString(0x0002));
		assertEquals("localhost", absSystem.s3eAbsSystemGetString(0x0015));
		assertEquals("TODO", absSystem.s3eAbsSystemGetString(0x7777));
	}

	@Test
	public void openUrlSendsMailOrOpensTheBrowser() {
		// A mailto with a query becomes ACTION_SEND: the comma list is split into recipients and
		// subject and body are percent-decoded.
		assertTrue(absSystem.s3eAbsSystemOpenURL("mailto:a@x.org,b@x.org?subject=Hi%20there&body=Some%20text"));
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "a@x.org", "b@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Some text", mail.getStringExtra(Intent.EXTRA_TEXT));
		// A mailto with no query is refused and starts nothing.
		assertFalse(absSystem.s3eAbsSystemOpenURL("mailto:a@x.org"));
		assertNull(shadowOf(main).getNextStartedActivity());

		assertTrue(absSystem.s3eAbsSystemOpenURL("http://example.org/page"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/page", browser.getDataString());

		// Here the argument is a package name; the app's own package can be opened.
		assertTrue(absSystem.s3eAbsSystemCanOpenURL("com.solvito"));
		assertFalse(absSystem.s3eAbsSystemCanOpenURL("com.example.absent"));
	}

	@Test
	public void fileCalls() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		String dir = root + "/saves/slot";
		assertTrue(absSystem.s3eAbsSystemMakeDirectory(dir));
		// Making a directory that already exists still returns true.
		assertTrue(absSystem.s3eAbsSystemMakeDirectory(dir));
		assertTrue(new File(dir, "a.sav").createNewFile());
		assertEquals(List.of("a.sav"), absSystem.s3eAbsSystemGetFileListDirectory(dir));
		assertNull(absSystem.s3eAbsSystemGetFileListDirectory(root + "/absent"));
		// These two checks take paths under external storage, unlike the absolute paths used
		// above.
		assertTrue(absSystem.s3eAbsSystemFileIsDir("/saves/slot"));
		assertFalse(absSystem.s3eAbsSystemFileIsFile("/saves/slot"));
		assertTrue(absSystem.s3eAbsSystemFileIsFile("/saves/slot/a.sav"));
		// A directory that still holds a file is not deleted.
		assertFalse(absSystem.s3eAbsSystemDeleteDirectory(dir));
		assertTrue(absSystem.s3eAbsSystemDeleteFile(dir + "/a.sav"));
		assertTrue(absSystem.s3eAbsSystemDeleteDirectory(dir));
		assertFalse(new File(dir).exists());
	}

	@Test
	public void miscellaneousCalls() {
		absSystem.s3eAbsSystemPreventSleep(true);
		// The window flag changes only after the main looper runs, hence idle before each check.
		idle();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		absSystem.s3eAbsSystemPreventSleep(false);
		idle();
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals("com.solvito", absSystem.s3eAbsSystemAppBundleID());
		// The lowercase hex MD5 of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", absSystem.md5Hash("abc"));
		assertTrue(absSystem.s3eAbsSystemLoadLibrary("s3eEngine"));
		assertFalse(absSystem.s3eAbsSystemLoadLibrary("absentLibrary"));
		absSystem.s3eAbsSystemExit();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void installReferrerIsKeptFromTheBroadcast() {
		assertEquals("", absSystem.s3eAbsSystemAppInstallReferrer());
		// idle delivers the broadcast to s3eAbsSystemUtils, which stores the referrer.
		main.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
		idle();
		assertEquals("utm_source=shop", absSystem.s3eAbsSystemAppInstallReferrer());
	}
}
