/*
 * Feeds raw sensor and GPS readings into the running app through AppHost, then checks each panel's
 * frame pixels, or static app state where pixels can't show it. settings fixes units, speed limits
 * and full responsiveness before each test, so values show up quickly. Each test keeps feeding
 * readings and pumping the host until the expected pixel appears or a try limit runs out, then
 * asserts. The sound test reads AlertSound's static player by reflection and records each new
 * player's source resource.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.alravio.efis_sense.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main display's instruments, fed by the device's sensors and GPS, and its speed alerts. The display is landscape,
 * rotation 90: the device's x axis points down, y to the right, z to the pilot; the app's body axes (x forward, y right,
 * z down) are (-z, -y, -x) of the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDisplayTest {

	/**
	 * SKY and GROUND are the horizon colours as drawn, compared exactly with frame pixels.
	 */
	private static final int SKY = 0xff1d5aea, GROUND = 0xff8c5001, MAGENTA = Color.rgb(255, 100, 255);

	private final AppHost host = new AppHost();
	/**
	 * Resource ids of the alert sounds, in the order they were heard.
	 */
	private final List<Integer> sounds = new ArrayList<>();
	/**
	 * The last AlertSound player seen; a sound counts as new only when the static player is a
	 * different object.
	 */
	private MediaPlayer heard;

	@Before
	public void settings() {
		// most responsive displays, metres, km/h, m/s, QNH 1013.25, HSI on magnetic heading; speed limits in m/s
		Steps.prefs().edit()
				.putInt("pref_show_view2_what", 0).putInt("pref_show_hsi_compass_what", 0).putBoolean("pref_show_turncoordinator", true)
				.putFloat("pref_responsiveness_ahrs", 100).putFloat("pref_responsiveness_compass", 100).putFloat("pref_responsiveness_ball", 100)
				.putFloat("pref_responsiveness_turncoordinator", 100).putFloat("pref_responsiveness_verticalspeed", 100)
				.putInt("pref_units_altitude", 0).putInt("pref_units_speed", 0).putInt("pref_units_verticalspeed", 0).putInt("pref_use_gps_alt", 0).putFloat("pref_qnh", 1013.25f)
				.putFloat("pref_speed_vso", 20).putFloat("pref_speed_vs", 25).putFloat("pref_speed_vfe", 35).putFloat("pref_speed_vno", 55)
				.putFloat("pref_speed_vne", 70).putInt("pref_sounds_enable", 1).commit();
		// no overlay: the toggles a fresh process starts with
		EfisOptions.calibrating = false;
		EfisOptions.showAoaCalibration = false;
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void attitudeAndHeadingFollowGyroAccelerometerAndMagnetometer() {
		host.startMain();
		// held right bank of 30°, turning right at 3°/s, nose east (field 20 µT north, 40 µT down)
		for (int i = 0; i < 100 && !(pixel(MainFragment.leftPanel, 94, 225) == SKY && pixel(MainFragment.rightPanel, 30, 180) == Color.GREEN); i++) {
			for (int n = 0; n < 10; n++) {
				host.sensor(Sensor.TYPE_GYROSCOPE, -0.04534f, -0.02618f, 0);
				host.sensor(Sensor.TYPE_ACCELEROMETER, 8.493f, 4.903f, 0);
				host.sensor(Sensor.TYPE_MAGNETIC_FIELD, -44.64f, -2.68f, 0);
			}
			host.run(50);
		}
		// the horizon turns left side down: sky left of centre below the axis, ground right of it above
		assertEquals(SKY, pixel(MainFragment.leftPanel, 94, 225));
		assertEquals(GROUND, pixel(MainFragment.leftPanel, 334, 135));
		// the ball (under the disconnected banner) slides right of centre, and the turn coordinator's right wing drops
		assertTrue(Color.green(pixel(MainFragment.leftPanel, 264, 342)) > Color.green(pixel(MainFragment.leftPanel, 214, 342)));
		assertTrue(Color.blue(pixel(MainFragment.leftPanel, 254, 283)) > Color.blue(pixel(MainFragment.leftPanel, 254, 269)));
		// the HSI dial and course bar turn with the compass heading 090: the bar runs across instead of up
		assertEquals(90, SensorMaster.getHeading(), 1);
		assertEquals(Color.GREEN, pixel(MainFragment.rightPanel, 30, 180));
		assertNotEquals(Color.GREEN, pixel(MainFragment.rightPanel, 106, 100));
	}

	@Test
	public void pressureGivesAltitudeAndVerticalSpeed() {
		host.startMain();
		// level at 900 hPa, ten samples a second: 989 m above the QNH 1013.25 level
		for (int i = 0; i < 100 && Math.abs(SensorMaster.getPressureAltitude() - 989) > 5; i++) {
			host.sensor(Sensor.TYPE_PRESSURE, 900);
			host.run(100);
		}
		assertEquals(989, SensorMaster.getPressureAltitude(), 5);
		// then climbing at 0.4 hPa/s, about 3.7 m/s
		float hPa = 900;
		for (int i = 0; i < 100 && pixel(MainFragment.leftPanel, 424, 150) != Color.MAGENTA; i++) {
			// 0.04 hPa every 100 ms is 0.4 hPa/s; near 900 hPa one hPa is about 9.2 m, so the
			// climb is about 3.7 m/s.
			host.sensor(Sensor.TYPE_PRESSURE, hPa -= 0.04f);
			host.run(100);
		}
		assertEquals(Color.MAGENTA, pixel(MainFragment.leftPanel, 424, 150)); // the VSI bar, up from the centre
		assertTrue(count(MainFragment.leftPanel, 359, 159, 417, 201, Color.WHITE) > 0); // the baro altitude's digits
	}

	@Test
	public void gpsFixGivesSpeedTrackAndGpsPanel() {
		// Compass source 1 and coordinate format 2, so the HSI follows the GPS track and longitude
		// is shown in degrees, minutes and seconds.
		Steps.prefs().edit().putInt("pref_show_hsi_compass_what", 1).putInt("pref_units_coords", 2).commit();
		host.startMain();
		// 40 m/s, between the flap and the normal-operating limits, tracking 090
		for (int i = 0; i < 100 && !(pixel(MainFragment.leftPanel, 62, 180) == 0xff009900 && pixel(MainFragment.rightPanel, 30, 180) == Color.GREEN
				&& count(MainFragment.rightPanel, 0, 32, 100, 47, MAGENTA) > 0); i++) {
			// Each round sends a fresh fix and runs the host for 50 ms, for up to 100 rounds.
			fix(40, 90);
			host.run(50);
		}
		assertEquals(0xff009900, pixel(MainFragment.leftPanel, 62, 180)); // the airspeed tape's green band, at GPS speed
		assertEquals(Color.GREEN, pixel(MainFragment.rightPanel, 30, 180)); // the HSI turned to the true track
		assertTrue(count(MainFragment.rightPanel, 0, 32, 100, 47, MAGENTA) > 0); // the GPS panel's longitude row
		// The -0.5° longitude is formatted as -0° 30' 0" and read from the draw thread's field by
		// reflection.
		assertEquals("-0° 30' 0\"", ReflectionHelpers.getField(ReflectionHelpers.getField(MainFragment.rightPanel, "thread"), "lonText"));
	}

	@Test
	public void speedAlertsSoundOncePerExcursion() {
		host.startMain();
		// The start's beep player counts as already heard, so it isn't recorded.
		heard = ReflectionHelpers.getStaticField(AlertSound.class, "player"); // the start's beep
		// 80 m/s is above the vne of 70; 23 lies between vso 20 and vs 25; 10 is below vso.
		fly(80, 5000, R.raw.highspeed);
		fly(80, 1000, 0);
		fly(40, 1000, 0);
		fly(23, 5000, R.raw.lowspeed);
		fly(10, 5000, R.raw.stall);
		// Exactly three sounds: the continued 80 m/s and the return to 40 add none.
		assertEquals(Arrays.asList(R.raw.highspeed, R.raw.lowspeed, R.raw.stall), sounds);
	}

	/** Flies at the GPS speed (m/s) for ms or until the sound is heard, noting each sound AlertSound plays. */
	private void fly(float speed, long ms, int until) {
		// Stops early once until is heard; Android resource ids are never 0, so until 0 flies for
		// the full ms.
		for (long t = 0; t < ms && !sounds.contains(until); t += 50) {
			fix(speed, 90);
			host.run(50);
			MediaPlayer player = ReflectionHelpers.getStaticField(AlertSound.class, "player");
			// A new player object means a new sound: its source resource is recorded and it
			// becomes heard.
			if (player != null && player != heard) {
				sounds.add(shadowOf(heard = player).getSourceResId());
			}
		}
	}

	private static void fix(float speed, float track) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// The position stays at 47.5, -0.5, and only speed and track change between fixes.
		location.setLatitude(47.5);
		location.setLongitude(-0.5);
		location.setSpeed(speed);
		location.setBearing(track);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private int pixel(SurfaceView panel, int x, int y) {
		return host.frame(panel).getPixel(x, y);
	}

	/** Pixels of this colour in the panel's rectangle. */
	private int count(SurfaceView panel, int left, int top, int right, int bottom, int color) {
		// Takes one frame for the whole count and counts exact matches over left ≤ x < right and
		// top ≤ y < bottom.
		Bitmap frame = host.frame(panel);
		int n = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				n += frame.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}
}
