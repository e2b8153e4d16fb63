package aeolus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A plain stand-in for the Aeolus sensor box, for runs and tests on this machine. It is not the device's firmware:
 * it flies a given steady coordinated turn (position, altitude, airspeed, bank; bank 0 flies straight) and, ten times
 * a second, sends what its sensors would read in the frames the app decodes (pressure and airspeed 61, gyros 62,
 * accels 63, magnetometer 64, temperature 65, attitude 71, compass 72, AoA 83; each second version 51, fix 66, ADS-B
 * heartbeat 0x00, uplink 0x07 and a traffic report 0x14 for each target it is given) to the app's Wi-Fi port
 * (UDP 127.0.0.1:4000) and, as a client, to the app's USB bridge (TCP 127.0.0.1:8081). It prints and keeps the
 * command (0x0b) and telemetry (0x0c) frames it gets on UDP 5002 and over the bridge, answers each command with a
 * text frame 82, and serves FTP on port 21 (user "pi", the password the app sends) with a writable aeolus/uploads/
 * in a temporary home.
 */
public class AeolusDevice {

	static final int APP_PORT = 4000, BRIDGE_PORT = 8081, COMMAND_PORT = 5002, FTP_PORT = 21;
	static final String PASSWORD = "FTP_PASSWORD_PLACEHOLDER"; // what AeolusUploadTask and FtpKeepAliveTask send
	static final double G = 9.80665, EARTH = 6371000, NM = 1852;

	/** Set by the user of the device: model letter, firmware (major*10000+minor*100+patch), links and sending. */
	public volatile int model = 'S', firmware = 10002;
	public volatile boolean wifi = true, usb = true, sending = true, ftpLogin = true;
	/** What it got: "udp: a c compass", "usb: a pause"; each QNH (hPa) of a telemetry frame; FTP commands but NOOP. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	public final List<Float> qnh = Collections.synchronizedList(new ArrayList<>());
	public final List<String> ftp = Collections.synchronizedList(new ArrayList<>());
	public final AtomicInteger noops = new AtomicInteger();
	public final File home;

	private final double lat0, lon0, altitude, speed, bank, omega;
	private double t, heading, north, east;
	private final List<Target> traffic = new ArrayList<>();
	private volatile boolean running;
	private DatagramSocket udp, listener;
	private Socket bridge;
	private FtpServer server;
	private final List<Thread> threads = new CopyOnWriteArrayList<>();

	/** A steady coordinated turn at this position (degrees), altitude (m), airspeed (m/s) and bank (degrees, + right). */
	public AeolusDevice(double lat, double lon, double altitude, double speed, double bank) throws Exception {
		lat0 = lat;
		lon0 = lon;
		this.altitude = altitude;
		this.speed = speed;
		this.bank = Math.toRadians(bank);
		omega = G * Math.tan(this.bank) / speed;
		home = Files.createTempDirectory("aeolus").toFile();
		new File(home, "aeolus/uploads").mkdirs();
	}

	/** A target at north/east nm from the start position and altitude (ft), flying a track (degrees) at speed (kt). */
	public void traffic(int address, String callsign, double northNm, double eastNm, double altitudeFt, double track, double knots) {
		traffic.add(new Target(address, callsign, northNm * NM, eastNm * NM, altitudeFt, track, knots));
	}

	private record Target(int address, String callsign, double north, double east, double altitudeFt, double track, double knots) { }

	public void start() throws Exception {
		running = true;
		udp = new DatagramSocket();
		listener = new DatagramSocket(COMMAND_PORT);
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory port = new ListenerFactory();
		port.setPort(FTP_PORT);
		factory.addListener("default", port.createListener());
		BaseUser user = new BaseUser();
		user.setName("pi");
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		factory.setUserManager(users);
		factory.setFtplets(new HashMap<>(Map.of("log", new DefaultFtplet() {
			@Override public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
				if (request.getCommand().equals("NOOP")) {
					noops.incrementAndGet();
				} else {
					log("ftp: " + request.getRequestLine(), ftp, request.getRequestLine());
				}
				if (request.getCommand().equals("PASS") && !ftpLogin) {
					session.write(new DefaultFtpReply(530, "Login refused"));
					return FtpletResult.SKIP;
				}
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		thread("Aeolus flight", this::fly);
		thread("Aeolus UDP 5002", () -> {
			byte[] buffer = new byte[1500];
			Deframer deframer = new Deframer("udp");
			while (running) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				listener.receive(packet);
				deframer.accept(buffer, packet.getLength());
			}
		});
	}

	/** The FTP control connections open now. */
	public int ftpConnections() {
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	public void stop() throws Exception {
		running = false;
		listener.close();
		udp.close();
		closeBridge();
		server.stop();
		for (Thread thread : threads) {
			thread.join(2000);
		}
	}

	public static void main(String[] args) throws Exception {
		AeolusDevice device = new AeolusDevice(47.26, 11.35, 1500, 51.4, 20); // 100 kt, 20 degrees right, 4900 ft
		device.traffic(0xA1B2C3, "D-EFGH", 2, 1, 5400, 90, 110);
		device.traffic(0x3C4D5E, "N123AB", -6, 0, 9000, 0, 140);
		device.start();
		System.out.println("Aeolus stand-in flying; FTP home " + device.home + "; Ctrl-C stops it");
		Thread.currentThread().join();
	}

	private interface Loop { void run() throws Exception; }

	private void thread(String name, Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				if (running) System.out.println("Aeolus stand-in: " + name + " ended: " + e); // e.g. the app closed the bridge
			}
		}, name);
		threads.add(thread);
		thread.start();
	}

	private void fly() throws Exception {
		for (int step = 0; running; step++) {
			double dt = 0.1;
			t += dt;
			heading += omega * dt;
			north += speed * Math.cos(heading) * dt;
			east += speed * Math.sin(heading) * dt;
			if (sending) {
				byte[] frames = frames(step % 10 == 0);
				if (wifi) send("udp", frames);
				if (usb) send("usb", frames);
			}
			Thread.sleep(100);
		}
	}

	/** One step's frames: the sensors each time, the once-a-second ones when second is set. */
	private byte[] frames(boolean second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		double lat = lat0 + Math.toDegrees(north / EARTH), lon = lon0 + Math.toDegrees(east / (EARTH * Math.cos(Math.toRadians(lat0))));
		double track = (Math.toDegrees(heading) % 360 + 360) % 360;
		double kelvin = 288.15 - 0.0065 * altitude, pressure = 1013.25 * Math.pow(kelvin / 288.15, 5.25588);
		double density = pressure * 100 / (287.05 * kelvin), c = t * 1000;
		// body axes x forward, y right, z down: the turn rate seen in a bank, the lift of 1/cos(bank) g
		double q = omega * Math.sin(bank), r = omega * Math.cos(bank), n = 1 / Math.cos(bank);
		// the earth's field (20 uT north, 44 uT down) turned by heading, then bank
		double mx = 20 * Math.cos(heading), my = -20 * Math.sin(heading), mz = 44;
		if (second) {
			out.writeBytes(frame(51, new byte[] {(byte) model, (byte) (firmware / 10000), (byte) (firmware / 100 % 100), (byte) (firmware % 100)}, c, 0, 0, 0, 0));
			out.writeBytes(frame(66, new byte[] {0, 9, 1}, c, (float) lat, (float) lon, (float) altitude, (float) speed, (float) track));
			out.writeBytes(frame(0x00, new byte[] {(byte) 0x81, 0, 0, 0, 0, 0}));
			out.writeBytes(frame(0x07, new byte[] {0, 0, 0, 0, 0, 0, 0, 0}));
			for (Target target : traffic) {
				out.writeBytes(frame(0x14, report(target)));
			}
		}
		out.writeBytes(frame(61, new byte[0], c, (float) pressure, (float) (density * speed * speed / 200), (float) speed, 0));
		out.writeBytes(frame(62, new byte[0], c, 0, (float) q, (float) r, 0));
		out.writeBytes(frame(63, new byte[0], c, 0, 0, (float) (-G * n), 0, 0, 0));
		out.writeBytes(frame(64, new byte[0], c, (float) mx, (float) (Math.cos(bank) * my + Math.sin(bank) * mz), (float) (-Math.sin(bank) * my + Math.cos(bank) * mz), 0));
		out.writeBytes(frame(65, new byte[0], c, (float) (kelvin - 273.15), 0, 0, 0));
		out.writeBytes(frame(71, new byte[0], c, (float) -bank, 0, (float) Math.atan2(Math.sin(heading), Math.cos(heading)), 0, (float) omega));
		out.writeBytes(frame(72, new byte[] {0, 1, 0, 100, 0}, c, 0, (float) track, 0, 0));
		// angle of attack: 4 degrees at 1 g and 50 m/s, growing with load and falling with the square of speed
		out.writeBytes(frame(83, new byte[0], c, (float) (4 * n * 2500 / (speed * speed)), 0, 0, 0, 0, 0, 0, 15));
		return out.toByteArray();
	}

	/** A GDL 90 traffic report of this target, where it is now. */
	private byte[] report(Target target) {
		double track = Math.toRadians(target.track), meters = target.knots * NM / 3600 * t;
		double lat = lat0 + Math.toDegrees((target.north + meters * Math.cos(track)) / EARTH);
		double lon = lon0 + Math.toDegrees((target.east + meters * Math.sin(track)) / (EARTH * Math.cos(Math.toRadians(lat0))));
		int address = target.address, latitude = (int) Math.round(lat / 180 * (1 << 23)), longitude = (int) Math.round(lon / 180 * (1 << 23));
		int alt = (int) Math.round((target.altitudeFt + 1000) / 25), knots = (int) Math.round(target.knots);
		byte[] p = new byte[27];
		p[1] = (byte) (address >> 16);
		p[2] = (byte) (address >> 8);
		p[3] = (byte) address;
		p[4] = (byte) (latitude >> 16);
		p[5] = (byte) (latitude >> 8);
		p[6] = (byte) latitude;
		p[7] = (byte) (longitude >> 16);
		p[8] = (byte) (longitude >> 8);
		p[9] = (byte) longitude;
		p[10] = (byte) (alt >> 4);
		p[11] = (byte) (alt << 4 | 0x9); // airborne, true track
		p[12] = (byte) 0x88;
		p[13] = (byte) (knots >> 4);
		p[14] = (byte) (knots << 4); // level: vertical rate 0
		p[16] = (byte) Math.round(target.track * 256 / 360);
		p[17] = 1; // light aircraft
		System.arraycopy(String.format("%-8.8s", target.callsign).getBytes(), 0, p, 18, 8);
		return p;
	}

	/** A sensor frame: type, the bytes b (8, zero-filled), time c (ms), then the floats d, little-endian. */
	static byte[] frame(int type, byte[] b, double c, double... d) {
		ByteBuffer payload = ByteBuffer.allocate(16 + 4 * d.length).order(ByteOrder.LITTLE_ENDIAN);
		payload.put(b).position(8);
		payload.putDouble(c);
		for (double value : d) payload.putFloat((float) value);
		return frame(type, payload.array());
	}

	/** 7e, type, the payload with 7e and 7d escaped as 7d (byte^7d), two checksum bytes (0), 7e. */
	static byte[] frame(int type, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x7e);
		out.write(type);
		for (byte b : payload) {
			if (b == 0x7e || b == 0x7d) {
				out.write(0x7d);
				out.write(b ^ 0x7d);
			} else {
				out.write(b);
			}
		}
		out.writeBytes(new byte[] {0, 0, 0x7e});
		return out.toByteArray();
	}

	private synchronized void send(String link, byte[] bytes) {
		try {
			if (link.equals("udp")) {
				udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), APP_PORT));
				return;
			}
			if (bridge == null) {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), BRIDGE_PORT), 200);
				bridge = socket;
				InputStream in = socket.getInputStream();
				thread("Aeolus bridge", () -> {
					byte[] buffer = new byte[1500];
					Deframer deframer = new Deframer("usb");
					for (int length; (length = in.read(buffer)) > 0; ) {
						deframer.accept(buffer, length);
					}
				});
			}
			bridge.getOutputStream().write(bytes);
		} catch (Exception e) {
			closeBridge(); // the app is not there (yet): try again on the next step
		}
	}

	private synchronized void closeBridge() {
		try {
			if (bridge != null) bridge.close();
		} catch (Exception e) {
			// closed already
		}
		bridge = null;
	}

	private <T> void log(String line, List<T> list, T entry) {
		System.out.println("Aeolus stand-in got " + line);
		list.add(entry);
	}

	/** Splits one link's bytes into frames at 7e, undoing the 7d escapes, and handles each whole one. */
	private class Deframer {
		final String link;
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escaped;

		Deframer(String link) {
			this.link = link;
		}

		void accept(byte[] data, int length) {
			for (int i = 0; i < length; i++) {
				int b = data[i] & 0xff;
				if (b == 0x7e) {
					if (frame.size() >= 3) handle(frame.toByteArray());
					frame.reset();
				} else if (b == 0x7d) {
					escaped = true;
				} else {
					frame.write(escaped ? b ^ 0x7d : b);
					escaped = false;
				}
			}
		}

		void handle(byte[] f) {
			if (f[0] == 0x0b) {
				String command = new String(f, 1, f.length - 3);
				log(link + " command " + command, commands, link + ": " + command);
				send(link, frame(82, (command + " ok").getBytes()));
			} else if (f[0] == 0x0c && f.length >= 39) {
				ByteBuffer p = ByteBuffer.wrap(f, 1, f.length - 3).slice().order(ByteOrder.LITTLE_ENDIAN);
				log(String.format("%s telemetry %d-%02d-%02d %02d:%02d:%02d QNH %.2f hPa", link, p.get(0) + 1900, p.get(1) + 1,
						p.get(2), p.get(3), p.get(4), p.get(5), p.getFloat(16)), qnh, p.getFloat(16));
			}
		}
	}
}
