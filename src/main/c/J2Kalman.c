/*
 * Native side of com.alravio.coremath.J2Kalman: an attitude/turn tracker (complementary filter on
 * Euler angles) and a tilt-compensated compass with hard/soft-iron calibration.
 *
 * Body frame x forward, y right, z down. Gyro rates in rad/s, specific force in m/s^2 (level and at
 * rest (0, 0, -g)), magnetometer in uT. Angles: roll phi right wing down +, pitch theta nose up +,
 * heading psi clockwise from north. All calls come from the UI thread, so one global state is used.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define PI 3.14159265358979323846
#define ATT_TAU 2.0f        /* s, time constant of the roll/pitch correction toward gravity */
#define HDG_TAU 5.0f        /* s, time constant of the heading correction toward the compass */

#define NBIN 32             /* field directions: 4 equal-area bands x 8 sectors */
#define BINCAP 12           /* samples kept per direction */
#define MAXS (NBIN * BINCAP)
#define MIN_STEP 5.0        /* uT, least distance between kept samples */
#define GOOD_COVERAGE 75    /* % of directions needed for a fit */
#define WEAK_FIELD 15.0     /* uT, weakest acceptable field */
#define MAX_ERR 3           /* degrees, largest fit error accepted */

static jfloatArray newArray(JNIEnv *env, const float *v, int n)
{
	jfloatArray a = (*env)->NewFloatArray(env, n);
	(*env)->SetFloatArrayRegion(env, a, 0, n, v);
	return a;
}

static float wrap(float a)
{
	while (a > (float)PI) a -= (float)(2 * PI);
	while (a <= (float)-PI) a += (float)(2 * PI);
	return a;
}

/* --- TRACKER --- */

static struct {
	float roll, pitch, yaw;     /* rad */
	float w[3];                 /* last gyro rates, rad/s */
	float slip, rate;           /* lateral specific force m/s^2, heading rate rad/s */
} trk;

JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CtrackerInit(JNIEnv *env, jclass cls, jfloat dt)
{
	memset(&trk, 0, sizeof trk);
}

JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CtrackerPredict(JNIEnv *env, jclass cls,
		jfloat dt, jfloat p, jfloat q, jfloat r)
{
	float sr = sinf(trk.roll), cr = cosf(trk.roll), cp = cosf(trk.pitch);
	if (fabsf(cp) < 0.01f) cp = cp < 0 ? -0.01f : 0.01f;      /* pitch +-90: keep the rates finite */
	trk.w[0] = p; trk.w[1] = q; trk.w[2] = r;
	trk.rate = (q * sr + r * cr) / cp;
	trk.roll = wrap(trk.roll + dt * (p + trk.rate * sinf(trk.pitch)));
	trk.pitch += dt * (q * cr - r * sr);
	trk.yaw = wrap(trk.yaw + dt * trk.rate);
}

/* Arguments as SensorMaster passes them: specific force, fix/position (unused), the speed for the
 * turn correction (IAS, else ground speed) and the magnetic heading in degrees. */
JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CtrackerUpdate(JNIEnv *env, jclass cls,
		jfloat dt, jint reset, jfloat fx, jfloat fy, jfloat fz,
		jint fixValid, jfloat lat, jfloat lon, jfloat height, jfloat groundSpeed,
		jint airspeedValid, jfloat speed, jint headingValid, jfloat heading)
{
	/* Take away the turn acceleration w x (V,0,0) = (0, V r, -V q), leaving gravity only */
	float gy = fy - speed * trk.w[2], gz = fz + speed * trk.w[1];
	float k = reset ? 1.0f : dt / ATT_TAU;
	trk.roll = wrap(trk.roll + k * wrap(atan2f(-gy, -gz) - trk.roll));
	trk.pitch += k * (atan2f(fx, sqrtf(gy * gy + gz * gz)) - trk.pitch);
	if (headingValid)
		trk.yaw = wrap(trk.yaw + (reset ? 1.0f : dt / HDG_TAU) * wrap(heading * (float)(PI / 180) - trk.yaw));
	trk.slip = fy;
}

/* [0] -roll rad, [1] -pitch rad (the signs the horizon drawing and SensorMaster's gravity rebuild use),
 * [2] heading rad (-pi, pi], [3] lateral specific force m/s^2 (+ right, ball left), [4] turn rate rad/s (+ right) */
JNIEXPORT jfloatArray JNICALL Java_com_alravio_coremath_J2Kalman_CtrackerGetState(JNIEnv *env, jclass cls)
{
	float s[5] = { -trk.roll, -trk.pitch, trk.yaw, trk.slip, trk.rate };
	return newArray(env, s, 5);
}

/* --- COMPASS --- */

static struct {
	double b[3], M[9];          /* corrected field = M (m - b), M row-major */
	int calib, code;            /* calibrating; status to report once (1 = none) */
	int n, quality, err;        /* kept samples, coverage %, fit error degrees (99 = none) */
	double s[MAXS][3];
} cmp;

static void identity(double *M)
{
	int i;
	for (i = 0; i < 9; i++) M[i] = i % 4 == 0;
}

/* r = a^-1 for a 3x3 row-major matrix; returns det(a) */
static double inv3(const double *a, double *r)
{
	double d;
	int i;
	r[0] = a[4] * a[8] - a[5] * a[7]; r[1] = a[2] * a[7] - a[1] * a[8]; r[2] = a[1] * a[5] - a[2] * a[4];
	r[3] = a[5] * a[6] - a[3] * a[8]; r[4] = a[0] * a[8] - a[2] * a[6]; r[5] = a[2] * a[3] - a[0] * a[5];
	r[6] = a[3] * a[7] - a[4] * a[6]; r[7] = a[1] * a[6] - a[0] * a[7]; r[8] = a[0] * a[4] - a[1] * a[3];
	d = a[0] * r[0] + a[1] * r[3] + a[2] * r[6];
	for (i = 0; i < 9; i++) r[i] /= d;
	return d;
}

static void mul3(const double *M, const double *v, double *r)
{
	int i;
	for (i = 0; i < 3; i++) r[i] = M[3 * i] * v[0] + M[3 * i + 1] * v[1] + M[3 * i + 2] * v[2];
}

static double dist(const double *a, const double *b)
{
	return sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
}

/* Mid-range centre of the first n samples */
static void centre(int n, double *c)
{
	double lo[3], hi[3];
	int i, j;
	for (j = 0; j < 3; j++) lo[j] = hi[j] = cmp.s[0][j];
	for (i = 1; i < n; i++)
		for (j = 0; j < 3; j++) {
			if (cmp.s[i][j] < lo[j]) lo[j] = cmp.s[i][j];
			if (cmp.s[i][j] > hi[j]) hi[j] = cmp.s[i][j];
		}
	for (j = 0; j < 3; j++) c[j] = (lo[j] + hi[j]) / 2;
}

/* Direction bin of m seen from c */
static int bin(const double *m, const double *c)
{
	double d[3] = { m[0] - c[0], m[1] - c[1], m[2] - c[2] };
	double len = dist(m, c) + 1e-9;
	int band = (int)((d[2] / len + 1) * 2), sector = (int)((atan2(d[1], d[0]) + PI) * 4 / PI);
	return (band > 3 ? 3 : band) * 8 + (sector > 7 ? 7 : sector);
}

/* Keeps m if it is away from the kept samples and its direction is not full yet; updates the coverage */
static void collect(const double *m)
{
	double c[3];
	int i, k, cnt[NBIN] = { 0 };
	if (cmp.n == MAXS) return;
	for (i = 0; i < cmp.n; i++) if (dist(m, cmp.s[i]) < MIN_STEP) return;
	memcpy(cmp.s[cmp.n], m, sizeof cmp.s[0]);      /* binned against the centre with m included */
	centre(cmp.n + 1, c);
	for (i = 0; i < cmp.n; i++) cnt[bin(cmp.s[i], c)]++;
	if (cnt[k = bin(m, c)] < BINCAP) { cnt[k]++; cmp.n++; }
	for (cmp.quality = 0, i = 0; i < NBIN; i++) cmp.quality += cnt[i] > 0;
	cmp.quality = cmp.quality * 100 / NBIN;
}

/* Gauss-Jordan solution of the 9x9 system A[.][0..8] x = A[.][9]; 0 if singular */
static int solve(double A[9][10], double *x)
{
	int i, j, k, p;
	for (i = 0; i < 9; i++) {
		for (p = i, j = i + 1; j < 9; j++) if (fabs(A[j][i]) > fabs(A[p][i])) p = j;
		if (fabs(A[p][i]) < 1e-12) return 0;
		for (k = 0; k < 10; k++) { double t = A[i][k]; A[i][k] = A[p][k]; A[p][k] = t; }
		for (j = 0; j < 9; j++)
			if (j != i) { double f = A[j][i] / A[i][i]; for (k = i; k < 10; k++) A[j][k] -= f * A[i][k]; }
	}
	for (i = 0; i < 9; i++) x[i] = A[i][9] / A[i][i];
	return 1;
}

/*
 * Ellipsoid fit of the kept samples, u' Q u + 2 v' u = 1 (u = samples centred and scaled), by linear
 * least squares. Gives the centre b and M = sqrt(Q) scaled to det 1, so |M (m - b)| = field strength.
 * Returns 0 (good) or the failure code -1 (too few directions), -2 (weak), -3 (distorted), -4 (error).
 */
static int fit(double *b, double *M)
{
	double c[3], s0 = 0, A[9][10], p[9], Q[9], Qi[9], bu[3], Y[9], Z[9], Yi[9], Zi[9], u[3], v[3], e = 0, d, r, sc;
	int i, j, k;
	if (cmp.quality < GOOD_COVERAGE) return -1;
	centre(cmp.n, c);
	for (i = 0; i < cmp.n; i++) s0 += dist(cmp.s[i], c) / cmp.n;
	memset(A, 0, sizeof A);
	for (i = 0; i < cmp.n; i++) {
		double x = (cmp.s[i][0] - c[0]) / s0, y = (cmp.s[i][1] - c[1]) / s0, z = (cmp.s[i][2] - c[2]) / s0;
		double row[9] = { x * x, y * y, z * z, 2 * x * y, 2 * x * z, 2 * y * z, 2 * x, 2 * y, 2 * z };
		for (j = 0; j < 9; j++) {
			for (k = 0; k < 9; k++) A[j][k] += row[j] * row[k];
			A[j][9] += row[j];
		}
	}
	if (!solve(A, p)) return -3;
	Q[0] = p[0]; Q[1] = Q[3] = p[3]; Q[2] = Q[6] = p[4];
	Q[4] = p[1]; Q[5] = Q[7] = p[5]; Q[8] = p[2];
	if (inv3(Q, Qi) == 0) return -3;
	mul3(Qi, p + 6, bu);                                         /* centre at -bu = -Qi v */
	sc = 1 + bu[0] * p[6] + bu[1] * p[7] + bu[2] * p[8];         /* (u+bu)' Q (u+bu) = sc */
	for (i = 0; i < 9; i++) Q[i] /= sc * s0 * s0;                /* now (m-b)' Q (m-b) = 1 */
	d = inv3(Q, Qi);
	if (Q[0] <= 0 || Q[0] * Q[4] - Q[1] * Q[3] <= 0 || d <= 0) return -3;
	r = pow(d, -1.0 / 6);
	for (i = 0; i < 3; i++) b[i] = c[i] - s0 * bu[i];
	for (i = 0; i < 9; i++) Y[i] = Q[i] / cbrt(d);
	identity(Z);
	for (k = 0; k < 30; k++) {                                   /* Denman-Beavers: Y -> sqrt(Y) */
		inv3(Y, Yi); inv3(Z, Zi);
		for (i = 0; i < 9; i++) { Y[i] = (Y[i] + Zi[i]) / 2; Z[i] = (Z[i] + Yi[i]) / 2; }
	}
	memcpy(M, Y, sizeof Y);
	for (i = 0; i < cmp.n; i++) {
		for (j = 0; j < 3; j++) v[j] = cmp.s[i][j] - b[j];
		mul3(M, v, u);
		e += pow(sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]) / r - 1, 2);
	}
	e = sqrt(e / cmp.n) * 180 / PI;                              /* relative residual as an angle */
	cmp.err = e < 97 ? (int)(e + 0.5) : 97;
	if (r < WEAK_FIELD) return -2;
	return e > MAX_ERR ? -4 : 0;
}

JNIEXPORT jint JNICALL Java_com_alravio_coremath_J2Kalman_CcompassInit(JNIEnv *env, jclass cls)
{
	memset(&cmp, 0, sizeof cmp);
	identity(cmp.M);
	cmp.code = 1;
	cmp.err = 99;
	return 0;
}

/* Arguments as SensorMaster passes them: raw magnetometer, gravity reference (specific force), mode.
 * Returns [0] status, [1] coverage %, [2] fit error degrees (99 = none), [3] 0, [4] heading degrees. */
JNIEXPORT jfloatArray JNICALL Java_com_alravio_coremath_J2Kalman_CcompassStep(JNIEnv *env, jclass cls,
		jfloat mx, jfloat my, jfloat mz, jfloat gx, jfloat gy, jfloat gz, jint mode)
{
	double m[3] = { mx, my, mz }, v[3], b[3], M[9], h;
	double roll = atan2(-gy, -gz), pitch = atan2(gx, sqrt((double)gy * gy + (double)gz * gz));
	float out[5];
	if (cmp.calib) {
		collect(m);
		if (fit(b, M) == 0) {
			memcpy(cmp.b, b, sizeof b);
			memcpy(cmp.M, M, sizeof M);
			cmp.calib = 0;
			cmp.code = 3;
		}
	}
	v[0] = mx - cmp.b[0]; v[1] = my - cmp.b[1]; v[2] = mz - cmp.b[2];
	mul3(cmp.M, v, m);
	/* De-rotate into the horizontal plane: x' = north-ish, y' = right */
	h = atan2(-(m[1] * cos(roll) - m[2] * sin(roll)),
			m[0] * cos(pitch) + (m[1] * sin(roll) + m[2] * cos(roll)) * sin(pitch)) * 180 / PI;
	out[0] = cmp.calib ? 0 : cmp.code;
	out[1] = cmp.quality;
	out[2] = cmp.err;
	out[3] = 0;
	out[4] = h < 0 ? h + 360 : h;
	if (!cmp.calib) cmp.code = 1;
	return newArray(env, out, 5);
}

JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CcompassCalibrateStart(JNIEnv *env, jclass cls)
{
	cmp.calib = 1;
	cmp.n = cmp.quality = 0;
	cmp.err = 99;
}

/* Stopped by the user before a good fit: report why, once */
JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CcompassCalibrateStop(JNIEnv *env, jclass cls)
{
	double b[3], M[9];
	if (!cmp.calib) return;
	cmp.calib = 0;
	cmp.code = fit(b, M);
}

JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CcompassResetParams(JNIEnv *env, jclass cls)
{
	memset(cmp.b, 0, sizeof cmp.b);
	identity(cmp.M);
	cmp.n = cmp.quality = 0;
}

/* [0..2] hard-iron offset b, [3..11] soft-iron matrix M row-major */
JNIEXPORT jfloatArray JNICALL Java_com_alravio_coremath_J2Kalman_CcompassGetParams(JNIEnv *env, jclass cls)
{
	float p[12];
	int i;
	for (i = 0; i < 3; i++) p[i] = (float)cmp.b[i];
	for (i = 0; i < 9; i++) p[3 + i] = (float)cmp.M[i];
	return newArray(env, p, 12);
}

/* Same order as CcompassGetParams; a zero matrix (never calibrated) means identity */
JNIEXPORT void JNICALL Java_com_alravio_coremath_J2Kalman_CcompassSetParams(JNIEnv *env, jclass cls,
		jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f, jfloat g, jfloat h, jfloat i, jfloat j, jfloat k, jfloat l)
{
	float p[12] = { a, b, c, d, e, f, g, h, i, j, k, l };
	int n, zero = 1;
	for (n = 3; n < 12; n++) zero &= p[n] == 0;
	for (n = 0; n < 3; n++) cmp.b[n] = p[n];
	for (n = 0; n < 9; n++) cmp.M[n] = p[3 + n];
	if (zero) identity(cmp.M);
}
