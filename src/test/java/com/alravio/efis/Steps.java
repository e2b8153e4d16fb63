package com.alravio.efis;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user's steps through the panels, menu and dialogs, and the Aeolus device: its frames to the app, its UDP port 5002 hearing the app. */
class Steps implements AutoCloseable {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the app in view mode 0, whose HSI panel has the MENU button. */
	static ActivityMain start(AppHost host) {
		// commit writes synchronously, so the view mode is stored before startMain reads it.
		prefs().edit().putInt("pref_show_view2_what", 0).commit();
		return host.startMain();
	}

	/** Taps the HSI panel's MENU button. */
	static ActivityMainMenu menu(AppHost host) {
		tap(MainFragment.rightPanel, HsiDrawThread.menuRect);
		return host.waitFor(ActivityMainMenu.class, 2000);
	}

	/** Taps the middle of this rectangle of the view. */
	static void tap(View view, Rect target) {
		int x = target.centerX(), y = target.centerY();
		// Both events share the down time t, and the up event is stamped t + 50 ms, so the view
		// sees a 50 ms tap at one point.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Types into a field and presses the keyboard's Done. */
	static void type(TextView field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE...) of the dialog on screen. */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Opens the Service screen from Misc, types the command and presses OK; returns the Service screen. */
	static ActivityService serviceCommand(AppHost host, ActivityMisc misc, String command) {
		misc.findViewById(R.id.b_menu_service).performClick();
		ActivityService service = host.waitFor(ActivityService.class, 1000);
		service.commandInput.setText(command);
		service.okButton.performClick();
		return service;
	}

	/** As the device: sends its version frame (type 51: this model, firmware 1.0.0) to the app's Wi-Fi port. */
	static void version(int model) throws IOException {
		// Flags 0x7e at 0 and 36, type 51 at 1, model at 2 and firmware major 1 at 3; minor, patch
		// and all other bytes stay zero.
		byte[] frame = new byte[37];
		frame[0] = frame[36] = 0x7e;
		frame[1] = 51;
		frame[2] = (byte) model;
		frame[3] = 1;
		try (DatagramSocket link = new DatagramSocket()) {
			link.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), AeolusLink.PORT));
		}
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
		// Skips frames of other types. Datagrams longer than 200 bytes are cut to 200, and each
		// receive throws SocketTimeoutException after 5 s without data.
		do {
			device.receive(packet);
		} while (packet.getData()[1] != type);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Starts after the flag and type and stops before the last three bytes, the two checksum
		// bytes and the closing flag. A 0x7d is dropped and the byte after it is XORed with 0x7d,
		// so 7d 03 gives 7e.
		for (int i = 2; i < packet.getLength() - 3; i++) {
			payload.write(packet.getData()[i] == 0x7d ? packet.getData()[++i] ^ 0x7d : packet.getData()[i]);
		}
		return payload.toByteArray();
	}

	/** Waits for a command frame (type 11) with this text. */
	void command(String text) throws IOException {
		// Compares each type-11 payload, decoded with the platform charset, with text; a frame
		// call that times out ends the wait with an exception.
		while (!new String(frame(11)).equals(text)) { }
	}

	/** Waits for a telemetry frame (type 12) carrying this QNH. */
	void telemetry(float qnh) throws IOException {
		// QNH is the little-endian float at payload offset 16; the floats must match exactly, so
		// callers pass the very float the app sends.
		while (ByteBuffer.wrap(frame(12)).order(ByteOrder.LITTLE_ENDIAN).getFloat(16) != qnh) { }
	}

	@Override
	public void close() {
		device.close();
	}
}
