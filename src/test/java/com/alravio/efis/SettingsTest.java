/*
 * Opens the Units, Airspeed and Sensitivity screens from the menu. Each input must be stored in
 * the prefs at once and, where the display reads it, copied into EfisOptions. Units radio buttons
 * store an index per key and are checked again when the screen is reopened. Airspeeds are typed in
 * knots and stored in metres per second. Sensitivity bars set a stored value and a factor per
 * instrument until Default resets them.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Units, Airspeed and Sensitivity screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void everyUnitsChoiceIsStoredAndShownOnReopening() {
		Steps.start(host);
		ActivityMainMenu menu = Steps.menu(host);
		menu.findViewById(R.id.units_prefs).performClick();
		ActivityUnitsPrefs units = host.waitFor(ActivityUnitsPrefs.class, 2000);
		int[] choices = {R.id.rb_use_gps_heading1, R.id.rb_use_gps_speed0, R.id.rb_use_gps_alt1, R.id.rb_units_distance_km,
				R.id.rb_units_speed_mph, R.id.rb_units_vspeed_mpsec, R.id.rb_units_altitude_meters, R.id.rb_units_coords_dms,
				R.id.rb_units_pressure_inhg, R.id.rb_units_temp_f, R.id.rb_sounds_alarm_off};
		for (int id : choices) {
			units.findViewById(id).performClick();
		}
		String[] keys = {"pref_use_gps_heading", "pref_use_gps_speed", "pref_use_gps_alt", "pref_units_distance", "pref_units_speed",
				"pref_units_verticalspeed", "pref_units_altitude", "pref_units_coords", "pref_units_pressure", "pref_units_temp", "pref_sounds_enable"};
		// Paired by index with keys: each clicked button stores its index within its group, for
		// example mph as 1 and DMS coordinates as 2.
		int[] stored = {1, 0, 1, 0, 1, 0, 0, 2, 1, 1, 0};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], stored[i], Steps.prefs().getInt(keys[i], -1));
		}
		// Back closes the screen; the screen opened next must read every choice back.
		units.onBackPressed();
		menu.findViewById(R.id.units_prefs).performClick();
		host.run(100);
		assertEquals(1, host.rotate().size());
		for (int id : choices) {
			assertTrue(((RadioButton) host.top().findViewById(id)).isChecked());
		}
	}

	@Test
	public void airspeedsAreTypedInTheSpeedUnitAndStoredInMetresPerSecond() {
		// Speed unit 2 is knots, as the kt label on the vso field confirms.
		Steps.prefs().edit().putInt("pref_units_speed", 2).commit();
		Steps.start(host);
		Steps.menu(host).findViewById(R.id.airspeed_prefs).performClick();
		ActivityAirspeedPrefs screen = host.waitFor(ActivityAirspeedPrefs.class, 2000);
		int[] fields = {R.id.et_speedinfo_vso, R.id.et_speedinfo_vs, R.id.et_speedinfo_vfe, R.id.et_speedinfo_vno, R.id.et_speedinfo_vne};
		String[] keys = {"pref_speed_vso", "pref_speed_vs", "pref_speed_vfe", "pref_speed_vno", "pref_speed_vne"};
		int[] knots = {40, 50, 85, 120, 150};
		for (int i = 0; i < fields.length; i++) {
			Steps.type((TextView) screen.findViewById(fields[i]), "" + knots[i]);
			// Each value is stored in m/s, for example 40 kt × 0.514444 = 20.578, within 0.001.
			assertEquals(knots[i] * 0.514444f, Steps.prefs().getFloat(keys[i], 0), 0.001);
		}
		assertEquals("kt", ((TextView) screen.findViewById(R.id.tv_speedinfo_vso_units)).getText().toString());
		// the tape's bands and the alerts read these, as stored
		float[] limits = {EfisOptions.vSoSpeed, EfisOptions.vSSpeed, EfisOptions.vFeSpeed, EfisOptions.vNoSpeed, EfisOptions.vNeSpeed};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(Steps.prefs().getFloat(keys[i], 0), limits[i], 0);
		}
	}

	@Test
	public void sensitivityBarsSetTheFactorsAndDefaultResetsThem() {
		Steps.start(host);
		Steps.menu(host).findViewById(R.id.sensitivity).performClick();
		ActivitySensitivity screen = host.waitFor(ActivitySensitivity.class, 2000);
		int[] bars = {R.id.sb_responsiveness_ahrs, R.id.sb_responsiveness_airspeed, R.id.sb_responsiveness_vspeed,
				R.id.sb_responsiveness_compass, R.id.sb_responsiveness_ball, R.id.sb_responsiveness_turncoordinator};
		// Progress runs around a middle of 100, so 150 is stored as +50 for every bar.
		for (int id : bars) {
			((SeekBar) screen.findViewById(id)).setProgress(150); // +50
		}
		assertEquals(50, Steps.prefs().getFloat("pref_responsiveness_ahrs", 0), 0);
		assertEquals(50, Steps.prefs().getFloat("pref_responsiveness_turncoordinator", 0), 0);
		assertEquals("+50", ((TextView) screen.findViewById(R.id.tv_responsiveness_ball_pos)).getText().toString());
		float[] factors = {EfisOptions.ahrsFactor, EfisOptions.airspeedFactor, EfisOptions.verticalSpeedFactor, EfisOptions.compassFactor,
				EfisOptions.ballFactor, EfisOptions.turnCoordinatorFactor};
		float[] halfwayUp = {0.65f, 0.6f, 0.55f, 0.55f, 0.51f, 0.5025f}; // median + (1 - median) / 2
		// For example, the AHRS median 0.3 gives 0.3 + 0.7 / 2 = 0.65, and the turn coordinator's
		// 0.005 gives 0.005 + 0.995 / 2 = 0.5025.
		for (int i = 0; i < factors.length; i++) {
			assertEquals(halfwayUp[i], factors[i], 1e-5);
		}

		// Default stores 0 for each bar and returns the factors to their medians: 0.3 for the AHRS
		// and 0.005 for the turn coordinator.
		screen.findViewById(R.id.b_responsiveness_default).performClick();
		assertEquals(0, Steps.prefs().getFloat("pref_responsiveness_compass", 1), 0);
		assertEquals(0.3f, EfisOptions.ahrsFactor, 1e-6);
		assertEquals(0.005f, EfisOptions.turnCoordinatorFactor, 1e-6);
	}
}
