/*
 * Types Service commands through Steps.serviceCommand from the Misc screen and checks their
 * effects on App, EfisOptions, the prefs, the waypoint list and the device. Every OK must finish
 * the Service screen.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alravio.efis_sense.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Service screen (Misc → Service): each typed command is run there. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private final AppHost host = new AppHost();
	private ActivityMisc misc;

	@After
	public void close() {
		host.close();
	}

	private void start() {
		Steps.start(host);
		Steps.menu(host).findViewById(R.id.misc).performClick();
		misc = host.waitFor(ActivityMisc.class, 2000);
	}

	/** Opens Service, types the command and presses OK, which closes the screen. */
	private void command(String text) {
		assertTrue(Steps.serviceCommand(host, misc, text).isFinishing());
	}

	@Test
	public void themeCalibrationResetsAndFlightPlanCommands() {
		// Stored offsets and one waypoint named HOME are in place before the start, so the resets
		// and wp1 have something to clear.
		Steps.prefs().edit().putFloat("pref_calib_offset_rpy0", 0.1f).putFloat("pref_calib_offset_gyro0", 0.01f)
				.putInt("waypoints_n", 1).putString("0", "HOME").commit();
		start();
		command("theme 0");
		assertEquals(0, App.aeolusReadyFlag); // the render threads' colour theme
		// The command word is matched regardless of case.
		command("Theme 1");
		assertEquals(1, App.aeolusReadyFlag);
		command("c0 ahrs");
		assertEquals(0, Steps.prefs().getFloat("pref_calib_offset_rpy0", 1), 0);
		// c0 ahrs clears only the attitude offset; the gyro offset loaded at start stays 0.01
		// until c0 sensors.
		assertEquals(0.01f, EfisOptions.gyroOffsetX, 0);
		command("c0 sensors");
		assertEquals(0, Steps.prefs().getFloat("pref_calib_offset_gyro0", 1), 0);
		assertTrue(WaypointManager.waypoints.size() > 0);
		command("wp1");
		assertEquals(0, WaypointManager.waypoints.size());
		assertEquals("Test waypoints initialized!", ShadowToast.getTextOfLatestToast());
		command("hello");
		assertEquals("Test waypoints initialized!", ShadowToast.getTextOfLatestToast()); // an unknown command changes nothing
		assertEquals(1, App.aeolusReadyFlag);
	}

	@Test
	public void aWrongKeyIsStoredButRefused() {
		start();
		String status = App.getStatusSuffix();
		command("key Made-Up-Key-1234");
		assertEquals("Key no Correct. Please type the key carefully!", ShadowToast.getTextOfLatestToast());
		// The refused key is still stored, in lower case, and the status suffix stays the same.
		assertEquals("made-up-key-1234", Steps.prefs().getString("pref_key", ""));
		assertEquals(status, App.getStatusSuffix());
	}

	@Test
	public void deviceCommandsAndFirmwareUploadGoToTheDevice() throws Exception {
		UsbPacketThread.dataAvailable = false; // no USB bridge: the upload goes over Wi-Fi
		try (Steps device = new Steps()) {
			start();
			command("a c test");
			device.command("a c test");
			// The firmware upload first pauses the device, and only after the failed uploads is
			// the device told to reboot.
			command("firmware upload");
			device.command("a pause");
			host.run(500); // the six uploads fail here (no FTP server), then the device is told to reboot
			device.command("a reboot");
		}
	}
}
