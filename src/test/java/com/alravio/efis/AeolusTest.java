/*
 * Starts the app under AppHost against an AeolusDevice running on this machine and checks what
 * reaches the app's state and screens and what the device gets back: attitude, air data and fix,
 * the status and ADS-B screens, traffic on the map, commands over UDP and USB, QNH sends, firmware
 * uploads and the FTP session. Every test flies the same setup with two traffic targets. The tests
 * set the device's wifi, usb, sending and ftpLogin flags to choose a path or cut the link. until
 * and open advance host time between checks, and close shuts the app before stopping the device.
 */
package com.alravio.efis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import aeolus.AeolusDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the Aeolus device, against the stand-in device flying a 100-kt, 20-degree right turn. */
@RunWith(RobolectricTestRunner.class)
public class AeolusTest {

	private final AppHost host = new AppHost();
	private AeolusDevice device;

	@Before
	public void fly() throws Exception {
		// EfisOptions is static and outlives a test, so the right panel is set to the HSI before
		// each start; open relies on its MENU button.
		EfisOptions.showView2What = EfisOptions.SHOWVIEW2_HSI; // the HSI panel with its MENU button
		device = new AeolusDevice(47.26, 11.35, 1500, 51.4, 20);
		// NEAR is 1 nm north, as the later check of 47.26 + 1/60 shows, at 1500 m in feet plus
		// 500, about 4921 + 500 ≈ 5421 ft. FAR, at -6, is 6 nm away at 9000 ft.
		device.traffic(0xA1B2C3, "NEAR", 1, 0, 1500 / 0.3048 + 500, 90, 100);
		device.traffic(0x3C4D5E, "FAR", -6, 0, 9000, 0, 140);
		device.start();
	}

	@After
	public void close() throws Exception {
		host.close();
		device.stop();
	}

	@Test
	public void deviceFramesDriveTheMainDisplayUntilLost() {
		device.usb = false;
		// The standard 1013.25 hPa keeps the QNH setting from shifting the altitude compared below
		// with the device's 1500 m.
		Steps.prefs().edit().putFloat("pref_qnh", 1013.25f).commit();
		host.startMain();
		assertTrue(until(() -> ShadowToast.showedToast("Aeolus found..."), 3000));
		host.run(2000);
		assertEquals(10, SensorMaster.attitudeState); // the internal tracker would write 2
		assertEquals(-20, SensorMaster.rollAngle, 1);
		// 51.4 m/s is the flight's 100 kt: 51.4 × 1.944 ≈ 99.9.
		assertEquals(51.4, SensorMaster.getAirspeedSource(), 0.5);
		assertEquals(1500, SensorMaster.getPressureAltitude(), 5);
		// 5.25 is the standard atmosphere's 15 − 6.5 × 1.5 °C at 1500 m.
		assertEquals(5.25, SensorMaster.getAirTemperature(), 0.1); // OAT
		assertTrue(SensorMaster.fixState == 10 && SensorMaster.hasFix());
		assertEquals(47.26, SensorMaster.fixLatitude, 0.02); // the fix's latitude
		assertEquals(10, SensorMaster.compassState); // heading from the device's compass

		// With the device silent, the link is declared lost within 7 s and aeolusConnected is
		// cleared.
		device.sending = false;
		assertTrue(until(() -> ShadowToast.showedToast("Aeolus lost..."), 7000));
		assertFalse(SensorMaster.aeolusConnected);
	}

	@Test
	public void sensorStatusShowsTheDevicesFeeds() {
		device.wifi = false; // over the USB bridge
		host.startMain();
		// found first: the screen shows the link on its 2nd refresh, then only every 5 s
		assertTrue(until(App::isAeolusFound, 3000));
		open(R.id.sensors_status, ActivityStatus.class);
		// Recreating the status screen must leave one fragment, and the link text must still reach
		// Connected afterwards.
		assertEquals(1, host.rotate().size());
		ActivityStatus status = (ActivityStatus) host.top();
		TextView link = status.findViewById(R.id.tv_aeolus_status);
		assertTrue(until(() -> link.getText().toString().equals("Connected"), 3000));
		host.run(1000);
		int[][] rows = {{R.id.tv_status_gyro_source, R.id.tv_status_gyro_dt}, {R.id.tv_status_accel_source, R.id.tv_status_accel_dt},
				{R.id.tv_status_magnet_source, R.id.tv_status_magnet_dt}, {R.id.tv_status_sp_source, R.id.tv_status_sp_dt},
				{R.id.tv_status_gps_source, R.id.tv_status_gps_dt}, {R.id.tv_status_airspeed_source, R.id.tv_status_airspeed_dt},
				{R.id.tv_status_temperature_source, R.id.tv_status_temperature_dt}, {R.id.tv_status_kalman_source, R.id.tv_status_kalman_dt},
				{R.id.tv_status_compass_source, R.id.tv_status_compass_dt}};
		for (int[] row : rows) {
			assertEquals("Aeolus", text(status, row[0]));
			// Each row names Aeolus as its source and shows its interval as digits followed by
			// msec.
			assertTrue(text(status, row[1]), text(status, row[1]).matches("\\d+ msec"));
		}
		assertEquals("Aeolus-Sense", text(status, R.id.tv_aeolus_model));
		assertEquals("1.0.2", text(status, R.id.tv_aeolus_firmware));
	}

	@Test
	public void adsbRowsShowDataOkAndNoData() {
		host.startMain();
		ActivityADSB adsb = (ActivityADSB) open(R.id.adsb, ActivityADSB.class);
		int[] rows = {R.id.tv_heartbeat_status, R.id.tv_traffic_report_status, R.id.tv_uat_uplink_status};
		assertTrue(until(() -> rowsRead(adsb, rows, "Data OK"), 3000));
		// Stopping the stream must turn all three rows to No Data within 7 s.
		device.sending = false;
		assertTrue(until(() -> rowsRead(adsb, rows, "No Data"), 7000));
		// once the screen has gone, its rows are refreshed no more
		TextView heartbeat = adsb.findViewById(rows[0]);
		adsb.onBackPressed();
		host.run(100);
		// Clearing the text and then waiting 300 ms shows whether any refresh is still scheduled
		// after the screen has gone.
		heartbeat.setText("");
		host.run(300);
		assertEquals("", heartbeat.getText().toString());
	}

	@Test
	public void trafficIsDrawnOnTheMapAlertingWithin3Nm() {
		// Sensor records are static and keep targets from earlier tests, so the map starts from
		// none.
		SensorMaster.getSensorRecords().clear();
		host.startMain();
		assertTrue(until(() -> SensorMaster.getSensorRecords().size() == 2 && SensorMaster.hasFix(), 3000));
		SensorRecord near = SensorMaster.getSensorRecords().get(0xA1B2C3);
		// Records are keyed by the target's address, and the callsign arrives padded with spaces
		// to eight characters.
		assertEquals("NEAR    ", near.callsign);
		assertEquals(47.26 + 1 / 60.0, near.lat, 0.01);
		assertEquals(100, near.speedKts);
		Steps.tap(MainFragment.rightPanel, HsiDrawThread.sourceRect); // HSI -> ADS-B map
		host.run(1500);
		Bitmap map = host.frame(MainFragment.rightPanel);
		// Each icon is found by the colour of its centre pixel, searched anywhere in the frame.
		assertTrue(has(map, centre(R.drawable.rhombus_alert))); // the near target, 1 nm away and 500 ft above
		assertTrue(has(map, centre(R.drawable.rhombus)));       // the far one, 6 nm away
	}

	@Test
	public void commandsReachTheDeviceOverUdpAndTheBridge() {
		host.startMain();
		// The test waits for attitude state 10, calibration mode 1 and magnet state 10 from the
		// device before it sends any command.
		assertTrue(until(() -> SensorMaster.attitudeState == 10 && SensorMaster.compassCalMode == 1 && SensorMaster.magnetState == 10, 3000));

		Steps.serviceCommand(host, (ActivityMisc) open(R.id.misc, ActivityMisc.class), "a c enable buzzer");
		assertReceived("a c enable buzzer");

		open(R.id.level_ahrs, ActivityMain.class);
		Steps.tap(MainFragment.leftPanel, MainFragment.leftPanel.rollRightRect);
		assertReceived("a c ahrs r+");
		Steps.tap(MainFragment.leftPanel, MainFragment.leftPanel.pitchDownRect);
		assertReceived("a c ahrs p-");
		Steps.tap(MainFragment.leftPanel, MainFragment.leftPanel.compassCalibStopRect); // ends levelling
		assertFalse(EfisOptions.calibrating);

		open(R.id.compass_calib, ActivityMainMenu.class);
		Steps.answer(DialogInterface.BUTTON_POSITIVE);
		assertReceived("a c compass");
	}

	@Test
	public void qnhGoesOutEvery10sAndOnChange() {
		device.usb = false;
		host.startMain();
		float qnh = EfisOptions.qnh;
		SensorMaster.tickCount = 280; // the next 10-s send is 20 ticks away
		assertTrue(until(() -> device.qnh.contains(qnh), 1000));
		long first = System.nanoTime() / 1000000; // ticks follow real time

		ActivityQNHOptions options = (ActivityQNHOptions) open(R.id.qnh, ActivityQNHOptions.class);
		options.findViewById(R.id.b_qnh_qnhp).performClick();
		float changed = EfisOptions.qnh;
		assertTrue(changed > qnh);
		assertTrue(until(() -> device.qnh.contains(changed), 1000));
		host.run(500); // the screen's sends on focus change

		int sent = device.qnh.size();
		// The next send after the change must be the periodic one, at least 9.5 s after the first
		// periodic send, and it must carry the changed value.
		assertTrue(until(() -> device.qnh.size() > sent, 12000));
		assertTrue(System.nanoTime() / 1000000 - first >= 9500);
		assertEquals(changed, device.qnh.get(sent), 0.01);
	}

	@Test
	public void firmwareUpdateUploadsSixFilesThenReboots() throws Exception {
		device.usb = false;
		device.firmware = 9903; // 0.99.3, while the app is 1.0.0
		// dataAvailable and updateDialogShown are static, so they are reset here: no USB data
		// flowing, and the update dialog free to show again.
		UsbPacketThread.dataAvailable = false;
		App.updateDialogShown = false;
		host.startMain();
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update", shadowOf(update).getTitle().toString());
		Steps.answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(until(() -> device.commands.contains("udp: a reboot"), 10000));
		// The upload begins with a pause command and ends with a reboot; each of the six files
		// must match its asset byte for byte and be confirmed by a toast.
		assertEquals("udp: a pause", device.commands.get(0));
		for (String name : new String[] {"aeolus_gps", "aeolus_server", "aeolus_imu_press_comp", "aeolus_temp", "ipad_charge", "dump1090"}) {
			assertUploaded(name);
			assertTrue(ShadowToast.showedToast("aeolus/uploads/" + name + " file uploaded ok"));
		}
		assertTrue(ShadowToast.showedToast("Rebooting aeolus..."));
	}

	@Test
	public void firmwareUploadCleanUploadsOneFile() throws Exception {
		device.usb = false;
		UsbPacketThread.dataAvailable = false;
		host.startMain();
		Steps.serviceCommand(host, (ActivityMisc) open(R.id.misc, ActivityMisc.class), "firmware upload clean");

		assertTrue(until(() -> device.commands.contains("udp: a reboot"), 10000));
		assertUploaded("aeolus_temp");
		// The clean upload leaves exactly one file in the uploads folder.
		assertEquals(1, new File(device.home, "aeolus/uploads").list().length);
	}

	@Test
	public void firmwareUpdateIsRefusedWhileUsbDataFlows() {
		device.wifi = false;
		device.firmware = 9903;
		App.updateDialogShown = false;
		host.startMain();
		assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		Steps.answer(DialogInterface.BUTTON_POSITIVE);
		host.run(100);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Aeolus-Sense Firmware Update Warning", shadowOf(refusal).getTitle().toString());
		host.run(1500);
		// After the refusal nothing has been sent over either link and no file has been stored
		// over FTP.
		assertTrue(device.commands.isEmpty());
		assertFalse(device.ftp.stream().anyMatch(line -> line.startsWith("STOR")));
	}

	@Test
	public void ftpKeepAliveHoldsTheSessionUntilTheLinkTimesOut() {
		device.ftpLogin = false; // a refused login is closed, and tried again 5 s later
		host.startMain();
		// Two PASS lines mean the first refused login was followed by a retry.
		assertTrue(until(() -> device.ftp.stream().filter(line -> line.startsWith("PASS")).count() == 2, 15000));
		host.run(500);
		assertEquals(0, device.ftpConnections());
		device.ftpLogin = true;
		assertTrue(until(() -> device.ftp.contains("PASS FTP_PASSWORD_PLACEHOLDER") && device.noops.get() > 10, 15000));
		device.sending = false;
		assertTrue(until(() -> ShadowToast.showedToast("Aeolus lost..."), 7000));
		host.run(500);
		int noops = device.noops.get();
		host.run(1000);
		// After the link is lost, no NOOP arrives for a further second, so the keep-alive has
		// stopped.
		assertEquals(noops, device.noops.get());
	}

	/** Goes back to the main display, taps the HSI panel's MENU button, then this menu button; returns the screen that opens. */
	private Object open(int button, Class<? extends android.app.Activity> screen) {
		while (!(host.top() instanceof ActivityMain)) {
			host.top().onBackPressed();
			host.run(50);
		}
		// waitFor casts the top screen to the class after at most 1 s, so a screen that never
		// opened fails the test with a ClassCastException.
		Steps.menu(host).findViewById(button).performClick();
		return host.waitFor(screen, 1000);
	}

	private boolean until(BooleanSupplier condition, long ms) {
		// Polls every 50 ms of host time and tests once more at the end, so a condition met in the
		// last step still passes; 3000 ms gives at most 60 steps.
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
			host.run(50);
		}
		return condition.getAsBoolean();
	}

	private void assertReceived(String command) {
		// The command must arrive on both paths, recorded with a udp: and a usb: prefix.
		assertTrue(command, until(() -> device.commands.contains("udp: " + command) && device.commands.contains("usb: " + command), 2000));
	}

	private void assertUploaded(String name) throws Exception {
		try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("aeolus/uploads/" + name)) {
			// The file in the device's home must equal the app's asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(device.home, "aeolus/uploads/" + name).toPath()));
		}
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean rowsRead(android.app.Activity screen, int[] rows, String value) {
		for (int row : rows) {
			if (!text(screen, row).equals(value)) return false;
		}
		return true;
	}

	private static int centre(int drawable) {
		Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	private static boolean has(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Exact ARGB match, scanned row by row and stopping at the first hit.
				if (bitmap.getPixel(x, y) == color) return true;
			}
		}
		return false;
	}
}
