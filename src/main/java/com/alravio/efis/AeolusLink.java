/*
 * Receives UDP datagrams on port 4000 on a background thread and turns each frame found in them
 * into a Handler message. start binds the socket and starts run. run loops on receive, stores each
 * datagram in the inherited receive buffer and length, then calls parsePackets, which calls post
 * for every frame. stop closes the socket, which ends the loop.
 */
package com.alravio.efis;

import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The Wi-Fi link: receives UDP datagrams from the Aeolus device and splits them into frames with
 * UsbPacketThread's parser. Each frame is posted as a new AeolusMessage, what being its type.
 */
public class AeolusLink extends UsbPacketThread {

	/**
	 * 4000 is GDL90's usual UDP port.
	 */
	static final int PORT = 4000;

	/**
	 * The same payload, timestamp and values as a SensorMessage.
	 */
	public static class AeolusMessage {
		public byte[] payload;
		public double timestamp;
		public float[] values;
	}

	private DatagramSocket socket;

	public AeolusLink(Handler h) {
		super(h);
	}

	@Override
	void post(SensorMessage packet) {
		AeolusMessage message = new AeolusMessage();
		message.payload = packet.payload;
		message.timestamp = packet.timestamp;
		message.values = packet.values;
		// The message's what is the frame type and its obj is the AeolusMessage; its arrays are
		// the same objects as the SensorMessage's, not copies.
		handler.obtainMessage(packet.type, message).sendToTarget();
	}

	/**
	 * Returns false when the port cannot be bound; otherwise starts the receive thread.
	 */
	@Override
	public boolean start() {
		Log.i("wifiStart", "AeolusLink.start");
		try {
			// Created unbound so that address reuse can be set before the bind, where it takes
			// effect.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(PORT));
		} catch (SocketException e) {
			Log.i("wifiStart", "AeolusLink.start bind Exception " + e);
			// The socket already exists when setReuseAddress or bind fails, so it is closed before
			// returning.
			if (socket != null) socket.close();
			return false;
		}
		new Thread(this, "Aeolus Wifi Thread").start();
		return true;
	}

	/**
	 * Closing the socket wakes the blocked receive, and the run loop ends.
	 */
	@Override
	public void stop() {
		Log.i("wifiStop", "AeolusLink.stop");
		socket.close();
	}

	@Override
	public void run() {
		Log.i("run", "AeolusLink.run");
		while (!socket.isClosed()) {
			try {
				DatagramPacket datagram = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				socket.receive(datagram);
				receivedLength = datagram.getLength();
				parsePackets();
			} catch (Exception ex) {
				Log.i("run", "AeolusLink.run receive Exception " + ex);
			}
		}
		Log.i("run", "AeolusLink.run out");
	}
}
