/*
 * Checks the main display's tap targets by tapping the rectangles each panel exposes, then reading
 * what changed: stored preferences, static state of WaypointManager, HsiDrawThread and
 * EfisOptions, or drawn pixels. settings writes known preferences and clears the calibration
 * toggles before each test. start launches the app and waits for startup calibrations to finish,
 * and close calls host.close after each test. Steps.tap touches a panel's rectangle, and the
 * private touch helper builds the multi-finger events that a tap can't express.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's taps on the main display's two panels, as MainFragment.onTouch hands them on. */
@RunWith(RobolectricTestRunner.class)
public class MainDisplayTapsTest {

	/**
	 * 0.5° in radians is 0.5 × π / 180 ≈ 0.0087266; the calibration offsets are stored in radians.
	 */
	private static final float STEP = 0.008726646f; // half a degree

	private final AppHost host = new AppHost();
	private final SharedPreferences prefs = Steps.prefs();

	@Before
	public void settings() {
		// Known starting values, so each tap can be checked as one step from them; for example,
		// speed units go 0 → 1 → 2 → 0.
		prefs.edit().putInt("pref_show_view2_what", 0).putInt("pref_show_hsi_compass_what", 0).putInt("pref_units_temporary", 0)
				.putInt("pref_units_altitude", 0).putInt("pref_units_speed", 0).putInt("pref_units_pressure", 0).putInt("pref_use_gps_alt", 0)
				.putInt("pref_use_gps_speed", 0).putInt("pref_use_gps_heading", 0).putBoolean("pref_show_turncoordinator", true)
				.putFloat("pref_qnh", 1013).putFloat("pref_calib_offset_rpy0", 0).putFloat("pref_calib_offset_rpy1", 0)
				.putFloat("pref_calib_offset_rpy2", 0).commit();
		// toggles a fresh process starts with
		EfisOptions.calibrating = false;
		EfisOptions.showAoaCalibration = false;
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void attitudePanelBoxesSwitchUnitsAndSourcesAndStoreThem() {
		start();
		AhrsSurfaceView panel = MainFragment.leftPanel;
		// Each box switches its setting and writes it at once; speed units cycle through three
		// values and wrap back to 0.
		Steps.tap(panel, panel.altitudeUnitRect);
		assertEquals(1, prefs.getInt("pref_units_altitude", -1));
		for (int units : new int[] {1, 2, 0}) {
			Steps.tap(panel, panel.speedUnitRect);
			assertEquals(units, prefs.getInt("pref_units_speed", -1));
		}
		Steps.tap(panel, panel.gpsAltRect);
		assertEquals(1, prefs.getInt("pref_use_gps_alt", -1));
		Steps.tap(panel, panel.gpsSpeedRect);
		assertEquals(1, prefs.getInt("pref_use_gps_speed", -1));
		Steps.tap(panel, panel.gpsHeadingRect);
		assertEquals(1, prefs.getInt("pref_use_gps_heading", -1));
		Steps.tap(panel, panel.turnCoordinatorRect);
		assertFalse(prefs.getBoolean("pref_show_turncoordinator", true));
	}

	@Test
	public void altitudeTapeStepsQnhOnlyWithStaticPressure() {
		start();
		AhrsSurfaceView panel = MainFragment.leftPanel;
		// A 950 hPa reading makes static pressure available, and QNH then steps by 1 hPa per tap.
		host.sensor(Sensor.TYPE_PRESSURE, 950);
		Steps.tap(panel, panel.setpointUpRect);
		assertEquals(1014, prefs.getFloat("pref_qnh", 0), 0.001);
		Steps.tap(panel, panel.setpointDownRect);
		Steps.tap(panel, panel.setpointDownRect);
		assertEquals(1012, prefs.getFloat("pref_qnh", 0), 0.001);
		// the pressure sensor falls silent: after its timeout a step is refused
		for (int i = 0; i < 200 && (SensorMaster.isPressureValid() || SensorMaster.aeolusConnected); i++) {
			host.run(50);
		}
		Steps.tap(panel, panel.setpointUpRect);
		assertEquals(1012, prefs.getFloat("pref_qnh", 0), 0.001);
	}

	@Test
	public void twoFingersOpenTheLevellingOverlay() {
		start();
		AhrsSurfaceView panel = MainFragment.leftPanel;
		// The first finger goes down at the centre and the second 60 px to its right; the second
		// lifts first.
		int x = panel.getWidth() / 2, y = panel.getHeight() / 2;
		touch(panel, MotionEvent.ACTION_DOWN, x, y);
		// Pointer index 1 is put into the action's upper bits, as MotionEvent expects for the
		// second finger.
		touch(panel, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 60, y);
		touch(panel, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 60, y);
		touch(panel, MotionEvent.ACTION_UP, x, y);
		Rect auto = panel.rpyAutoRect;
		// Waits up to 20 × 50 ms for the overlay's Auto button colour to appear in a frame of the
		// panel.
		for (int i = 0; i < 20 && host.frame(panel).getPixel(auto.left + 2, auto.top + 2) != 0xffa0a0a0; i++) {
			host.run(50);
		}
		assertEquals(0xffa0a0a0, host.frame(panel).getPixel(auto.left + 2, auto.top + 2)); // its "Auto" button
		// the arrows trim the mounting by half a degree each
		Steps.tap(panel, panel.rollRightRect);
		assertEquals(STEP, prefs.getFloat("pref_calib_offset_rpy0", 0), 1e-6);
		Steps.tap(panel, panel.rollLeftRect);
		assertEquals(0, prefs.getFloat("pref_calib_offset_rpy0", 1), 1e-6);
		Steps.tap(panel, panel.pitchUpRect);
		assertEquals(STEP, prefs.getFloat("pref_calib_offset_rpy1", 0), 1e-6);
		Steps.tap(panel, panel.pitchDownRect);
		assertEquals(0, prefs.getFloat("pref_calib_offset_rpy1", 1), 1e-6);
		Steps.tap(panel, panel.yawRightRect);
		assertEquals(-STEP, prefs.getFloat("pref_calib_offset_rpy2", 0), 1e-6);
		Steps.tap(panel, panel.yawLeftRect);
		assertEquals(0, prefs.getFloat("pref_calib_offset_rpy2", 1), 1e-6);
		// "Auto" levels from the accelerometer: the device sits rolled 3° right in its mount
		Steps.tap(panel, panel.rpyAutoRect);
		// The samples give atan(0.5132 / 9.7932) ≈ 3°, which levelling must store as the roll
		// offset.
		accelerometer(100, 9.7932f, 0.5132f, 0);
		Steps.tap(panel, panel.compassCalibStopRect); // "Close" while levelling runs: ignored
		assertTrue(EfisOptions.calibrating);
		// More samples follow the ignored Close, then the loop waits up to 100 × 50 ms for
		// levellingPhase to return to 0.
		accelerometer(250, 9.7932f, 0.5132f, 0);
		for (int i = 0; i < 100 && SensorMaster.levellingPhase != 0; i++) {
			host.run(50);
		}
		// The roll offset becomes 3° in radians, about 0.05236, and the pitch offset stays 0.
		assertEquals(Math.toRadians(3), prefs.getFloat("pref_calib_offset_rpy0", 0), 1e-4);
		assertEquals(0, prefs.getFloat("pref_calib_offset_rpy1", 1), 1e-4);
		// Once levelling is over, Close ends calibrating.
		Steps.tap(panel, panel.compassCalibStopRect);
		assertFalse(EfisOptions.calibrating);
	}

	@Test
	public void menuButtonsOpenTheMainMenu() {
		start();
		Steps.menu(host);
		assertTrue(host.top() instanceof ActivityMainMenu);
		host.close();
		// the attitude panel alone (view mode 2) has its own MENU button
		prefs.edit().putInt("pref_show_view2_what", 2).commit();
		start();
		// In view mode 2, the menu rectangle comes from AhrsRenderThread's static field instead.
		Steps.tap(MainFragment.leftPanel, AhrsRenderThread.menuRect);
		host.run(100);
		assertTrue(host.top() instanceof ActivityMainMenu);
	}

	@Test
	public void hsiPanelTapsSwitchHeadingDestinationSourceAndRange() {
		// Two waypoints stored by name only are enough to cycle the destination.
		prefs.edit().putInt("waypoints_n", 2).putString("0", "ALPHA").putString("1", "BRAVO").commit();
		start();
		SurfaceViewHSI panel = MainFragment.rightPanel;
		// Tapping the HSI dial changes pref_show_hsi_compass_what from 0 to 1.
		Steps.tap(panel, panel.hsiBounds);
		assertEquals(1, prefs.getInt("pref_show_hsi_compass_what", -1));
		// Destination taps cycle through the plan and wrap: ALPHA, BRAVO, ALPHA.
		for (String name : new String[] {"ALPHA", "BRAVO", "ALPHA"}) {
			Steps.tap(panel, panel.nextWaypointBounds);
			assertEquals(name, WaypointManager.dest_name);
		}
		// The source tap moves the view mode from 0 to 1, the traffic map.
		Steps.tap(panel, HsiDrawThread.sourceRect);
		assertEquals(1, prefs.getInt("pref_show_view2_what", -1));
		// the traffic map: zoom in to the 5/10 nm rings, and out again
		for (int i = 0; i < 20 && HsiDrawThread.zoomInRect.isEmpty(); i++) {
			host.run(50);
		}
		for (int i = 0; i < 5; i++) {
			Steps.tap(panel, HsiDrawThread.zoomInRect);
		}
		// Five zoom-ins end at an outer range of 10 nm; one zoom-out then gives 25 nm at label
		// level 1.
		assertEquals(10, HsiDrawThread.outerRangeNm, 0);
		Steps.tap(panel, HsiDrawThread.zoomOutRect);
		assertEquals(1, HsiDrawThread.labelLevel);
		assertEquals(25, HsiDrawThread.outerRangeNm, 0);
		// the attitude panel alone
		Steps.tap(panel, HsiDrawThread.sourceRect);
		assertEquals(2, prefs.getInt("pref_show_view2_what", -1));
		host.run(100);
		// In mode 2 the HSI panel is gone and the attitude panel spans the window's full width.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(MainFragment.activity.getWindow().getDecorView().getWidth(), MainFragment.leftPanel.getWidth());
	}

	/** Starts the app and waits out any calibration left running. */
	private void start() {
		host.startMain();
		// Waits up to 40 × 50 ms for the three calibration phases to add up to 0.
		for (int i = 0; i < 40 && SensorMaster.gyroCalPhase + SensorMaster.accelCalPhase + SensorMaster.levellingPhase != 0; i++) {
			host.run(50);
		}
	}

	/** The accelerometer measures these values n times. */
	private void accelerometer(int n, float... values) {
		for (int i = 0; i < n; i++) {
			// Sends the same reading n times through host.sensor.
			host.sensor(Sensor.TYPE_ACCELEROMETER, values);
		}
	}

	/** A touch event on the panel with fingers at x0, y0, x1, y1 ... */
	private static void touch(View panel, int action, int... xy) {
		// Makes one pointer per x, y pair, with ids 0, 1, ... in order; an odd trailing value is
		// ignored.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// All fingers share one event whose down and event times are the current uptime, with
		// precisions 1 and no meta state, buttons, device, edge flags, source or flags.
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
