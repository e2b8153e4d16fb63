/*
 * Drives the app's start in Robolectric through an AppHost. On the first launch the EULA shows,
 * and agreeing stores eulaAlreadyAccepted and opens ActivityMain; later launches skip the EULA.
 * Each back press from the main display must leave every opened activity destroyed and no GPS
 * listener registered. A second test sends a version datagram as the device and runs the looper
 * until the app reports the device found. The @After close ends the host after each test.
 */
package com.alravio.efis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the EULA gate, and the Wi-Fi link that ActivityMain starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void eulaGatesTheFirstStartOnly() {
		host.launch();
		ActivityEula eula = host.waitFor(ActivityEula.class, 5000);
		eula.agreeButton.performClick();
		ActivityMain main = host.waitFor(ActivityMain.class, 1000);
		assertTrue(Steps.prefs().getBoolean("eulaAlreadyAccepted", false));
		backLeavesTheApp(main);

		host.close();

		// With the EULA already accepted, the second launch adds exactly two activities, the
		// launched one and ActivityMain on top, within 3.5 s of run time.
		int opened = host.activities.size();
		host.launch();
		host.run(3500);
		assertTrue(host.top() instanceof ActivityMain);
		assertTrue(host.activities.size() == opened + 2);
		backLeavesTheApp((ActivityMain) host.top());

		// Back on the splash: the app leaves, and the main display doesn't open after it
		opened = host.activities.size();
		host.launch().onBackPressed();
		host.run(3500);
		assertTrue(host.activities.size() == opened + 1);
	}

	/** Back on the main display: nothing of the splash or the EULA is left below it, so the app leaves. */
	private void backLeavesTheApp(ActivityMain main) {
		main.onBackPressed();
		host.run(100);
		for (Activity activity : host.activities) {
			assertTrue(activity.getLocalClassName(), activity.isDestroyed());
		}
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void versionDatagramMakesTheDeviceFound() throws Exception {
		host.startMain();
		assertFalse(App.isAeolusFound());
		Steps.version('S');
		// Runs the looper up to 100 times for 20 ms, about 2 s, giving the app time to receive and
		// handle the datagram.
		for (int i = 0; i < 100 && !App.isAeolusFound(); i++) {
			host.run(20);
		}
		assertTrue(App.isAeolusFound());
		assertTrue(SensorMaster.aeolusConnected);
	}
}
