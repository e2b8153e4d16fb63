/*
 * Runs UsbPacketThread against a TCP client on localhost:8081 that plays the USB bridge. The
 * client sends one escaped version frame and pumps the main looper until the handler has a
 * message. It then checks that the thread closes a connection the client half-closes, and logs one
 * read Exception for a connection that is reset. Messages are copied with Message.obtain because
 * the looper recycles the originals after dispatch.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UsbPacketThreadTest {

	/** A version frame from the USB bridge reaches the handler as a type-51 message with its payload; a bridge that closes or resets its connection is closed. */
	@Test
	public void versionFrameReachesHandler() throws Exception {
		List<Message> received = new ArrayList<>();
		UsbPacketThread link = new UsbPacketThread(new Handler(Looper.getMainLooper(), m -> received.add(Message.obtain(m))));
		link.start();
		try (Socket bridge = connect()) {
			byte[] frame = new byte[37];
			frame[0] = 0x7e;
			frame[1] = 51;
			frame[2] = 'S';
			frame[3] = 1;
			frame[4] = 2;
			frame[5] = 0x7d; // escaped 3: "7d 7e" is 0x03 after XOR 0x7d
			frame[6] = 0x7e;
			OutputStream out = bridge.getOutputStream();
			// Sent bytes: the frame's first five bytes, then payload byte 0x7e escaped as 7d 03
			// (0x7e ^ 0x7d), zeros, and the closing flag at 38.
			byte[] escaped = new byte[39];
			System.arraycopy(frame, 0, escaped, 0, 5);
			escaped[5] = 0x7d;
			escaped[6] = 0x7e ^ 0x7d;
			escaped[38] = 0x7e;
			out.write(escaped);
			out.flush();
			// Polls up to 200 times for 10 ms, idling the main looper each time so the posted
			// message reaches the handler.
			for (int i = 0; i < 200 && received.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// the bridge closes its side: the link closes its own
			bridge.shutdownOutput();
			bridge.setSoTimeout(2000);
			assertEquals(-1, bridge.getInputStream().read());
			// a bridge that resets its connection: the link closes it, and reads it no more
			Socket reset = connect();
			// Lingering with timeout 0 makes close send a TCP reset instead of a normal close, so
			// the thread's read fails with an exception.
			reset.setSoLinger(true, 0);
			reset.close();
			Thread.sleep(2500);
			// Exactly one "read Exception" entry under tag run, from the reset connection; the
			// half-closed connection ended without one.
			assertEquals(1, ShadowLog.getLogsForTag("run").stream().filter(log -> log.msg.endsWith("read Exception")).count());
		} finally {
			link.stop();
		}
		assertEquals(1, received.size());
		assertEquals(51, received.get(0).what);
		UsbPacketThread.SensorMessage message = (UsbPacketThread.SensorMessage) received.get(0).obj;
		assertEquals('S', message.payload[0]);
		assertEquals(0x7e, message.payload[3]);
		assertEquals(4, message.values.length);
	}

	private static Socket connect() throws Exception {
		// Retries every 20 ms until the thread's server socket accepts; after 102 failed tries the
		// last IOException is thrown.
		for (int i = 0; ; i++) {
			try {
				return new Socket("localhost", 8081);
			} catch (java.io.IOException e) {
				if (i > 100) throw e;
				Thread.sleep(20);
			}
		}
	}
}
