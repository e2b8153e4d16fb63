/*
 * Opens the Misc screen from the menu and checks its jobs through AppHost. Sensor calibration is
 * fed still samples until the offsets are stored. The About and Acks HTML pages are checked for
 * their content. With a model-77 device reported through found(), the AoA indicator, the AoA
 * calibration panel and the manual AoA value are checked, each confirmed by the command the device
 * receives. The registration form is started directly from the application, then started again to
 * show its stored answers.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Misc screen: sensor calibration, About and Acks, the model-77 AoA jobs; and the registration form. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	private ActivityMisc misc() {
		Steps.menu(host).findViewById(R.id.misc).performClick();
		host.waitFor(ActivityMisc.class, 2000);
		assertEquals(1, host.rotate().size());
		return (ActivityMisc) host.top();
	}

	@Test
	public void calibrateSensorsMeasuresAndStoresTheOffsets() {
		SensorMaster.gyroState = SensorMaster.accelState = 0; // no calibrated data from a device
		Steps.start(host);
		View calibrate = misc().findViewById(R.id.b_calibrate_sensors);
		// The calibrate button is only visible when no operational device is known; the model-77
		// test checks that it is gone.
		assertEquals(View.VISIBLE, calibrate.getVisibility()); // no operational device
		calibrate.performClick();
		Steps.answer(DialogInterface.BUTTON_POSITIVE);
		host.waitFor(ActivityMain.class, 1000);
		// 500 pairs of gyro and accelerometer events, enough for both calibrations to reach phase
		// 2.
		for (int i = 0; i < 500; i++) { // held still and upright: gravity on one axis
			host.sensor(Sensor.TYPE_GYROSCOPE, 0.02f, 0.02f, 0.02f);
			host.sensor(Sensor.TYPE_ACCELEROMETER, 0.05f, 0.05f, 9.9f);
		}
		assertEquals(2, SensorMaster.gyroCalPhase);
		assertEquals(2, SensorMaster.accelCalPhase);
		for (int i = 0; i < 3; i++) {
			// Only magnitudes are compared, so the sign of the stored offset is not checked; each
			// gyro axis must hold 0.02.
			assertEquals(0.02f, Math.abs(Steps.prefs().getFloat("pref_calib_offset_gyro" + i, 0)), 1e-5);
		}
		// The accel0 entry holds the deviation on the gravity axis: 9.9 − 9.80665 = 0.09335,
		// within 1e-4.
		assertEquals(9.9f - 9.80665f, Math.abs(Steps.prefs().getFloat("pref_calib_offset_accel0", 0)), 1e-4);
		assertEquals(0.05f, Math.abs(Steps.prefs().getFloat("pref_calib_offset_accel1", 0)), 1e-5);
		host.run(1500); // one second without samples ends the calibration display
		assertEquals(0, SensorMaster.accelCalPhase);
	}

	@Test
	public void aboutAndAcksShowTheirPagesWithTheAppsNameAndVersion() {
		Steps.start(host);
		ActivityMisc misc = misc();
		misc.findViewById(R.id.b_menu_about).performClick();
		ActivityHTML about = host.waitFor(ActivityHTML.class, 1000);
		String page = shadowOf(about.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h2>EFIS Sense</h2>"));
		assertTrue(page, page.contains("<p>Version 1.0.0 - F</p>"));
		assertTrue(page, page.contains("vertical-align: middle;"));
		about.okButton.performClick();
		assertTrue(about.isFinishing());
		misc.findViewById(R.id.b_menu_acks).performClick();
		host.run(100);
		page = shadowOf(((ActivityHTML) host.top()).webView).getLastLoadDataWithBaseURL().data;
		// The Acks page must name the app and hold no '[' character at all.
		assertTrue(page, page.contains("<p>EFIS Sense uses ") && !page.contains("["));
	}

	@Test
	public void modelSeventySevenDeviceGetsTheAoaJobs() throws Exception {
		// The device handle is closed when the block ends, even when an assertion fails.
		try (Steps device = new Steps()) {
			Steps.start(host);
			found();
			ActivityMisc misc = misc();
			assertEquals(View.GONE, misc.findViewById(R.id.b_calibrate_sensors).getVisibility()); // only without an operational device
			Button indicator = (Button) misc.findViewById(R.id.b_menu_aoa_indicator);
			assertEquals("Disable AoA Indicator", indicator.getText().toString());
			indicator.performClick();
			Steps.answer(DialogInterface.BUTTON_POSITIVE);
			host.waitFor(ActivityMain.class, 1000);
			// After the confirmation, the device must get this command and the stored indicator
			// flag must turn false.
			device.command("a c disable buzzer");
			assertFalse(Steps.prefs().getBoolean("pref_aoa_indicator", true));

			found(); // ActivityMain's onResume ran App.init, which forgets the device until its next version frame
			misc().findViewById(R.id.b_calib_aoa).performClick();
			host.waitFor(ActivityMain.class, 1000);
			assertTrue(EfisOptions.showAoaCalibration); // the main display's "Set AoA Warning" panel
			AhrsSurfaceView panel = MainFragment.leftPanel;
			// A tap inside the panel's calibration window closes it.
			Steps.tap(panel, panel.calibWindowRect);
			assertFalse(EfisOptions.showAoaCalibration);

			misc().findViewById(R.id.b_menu_set_aoa_manually).performClick();
			SetAoAManually manual = host.waitFor(SetAoAManually.class, 1000);
			((TextView) manual.findViewById(R.id.aoaValue)).setText("12.5");
			manual.findViewById(R.id.okButton).performClick();
			// OK sends the typed 12.5 in this command and finishes the screen.
			device.command("a c dirty aoa 12.5");
			assertTrue(manual.isFinishing());
		}
	}

	/** The model-77 device's version frame, which it sends every second, until the app has it. */
	private void found() throws IOException {
		Steps.version(77);
		// Up to 100 steps of 20 ms, so at most 2 s of host time, ending as soon as
		// App.isAeolusOperational() is true; the method returns either way and the callers' later
		// checks fail if it never became true.
		for (int i = 0; i < 100 && !App.isAeolusOperational(); i++) {
			host.run(20);
		}
	}

	@Test
	public void registrationKeepsTheFormAndMailsIt() {
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityRegister.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RuntimeEnvironment.getApplication().startActivity(intent);
		host.run(50);
		ActivityRegister form = (ActivityRegister) host.top();
		form.firstNameField.setText("Ada");
		form.cityField.setText("Zurich");
		form.registerButton.performClick();
		// Register hands a chooser to startActivity; the intent it wraps carries the mail body
		// with padded field labels.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String mail = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(mail, mail.contains("First name    : Ada\n") && mail.contains("City          : Zurich\n"));
		// After register_ok is set to 1, starting the same intent again refills the city from
		// storage and shows the thank-you status.
		assertEquals(1, Steps.prefs().getInt("register_ok", 0));

		RuntimeEnvironment.getApplication().startActivity(intent);
		host.run(50);
		form = (ActivityRegister) host.top();
		assertEquals("Zurich", form.cityField.getText().toString());
		assertEquals("You are registered. Thank you!", form.statusView.getText().toString());
	}
}
