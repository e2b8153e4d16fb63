/*
 * Tests the native attitude tracker and compass in J2Kalman by feeding them body rates, specific
 * force and magnetic readings and checking the returned state. track runs predict, predict, update
 * cycles and returns the tracker state. toBody turns a NED vector into body axes, and compass
 * distorts a field by a soft-iron matrix and hard-iron offset before one compass step. setUp
 * initializes the library before every test.
 */
package com.alravio.coremath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native tracker and compass, driven the way SensorMaster drives them (the App class loads the
 * library). Body frame x forward, y right, z down; the tracker reports -roll and -pitch.
 */
@RunWith(RobolectricTestRunner.class)
public class J2KalmanTest {

	private static final float G = 9.80665F;
	private static final double BANK = Math.toRadians(20);

	@Before
	public void setUp() {
		J2Kalman.initialize();
	}

	// 50 Hz: two predicts and one update, as SensorMaster's tick does
	private static float[] track(int steps, int reset, double p, double q, double r, double[] f, double speed) {
		for (int i = 0; i < steps; i++) {
			// Each predict advances the state 10 ms with rates p, q, r; the two together span the
			// 0.02 s given to the update, which takes the specific force f, the reset flag and the
			// speed, with its other arguments held at zero.
			J2Kalman.CtrackerPredict(0.01F, (float) p, (float) q, (float) r);
			J2Kalman.CtrackerPredict(0.01F, (float) p, (float) q, (float) r);
			J2Kalman.CtrackerUpdate(0.02F, reset, (float) f[0], (float) f[1], (float) f[2], 0, 0F, 0F, 0F, 0F,
					0, (float) speed, 0, 0F);
		}
		return J2Kalman.CtrackerGetState();
	}

	// A NED vector seen in the body frame at roll, pitch, yaw
	private static double[] toBody(double[] n, double roll, double pitch, double yaw) {
		// Rotates by yaw about z, then by pitch, then by roll about x; gravity (0, 0, -G) at 20°
		// roll gives (0, -G sin 20°, -G cos 20°), about (0, -3.35, -9.22).
		double cr = Math.cos(roll), sr = Math.sin(roll), cp = Math.cos(pitch), sp = Math.sin(pitch);
		double cy = Math.cos(yaw), sy = Math.sin(yaw);
		double x = cy * n[0] + sy * n[1], y = -sy * n[0] + cy * n[1];
		double x2 = cp * x - sp * n[2], z2 = sp * x + cp * n[2];
		return new double[]{x2, cr * y + sr * z2, -sr * y + cr * z2};
	}

	@Test
	public void levelAtRestReadsZero() {
		double[] f = {0, 0, -G};
		track(50, 1, 0, 0, 0, f, 0);
		float[] s = track(500, 0, 0, 0, 0, f, 0);
		assertEquals(0, s[0], 1e-3);
		assertEquals(0, s[1], 1e-3);
		assertEquals(0, s[3], 1e-3);
		assertEquals(0, s[4], 1e-3);
	}

	@Test
	public void bankAndPitchFollowGravityWithTheDisplaySigns() {
		// Right wing down 20°, reached from level by the gravity correction alone
		float[] s = track(1000, 0, 0, 0, 0, toBody(new double[]{0, 0, -G}, BANK, 0, 0), 0);
		assertEquals(-BANK, s[0], 0.005);
		// s[3] matches the body y component of the specific force, -G sin 20° ≈ -3.35 m/s².
		assertEquals(-G * Math.sin(BANK), s[3], 0.01);       // the ball drops to the right
		// Nose up 10°: a reset snaps to it in one update
		s = track(1, 1, 0, 0, 0, toBody(new double[]{0, 0, -G}, 0, Math.toRadians(10), 0), 0);
		assertEquals(-Math.toRadians(10), s[1], 0.005);
		assertEquals(0, s[0], 0.005);
	}

	@Test
	public void coordinatedTurnKeepsTheBankWithoutSlip() {
		// Standard rate (3°/s) at 20° bank: V = g tan(bank) / rate
		double rate = Math.toRadians(3), speed = G * Math.tan(BANK) / rate, roll = 0;
		float[] s = track(50, 1, 0, 0, 0, new double[]{0, 0, -G}, speed);
		for (int i = 0; i < 3200; i++) {                       // roll in at 5°/s, then 60 s of turn
			// The first 200 updates of 0.02 s at 5°/s add 20° of roll. The turn rate w is split
			// into body q = w sin(roll) and r = w cos(roll), and the force -G / cos(roll) stays on
			// body z, so s[3] stays zero and s[4] reaches the 3°/s rate.
			double p = i < 200 ? Math.toRadians(5) : 0, w = G * Math.tan(roll) / speed;
			s = track(1, 0, p, w * Math.sin(roll), w * Math.cos(roll), new double[]{0, 0, -G / Math.cos(roll)}, speed);
			roll += p * 0.02;
		}
		assertEquals(-BANK, s[0], 0.005);
		assertEquals(0, s[3], 0.001);
		assertEquals(rate, s[4], 0.0005);
	}

	@Test
	public void compassCalibrationSucceedsAndCorrectsTheHeading() {
		double[] field = {20, 0, 45};                                                   // uT, north and down
		double[][] soft = {{1.15, 0.08, -0.05}, {0.08, 0.85, 0.06}, {-0.05, 0.06, 1.05}};
		double[] hard = {35, -20, 60};
		Random random = new Random(1);
		// Stopped before enough data: "too few data" once, then normal
		J2Kalman.CcompassResetParams();
		J2Kalman.CcompassCalibrateStart();
		assertEquals(0, (int) compass(field, soft, hard, 0, 0, 0, random)[0]);
		J2Kalman.CcompassCalibrateStop();
		assertEquals(-1, (int) compass(field, soft, hard, 0, 0, 0, random)[0]);
		assertEquals(1, (int) compass(field, soft, hard, 0, 0, 0, random)[0]);
		// Turned every way until the fit is good
		J2Kalman.CcompassResetParams();
		J2Kalman.CcompassCalibrateStart();
		float[] out;
		int steps = 0;
		do {
			out = compass(field, soft, hard, (random.nextDouble() * 2 - 1) * Math.PI,
					(random.nextDouble() * 2 - 1) * Math.PI / 2, random.nextDouble() * 2 * Math.PI, random);
		} while (out[0] == 0 && ++steps < 2000);
		assertEquals(3, (int) out[0]);
		assertTrue(out[1] >= 75);
		assertEquals(1, (int) compass(field, soft, hard, 0, 0, 0, random)[0]);
		// The saved parameters, loaded again, give the heading at tilted attitudes
		float[] p = J2Kalman.CcompassGetParams();
		J2Kalman.CcompassInit();
		J2Kalman.CcompassSetParams(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11]);
		for (int k = 0; k < 36; k++) {
			// k % 5 gives rolls of -20..20° and k % 3 pitches of -10..10° in 10° steps while yaw
			// walks 0..350°, e.g. k = 8 gives roll 10°, pitch 10° and yaw 80°; out[4] must lie
			// within 2° of yaw, compared modulo 360.
			out = compass(field, soft, hard, Math.toRadians(k % 5 * 10 - 20), Math.toRadians(k % 3 * 10 - 10),
					Math.toRadians(k * 10), null);
			assertEquals(0, Math.IEEEremainder(out[4] - k * 10, 360), 2);
		}
	}

	// One compass step with the distorted field (plus 0.3 uT noise when random is given) and gravity
	private static float[] compass(double[] field, double[][] soft, double[] hard, double roll, double pitch,
								   double yaw, Random random) {
		double[] b = toBody(field, roll, pitch, yaw), g = toBody(new double[]{0, 0, -G}, roll, pitch, yaw);
		float[] m = new float[3];
		for (int i = 0; i < 3; i++) {
			m[i] = (float) (soft[i][0] * b[0] + soft[i][1] * b[1] + soft[i][2] * b[2] + hard[i]
					+ (random == null ? 0 : 0.3 * random.nextGaussian()));
		}
		return J2Kalman.CcompassStep(m[0], m[1], m[2], (float) g[0], (float) g[1], (float) g[2], 1);
	}
}
