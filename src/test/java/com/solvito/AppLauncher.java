package com.solvito;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app under Robolectric (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		AppHarness.startStandIns();
		// setup() runs create, start, resume and visible, so the activity is resumed when checked
		// below.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppHarness.idle();
		assertNotNull(main.customSplashScreenView.getParent());
		System.out.println("[launcher] Main resumed, splash shown: " + main.getClass().getName());
	}
}
