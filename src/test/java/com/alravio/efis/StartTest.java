package com.alravio.efis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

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
		host.waitFor(ActivityMain.class, 1000);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("eulaAlreadyAccepted", false));

		host.close();

		int opened = host.activities.size();
		host.launch();
		host.run(3500);
		assertTrue(host.top() instanceof ActivityMain);
		assertTrue(host.activities.size() == opened + 2);
	}

	@Test
	public void versionDatagramMakesTheDeviceFound() throws Exception {
		host.startMain();
		assertFalse(App.isAeolusFound());
		byte[] frame = new byte[37];
		frame[0] = 0x7e;
		frame[1] = 51;
		frame[2] = 'S';
		frame[3] = 1;
		frame[36] = 0x7e;
		try (DatagramSocket device = new DatagramSocket()) {
			device.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), AeolusLink.PORT));
		}
		for (int i = 0; i < 100 && !App.isAeolusFound(); i++) {
			host.run(20);
		}
		assertTrue(App.isAeolusFound());
		assertTrue(SensorMaster.aeolusConnected);
	}
}
