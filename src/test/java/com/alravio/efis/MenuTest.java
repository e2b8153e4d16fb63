/*
 * Drives the main menu through AppHost, which runs the app under Robolectric, takes fed sensor
 * events and advances time with run(ms). One test checks that four menu buttons each bring their
 * screen to the top and that Back finishes the menu. Another shows the levelling overlay and
 * closes it by tapping the panel's stop rectangle, judging the overlay by one pixel of the
 * rendered frame. The third feeds synthetic magnetometer samples to compass calibration: it first
 * fails with too few directions, then saves a fit.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Sensor;

import com.alravio.efis_sense.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The menu's buttons: levelling overlay, compass calibration, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private static final int BUTTON_GREY = 0xFFA0A0A0; // fill of the panel's Close/Stop button

	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		Steps.start(host);
		ActivityMainMenu menu = Steps.menu(host);
		// The two arrays are paired by index, and each click goes to the same menu instance even
		// after a screen has opened over it.
		int[] buttons = {R.id.adsb, R.id.sensors_status, R.id.flight_plan, R.id.record_data};
		Class<?>[] screens = {ActivityADSB.class, ActivityStatus.class, ActivityWaypoints.class, ActivityRecordData.class};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// 100 ms of host time lets the started activity reach the top before its class is
			// compared.
			host.run(100);
			assertEquals(screens[i], host.top().getClass());
		}
		menu.findViewById(R.id.backButton).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void levelAhrsShowsTheLevellingOverlayUntilClose() {
		// The flag is static and can be left set by an earlier test, so it is cleared before the
		// start, and the tap must leave it false.
		EfisOptions.calibrating = false;
		Steps.start(host);
		AhrsSurfaceView panel = MainFragment.leftPanel;
		Rect close = panel.compassCalibStopRect;
		ActivityMainMenu menu = Steps.menu(host);
		menu.findViewById(R.id.level_ahrs).performClick();
		assertTrue(menu.isFinishing());
		host.run(300);
		// Two pixels in from the rectangle's corner lie inside the button, so the grey fill there
		// means the overlay is drawn; after Close and another 300 ms of rendering the same pixel
		// must differ.
		assertEquals(BUTTON_GREY, host.frame(panel).getPixel(close.left + 2, close.top + 2));
		Steps.tap(panel, close);
		assertFalse(EfisOptions.calibrating);
		host.run(300);
		assertNotEquals(BUTTON_GREY, host.frame(panel).getPixel(close.left + 2, close.top + 2));
	}

	@Test
	public void compassCalibrationShowsProgressAndSavesTheFit() {
		SensorMaster.magnetState = SensorMaster.compassState = 0; // no compass data from a device
		Steps.start(host);
		AhrsSurfaceView panel = MainFragment.leftPanel;
		Rect stop = panel.compassCalibStopRect;
		startCompassCalibration();
		feedMagnetometer(0, 40); // some of the field directions: calibrating
		host.run(300);
		// Mode 0 while samples from 40 of the 300 directions are still being gathered.
		assertEquals(0, SensorMaster.compassCalMode);
		assertEquals(BUTTON_GREY, host.frame(panel).getPixel(stop.left + 2, stop.top + 2));

		Steps.tap(panel, stop); // Stop: too few directions for a fit
		// Two more directions follow the tap before the failure toast and mode 1 are checked.
		feedMagnetometer(0, 2);
		assertEquals("Calibration failed! Too few data. Please rotate the device in as many orientations as possible", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SensorMaster.compassCalMode);

		startCompassCalibration();
		feedMagnetometer(0, 300); // every direction: the fit is made and saved
		assertEquals(1, SensorMaster.compassCalMode);
		float[] b = {Steps.prefs().getFloat("pref_calib_mag_soft0", 0), Steps.prefs().getFloat("pref_calib_mag_soft1", 0), Steps.prefs().getFloat("pref_calib_mag_soft2", 0)};
		// The stored soft vector must have the length of the fed offset: sqrt(10² + 20² + 30²) =
		// sqrt(1400) ≈ 37.4, within 0.5.
		assertEquals(Math.sqrt(10 * 10 + 20 * 20 + 30 * 30), Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]), 0.5);
		assertEquals(1, Steps.prefs().getFloat("pref_calib_mag_hard00", 0), 0.02);
	}

	private void startCompassCalibration() {
		Steps.menu(host).findViewById(R.id.compass_calib).performClick();
		Steps.answer(DialogInterface.BUTTON_POSITIVE);
		host.sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		host.sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
		host.run(100); // the tracker gives the attitude the compass needs
	}

	/** Magnetometer samples n0..n1 of 300 directions spread over a sphere of 50 uT around a hard-iron offset, ten events each. */
	private void feedMagnetometer(int n0, int n1) {
		// Fibonacci sphere: z runs evenly from 1 − 1/300 ≈ 0.997 down to −0.997, and a turns by
		// the golden angle π(3 − √5) at each step, so any n0..n1 slice is spread over the sphere;
		// the offset (10, 20, 30) is added to 50 times the unit vector.
		for (int n = n0; n < n1; n++) {
			double z = 1 - (2 * n + 1) / 300.0, r = Math.sqrt(1 - z * z), a = n * Math.PI * (3 - Math.sqrt(5));
			for (int i = 0; i < 10; i++) {
				host.sensor(Sensor.TYPE_MAGNETIC_FIELD, (float) (10 + 50 * r * Math.cos(a)), (float) (20 + 50 * r * Math.sin(a)), (float) (30 + 50 * z));
			}
		}
	}
}
