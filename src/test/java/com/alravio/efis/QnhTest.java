/*
 * Exercises the QNH screen opened from the menu; before every test the pressure and altitude units
 * are set to 0 and the pressure offset is cleared. QNH is changed by typing, by plus and minus
 * steps, or from a typed field elevation or the GPS altitude together with the static pressure.
 * Each change is checked in the prefs, in EfisOptions.qnh and in the telemetry the device gets.
 * The pressure offset must be added to the filtered pressure and shown on the screen.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The QNH screen: QNH and pressure offset stored, QNH sent to the device as telemetry. */
@RunWith(RobolectricTestRunner.class)
public class QnhTest {

	private final AppHost host = new AppHost();
	private Steps device;
	private ActivityQNHOptions screen;

	@Before
	public void open() throws Exception {
		device = new Steps();
		Steps.prefs().edit().putInt("pref_units_pressure", 0).putInt("pref_units_altitude", 0).putFloat("pref_pressure_offset", 0).commit();
		SensorMaster.nmeaListener = null; // an earlier start in this JVM left it on that start's location manager
		Steps.start(host);
		Steps.menu(host).findViewById(R.id.qnh).performClick();
		screen = host.waitFor(ActivityQNHOptions.class, 2000);
	}

	@After
	public void close() {
		host.close();
		device.close();
	}

	@Test
	public void qnhStepsAndTypedQnhAreStoredAndSent() throws Exception {
		Steps.type(field(R.id.et_qnh_qnh), "1013");
		// The device must get the typed QNH of 1013 as telemetry.
		device.telemetry(1013);
		// Each plus or minus press moves QNH by 1: 1013 becomes 1014, then two minus presses give
		// 1012.
		screen.findViewById(R.id.b_qnh_qnhp).performClick();
		device.telemetry(1014);
		assertEquals(1014, Steps.prefs().getFloat("pref_qnh", 0), 0);
		screen.findViewById(R.id.b_qnh_qnhm).performClick();
		screen.findViewById(R.id.b_qnh_qnhm).performClick();
		device.telemetry(1012);
		assertEquals(1012, EfisOptions.qnh, 0);
		assertEquals("1012", field(R.id.et_qnh_qnh).getText().toString());
	}

	@Test
	public void qnhFromFieldElevationOrGpsAltitudeNeedsPressureAndFix() throws Exception {
		SensorMaster.pressureState = SensorMaster.fixState = 0; // no pressure or fix yet
		Steps.type(field(R.id.et_qnh_qnh), "1013");
		screen.findViewById(R.id.b_qnh_altitude).performClick();
		assertEquals("No static pressure!", ShadowToast.getTextOfLatestToast());
		pressure(900);
		screen.findViewById(R.id.b_qnh_altitude_GPS).performClick();
		assertEquals("No GPS fix!", ShadowToast.getTextOfLatestToast());
		assertEquals(1013, EfisOptions.qnh, 0);

		Steps.type(field(R.id.et_qnh_altitude), "1000");
		screen.findViewById(R.id.b_qnh_altitude).performClick();
		// With 900 and 1000 m: 1 − 0.0225577 = 0.97744, raised to 5.25588 gives about 0.8870, and
		// 900 / 0.8870 ≈ 1014.7, so 1015 is expected.
		device.telemetry(1015); // 900 / (1 - 2.25577e-5 * 1000)^5.25588
		assertEquals(1000, Steps.prefs().getFloat("pref_qnh_cur_alt", 0), 0);
		assertEquals(1015, Steps.prefs().getFloat("pref_qnh", 0), 0);

		// The sentence's altitude field is 500.0 m; 50 ms lets the fix reach the app before the
		// button is pressed.
		host.gps("$GPGGA,120000,4807.038,N,01131.000,E,1,08,0.9,500.0,M,46.9,M,,*47", 48.1, 11.5);
		host.run(50);
		screen.findViewById(R.id.b_qnh_altitude_GPS).performClick();
		// Same formula at 500 m: 900 / 0.98872^5.25588 ≈ 900 / 0.9421 ≈ 955.3, so 955.
		device.telemetry(955); // at 500 m
		assertTrue(ShadowToast.showedToast("Current static pressure: 900.00 mBar"));
		assertEquals(955, EfisOptions.qnh, 0);
	}

	@Test
	public void pressureOffsetIsStoredAndAddedToThePressure() {
		Steps.type(field(R.id.et_press_offset), "2");
		// Typed 2, then two pluses and one minus in steps of 1, gives 3.
		screen.findViewById(R.id.b_press_offset_plus).performClick();
		screen.findViewById(R.id.b_press_offset_plus).performClick();
		screen.findViewById(R.id.b_press_offset_minus).performClick();
		assertEquals(3, Steps.prefs().getFloat("pref_pressure_offset", 0), 0);
		pressure(900);
		assertEquals(903, SensorMaster.pressureFiltered, 0);
		// 600 ms of host time lets the screen update its current-pressure field.
		host.run(600);
		assertEquals("903", field(R.id.tv_qnh_curpressure).getText().toString());
	}

	private TextView field(int id) {
		return (TextView) screen.findViewById(id);
	}

	/** The pressure sensor reads p (after a reading far from it, which the filter takes at once, as it then takes p). */
	private void pressure(float p) {
		host.sensor(Sensor.TYPE_PRESSURE, 0);
		host.sensor(Sensor.TYPE_PRESSURE, p);
	}
}
