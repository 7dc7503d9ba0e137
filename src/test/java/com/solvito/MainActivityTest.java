/*
 * Robolectric tests that start Main through AppHarness and check how it fans lifecycle events out
 * to ActivityListeners, hides the splash after load step 4, lets a listener claim back presses and
 * results, and reports Fortumo payments, licence checks and Mobiroo DRM refusals. Native effects
 * are checked through AppHarness.nativeCalled with the recorded call text, such as
 * "fortumoPaymentResult(1, gems)". Listeners are added by reflection after the activity is
 * created, so they see only the events that follow.
 */
package com.solvito;

import static com.solvito.AppHarness.idle;
import static com.solvito.AppHarness.nativeCalled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;
import com.lornevo.viewer.ActivityListener;
import com.lornevo.viewer.ActivityListenerManager;
import com.mobiroo.host.drm.MobirooDrm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mp.MpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Records the events it gets; claims back presses and results when told to. */
	static class RecordingListener extends ActivityListener {
		final List<String> events = new ArrayList<String>();
		/**
		 * Both handle... methods return this flag, so while it is true the activity is expected to
		 * skip its default action and the matching on... callback.
		 */
		boolean claim;

		@Override public void onActivityRestart() { events.add("restart"); }
		@Override public void onActivityStart() { events.add("start"); }
		@Override public void onActivityResume() { events.add("resume"); }
		@Override public void onActivityPause() { events.add("pause"); }
		@Override public void onActivityWillStop() { events.add("willStop"); }
		@Override public void onActivityStop() { events.add("stop"); }
		@Override public void onActivityWillDestroy() { events.add("willDestroy"); }
		@Override public void onActivityDestroy() { events.add("destroy"); }
		@Override protected void onNewIntent(Intent newIntent) { events.add("newIntent " + newIntent.getAction()); }
		@Override public void onWindowFocusChanged(boolean hasFocus) { events.add("focus " + hasFocus); }
		@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
		@Override public void onActivityBackPressed() { events.add("back"); }
		/**
		 * A claimed result is not recorded here. Only onActivityResult adds "result n", so a
		 * claimed result leaves events empty.
		 */
		@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return claim; }
		@Override public boolean handleActivityBackPressed() { return claim; }
	}

	@SuppressWarnings("unchecked")
	private static RecordingListener addListener(MainActivity activity) throws Exception {
		Field managerField = MainActivity.class.getDeclaredField("mListenerManager");
		managerField.setAccessible(true);
		Field listenersField = ActivityListenerManager.class.getDeclaredField("mListeners");
		listenersField.setAccessible(true);
		RecordingListener listener = new RecordingListener();
		((List<ActivityListener>) listenersField.get(managerField.get(activity))).add(listener);
		return listener;
	}

	@Test
	public void startShowsSplashAndBuildsTheListeners() throws Exception {
		Main main = AppHarness.launch().get();
		assertTrue(MainActivity.GetMainActivity() == main);
		assertTrue(main.customSplashScreenView.getParent().getParent() == main.findViewById(android.R.id.content));
		assertNotNull(s3eAbsSystem.instance());
		assertNotNull(s3eGoogleAPKDownloader.m_Activity);
	}

	@Test
	public void listenersGetEveryLifecycleEventInOrder() throws Exception {
		// The listener is added after create() and before start(), so no create event is recorded
		// and the expected list begins with "start".
		ActivityController<Main> controller = AppHarness.prepare().create();
		RecordingListener listener = addListener(controller.get());
		controller.start().resume().visible().windowFocusChanged(true).newIntent(new Intent("again"));
		// Each stop is preceded by "willStop" and destroy by "willDestroy". restart() records
		// "restart" and then "start", and no "resume" follows before the next "pause".
		controller.pause().stop().restart().pause().stop().destroy();
		assertEquals(List.of("start", "resume", "focus true", "newIntent again", "pause", "willStop", "stop",
				"restart", "start", "pause", "willStop", "stop", "willDestroy", "destroy"), listener.events);
		// Besides the listeners, the lifecycle also reaches native code through the s3eAbsSystem
		// event callback. This checks the one call text that AppHarness recorded.
		assertTrue(nativeCalled("s3eAbsSystemEventCallback(2, )"));
	}

	@Test
	public void loadStepFourHidesTheSplash() throws Exception {
		Main main = AppHarness.launch().get();
		assertFalse(main.isNative());
		// Load step 3 turns native mode on but leaves the splash attached. Only step 4 detaches
		// it, and each effect is checked after idle().
		s3eAbsSystem.instance().s3eAbsSystemLoadStepCompleted(3);
		idle();
		assertTrue(main.isNative());
		assertNotNull(main.customSplashScreenView.getParent());
		s3eAbsSystem.instance().s3eAbsSystemLoadStepCompleted(4);
		idle();
		assertNull(main.customSplashScreenView.getParent());
		// viewerNativeUnRegister and viewerNativeRegister switch isNative off and on again after
		// loading.
		main.viewerNativeUnRegister();
		assertFalse(main.isNative());
		main.viewerNativeRegister();
		assertTrue(main.isNative());
	}

	@Test
	public void backAndResultsRunTheDefaultUnlessAListenerClaimsThem() throws Exception {
		Main main = AppHarness.launch().get();
		RecordingListener listener = addListener(main);
		listener.claim = true;
		// While claimed, neither the back press nor the result finishes the activity or reaches
		// the recording callbacks.
		main.onBackPressed();
		main.onActivityResult(7, Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());
		assertTrue(listener.events.isEmpty());

		listener.claim = false;
		main.onActivityResult(7, Activity.RESULT_OK, null);
		// When the listener does not claim them, the listener records both in call order, "result
		// 7" then "back", and the default back press finishes Main.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(List.of("result 7", "back"), listener.events);
	}

	/**
	 * A null billingStatus leaves MpUtils's next status as it was. The helper buys, opens
	 * MyFortumoActivivy with the intent Main started, optionally presses back, and finishes
	 * pending tasks. It then requires the payment activity to have finished.
	 */
	private static void pay(Main main, boolean consumable, Integer billingStatus, boolean back) {
		if (billingStatus != null) {
			MpUtils.setNextBillingStatus(billingStatus);
		}
		if (consumable) {
			main.buyFortumoConsumable("gems", "service-1", "secret", "100 gems");
		} else {
			main.buyFortumoNonConsumable("sword", "service-1", "secret", "The sword");
		}
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<MyFortumoActivivy> payment = Robolectric.buildActivity(MyFortumoActivivy.class, intent).setup();
		if (back) {
			payment.get().onBackPressed();
		}
		AppHarness.finishTasks();
		assertTrue(payment.get().isFinishing());
	}

	@Test
	public void fortumoPaymentsReachNative() throws Exception {
		Main main = AppHarness.launch().get();
		// The reported code for the consumable follows the billing status. No status set gives 0,
		// BILLED gives 1, PENDING gives -2, and back after BILLED gives -1.
		pay(main, true, null, false);
		assertTrue(nativeCalled("fortumoPaymentResult(0, gems)"));
		pay(main, true, MpUtils.MESSAGE_STATUS_BILLED, false);
		assertTrue(nativeCalled("fortumoPaymentResult(1, gems)"));
		pay(main, true, MpUtils.MESSAGE_STATUS_PENDING, false);
		assertTrue(nativeCalled("fortumoPaymentResult(-2, gems)"));
		pay(main, true, MpUtils.MESSAGE_STATUS_BILLED, true);
		assertTrue(nativeCalled("fortumoPaymentResult(-1, gems)"));
		// None of these consumable purchases reports the non-consumable "sword".
		assertFalse(nativeCalled("fortumoPaymentResult(1, sword)"));
	}

	@Test
	public void nonConsumableStatusFollowsTheRequestFlag() throws Exception {
		Main main = AppHarness.launch().get();
		// Before any purchase the status is 0. A billed consumable leaves "gems" at status 0 as a
		// non-consumable, and only a billed non-consumable purchase turns "sword" to 2.
		main.getFortumoNonConsumablePaymentStatus("service-1", "secret", "sword");
		assertTrue(nativeCalled("fortumoPaymentStatusResponse(0, sword)"));
		pay(main, true, MpUtils.MESSAGE_STATUS_BILLED, false);
		main.getFortumoNonConsumablePaymentStatus("service-1", "secret", "gems");
		assertTrue(nativeCalled("fortumoPaymentStatusResponse(0, gems)"));
		pay(main, false, MpUtils.MESSAGE_STATUS_BILLED, false);
		assertTrue(nativeCalled("fortumoPaymentResult(1, sword)"));
		main.getFortumoNonConsumablePaymentStatus("service-1", "secret", "sword");
		assertTrue(nativeCalled("fortumoPaymentStatusResponse(2, sword)"));
	}

	@Test
	public void refusedLicenceReachesNative() throws Exception {
		Main main = AppHarness.launch().get();
		main.checkLicense("key");
		idle();
		// idle() alone does not bring the refusal. It arrives only after finishTasks(), which fits
		// the LicenseChecker stub answering through a post delayed by one second.
		assertFalse(nativeCalled("licenseResult(1, 1)"));
		AppHarness.finishTasks();
		assertTrue(nativeCalled("licenseResult(1, 1)"));
	}

	private static AlertDialog drmDialog(Main main) {
		// The check must show its refusal as an AlertDialog at once. ShadowDialog.getLatestDialog
		// returns the last dialog shown, which is cast and required to be showing.
		main.mobirooDRMCheck();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void drmRefusalWithoutTheStoreOffersItAndFinishes() throws Exception {
		Main main = AppHarness.launch().get();
		AlertDialog dialog = drmDialog(main);
		assertEquals("MobirooException: store application not installed",
				shadowOf(dialog).getMessage().toString());
		// Without the store installed, the positive button opens the store's market page for
		// MobirooDrm.STORE_PACKAGE and also finishes Main.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=" + MobirooDrm.STORE_PACKAGE,
				shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void drmRefusalWithTheStoreOnlyFinishes() throws Exception {
		Main main = AppHarness.launch().get();
		PackageInfo store = new PackageInfo();
		store.packageName = MobirooDrm.STORE_PACKAGE;
		// Registering a package with the store's name in the shadow package manager changes the
		// message. The positive button then only finishes Main and starts no activity.
		shadowOf(main.getPackageManager()).installPackage(store);
		AlertDialog dialog = drmDialog(main);
		assertEquals("MobirooException: application not validated by the store",
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}
}
