/*
 * Frames small payloads and sends each frame as one UDP datagram to port 5002 of
 * EfisOptions.aeolusAddress. sendTelemetry and sendCommand build a payload, and encodeFrame writes
 * the framed bytes into the shared frameBuffer and sets frameLength. sendFrame then starts a
 * background task that reads those two fields when it runs, so the frame must be encoded before
 * sendFrame is called.
 */
package com.alravio.efis;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

public class UdpFrameSender {
    private AsyncTask<Void, Void, Void> sendTask;

    /**
     * Holds one encoded frame at a time; each encodeFrame call rewrites it from index 0.
     */
    private byte frameBuffer[] = new byte[100];
    private int frameLength = 0;

    int encodeFrame(byte packetType, byte payload[], int payload_length) {
        // Frame layout: a 0x7e flag, the type byte, the escaped payload, the checksum byte, a 0
        // byte and a closing 0x7e.
        frameBuffer[0] = 0x7e;
        frameBuffer[1] = packetType;
        byte checksum = 0;
        int idx = 2;
        for (int i = 0; i < payload_length; ++i) {
            byte b = payload[i];
            // Escaping keeps the flag byte out of the body: 0x7e is sent as 0x7d 0x03 and 0x7d as
            // 0x7d 0x00.
            if (b == 0x7e || b == 0x7d) {
                frameBuffer[idx++] = (byte)0x7d;
                frameBuffer[idx++] = (byte)(b ^ (byte)0x7d);
            }
            else {
                frameBuffer[idx++] = b;
            }
        }
        frameBuffer[idx++] = checksum;
        frameBuffer[idx++] = 0;
        frameBuffer[idx++] = 0x7e;

        // The length counts both flags. For example, a 3-byte payload with no escapes gives 2 + 3
        // + 3 = 8.
        frameLength = idx;
        return frameLength;
    }

    public void sendFrame() {
        sendTask = new AsyncTask<Void, Void, Void>() {
            // Do the long-running work in here
            protected Void sendPacket(Void... params) {
                DatagramSocket socket = null;
                try {
                    // A new socket is used for each frame and closed in finally even if the send
                    // fails; errors are only printed.
                    socket = new DatagramSocket();
                    DatagramPacket packet = new DatagramPacket(frameBuffer, frameLength, InetAddress.getByName(EfisOptions.aeolusAddress), 5002);
                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (socket != null)
                        socket.close();
                }
                return null;
            }

            @Override protected Void doInBackground(Void... params) {
                return sendPacket(params);
            }

            @Override protected void onPostExecute(Void unused) {
                onSendComplete(unused);
            }

            protected void onSendComplete(Void unused) {
                super.onPostExecute(unused);
            }
        };

        // THREAD_POOL_EXECUTOR lets sends run in parallel instead of waiting on AsyncTask's
        // default serial executor.
        sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The buffer is 110 bytes, of which sendTelemetry sends the first 36.
     */
    private ByteBuffer bf = ByteBuffer.allocate(110);
    private FloatBuffer bf_f = bf.asFloatBuffer();

    public void sendTelemetry(float qnh) {
        // A float view takes the buffer's byte order when it is created, so bf_f is created again
        // after little-endian order is set.
        bf.order(ByteOrder.LITTLE_ENDIAN);
        bf_f = bf.asFloatBuffer();

        Calendar calendar = Calendar.getInstance();

        // Calendar counts months from 0, so January is sent as 0; the year is sent minus 1900.
        bf.put(0,(byte)(calendar.get(Calendar.YEAR)-1900));
        bf.put(1,(byte)calendar.get(Calendar.MONTH));
        bf.put(2,(byte)calendar.get(Calendar.DAY_OF_MONTH));
        bf.put(3,(byte)calendar.get(Calendar.HOUR_OF_DAY));
        bf.put(4,(byte)calendar.get(Calendar.MINUTE));
        bf.put(5,(byte)calendar.get(Calendar.SECOND));
        bf.put(6,(byte)0);
        bf.put(7,(byte)0);
        bf.put(8,(byte)0);
        bf.put(9,(byte)0);
        bf.put(10,(byte)0);
        bf.put(11,(byte)0);
        bf.put(12,(byte)0);
        bf.put(13,(byte)0);
        bf.put(14,(byte)0);
        bf.put(15,(byte)0);
        // Float index 4 covers bytes 16–19, so QNH sits between the zeroed bytes 6–15 and 20–35.
        bf_f.put(4, qnh);
        bf.put(20,(byte)0);
        bf.put(21,(byte)0);
        bf.put(22,(byte)0);
        bf.put(23,(byte)0);
        bf.put(24,(byte)0);
        bf.put(25,(byte)0);
        bf.put(26,(byte)0);
        bf.put(27,(byte)0);
        bf.put(28,(byte)0);
        bf.put(29,(byte)0);
        bf.put(30, (byte)0);
        bf.put(31, (byte)0);
        bf.put(32, (byte)0);
        bf.put(33, (byte)0);
        bf.put(34, (byte)0);
        bf.put(35, (byte)0);

        // Telemetry uses type 12 with a 36-byte payload; commands use type 11.
        encodeFrame((byte)12, bf.array(),36);

        sendFrame();
    }

    public void sendCommand(String command) {
        Log.d("AeolusUDPClient", "Sending command " + command);
        // getBytes uses the platform's default charset.
        byte payload[] = command.getBytes();
        encodeFrame((byte)11,payload,payload.length);

        sendFrame();
    }
}
