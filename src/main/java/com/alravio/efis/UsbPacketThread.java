/*
 * Runs a background TCP server on localhost port 8081 that receives framed sensor and ADS-B data
 * and answers each read with any pending command. start launches a thread running run, which
 * drives a non-blocking selector loop, accepts clients and reads up to 1500 bytes at a time.
 * parsePackets splits each read at 0x7e flags, undoes 0x7d escaping, and either passes a
 * SensorMessage to post or sets ADS-B flags in EfisOptions. The nested CommandBuffer encodes
 * command strings in the same framing and publishes them through the static outgoingBuffer, which
 * run writes to the client after each good read.
 */
package com.alravio.efis;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Iterator;

public class UsbPacketThread implements Runnable {

	/**
	 * One decoded frame: type is the frame's first byte, and timestamp and values are filled only
	 * by the sensor layout branch.
	 */
	public class SensorMessage {
		byte type;
		byte[] payload;
		double timestamp;
		float values[];
	}
	Handler handler;
	private Thread thread;
	/**
	 * Static, so every instance shares one pending command; bufferLock guards both encoding it and
	 * writing it to a client.
	 */
	private static CommandBuffer commandBuffer = new CommandBuffer();
	private static Object bufferLock = new Object();
	private static ByteBuffer outgoingBuffer = null;
	private static Object secondaryLock = new Object();
	private static ByteBuffer secondaryBuffer = null;
	public static boolean dataAvailable = false;
	/**
	 * Holds the latest read; run swaps in the read buffer's own backing array, and receivedLength
	 * marks how many of its bytes are valid.
	 */
	byte[] receiveBuffer = new byte[1500];
	int receivedLength = 0;
	/**
	 * Holds one unescaped frame body without its flags: type, payload and two checksum bytes.
	 */
	private byte[] packetBuffer = new byte[500 + 5];
	private boolean running = true;

	public UsbPacketThread(Handler h) {
		Log.i("AeolusUSBThread", "AeolusUSBThread.constructor");
		thread = null;
		handler = h;
	}

	// message format is
	// 0x7e messageType payload 0x7e
	private int findFlagIndex (int off0) {
		// For the valid bytes 7e 51 7e and off0 = 1, the scan returns 2, the index of the next
		// flag.
		int offset = off0;
		while (offset < receivedLength) {
		    if (receiveBuffer[offset++] == 0x7e) {
		        return offset - 1;
            }
        }

        return -1;
	}

	public static byte[] toByteArray(ByteBuffer buf) {
		byte[] array = null;
		if (buf.isReadOnly() || buf.isDirect()) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
				    buf.limit());
				WritableByteChannel cc = Channels.newChannel(baos);
				cc.write(buf);
				array = baos.toByteArray();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// When the backing array is exactly limit long it is returned itself, not a copy, and
			// position is ignored; run's unflipped 1500-byte buffer always takes this path.
			if (buf.array().length == buf.limit()) {
				array = buf.array();
			} else {
				array = Arrays.copyOfRange(buf.array(), buf.arrayOffset(),
				    buf.arrayOffset() + buf.limit());
			}
		}
		return array;
	}

	void parsePackets() {
		// packetStart begins at -1 so the first search starts at index 0; afterwards it holds the
		// flag that closed the last frame, which also opens the next.
		int packetStart = -1;
		int packetEnd = 0;
		int packetBufferSize = 0;

        // Bytes before the first flag or after the last one are dropped, since parsing starts over
        // on every read.
        while ((packetStart + 1) < receivedLength) {
            int previousFlag = packetStart;
            packetStart++;
            packetEnd = findFlagIndex(packetStart);
            if (packetEnd < 0) {
                Log.d("AeolusUSBThread", previousFlag < 0
                        ? String.format("flag byte not found, pack size=%d", receivedLength)
                        : String.format("Packet end not found. pack start=%d , pack size=%d",
                        previousFlag, receivedLength));
                break;
            }
            // With no earlier flag, or adjacent flags such as 7e 7e, there is no body; the found
            // flag becomes the opening flag of the next pass.
            if ((previousFlag < 0) || ((packetEnd - previousFlag) <= 1)) {
                // no frame enclosed by two flag bytes
                packetStart = packetEnd;
                continue;
            }
            // Escaping only adds bytes, so a frame that passes this check fits packetBuffer once
            // unescaped.
            if ((packetEnd - packetStart) > packetBuffer.length) {
                Log.d("AeolusUSBThread", String.format(
                        "ERROR: frame of %d bytes exceeds packet buffer",
                        packetEnd - packetStart));
                packetStart = packetEnd;
                continue;
            }
            // unescape the frame into packetBuffer
            int offset = 0;
            while (packetStart < packetEnd) {
                // 0x7d marks an escape: the next byte is XORed with 0x7d, so 7d 03 becomes 7e and
                // 7d 00 becomes 7d, undoing encodeFrame.
                if (receiveBuffer[packetStart] == 0x7d) {
                    packetBuffer[offset] = (byte) (receiveBuffer[++packetStart]
                            ^ 0x7d);
                } else {
                    packetBuffer[offset] = receiveBuffer[packetStart];
                }
                packetStart++;
                offset++;
            }
            packetBufferSize = offset;
            if (packetBufferSize < 3) {
                // 3 is the minimum message length: the message type
                // and the two trailing checksum bytes
                Log.d("AeolusUSBThread", String.format(
                        "ERROR: recieved %d bytes", packetBufferSize));
            } else if (packetBuffer[0] == 0x51 || packetBuffer[0] == 0x52) {
                SensorMessage packet = new SensorMessage();
                packet.type = packetBuffer[0];
                // Payload is everything between the type byte and the two checksum bytes; a
                // 10-byte body yields 7 payload bytes.
                packet.payload = new byte[packetBufferSize - 3];
                for (int i = 0; i < (packetBufferSize - 3); i++) {
                    packet.payload[i] = packetBuffer[i + 1];
                }

                post(packet);
            } else if (packetBuffer[0] == 0x00) {
                EfisOptions.adsbHeartbeatReceived = true;
            } else if (packetBuffer[0] == 0x07) {
                EfisOptions.adsbUplinkReceived = true;
            } else if (packetBuffer[0] == 0x14) {
                SensorMessage packet = new SensorMessage();
                packet.type = packetBuffer[0];
                packet.payload = new byte[packetBufferSize - 3];
                for (int i = 0; i < (packetBufferSize - 3); i++) {
                    packet.payload[i] = packetBuffer[i + 1];
                }

                post(packet);
                EfisOptions.adsbTrafficReceived = true;
            } else if (packetBufferSize < 35 && packetBuffer[0] != 0x53) {
                Log.d("AeolusUSBThread", String.format(
                        "ERROR: recieved %d bytes", packetBufferSize));
            } else {
                // The view starts after the type byte; the little-endian order is set before
                // asFloatBuffer and asDoubleBuffer because each takes the order current at its
                // creation.
                ByteBuffer buffer = ByteBuffer.wrap(packetBuffer, 1,
                        packetBufferSize - 3);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                FloatBuffer floatBuffer = buffer.asFloatBuffer();
                DoubleBuffer doubleBuffer = buffer.asDoubleBuffer();
                SensorMessage packet = new SensorMessage();
                packet.type = packetBuffer[0];
                packet.payload = new byte[8];
                packet.payload[0] = packetBuffer[1];
                packet.payload[1] = packetBuffer[2];
                packet.payload[2] = packetBuffer[3];
                packet.payload[3] = packetBuffer[4];
                packet.payload[4] = packetBuffer[5];
                packet.payload[5] = packetBuffer[6];
                packet.payload[6] = packetBuffer[7];
                packet.payload[7] = packetBuffer[8];
                // Double index 1 covers body bytes 9 to 16; body bytes 1 to 8 are copied raw into
                // payload above.
                packet.timestamp = doubleBuffer.get(1);
                // Floats follow the type byte and the 16 header bytes, so float index 4 is body
                // byte 17; a 35-byte body gives (35 - 16 - 3) / 4 = 4 floats, ending before the
                // checksum.
                int values = (packetBufferSize - 16 - 3) / 4;
                packet.values = new float[values ];
                for (int i = 0; i < values; i++) {
                    packet.values[ i ] = floatBuffer.get(i+4);
                }

                post(packet);

            } // end sensor packet

            packetStart = packetEnd;
        }
	}

	/**
	 * Hands one decoded frame to the handler; AeolusLink overrides it to post its own message type.
	 */
	void post(SensorMessage packet) {
		// The frame type becomes the message's what and the SensorMessage its obj; the handler's
		// thread gets it after this call returns.
		handler.obtainMessage(packet.type, 6, -1, packet).sendToTarget();
	}

	public boolean start() {
		Log.i("usbStart", "AeolusUSBThread.start");

		// Each call starts a new thread running run; thread keeps only the latest one, which stop
		// interrupts.
		thread =  new Thread(this, "Aeolus USB Thread");
		thread.start();
		running = true;
		return true;
	}

	public void stop(){
		Log.i("usbStop", "AeolusUSBThread.stop stopping");
		// Both the cleared flag and the interrupt end the run loop, and an interrupt also wakes a
		// thread blocked in select. join waits at most 1 ms, so sockets may still be closing when
		// stop returns.
		running = false;
		boolean retry = true;
		while(retry && thread != null){
			try {
				thread.interrupt();
				thread.join(1);
				retry = false;
				thread = null;
			}
			catch (Exception e)			{
				Log.i("usbStop", "AeolusUSBThread.udpStop Exception");
				retry = true;
			}
		}
		Log.i("usbStop", "AeolusUSBThread.stop out");
	}

	public void sleepBriefly() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


	public void run() {
		Log.i("run","AeolusUSBThread.run");

		InetSocketAddress serverAddress = new InetSocketAddress("localhost", 8081);
		Selector crunchifySelector = null;
		ServerSocketChannel crunchifySocket = null;
		ByteBuffer receiveBuffer = ByteBuffer.allocate(1500);


		// Each setup step runs only if all earlier ones succeeded; a failure clears running, the
		// loop is skipped and run goes straight to closing.
		running = true;
		if(running) {
			try {
				Log.i("run","AeolusUSBThread.run Opening selector");
				crunchifySelector = Selector.open();
				Log.i("run","AeolusUSBThread.run Opening selector done");
			} catch (Exception e) {
				Log.i("run","AeolusUSBThread.run Selector.open Exception (exit run)");
				running = false;
			}
		}

		if(running) {
			try {
				Log.i("run","AeolusUSBThread.run Opening ServerSocketChannel");
				crunchifySocket = ServerSocketChannel.open();
				Log.i("run","AeolusUSBThread.run Opening ServerSocketChannel done");
			}	catch (Exception ex)	{
				Log.i("run","AeolusUSBThread.run ServerSocketChannel.open Exception (exit run)");
				running = false;
			}
		}

		if(running) {

			try {
		 		Log.i("run","AeolusUSBThread.run binding socket");
				crunchifySocket.socket().bind(serverAddress);
				Log.i("run","AeolusUSBThread.run binding socket done");
			}	catch (Exception ex)	{
				Log.i("run","AeolusUSBThread.run bind Exception (exit run)");
				running = false;
			}
		}

		if(running) {
			try {
				Log.i("run","AeolusUSBThread.run configureBlocking");
				crunchifySocket.configureBlocking(false);
				Log.i("run","AeolusUSBThread.run configureBlocking done");
			}	catch (Exception ex)	{
				Log.i("run","AeolusUSBThread.run Exception (exit run)");
				running = false;
			}
		}

		if(running) {
			try {
				// Register accept mode to selector ..
				Log.i("run","AeolusUSBThread.run registering socket with selector");
				crunchifySocket.register(crunchifySelector, crunchifySocket.validOps(), null);
				Log.i("run","AeolusUSBThread.run registering socket with selector done");
			}	catch (Exception ex)	{
				Log.i("run","AeolusUSBThread.run Exception (exit run)");
				running = false;
			}


 		}


		int i = 0;

		Log.i("run","AeolusUSBThread.run entering while");

		// The loop ends once running is false or the executing thread's interrupt flag is set.
		while (true && !(thread.currentThread().isInterrupted()) && running) {
			i++;
			Log.i("run",String.format("AeolusUSBThread.run (while iw=%d)",i));
		    try {
		        // 1. Get selector keys with data
		        crunchifySelector.select();
		    }catch (Exception ex){
				Log.i("run","AeolusUSBThread.run Exception");
				sleepBriefly();
				continue;
		    }
			Log.i("run",String.format("AeolusUSBThread.run (while iw=%d) after select",i));
			Iterator<SelectionKey> iterate = crunchifySelector.selectedKeys().iterator();

			int ic = 0;
		    while (iterate.hasNext()) {
				ic++;
				SelectionKey currentKey = iterate.next();
		        // Selected keys must be removed by hand, or the next select would report them
		        // again.
		        iterate.remove();

        		if(currentKey.isValid()==false){
					Log.i("run",String.format("AeolusUSBThread.run (while iw=%d ic=%d) key not valid",i,ic));
        			continue;
        		}



		        if (currentKey.isAcceptable()) {
		        	// Accept the new client connection
					Log.i("run",String.format("AeolusUSBThread.run (while iw=%d ic=%d) key acceptable",i,ic));

					String failure = "AeolusUSBThread.run crunchifySocket.accept Exception";
					try {
						dataAvailable = false;
						SocketChannel crunchifyClient = crunchifySocket.accept();
						failure = "AeolusUSBThread.run crunchifyClient.configureBlocking Exception";
						crunchifyClient.configureBlocking(false);

						// Add the new connection to the selector
						failure = "AeolusUSBThread.run crunchifyClient.register Exception";
						crunchifyClient.register(crunchifySelector, SelectionKey.OP_READ);
					}catch (Exception ex){
						Log.i("run",failure);
						sleepBriefly();
					}
				} else if (currentKey.isReadable()) {
		        	// Read the data from client ...
					Log.i("run",String.format("AeolusUSBThread.run (while iw=%d ic=%d) key isReadable",i,ic));
					SocketChannel crunchifyClient = (SocketChannel) currentKey.channel();
					try {
						// clear resets position and limit but not the contents; parsePackets reads
						// only below receivedLength, so older bytes past it are ignored.
						receiveBuffer.clear();
						receivedLength = crunchifyClient.read(receiveBuffer);
						if (receivedLength < 0) {
							// the client closed its connection: closing ours cancels its key
							crunchifyClient.close();
							continue;
						}

						this.receiveBuffer = toByteArray(receiveBuffer);

						// Five bytes is the smallest frame: two flags, the type and two checksum
						// bytes.
						if (receivedLength < 5 || receivedLength > 1500) {
							Log.i("run", String.format("AeolusUSBThread.run (while iw=%d ic=%d) DeviceAeolus.readdata ERROR: mBufferSize =%d", i, ic, receivedLength));
						}else {
							dataAvailable = true;
							parsePackets();
						}
					}catch (Exception ex){
						Log.i("run","AeolusUSBThread.run crunchifyClient.read Exception");
						try { crunchifyClient.close(); } catch (IOException e) { }
						sleepBriefly();
						// A failed read closes this client and skips sending it pending commands.
						continue;
					}

					try{
						// Also send any pending commands to the client
						if (outgoingBuffer != null) {
							synchronized(bufferLock) {
								// write advances the shared buffer's position and nothing resets
								// it, so once the frame is fully sent later reads write nothing
								// until sendCommand wraps a new one.
								crunchifyClient.write(outgoingBuffer);
							}
						}
						if (secondaryBuffer != null) {
							synchronized(secondaryLock) {
								crunchifyClient.write(secondaryBuffer);
							}
						}
					}catch (Exception ex){
						Log.i("run","AeolusUSBThread.run crunchifyClient.write Exception");
						sleepBriefly();
					}
    			} else {
					Log.i("run",String.format("AeolusUSBThread.run (while iw=%d ic=%d) key neither acceptable nor readable",i,ic));
				}
		    }
		}

		// Closing the server channel and the selector frees the port for a later start.
		running = false;
		try {
			Log.i("run","AeolusUSBThread.run crunchifySocket.close");
			crunchifySocket.close();
			Log.i("run","AeolusUSBThread.run crunchifySocket.close done");
		} catch (Exception ex) {
			Log.i("run","AeolusUSBThread.run crunchifySocket.close Exception");
		}
		try {
			Log.i("run","AeolusUSBThread.run selector.close");
			crunchifySelector.close();
			Log.i("run","AeolusUSBThread.run selector.close done");
		} catch (Exception ex) {
			Log.i("run","AeolusUSBThread.run selector.close Exception");
		}

		Log.i("run","AeolusUSBThread.run out");

	}
	static class CommandBuffer {

		private ByteBuffer byteBuffer;
		private FloatBuffer floatView;
		public byte[] frameBytes = new byte[100];
		public int frameLength = 0;

		public CommandBuffer() {
			this.byteBuffer = ByteBuffer.allocate(110);
			this.floatView = byteBuffer.asFloatBuffer();
		}

		/**
		 * Frames are a flag, the type, the escaped payload, two zero checksum bytes and a closing
		 * flag, so payload 41 7e with type 0x0b becomes 7e 0b 41 7d 03 00 00 7e, 8 bytes. The
		 * total, 5 plus the payload length plus the number of escaped bytes, must fit in 100.
		 */
		int encodeFrame(byte messageType, byte[] bytes, int data_length) {
			int offset = 0;
			frameBytes[offset++] = 0x7e;
			frameBytes[offset++] = messageType;
			int i = 0;
			while (i < data_length) {
				// escape any bytes that are conflicting with the
				// frame delineation byte
				if (bytes[i] == 0x7e || bytes[i] == 0x7d) {
					frameBytes[offset++] = 0x7d;
					frameBytes[offset++] = (byte) (bytes[i++] ^ 0x7d);
				} else {
					frameBytes[offset++] = bytes[i++];
				}
			}
			// last two bytes are the checksum
			frameBytes[offset++] = 0x00;
			frameBytes[offset++] = 0x00;
			frameBytes[offset++] = 0x7e;
			frameLength = offset;
			return frameLength;
		}

		public void sendCommand(String command) {
			Log.d("AeolusUSBClient", "Sending command " + command);
			// Encodes into the static commandBuffer, not this instance. ByteBuffer.wrap shares
			// frameBytes, so the encoding holds the lock that the write to the client holds.
			synchronized(bufferLock) {
				commandBuffer.encodeCommand(command);
				outgoingBuffer = ByteBuffer.wrap(commandBuffer.frameBytes, 0, commandBuffer.frameLength);
			}
		}

		public void encodeCommand(String command) {
			Log.d("AeolusUDPClient", "Sending command " + command);
			byte[] payload = command.getBytes();
			encodeFrame((byte)0x0b, payload, payload.length);
		}
	}

}
