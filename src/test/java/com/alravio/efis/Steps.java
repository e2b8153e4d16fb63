package com.alravio.efis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user's steps through the menu, the device's sensors, and the Aeolus device's UDP port 5002 hearing the app. */
class Steps implements AutoCloseable {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app in view mode 0, whose HSI panel has the MENU button. */
	static ActivityMain start(AppHost host) {
		prefs().edit().putInt("pref_show_view2_what", 0).commit();
		return host.startMain();
	}

	/** Taps the HSI panel's MENU button. */
	static ActivityMainMenu menu(AppHost host) {
		tap(MainFragment.rightPanel, HsiDrawThread.menuRect.centerX(), HsiDrawThread.menuRect.centerY());
		return host.waitFor(ActivityMainMenu.class, 2000);
	}

	static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Types into a field and presses the keyboard's Done. */
	static void type(TextView field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Presses the positive button of the dialog on screen. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** One event of the device's sensor of this type. */
	static void sense(int type, float... values) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
	}

	private final DatagramSocket device;

	/** Listens as the device on 127.0.0.1:5002. */
	Steps() throws IOException {
		device = new DatagramSocket(5002, InetAddress.getLoopbackAddress());
		device.setSoTimeout(5000);
	}

	/** The unescaped payload of the next frame of this type; fails after 5 s without one. */
	byte[] frame(int type) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[200], 200);
		do {
			device.receive(packet);
		} while (packet.getData()[1] != type);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (int i = 2; i < packet.getLength() - 3; i++) {
			payload.write(packet.getData()[i] == 0x7d ? packet.getData()[++i] ^ 0x7d : packet.getData()[i]);
		}
		return payload.toByteArray();
	}

	/** Waits for a command frame (type 11) with this text. */
	void command(String text) throws IOException {
		while (!new String(frame(11)).equals(text)) { }
	}

	/** Waits for a telemetry frame (type 12) carrying this QNH. */
	void telemetry(float qnh) throws IOException {
		while (ByteBuffer.wrap(frame(12)).order(ByteOrder.LITTLE_ENDIAN).getFloat(16) != qnh) { }
	}

	@Override
	public void close() {
		device.close();
	}
}
