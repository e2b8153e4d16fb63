/*
 * Gathers readings from the phone's own sensors and GPS and from two external links (AeolusLink
 * and UsbPacketThread), keeps them in static fields, and turns them into attitude, heading, speed,
 * altitude and traffic values for the rest of the app. Each source has an update method that
 * records the sample's time, count and state and then applies calibration or smoothing. Most of
 * these methods drop internal readings, which arrive with state 1, while the same channel holds
 * calibrated data (state 10) from outside. A 10 ms Timer posts tick to the UI thread; tick times
 * out stale sources, runs the J2Kalman tracker from the latest gyro and gravity vectors, and
 * smooths the GPS outputs. init must run before startTicker and the start methods because they use
 * the stored activity and context, and startGps must run before the NMEA listeners because they
 * use its LocationManager.
 */
package com.alravio.efis;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.WindowManager;

import com.alravio.coremath.J2Kalman;

import java.util.Timer;
import java.util.TimerTask;

/**
 * All members are static, so the class is used without instances and every reader sees the same
 * last values. The public fields can be read and written directly from outside, so any code that
 * writes them takes part in the same state machine as the update methods.
 */
public class SensorMaster {
	// Data provider for all supported hardware and external data
    // All data collected here

	// Data states and sources
	private static final int STATUS_FAILED = -2;
	private static final int STATUS_OFF = -1;
	private static final int STATUS_INIT = 0;
	private static final int STATUS_UNCALIBRATED = 1;
	private static final int STATUS_CALIBRATED = 10;
	/**
	 * The SENSOR_ codes share values with the STATUS_ codes: SENSOR_INACTIVE equals STATUS_INIT
	 * and SENSOR_INTERNAL equals STATUS_UNCALIBRATED. A source that tick times out therefore reads
	 * as having no data, and internal readings count as uncalibrated, so the update guards drop
	 * them while an external source holds STATUS_CALIBRATED.
	 */
	private static final int SENSOR_INACTIVE = 0;
	private static final int SENSOR_INTERNAL = 1;
	private static final int SENSOR_INTEGRATED = 2;

	/**
	 * Used as the resting Z value in the initial accelerometer and gravity vectors, to remove
	 * gravity during accelerometer calibration, and as the gravity magnitude rotated in
	 * updateMagnetometer.
	 */
	private static final float EARTH_GRAVITY = 9.80665F;
	/**
	 * Blend factor for smoothOutputs, which runs once per tick, so ground speed, vertical speed
	 * and track move only a small step toward each new fix value per tick.
	 */
	private static final float SMOOTHING = 0.02F;
	/**
	 * Limit in milliseconds on both tracker intervals in tick. Intervals are divided by 1000
	 * before they reach J2Kalman, so the tracker never receives a step above 0.1 s.
	 */
	private static final double MAX_INTERVAL_SENSOR = 100.0;
	/**
	 * Both turn constants wrap the levelling angles into the range -PI..PI and keep averaged
	 * offsets within half a turn of a new sample.
	 */
	private static final double RADIANS_PER_HALFTURN = Math.PI;
	private static final double RADIANS_PER_FULLTURN = 2 * Math.PI;

	// Fields of the last decoded traffic report
	public static int packetType;             // High nibble of byte 0
	public static int packetSubtype;          // Low nibble of byte 0
	public static int deviceId;               // Bytes 1..3
	public static float trafficLatitude;               // Bytes 4..6, signed and scaled
	public static float trafficLongitude;               // Bytes 7..9, signed and scaled
	/**
	 * Filled by parseTrafficReport from a 12-bit raw count times 25 minus 1000, so raw 0 gives
	 * -1000 and raw 40 gives 0.
	 */
	public static int trafficAltitude;
	public static int trafficMisc;
	public static int trafficNic;
	public static int trafficNacp;
	/**
	 * 12 bits taken from byte 13 and the high nibble of byte 14, so the range is 0..4095.
	 */
	public static int trafficSpeed;
	/**
	 * 12 bits from the low nibble of byte 14 and all of byte 15, multiplied by 64, which gives
	 * 0..262080 as computed here.
	 */
	public static int trafficVerticalRate;
	/**
	 * Byte 16 scaled by 360/256, so 64 gives 90 and 255 gives about 358.6.
	 */
	public static float trafficTrack;               // Angle in degrees
	public static int trafficCategory;
	public static int trafficEmergency;
	public static String trafficCallsign;            // Call sign, bytes 18..25

    /**
     * Keyed by deviceId. handleTrafficReport replaces the entry of a known id and adds a new id
     * only while fewer than 100 entries are held; nothing in this class removes entries.
     */
    public static SparseArray<SensorRecord> sensorRecords = new SparseArray<SensorRecord>();            // map of sensor records

    /**
     * groundTrack holds the smoothed fix bearing, set in updateFix and smoothOutputs. It is
     * the fallback heading while compassState has no data.
     */
    public static float getHeading(){
        // After a timeout compassState becomes SENSOR_INACTIVE, which equals STATUS_INIT, so the
        // smoothed ground track takes over until compass data returns.
        if(compassState!=STATUS_INIT) return compassHeading;
        else return groundTrack;
    }
    //
    public static boolean isPressureValid() { return pressureState!=STATUS_INIT;   }
    /**
     * Valid while updateAirspeed has had data within the timeout.
     */
    public static boolean isAirspeedValid()   { return airspeedState!=STATUS_INIT;       }
    /**
     * Valid only while both updateAirspeed and updateTemperature data are current.
     */
    public static boolean isTrueAirspeedValid()      { return airspeedState!=STATUS_INIT && tempState!=STATUS_INIT;    }
    /**
     * Also needs a positive satellite count. The internal GPS listener passes 1 for every fix,
     * while external fixes carry the count from their payload.
     */
    public static boolean hasFix()          { return fixState!=STATUS_INIT && satelliteCount>0;           }

    /**
     * Does nothing until the first fix arrives. updateFix seeds groundSpeed and groundTrack on
     * that first fix, so the blends start from real values and not from zero.
     */
    public static void smoothOutputs(){
    // Called from tick to smooth out values based on filtered inputs
        if(fixState==STATUS_INIT) return;
        //
        groundSpeed = GeoMath.lerp(fixSpeed, groundSpeed, SMOOTHING);
        verticalSpeed = GeoMath.lerp(fixVerticalSpeed, verticalSpeed, SMOOTHING);
        groundTrack = GeoMath.lerpHeading360(fixBearing, groundTrack, SMOOTHING);
    }
    /**
     * Returns the shared array itself, not a copy, so callers see later traffic updates and any
     * change they make affects the stored records.
     */
    public static SparseArray<SensorRecord> getSensorRecords(){ return sensorRecords; }

    /**
     * Read once in init. The sensor listener picks its axis remapping from this value, so a
     * rotation change after init takes effect only when init runs again.
     */
    public static int screenRotation=0;                 // Screen rotation
	/**
	 * Counts from 1 on the first tick. tick uses remainders of it to run slower jobs; remainder 1
	 * of 100 selects ticks 1, 101, 201 and so on, about once a second at the 10 ms period.
	 */
	public static long tickCount = 0L;                  // Timer counts
	//
	private static Activity activity = null;            // Starting activity
	/**
	 * Both are set by init. startTicker needs activity for runOnUiThread, and the start methods
	 * and version handling need context, so init has to run first.
	 */
	private static Context context = null;              // Starting context
	private static SensorManager sensorManager = null;  // Sensor manager
	private static LocationManager locationManager = null;      // GPS location manager
	private static LocationListener locationListener = null;    // GPS listener
	/**
	 * The two links and their Handlers are created in startAeolus only when null, reused on later
	 * starts, and cleared again when a start fails or stopAeolus runs.
	 */
	private static AeolusLink aeolusLink = null;                // Aeolus instance
	private static Handler aeolusHandler = null;                // Handler for Aeolus AHRS
	private static UsbPacketThread secondaryLink = null;        // Secondary instance
	private static Handler secondaryHandler = null;             // Handler for Secondary AHRS

	/**
	 * Replaced by a new task on each startAeolus and cancelled by stopAeolus.
	 */
	private static FtpKeepAliveTask aeolusPoller = null;        // Background task started with Aeolus
	/**
	 * Created by startTicker and cancelled and cleared by stopTicker. startTicker overwrites this
	 * reference without cancelling a running timer, so stopTicker should run before a second
	 * start.
	 */
	public static Timer ticker = null;                          // The timer that calls 'tick'

	/**
	 * Set once in init from the activity configuration.
	 */
	public static boolean landscape=false;              // Screen orientation

	// Internal sensor data
	// -----------------

	// Gyroscope data
	public static float[] gyroVector = {0, 0, 0};                            // Rotated gyro readings
	public static float[] gyroSample = {0, 0, 0};                          // Current reading from gyros
	public static float[] gyroCorrected = {0, 0, 0};                        // Reading minus gyro offsets
	/**
	 * gyroVector holds the latest offset-corrected and rotated rate from updateGyro. tick copies
	 * it here so the tracker uses one set of values for the whole tick even if new samples arrive.
	 */
	public static float[] gyroEstimate = {0, 0, 0};                        // Copy used by the tracker
	public static long lastGyroTime = 0;                                   // Last sample time
	public static double gyroDt = 0;                                       // Time between samples
    public static double lastGyroTimestamp = 0.0;
	/**
	 * Set by updateGyro to the caller's data state. tick runs the tracker only while this is not
	 * STATUS_INIT, and its timeout sets it back to that value after 5 s without samples.
	 */
	public static int gyroState = STATUS_INIT;                             // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int gyroCount = 0;                                       // Number of samples received

	/**
	 * Also overwritten from payload[2] of each external gyro packet, so the calibration phase can
	 * mirror the external device.
	 */
	public static int gyroCalPhase = 0;                 // 0 = Normal operation, 1 = gyro calibration running, 2 = finished
	/**
	 * Divisor of the running mean in updateGyro. External gyro packets set it to
	 * payload[3]*500/100, so 40 gives 200 on the same scale as the local count.
	 */
	public static int gyroCalSamples = 1;               // Number of samples taken
	/**
	 * Blended with a factor of 0.05 on each accelerometer sample by updateAccelerometer; tick
	 * copies it into gravityEstimate for the tracker.
	 */
	public static float[] gravityVector = {0, 0, -EARTH_GRAVITY};       // Smoothed, rotated accelerometer vector

	// Accelerometer data
	public static float[] accelSample = {0, 0, -EARTH_GRAVITY};          // Current reading from accelerometers
	/**
	 * Holds the raw reading minus the stored offsets. updateMagnetometer uses it as the gravity
	 * reference at low speed, and levelling derives roll and pitch from it.
	 */
	public static float[] accelCorrected = {0, 0, -EARTH_GRAVITY};        // Reading minus accelerometer offsets
	public static float[] gravityEstimate = {0, 0, -EARTH_GRAVITY};       // Copy used by the tracker
	public static long lastAccelTime = 0;                         // Last sample time
	public static double accelDt = 0;                                  // Time between samples
    public static double lastAccelTimestamp = 0.0;                  // Sample timestamp
	public static int accelState = STATUS_INIT;                           // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int accelCount = 0;                             // Number of samples received

	/**
	 * Also written from payload[4] of external accelerometer packets. levellingSamples is then set
	 * from payload[5]*300/100, so 100 gives 300, the local end count.
	 */
	public static int levellingPhase = 0;                 // 0 = Normal operation, 1 = levelling running, 2 = finished
	public static int levellingSamples = 1;                     // Number of samples taken

	// Accelerometer calibration
	public static int accelCalPhase = 0;                 // 0 = Normal operation, 1 = calibration running, 2 = finished, -1 = failed
	/**
	 * Running-mean divisor for accelerometer calibration. External packets set it to
	 * payload[3]*500/100, so 100 gives 500.
	 */
	public static int accelCalSamples = 1;               // Number of samples taken

	// Magnetometer data
	public static float[] magnetSample = {0, 0, 0};               // Reading from magnetometers
	public static long lastMagnetTime = 0;                        // Last sample time
	public static double magnetDt = 0;                                 // Time between last two samples
	public static double lastMagnetTimestamp = 0;                       // Last sample timestamp
	public static int magnetState = STATUS_INIT;                             // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int magnetCount = 0;                                // Number of samples received

	// Location fix data
	public static float fixLatitude = 0;                          // Latitude
	public static float fixLongitude = 0;                           // Longitude
	public static float fixAltitude = 0;                            // Height
	public static float fixSpeed = 0;                       // Speed, zero when below 4
	public static float fixVerticalSpeed = 0;                      // Vertical speed from height changes

	public static long lastFixTime = 0;                    // Last sample time
	public static double fixDt = 0;                             // Last interval
	/**
	 * Exponential average with weight 0.05 on the newest interval: an average of 1000 ms and a new
	 * interval of 1200 ms give 1010 ms.
	 */
	public static double fixDtAverage = 0;                      // Averaged interval
	public static double lastFixTimestamp = 0;                    // Last Timestamp
	public static int fixState = STATUS_INIT;                              // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	/**
	 * Both satelliteCount and fixQuality are overwritten by every fix that updateFix accepts.
	 */
	public static int satelliteCount = 0;                       // Satellite count
	public static int fixQuality = 0;                           // Fix quality
	public static int fixCount = 0;                             // Fix count

	// Processed location data
	public static float fixBearing = 0F;                    // Bearing from last sample
	public static float groundSpeed = 0F;                       // Smoothed speed
	public static float verticalSpeed = 0F;                     // Smoothed vertical speed
	public static float groundTrack = 0F;                     // Smoothed bearing

    // Air pressure sensor readings
    public static float pressureFiltered = 0F;
	public static long lastPressureSensorTime = 0;                 // Last sample time
    public static double pressureSensorDt = 0;
	public static double lastPressureSensorStamp = 0;                       // Last sample time stamp
	public static int pressureState = STATUS_INIT;                         // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int pressureCount = 0;                            // Number of samples received
	/**
	 * Computed from pressureFiltered and EfisOptions.qnh on each pressure sample, so a change to
	 * qnh shows up at the next sample.
	 */
	public static float pressureAltitude = 0F;                     // Smoothed pressure altitude
	public static float pressureVerticalSpeed = 0F;                // Vertical speed from smoothed pressure

	// Airspeed data
	public static float airspeed = 0F;
	public static long lastAirspeedTime = 0;                           // Last sample time
	public static double airspeedDt = 0;                                    // Last interval
	public static double lastAirspeedStamp = 0;                          // Last Timestamp
	public static int airspeedState = STATUS_INIT;                             // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int airspeedCount = 0;                                    // Number of samples received

	// Temperature
	public static float airTemperature = 0F;
	public static long lastTempTime = 0;                           // Last sample time
	public static double lastTempStamp = 0;                                    // Last timestamp
	public static double tempDt = 0;                             // Latest interval
	public static int tempState = STATUS_INIT;                             // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int tempCount = 0;                                    // Number of samples received

	// Attitude
	public static long lastAttitudeTime = 0;                       // Last sample time
	public static double attitudeDt = 0;                                // Interval
	public static double lastAttitudeStamp  = 0;                          // Last Timestamp
	public static int attitudeState = STATUS_INIT;                         // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int attitudeCount = 0;                                // Number of samples received

	public static float rollAngle = 0F;                            // Smoothed, in degrees
	public static float pitchAngle = 0F;                           // Smoothed, in degrees
	public static float headingAngle = 0F;                         // Smoothed, in degrees
	/**
	 * Blended with ballFactor and, unlike the angles, not converted from radians.
	 */
	public static float slipBall = 0F;
	public static float turnRate = 0F;                             // Smoothed, in degrees

	/**
	 * All four hold millisecond values from SystemClock.elapsedRealtime taken in tick. The
	 * prediction epoch advances every tracker tick, while the update stamp advances only on update
	 * ticks.
	 */
	public static double lastGyroEpoch = 0;                         // Last tracker prediction time
	public static double gyroEpochDt = 0;                           // Last prediction interval
	public static double lastGyroEpochStamp = 0;                    // Last tracker update time
	public static double gyroEpochStep = 0;                         // Last update interval

	public static long lastCompassTime = 0;                            // Last sample time
	public static double compassDt = 0;                                     // Interval
	public static double lastCompassStamp = 0;                               // Last Timestamp
	public static int compassState = STATUS_INIT;                              // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int compassCount = 0;                                     // Number of samples received

	/**
	 * Changed only when a new heading differs by 0.7 or more, so small jitter leaves the displayed
	 * heading still.
	 */
	public static float compassHeading = 0F;
	/**
	 * These three are overwritten by every accepted compass update, either from an external packet
	 * or from the results of J2Kalman.CcompassStep.
	 */
	public static int compassCalMode = 1;
	public static int compassCalProgress = 0;
	public static int compassCalError = 0;

	public static long lastSecondaryTime = 0;                      // Last sample time
	public static double secondaryDt = 0;                               // Interval
	public static double lastSecondaryStamp = 0;                         // Last Timestamp
	public static int secondaryState = STATUS_INIT;
	public static int secondaryCount = 0;

	public static float secondaryValueA = 0F;
	public static float secondaryValueB = 0F;

	public static long lastMagnetoTime = 0;                        // Last sample time
	public static double magnetoDt = 0;                                 // Interval
	public static double lastMagnetoStamp = 0;                           // Last Timestamp
	public static int magnetoState = STATUS_INIT;                          // 0=No data, 10 = Calibrated, 1 = Uncalibrated
	public static int magnetoCount = 0;                                 // Number of samples received

	/**
	 * Both arrays are filled by updateMagneto: field from the first three values and offset from
	 * the next three.
	 */
	public static float[] magnetoField = {0, 0, 0};
	public static float[] magnetoOffset = {0, 0, 0};
	public static float potentialEnergy = 0F;
	public static float kineticEnergy = 0F;
	public static float potentialVelocity = 0F;
	public static float kineticVelocity = 0F;

	// Aeolus instruments
	public static int aeolusState = STATUS_OFF;                            // Init state (-2=Cannot connect,-1=Off,1=Ready);
	/**
	 * Set true by a version message and cleared by the tick timeout after 5 s without messages
	 * from either link.
	 */
	public static boolean aeolusConnected = false;                      // Whether connected or not
	public static long lastAeolusTime = 0L;                             // Last communication around this time
	public static float aeolusPitch = 0F;                               // Aeolus pitch
	public static float aeolusRoll = 0F;                                // Aeolus roll
	public static float aeolusYaw = 0F;                                 // Aeolus yaw
	public static int imuCalState = 0;                                   // Aeolus IMU calibration state
	public static int imuCalTemperature = 0;                               // Aeolus IMU temperature
	public static int imuCalIterations = 0;								// Aeolus IMU calibration iterations

	// Calibration adjustments
	public static int resetPending = 0;                         // Reset sensor calibration
	/**
	 * setResetDelay sets resetPending to 1 and this deadline to now plus the delay. tick passes
	 * resetPending into each tracker update and clears it once the deadline has passed.
	 */
	public static long resetDeadline = 0L;                      // Time to reset

	// Status of this module
	public static int gyroStatus = STATUS_OFF;                // Internal gyros are not on
	public static int accelStatus = STATUS_OFF;                           // Internal accels are not on
	public static int magnetStatus = STATUS_OFF;                          // Internal magnetometers are not on
	public static int pressureStatus = STATUS_OFF;                        // Internal pressure sensor is not on
	/**
	 * The start methods set these status fields to 1 on success and to STATUS_FAILED on failure.
	 * The sensor and GPS listeners drop events while a status is OFF or FAILED.
	 */
	public static int gpsStatus = STATUS_OFF;                             // Internal GPS sensor is not on

	// NMEA listener
	public static OnNmeaMessageListener nmeaListener = null;
	/**
	 * nmeaListener serves API 24 and above, gpsNmeaListener older releases; startGps picks one by
	 * SDK level.
	 */
	public static GpsStatus.NmeaListener gpsNmeaListener = null;
	/**
	 * Last altitude parsed from a GGA or GNS sentence, or 0 when the field is missing or not a
	 * number. updateFix uses it as the height of every internal fix.
	 */
	public static double nmeaAltitude = 0D;
	public static float nmeaHeight = 0F;

	/**
	 * Filled from values[0] of a secondary record message.
	 */
	public static float angleOfAttack = 0F;

    // Secondary record
    public static float secondaryPitch = -1F;
    /**
     * secondaryPitch and aoaWarning hold -1 until the first secondary record arrives.
     */
    public static float aoaWarning = -1F;

    public static long lastSecondaryRecordTime = 0;                      // Last sample time
    public static double secondaryRecordDt = 0;                               // Interval
    public static double lastSecondaryRecordStamp = 0;                         // Last Timestamp
    /**
     * tick's timeout on this state also hides the airspeed tape that updateSecondaryRecord turns
     * on.
     */
    public static int secondaryRecordState = STATUS_INIT;
    public static int secondaryRecordCount = 0;


	// Runs tick() on the UI thread
	private static Runnable tickRunnable = new Runnable() {
		public void run() {
			tick();
		}
	};

	// Tick method - do all data processing at this high rate
	public static void tick() {
		tickCount++;
		// The same clock as the last*Time fields stamped by the update methods, so the timeout
		// differences below are real elapsed milliseconds.
		long tickTime = SystemClock.elapsedRealtime();
		// Calibration loops call setResetDelay on every sample, which keeps pushing the deadline 1
		// s ahead. Once samples stop for a second, this block ends all three calibrations and
		// clears the reset flag sent to the tracker.
		if (resetPending > 0 && tickTime>resetDeadline) {
			resetPending = 0; // disarm reset
			// End running calibrations
			gyroCalPhase = 0;
			accelCalPhase = 0;
			levellingPhase = 0;
		}
		// Run these checks every 100 ticks
		if (tickCount % 100 == 1) {
			// Check here for timed out devices
			if (tickTime - lastAccelTime > 5000L) {
				// Each state returns to STATUS_INIT and its count to 0, which also turns off its
				// is*Valid check and the fallbacks that depend on it.
				accelState = SENSOR_INACTIVE; accelCount = 0;
			}
			if (tickTime - lastGyroTime > 5000L) {
				gyroState = SENSOR_INACTIVE; gyroCount = 0;
			}
			if (tickTime - lastMagnetTime > 5000L) {
				magnetState = SENSOR_INACTIVE; magnetCount = 0;
			}
			// lastFixTime is stamped by updateFix, so this check times out location fixes.
			if (tickTime - lastFixTime > 5000L) {
				fixState = SENSOR_INACTIVE; fixCount = 0;
			}
			if (tickTime - lastPressureSensorTime > 5000L) {
				pressureState = SENSOR_INACTIVE; pressureCount = 0;
			}
			if (tickTime - lastAirspeedTime > 5000L) {
				airspeedState = SENSOR_INACTIVE; airspeedCount = 0;
			}
			// Temperature gets 40 s instead of 5 s before it times out; after that,
			// getAirTemperature returns 15.
			if (tickTime - lastTempTime > 40000L) {
				tempState = SENSOR_INACTIVE; tempCount = 0;
			}
			if (tickTime - lastAttitudeTime > 5000L) {
				attitudeState = SENSOR_INACTIVE; attitudeCount = 0;
			}
			if (tickTime - lastCompassTime > 5000L) {
				compassState = SENSOR_INACTIVE; compassCount = 0;
			}
			if (tickTime - lastSecondaryTime > 5000L) {
				secondaryState = SENSOR_INACTIVE; secondaryCount = 0;
			}
			if (tickTime - lastMagnetoTime > 5000L) {
				magnetoState = SENSOR_INACTIVE; magnetoCount = 0;
			}
            if (tickTime - lastSecondaryRecordTime > 5000L) {
                secondaryRecordState = SENSOR_INACTIVE; secondaryRecordCount = 0;
                // Losing secondary records also hides the airspeed tape that each record turns on.
                EfisOptions.showAirspeedTape = false;
            }

			// Check Aeolus status
			if (tickTime - lastAeolusTime > 5000L) {
				// Both link callbacks refresh lastAeolusTime on every message. After 5 s with
				// none, the version is reported as -1, -1, the keep-alive task is disabled and the
				// ADS-B received flags are cleared.
				App.onAeolusVersion(-1, -1);
				FtpKeepAliveTask.setEnabled(false);
				aeolusConnected = false;                        // We have lost contact
				imuCalState = 0;
				EfisOptions.adsbHeartbeatReceived = false;
				EfisOptions.adsbTrafficReceived = false;
				EfisOptions.adsbUplinkReceived = false;
                EfisOptions.showAirspeedTape = false;
			}
		}

		// Run the tracker unless the attitude comes calibrated from outside
		if (attitudeState != STATUS_CALIBRATED && gyroState != STATUS_INIT) {
			// This block runs only while attitude is not arriving calibrated from outside and
			// updateGyro has delivered data since the last timeout. gyroVector comes from updateGyro
			// and gravityVector from updateAccelerometer. Both are copied here so the tracker sees
			// one consistent set for this tick.
			gyroEstimate[0] = gyroVector[0];
			gyroEstimate[1] = gyroVector[1];
			gyroEstimate[2] = gyroVector[2];

			gravityEstimate[0] = gravityVector[0];
			gravityEstimate[1] = gravityVector[1];
			gravityEstimate[2] = gravityVector[2];

			// Both tracker intervals are measured on the tick clock, not on sensor timestamps, so
			// they follow the actual spacing of ticks.
			double timestamp = tickTime;
			double dt = timestamp - lastGyroEpoch;          // Time since last prediction
			double dt2 = timestamp - lastGyroEpochStamp;   // Time since last update
			// After a 2 s pause dt is 2000 and becomes 100, so the tracker predicts over 0.1 s
			// instead of integrating a long gap.
			if (dt > MAX_INTERVAL_SENSOR) dt = MAX_INTERVAL_SENSOR;     // Limit intervals if too big
			if (dt2 > MAX_INTERVAL_SENSOR) dt2 = MAX_INTERVAL_SENSOR;   // Limit intervals if too big
			// Skip when time went backwards
			if (dt < 0) {
				// Returning here skips the alert, waypoint, telemetry and smoothing steps for this
				// tick as well; lastGyroEpoch is reset so the next tick measures from now.
				lastGyroEpoch = timestamp;
				return;
			} else if (dt2 < 0) {
				lastGyroEpoch = timestamp;
				return;
			}
			gyroEpochDt = dt;
			// lastGyroEpoch moves on every tracker tick, but lastGyroEpochStamp only on update
			// ticks, so dt2 on an update tick spans two ticks, about 20 ms.
			lastGyroEpoch = timestamp;
			// Predict on every tick
			J2Kalman.CtrackerPredict((float) gyroEpochDt / 1000F, gyroEstimate[0], gyroEstimate[1], gyroEstimate[2]);
			// Odd tick counts only, so the gravity, position, airspeed and compass update runs at
			// half the prediction rate.
			if (tickCount % 2 == 1) {           // Update every second tick
				gyroEpochStep = dt2;
				lastGyroEpochStamp = timestamp;
				// Validity of fix, airspeed and compass goes in as 1 or 0. Speed is the smoothed
				// groundSpeed, and the airspeed argument falls back to ground speed when no
				// airspeed data is current.
				J2Kalman.CtrackerUpdate((float) gyroEpochStep / 1000F, resetPending,
						gravityEstimate[0],
						gravityEstimate[1],
						gravityEstimate[2],
						fixState != STATUS_INIT ? 1 : 0,
						fixLatitude,
						fixLongitude,
						fixAltitude,
						groundSpeed,
						isAirspeedValid() ? 1 : 0,
						getAirspeedSource(),
						compassState != STATUS_INIT ? 1 : 0,
						compassHeading);
				// The first five state values go to updateAttitude, which converts elements 0, 1,
				// 2 and 4 from radians to degrees and blends element 3 as it is.
				float[] states = J2Kalman.CtrackerGetState();

				// SENSOR_INTEGRATED (2) is not the uncalibrated state, so the guard in
				// updateAttitude lets these results through. lastGyroTimestamp becomes the
				// attitude timestamp.
				updateAttitude(tickTime,
						lastGyroTimestamp,
						SENSOR_INTEGRATED,              // Only internal calculations going through here
						states[0],
						states[1],
						states[2],
						states[3],
						states[4]);
			}
		}
		// Update alerts every 25 ticks
		if (tickCount % 25 == 1) {
			// Every 25th tick, about four times a second at the 10 ms period.
			AlertSound.updateAlerts(getAirspeedSource());
		}
		// Update tracker every 100 ticks
		if(tickCount%100==1){
			// Runs on the same ticks as the timeout checks, so it sees fixState after this round
			// of timeouts.
			WaypointManager.update_position(fixState!=STATUS_INIT, fixLatitude, fixLongitude, groundTrack);
		}
		// Send telemetry every 1000 ticks
		if (tickCount % 1000 == 300) {
			// Remainder 300 puts telemetry on ticks 300, 1300, 2300 and so on, about every 10 s
			// and apart from the other schedules.
			new UdpFrameSender().sendTelemetry( EfisOptions.qnh);
		}
		// Runs on every tick that is not cut short by the backward-time returns above.
		smoothOutputs();
	}

	/**
	 * Joins three bytes big-endian into 24 bits and sign-extends bit 23 before scaling by a fixed
	 * factor. Callers mask each byte to 0..255; FF FF FF gives 0xFFFFFF, which becomes -1, and 00
	 * 00 01 gives +1, each then multiplied by the factor.
	 */
	private static float decodeSignedValue(int A, int B, int C) {
		// Decode 24 bits as signed number and scale it
		int n = (A << 8) | B;
		n = (n << 8) | C;
		float f = (n & 0x800000) != 0 ? (float) (n | 0xFF000000) : (float) (n & 0x007FFFFF);
		return (float) (f * 2.1457672e-05);
	}

	/**
	 * Returns field index 9 as a number. For "$GPGGA,t,lat,N,lon,E,q,n,h,545.4,M" the fields count
	 * 0 for the tag through 9 for 545.4. Other sentence types, too few fields, an empty field or
	 * text that is not a number give null, which the NMEA listeners turn into 0.
	 */
	public static Double parseGgaAltitude(String message) {
		// Given NMEA message, return the altitude field in meters if found
		String[] parts = message.split(",");
		if (!message.startsWith("$GPGGA") && !message.startsWith("$GNGNS")) return null;
		try {
			String metres = parts[9];
			if (!TextUtils.isEmpty(metres)) {
					try {
						return Double.parseDouble(metres);
					} catch (NumberFormatException e) {
						return null;
					}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return null;
	}

	/**
	 * The first run comes after 10 ms and then every 10 ms. The Timer thread only posts
	 * tickRunnable, so tick itself runs on the UI thread of the activity stored by init. The final
	 * call arms a 1 s reset, so the tracker starts with the reset flag set.
	 */
	public static void startTicker() {
		ticker = new Timer();
		ticker.schedule( new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(tickRunnable);
			}
		}, 10, 10 );
		setResetDelay(1000L);
	}

	/**
	 * Each call moves the deadline to now plus delay, so repeated calls keep the reset armed until
	 * they stop for that long.
	 */
	public static void setResetDelay(long delay) {
		SensorMaster.resetDeadline = SystemClock.elapsedRealtime() + delay;
		resetPending = 1;
	}

	/**
	 * Captures screen rotation and orientation once and stamps most source times to now, so those
	 * sources do not time out during the first 5 s. It also loads the stored compass calibration
	 * into J2Kalman.
	 */
	public static void init(Context ctx, Activity act) {
		Log.i("SensorMaster", "init");
		SensorMaster.context = ctx;
		SensorMaster.activity = act;
		WindowManager windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
		screenRotation = windowManager.getDefaultDisplay().getRotation();
		landscape = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// lastAttitudeTime, lastCompassTime, lastSecondaryTime, lastMagnetoTime and lastAeolusTime
		// are not stamped here, so they keep their value of 0 and time out on the first check.
		lastGyroTime = lastAccelTime = lastMagnetTime = lastPressureSensorTime = lastFixTime = lastAirspeedTime = lastTempTime = lastSecondaryRecordTime = SystemClock.elapsedRealtime();
		// The native compass starts from the soft and hard offsets stored in EfisOptions;
		// stopCompassCalibration and compass mode 2 reload them the same way.
		J2Kalman.CcompassSetParams(EfisOptions.magSoftOffsets[0],
				EfisOptions.magSoftOffsets[1],
				EfisOptions.magSoftOffsets[2],
				EfisOptions.magHardOffsets[0][0],
				EfisOptions.magHardOffsets[0][1],
				EfisOptions.magHardOffsets[0][2],
				EfisOptions.magHardOffsets[1][0],
				EfisOptions.magHardOffsets[1][1],
				EfisOptions.magHardOffsets[1][2],
				EfisOptions.magHardOffsets[2][0],
				EfisOptions.magHardOffsets[2][1],
				EfisOptions.magHardOffsets[2][2]);
	}

	/**
	 * Reads indices 0 to 26, so it needs at least 27 bytes; a shorter array throws
	 * ArrayIndexOutOfBoundsException, which the message callbacks catch and log. Results go into
	 * the shared traffic fields and overwrite the previous report.
	 */
	private static void parseTrafficReport(byte[] command) {   // Extract information from this packet
		packetType = (command[0] & 0xF0) >> 4;
        packetSubtype = command[0] & 0x0F;
        // 24-bit big-endian id, 0..16777215; it becomes the key in sensorRecords.
        deviceId = ((command[1] & 0xFF) << 16) + ((command[2] & 0xFF) << 8) + (command[3] & 0xFF);
        trafficLatitude = decodeSignedValue(command[4] & 0xFF, command[5] & 0xFF, command[6] & 0xFF);
        trafficLongitude = decodeSignedValue(command[7] & 0xFF, command[8] & 0xFF, command[9] & 0xFF);
        // Byte 10 shifted left 4 plus the high nibble of byte 11: bytes 0x01 and 0x40 give 16 + 4
        // = 20, then 20*25 - 1000 = -500.
        trafficAltitude = ((command[10] & 0xFF) << 4) + ((command[11] & 0xF0) >> 4);
        trafficAltitude *= 25;
        trafficAltitude -= 1000;
        trafficMisc = command[11] & 0x0F;
        trafficNic = (command[12] & 0xF0) >> 4;
        trafficNacp = command[12] & 0x0F;
        trafficSpeed = ((command[13] & 0xFF) << 4) | ((command[14] & 0xF0) >> 4);
        trafficVerticalRate = (((command[14] & 0x0F) << 8) | (command[15] & 0xFF)) * 64;
        // Byte 16 spans 0..255, which maps to 0 up to just under 360 in steps of about 1.4.
        trafficTrack = (command[16] & 0xFF) * 360.0F / 256.0F;
        trafficCategory = command[17] & 0xFF;
        byte[] deviceIdString = new byte[8];
        deviceIdString[0] = command[18];
        deviceIdString[1] = command[19];
        deviceIdString[2] = command[20];
        deviceIdString[3] = command[21];
        deviceIdString[4] = command[22];
        deviceIdString[5] = command[23];
        deviceIdString[6] = command[24];
        deviceIdString[7] = command[25];
        // new String uses the platform default charset and keeps any padding characters among the
        // eight bytes.
        trafficCallsign = new String(deviceIdString);
        // Only the high nibble of byte 26 is read, giving 0..15.
        trafficEmergency = (command[26] & 0xF0) >> 4;
	}

	/**
	 * Does nothing when no ticker is running, so it can be called more than once.
	 */
	public static void stopTicker() {
		if (ticker!=null) {
			ticker.cancel();
			ticker = null;
		}
	}

	// Secondary packet callback
	private static void updateSecondary(long currTime, double gpsTimestamp, int dataState, float bitA, float bitB) {
		// Drops uncalibrated input while calibrated data is current, then records state, count,
		// timestamp and interval before storing the two values as they arrive.
		if (dataState == STATUS_UNCALIBRATED && secondaryState == STATUS_CALIBRATED) return;
		secondaryState = dataState; secondaryCount++;
		lastSecondaryStamp = gpsTimestamp;
		secondaryDt = currTime - lastSecondaryTime;
		lastSecondaryTime = currTime;

		// do Data
        secondaryValueA = bitA;
        secondaryValueB = bitB;
	}

	// Magneto packet callback
	private static void updateMagneto(long currTime, double gpsTimestamp, int dataState,
									  float d0, float d1, float d2, float d3, float d4, float d5,
									  float d6, float d7, float d8, float d9) {
		if (dataState == STATUS_UNCALIBRATED && magnetoState == STATUS_CALIBRATED) return; // Ignore if calibrated
		magnetoState = dataState; magnetoCount++;
		lastMagnetoStamp = gpsTimestamp;
		magnetoDt = currTime - lastMagnetoTime;
		lastMagnetoTime = currTime;

		// do Data
		magnetoField[0] = d0;
		magnetoField[1] = d1;
		magnetoField[2] = d2;
		magnetoOffset[0] = d3;
		magnetoOffset[1] = d4;
		magnetoOffset[2] = d5;
		potentialEnergy = d6;
		kineticEnergy = d7;
		potentialVelocity = d8;
		kineticVelocity = d9;
	}

	// Update data from a location fix - internal fixes arrive from the location listener
	// Execution time should be short - just enough to update the main globals
	private static void updateFix(long currTime, double gpsTimestamp, int dataState,
								  int satellites, int fixQuality,
								  float latitude, float longitude, float height, float MPerS, float bearing) {
		if (dataState == STATUS_UNCALIBRATED && fixState == STATUS_CALIBRATED) return; // Ignore if calibrated
		//
		int oldState = fixState;
		// dt comes from caller timestamps in ms. Gaps above 1.5 s become 1000 ms and gaps under 10
		// ms become 10 ms, so the first fix, measured from a stamp of 0, is treated as 1 s.
		float dt = (float) (gpsTimestamp - lastFixTimestamp);
		if( dt>1500F ) dt = 1000F;
		if( dt<10F ) dt = 10F;
		fixState = dataState; fixCount++;
		lastFixTimestamp = gpsTimestamp;
		// fixDt uses the arrival clock and is not clamped, unlike the dt used for vertical speed.
		fixDt = currTime - lastFixTime;
		fixDtAverage = fixDt * 0.05 + fixDtAverage * 0.95;
		lastFixTime = currTime;

		satelliteCount = satellites;
		SensorMaster.fixQuality = fixQuality;
		// Seeding the smoothed values here lets smoothOutputs start from the first fix values
		// instead of blending slowly up from zero.
		if (oldState == STATUS_INIT) {                                               // Initial fix
			groundSpeed = MPerS;
			groundTrack = bearing;
			verticalSpeed = 0F;
		}
		// Must be read before fixAltitude is overwritten below, because it is the previous height for
		// the vertical speed.
		float previousAltitude = fixAltitude;
		fixLatitude = latitude;
		fixLongitude = longitude;
		// SENSOR_INTERNAL fixes take their height from the NMEA listener, so the height argument
		// is not used for them, and the height stays 0 until a sentence with an altitude arrives.
		if (dataState == SENSOR_INTERNAL) {
			fixAltitude = (float) nmeaAltitude;                         // Height is from NMEA
		} else {
			fixAltitude = height;                                       // Height from fix
		}
		fixBearing = bearing;
		fixSpeed = MPerS;
		if (fixSpeed < 4) fixSpeed = 0;          // Walking
		// Vertical speed from the height change since the last fix
		float verticalAcceleration = 0F;
		if( oldState!= STATUS_INIT) {
			// A rise from 100 to 103 over a dt of 1000 ms gives 3 per second. With
			// verticalSpeedFactor 0.05 the smoothing factor becomes 0.5 for the blend with the
			// previous value.
			float verticalValue = (fixAltitude - previousAltitude)/(dt/1000F);
			// The smoothing factor is ten times verticalSpeedFactor, capped at 1.
			float smoothing = EfisOptions.verticalSpeedFactor * 10F;
			if (smoothing > 1F) smoothing = 1F;
			verticalAcceleration = GeoMath.lerp(verticalValue,fixVerticalSpeed, smoothing);

		}
		// Stays 0 on the first fix because there is no previous height to compare with.
		fixVerticalSpeed = verticalAcceleration;
	}

	// Compass callback
	private static void updateCompass(long currTime, double gpsTimestamp, int dataState,
										int calMode,
										int calProgress, int calError, float heading) {
		if (dataState == STATUS_UNCALIBRATED && compassState == STATUS_CALIBRATED) return; // Ignore if calibrated
		compassState = dataState;
		compassCount++;
		lastCompassStamp = gpsTimestamp;
		compassDt = currTime - lastCompassTime;
		lastCompassTime = currTime;

		// do Data
		compassCalMode = calMode;
		compassCalProgress = calProgress;
		compassCalError = calError;
		// Only follow heading changes of at least 0.7
		if( !(Math.abs(GeoMath.wrapAngleRelative(heading, compassHeading)) < 0.7) ) {
			// With compassHeading 10.0, a new heading of 10.5 is dropped and 11.0 is blended in
			// with EfisOptions.compassFactor.
			compassHeading = GeoMath.lerpHeading360(heading, compassHeading, EfisOptions.compassFactor);
		}
	}

	// Process incoming sensor packets
	private static void handleTrafficReport(long currTime, int dataState, byte[] command) {
		// Both Handler callbacks pass STATUS_CALIBRATED.
		if (dataState != STATUS_CALIBRATED)
			return;                   // Only calibrated data
		// Parsing comes first because it fills deviceId, which the limit check and the lookup
		// below need.
		parseTrafficReport(command);
		// record these for display
		if( sensorRecords.get(deviceId)==null && sensorRecords.size() >= 100 ) return; // Don't record if limit is reached
		// put replaces the value of an existing key. SparseArray.append adds a key and falls back
		// to an ordered insert when the key is not larger than all held keys, so the order of the
		// array stays correct.
		boolean replace = sensorRecords.get(deviceId) != null;
		if( replace ) {     // Already got this in the list - replace it
			sensorRecords.put(deviceId, new SensorRecord(packetType, packetSubtype, deviceId, trafficLatitude,
					trafficLongitude, trafficAltitude, trafficMisc, trafficNic, trafficNacp, trafficSpeed,
					trafficVerticalRate, trafficTrack, trafficCategory, trafficEmergency, trafficCallsign, currTime));
		} else {            // New device record
			sensorRecords.append(deviceId, new SensorRecord(packetType, packetSubtype, deviceId, trafficLatitude,
					trafficLongitude, trafficAltitude, trafficMisc, trafficNic, trafficNacp, trafficSpeed,
					trafficVerticalRate, trafficTrack, trafficCategory, trafficEmergency, trafficCallsign, currTime));
		}
	}

	/**
	 * Starts a new keep-alive task on each call, then starts both links. aeolusState ends at 1 if
	 * either link started and at STATUS_FAILED if neither did; each failed link is cleared so the
	 * next start builds a new one.
	 */
	public static void startAeolus() {
		Log.i("SensorMaster", "SensorMaster.deviceAeolusStart");
		aeolusPoller = new FtpKeepAliveTask();
		aeolusPoller.execute();
		if( aeolusLink == null ) {
			// Handler(Callback) binds to the Looper of the calling thread, so the callbacks run on
			// the thread that calls startAeolus.
			aeolusHandler = new Handler(aeolusCallback);
			aeolusLink = new AeolusLink(aeolusHandler);
		}
		if( aeolusLink.start() ) {
			aeolusState = 1;
		} else {
			aeolusState = STATUS_FAILED;
			aeolusLink = null;
			App.toast("Aeolus: Cannot connect");
		}

		if( secondaryLink == null ) {
			secondaryHandler = new Handler(secondaryCallback);
			secondaryLink = new UsbPacketThread(secondaryHandler);
		}
		if( secondaryLink.start() ) {
			aeolusState = 1;
		} else {
			if( aeolusLink == null ) aeolusState = STATUS_FAILED;  // the Wi-Fi link may still work
			secondaryLink = null;
			App.toast("Aeolus: Cannot connect");
		}
	}
    /**
     * Unlike most update methods it has no guard on state, so every record is taken. Each record
     * turns the airspeed tape on, and tick turns it off after 5 s without one.
     */
    private static void updateSecondaryRecord(long currTime, double gpsTimestamp, int dataState,
	                                           float value1, float value2, float aoa, float pitch, float warning){
        secondaryRecordState = dataState; secondaryRecordCount++;
        lastSecondaryRecordStamp = gpsTimestamp;
        secondaryRecordDt = currTime - lastSecondaryRecordTime;
        lastSecondaryRecordTime = currTime;

        // do Data
        angleOfAttack=aoa;
        EfisOptions.showAirspeedTape = true;
        secondaryPitch = pitch;
        aoaWarning = warning;
    }

	/**
	 * cancel(false) lets a running keep-alive pass finish without an interrupt. Setting STATUS_OFF
	 * makes both callbacks ignore messages that are still queued.
	 */
	public static void stopAeolus() {
		Log.i("SensorMaster", "SensorMaster.deviceAeolusStop");
		if( aeolusLink!=null ) { aeolusLink.stop(); aeolusLink = null; }
		if( secondaryLink!=null ) { secondaryLink.stop(); secondaryLink = null; }
		if( aeolusPoller !=null ) { aeolusPoller.cancel(false); aeolusPoller = null; }
		aeolusState = STATUS_OFF;
		App.toast("Aeolus off");
	}

	// Handles messages from the Aeolus link
	static Handler.Callback aeolusCallback = new Handler.Callback() {
		// Dispatches on m.what, and m.obj must be an AeolusLink.AeolusMessage. payload and values
		// are read at fixed indexes, so a short array throws and the case logs it and returns
		// false. Types 0, 10 and 76 are accepted with no action, and unknown types reach the
		// default and return true.
		@Override
		public boolean handleMessage(Message m) {
			int type = m.what;
			AeolusLink.AeolusMessage message = (AeolusLink.AeolusMessage) m.obj;
			// Stamped before the state check, so any arriving message, even while the link is off,
			// holds off the 5 s link timeout in tick.
			lastAeolusTime = SystemClock.elapsedRealtime();
			if (aeolusState <= STATUS_OFF) return true;    // off or failed
			switch (type) {
				case 0: {
					return true;
				}
				case 10: {
					return true;
				}
				case 20: {                                  // Sensor packet
					try {
						// Traffic packets go through the same 100-record limit in
						// handleTrafficReport as those from the other link.
						handleTrafficReport(lastAeolusTime, STATUS_CALIBRATED, message.payload);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 51: {                                  // Version
					try {
						// Signed bytes, so values above 127 come out negative. For example,
						// payload[1..3] = 1, 2, 3 give 10203.
						App.onAeolusVersion(message.payload[1] * 10000 + message.payload[2] * 100 + message.payload[3],
								            message.payload[0]);
						// Version and attitude messages enable the keep-alive task; the tick
						// timeout disables it.
						FtpKeepAliveTask.setEnabled(true);
						aeolusConnected = true;                 // Make sure we know we are connected
						// commit writes the preference synchronously on the calling thread and
						// blocks it until the write finishes.
						PreferenceManager.getDefaultSharedPreferences(context).edit()
								.putBoolean("hasAeolusBeenConnected", true).commit();
						// 99 in values[0] hides the AoA indicator. Any other value shows it.
						if( message.values[0]==99) {
							EfisOptions.aoaAvailable = false;
                            EfisOptions.showAoaIndicator = false;
						} else {
							EfisOptions.aoaAvailable = true;
                            EfisOptions.showAoaIndicator = true;
						}
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ","sensormaster.AeolusDataCallback:"+e.toString());
					}
					return false;
				}
				case 61: {                                  // Pressure and airspeed
					try {
						// values[0] plus the configured offset is the pressure and values[2] the
						// airspeed; values[1] is not read.
						updatePressureSensor(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[0] + EfisOptions.pressureOffset);
						updateAirspeed(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[2]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 62: {                                  // Gyros
					try {
						updateGyro(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[0], message.values[1], message.values[2]);
						// payload bytes are signed, so values above 127 come out negative.
						// payload[3]*500/100 puts the progress on the local 0..500 scale, for
						// example 40 gives 200.
						gyroCalPhase = message.payload[2];
						gyroCalSamples = (message.payload[3]*500/100);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 63: {                                  // Accelerometers
					try {
						updateAccelerometer(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[0], message.values[1], message.values[2]);
						// The scaling matches the local end counts: a payload of 100 gives 500
						// calibration samples and 300 levelling samples. values[3..5] carry the
						// device's own pitch, roll and yaw.
						accelCalPhase = message.payload[2];
						accelCalSamples = (message.payload[3]*500)/100;
						levellingPhase = message.payload[4];
						levellingSamples = (message.payload[5]*300/100);
						aeolusPitch = message.values[3];
						aeolusRoll = message.values[4];
						aeolusYaw = message.values[5];
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 64: {                                  // Magnetometers
					try {
						updateMagnetometer(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[0], message.values[1], message.values[2]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 65: {                                  // Temperature
					try {
						updateTemperature(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[0]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 66: {                                  // Location fix
					try {
						// payload[1] is the satellite count and payload[2] the fix quality;
						// values[0..4] are latitude, longitude, height, speed and bearing, in the
						// order of the updateFix parameters.
						updateFix(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.payload[1], message.payload[2], message.values[0],
								message.values[1], message.values[2], message.values[3], message.values[4]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 71: {                                  // Attitude
					try {
						// values[0..4] go in the updateAttitude order: roll, pitch and heading in
						// radians, slip, and turn rate in radians. While this keeps attitudeState
						// at STATUS_CALIBRATED, tick does not run the internal tracker.
						updateAttitude(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.values[0], message.values[1], message.values[2], message.values[3], message.values[4]);
						FtpKeepAliveTask.setEnabled(true);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 72: {                                  // Compass
					try {
						// payload[1] is the calibration mode, payload[3] the progress, payload[4]
						// the error and values[1] the heading; payload[2] and values[0] are not
						// read.
						updateCompass(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
								message.payload[1], message.payload[3], message.payload[4],
								message.values[1]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 73: {                                  // Secondary values
					try {
						updateSecondary(lastAeolusTime, message.timestamp, STATUS_CALIBRATED, message.values[0], message.values[1]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 74: {                                  // Magneto values
					try {
						// values[8] is skipped: d8 and d9 come from values[9] and values[10].
						updateMagneto(lastAeolusTime, message.timestamp, STATUS_CALIBRATED, message.values[0],
								message.values[1], message.values[2], message.values[3], message.values[4],
								message.values[5], message.values[6], message.values[7], message.values[9], message.values[10]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 75: {                                  // IMU calibration
					try {
						imuCalState = message.payload[1];
						imuCalTemperature = (int) message.values[0];
						imuCalIterations = (int) message.values[1];
						return true;
					} catch( Exception e) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 76: {
					return true;
				}
				case 81: {                                  // Text for the log
					try {
						// new String uses the platform default charset for the payload bytes.
						String echoString = new String(message.payload);
						Log.i("Aeolus",String.format("Aeolus: %s",echoString));
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 82: {                                  // Text for the user
					try {
						String deviceString = new String(message.payload);
						Log.i("Aeolus",String.format("Aeolus: %s",deviceString));
						App.toast(String.format("%s", deviceString));
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				case 83: {                                  // Secondary record
					try {
						// The argument order differs from the values[] order. values[0] is passed as aoa,
						// and values[6] and values[7] as pitch and warning.
						updateSecondaryRecord(lastAeolusTime, message.timestamp, STATUS_CALIBRATED, message.values[2],
								message.values[1], message.values[0], message.values[6], message.values[7]);
						return true;
					} catch( Exception e ) {
						Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
						return false;
					}
				}
				default: {
					break;
				}
			}
			// Unknown message types end here and still count as handled.
			return true;
		}
	};

    // Handles messages from the UsbPacketThread
    static Handler.Callback secondaryCallback = new Handler.Callback() {
        // Handles every message type the same way as aeolusCallback, and shares lastAeolusTime and
        // aeolusState with it, so messages on either link keep the connection alive. A change to
        // one switch has to be made in both.
        @Override
        public boolean handleMessage(Message m) {
            int type = m.what;
            UsbPacketThread.SensorMessage message = (UsbPacketThread.SensorMessage) m.obj;
            // Updates the same timestamp as the other callback, so tick's 5 s link timeout fires
            // only when both links are silent.
            lastAeolusTime = SystemClock.elapsedRealtime();
            if (aeolusState <= STATUS_OFF) return true;    // off or failed
            switch (type) {
                case 0: {
                    return true;
                }
                case 10: {
                    return true;
                }
                case 20: {                                  // Sensor packet
                    try {
                        handleTrafficReport(lastAeolusTime, STATUS_CALIBRATED, message.payload);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 51: {                                  // Version
                    try {
                        // The version is computed the same way as in aeolusCallback, from signed
                        // payload bytes.
                        App.onAeolusVersion(message.payload[1] * 10000 + message.payload[2] * 100 + message.payload[3],
                                message.payload[0]);
                        FtpKeepAliveTask.setEnabled(true);
                        aeolusConnected = true;                 // Make sure we know we are connected
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean("hasAeolusBeenConnected", true).commit();
                        if( message.values[0]==99) {
                            EfisOptions.aoaAvailable = false;
                            EfisOptions.showAoaIndicator = false;
                        } else {
                            EfisOptions.aoaAvailable = true;
                            EfisOptions.showAoaIndicator = true;
                        }
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ","sensormaster.AeolusDataCallback:"+e.toString());
                    }
                    return false;
                }
                case 61: {                                  // Pressure and airspeed
                    try {
                        updatePressureSensor(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[0] + EfisOptions.pressureOffset);
                        updateAirspeed(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[2]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 62: {                                  // Gyros
                    try {
                        updateGyro(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[0], message.values[1], message.values[2]);
                        gyroCalPhase = message.payload[2];
                        gyroCalSamples = (message.payload[3]*500/100);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 63: {                                  // Accelerometers
                    try {
                        updateAccelerometer(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[0], message.values[1], message.values[2]);
                        accelCalPhase = message.payload[2];
                        accelCalSamples = (message.payload[3]*500)/100;
                        levellingPhase = message.payload[4];
                        levellingSamples = (message.payload[5]*300/100);
                        aeolusPitch = message.values[3];
                        aeolusRoll = message.values[4];
                        aeolusYaw = message.values[5];
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 64: {                                  // Magnetometers
                    try {
                        updateMagnetometer(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[0], message.values[1], message.values[2]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 65: {                                  // Temperature
                    try {
                        updateTemperature(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[0]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 66: {                                  // Location fix
                    try {
                        updateFix(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.payload[1], message.payload[2], message.values[0],
                                message.values[1], message.values[2], message.values[3], message.values[4]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 71: {                                  // Attitude
                    try {
                        updateAttitude(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.values[0], message.values[1], message.values[2], message.values[3], message.values[4]);
                        FtpKeepAliveTask.setEnabled(true);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 72: {                                  // Compass
                    try {
                        updateCompass(lastAeolusTime, message.timestamp, STATUS_CALIBRATED,
                                message.payload[1], message.payload[3], message.payload[4],
                                message.values[1]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 73: {                                  // Secondary values
                    try {
                        updateSecondary(lastAeolusTime, message.timestamp, STATUS_CALIBRATED, message.values[0], message.values[1]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 74: {                                  // Magneto values
                    try {
                        updateMagneto(lastAeolusTime, message.timestamp, STATUS_CALIBRATED, message.values[0],
                                message.values[1], message.values[2], message.values[3], message.values[4],
                                message.values[5], message.values[6], message.values[7], message.values[9], message.values[10]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 75: {                                  // IMU calibration
                    try {
                        imuCalState = message.payload[1];
                        imuCalTemperature = (int) message.values[0];
                        imuCalIterations = (int) message.values[1];
                        return true;
                    } catch( Exception e) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 76: {
                    return true;
                }
                case 81: {                                  // Text for the log
                    try {
                        String echoString = new String(message.payload);
                        Log.i("Aeolus",String.format("Aeolus: %s",echoString));
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 82: {                                  // Text for the user
                    try {
                        String deviceString = new String(message.payload);
                        Log.i("Aeolus",String.format("Aeolus: %s",deviceString));
                        App.toast(String.format("%s", deviceString));
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                case 83: {                                  // Secondary record
                    try {
                        // Same argument order as the matching case in aeolusCallback: values[2],
                        // values[1], values[0], values[6] and values[7].
                        updateSecondaryRecord(lastAeolusTime, message.timestamp, STATUS_CALIBRATED, message.values[2],
                                message.values[1], message.values[0], message.values[6], message.values[7]);
                        return true;
                    } catch( Exception e ) {
                        Log.d("EXCEPTION  ", "sensormaster.AeolusDataCallback:" + e.toString());
                        return false;
                    }
                }
                default: {
                    break;
                }
            }
            return true;
        }
    };



	// Sensor callback
	private static final SensorEventListener sensorListener = new SensorEventListener() {
		// Registered without a Handler, so SensorManager delivers events on the main thread.
		// currTime is passed as both the tick time and the sample timestamp of each update.
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x, y, z;
			long currTime = SystemClock.elapsedRealtime();  // Interval timer
			switch (event.sensor.getType()) {
				case Sensor.TYPE_GYROSCOPE: {               // Internal gyroscope
					if (gyroStatus <= STATUS_OFF ) return;
					// In all four rotations x comes from the negated device Z axis, while y and z
					// swap and change sign by rotation. At ROTATION_0, device values (1, 2, 3)
					// become (-3, 1, -2). The accelerometer and magnetometer cases below use the
					// same table.
					switch (screenRotation) {
						case Surface.ROTATION_90:
							x = -event.values[2]; y = -event.values[1]; z = -event.values[0];
							break;
						case Surface.ROTATION_180:
							x = -event.values[2]; y = -event.values[0]; z = event.values[1];
							break;
						case Surface.ROTATION_270:
							x = -event.values[2]; y = event.values[1]; z = event.values[0];
							break;
						default:
							x = -event.values[2]; y = event.values[0]; z = -event.values[1];
							break;
					}
					// The gyroscope goes into updateGyro, which fills the gyro* fields. The
					// accelerometer and magnetometer below go to updateAccelerometer and
					// updateMagnetometer.
					updateGyro(currTime, currTime, SENSOR_INTERNAL, x, y, z);

					break;
				}
				case Sensor.TYPE_ACCELEROMETER: {           // Internal accelerometer
					if (accelStatus <= STATUS_OFF) return;
					switch (screenRotation) {
						case Surface.ROTATION_90:
							x = -event.values[2]; y = -event.values[1]; z = -event.values[0];
							break;
						case Surface.ROTATION_180:
							x = -event.values[2]; y = -event.values[0]; z = event.values[1];
							break;
						case Surface.ROTATION_270:
							x = -event.values[2]; y = event.values[1]; z = event.values[0];
							break;
						default:
							x = -event.values[2]; y = event.values[0]; z = -event.values[1];
							break;
					}
					// SENSOR_INTERNAL equals STATUS_UNCALIBRATED, so these samples are dropped
					// while an external accelerometer supplies calibrated data.
					updateAccelerometer(
							currTime,
							currTime,
							SensorMaster.SENSOR_INTERNAL, // Also called by external driver
							x,
							y,
							z);
					break;
				}
				case Sensor.TYPE_MAGNETIC_FIELD: {          // Internal magnetometer
					if (magnetStatus <= STATUS_OFF) return;
					switch (screenRotation) {
						case Surface.ROTATION_90:
							x = -event.values[2]; y = -event.values[1]; z = -event.values[0];
							break;
						case Surface.ROTATION_180:
							x = -event.values[2]; y = -event.values[0]; z = event.values[1];
							break;
						case Surface.ROTATION_270:
							x = -event.values[2]; y = event.values[1]; z = event.values[0];
							break;
						default:
							x = -event.values[2]; y = event.values[0]; z = -event.values[1];
							break;
					}
					updateMagnetometer(
							currTime,
							currTime,
							SensorMaster.SENSOR_INTERNAL, // Internal magnetometer
							x,
							y,
							z);
					break;
				}
				case Sensor.TYPE_PRESSURE: {
					if( pressureStatus <= STATUS_OFF) return;
                    float dp = event.values[0] + EfisOptions.pressureOffset; // Configured pressure offset
                    // There is no break, so control falls into default, which returns; nothing
                    // else runs after the pressure update.
                    updatePressureSensor(currTime, currTime, SENSOR_INTERNAL, dp);
				}
				default:
					return;
			}
		}

		// Accuracy changes are ignored; readings are used whatever their reported accuracy.
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// Gyro update: subtracts the gyro offsets and rotates by the roll/pitch offsets
	private static void updateGyro(long tickTime, double sensorTimestamp, int dataState,
								   float xG,
								   float yG,
								   float zG) {
		// Ignore internal data while external data is calibrated
		if (dataState == STATUS_UNCALIBRATED && gyroState == STATUS_CALIBRATED) return; // Ignore if calibrated
		// This method owns gyroState, the gyro* arrays and gyroVector. The tick tracker gate and
		// timeout use these fields.
		gyroState = dataState;
		gyroCount++;
		// lastGyroTimestamp becomes the attitude timestamp that tick passes on, and gyroDt is the
		// gap in ms between calls.
		lastGyroTimestamp = sensorTimestamp;
		gyroDt = tickTime - lastGyroTime;
		lastGyroTime = tickTime;
		gyroSample[0] = xG;
		gyroSample[1] = yG;
		gyroSample[2] = zG;
		// Calibrated data is taken as it is
		if (dataState == STATUS_CALIBRATED) {
			gyroCorrected[0] = gyroSample[0];
			gyroCorrected[1] = gyroSample[1];
			gyroCorrected[2] = gyroSample[2];
			gyroVector[0] = gyroCorrected[0];
			gyroVector[1] = gyroCorrected[1];
			gyroVector[2] = gyroCorrected[2];
			return;
		}
		// The offsets are read from EfisOptions on every call, so a write during calibration takes
		// effect on the next sample.
		float centerX = EfisOptions.gyroOffsetX;
		float centerY = EfisOptions.gyroOffsetY;
		float centerZ = EfisOptions.gyroOffsetZ;
		// Average new gyro offsets if in calibrate mode
		if (gyroCalPhase == 1) { // Prime it
			// Each calibration sample keeps the reset armed; once samples stop for 1 s, tick ends
			// the calibration.
			setResetDelay(1000L);
			// Running mean that seeds with the first sample. With gyroCalSamples at 2, the
			// result is (old*1 + new)/2.
			if (gyroCalSamples == 1) {
				centerX = xG;
				centerY = yG;
				centerZ = zG;
			} else {
				centerX = ((centerX * (gyroCalSamples - 1)) + xG) / gyroCalSamples;
				centerY = ((centerY * (gyroCalSamples - 1)) + yG) / gyroCalSamples;
				centerZ = ((centerZ * (gyroCalSamples - 1)) + zG) / gyroCalSamples;
			}
			// The mean is stored on every sample, so the next call reads it back as the running
			// value.
			EfisOptions.setGyroOffsets(centerX, centerY, centerZ);
			gyroCalSamples++;
			// The counter starts at 1 and stops at 500, so the mean covers 499 samples; phase 2
			// stops further averaging while offsets stay applied.
			if (gyroCalSamples == 500) {    // Calibrate this many times
				gyroCalPhase = 2;
				gyroCalSamples = 0;
			}
		}
		// During calibration the mean just updated is subtracted, so corrected rates stay near
		// zero while the device rests.
		gyroCorrected[0] = gyroSample[0] - centerX;                             // Subtract X component
		gyroCorrected[1] = gyroSample[1] - centerY;                             // Subtract Y component
		gyroCorrected[2] = gyroSample[2] - centerZ;                             // Subtract Z component
		//
		// Transform using roll/pitch
		double sinRoll = Math.sin(EfisOptions.rpyOffsetRoll);
		double cosRoll = Math.cos(EfisOptions.rpyOffsetRoll);
		double sinPitch = Math.sin(EfisOptions.rpyOffsetPitch);
		double cosPitch = Math.cos(EfisOptions.rpyOffsetPitch);

		// Rotates the corrected rate about X by the roll offset and then about Y by the pitch
		// offset; with both offsets at 0 the vector passes through unchanged.
		gyroVector[0] = (float)(gyroCorrected[0]*cosPitch+sinPitch*sinRoll*gyroCorrected[1]+sinPitch*cosRoll*gyroCorrected[2]);
		gyroVector[1] = (float)(gyroCorrected[1]*cosRoll-gyroCorrected[2]*sinRoll);
		gyroVector[2] = (float)(-sinPitch*gyroCorrected[0]+cosPitch*sinRoll*gyroCorrected[1]+cosPitch*cosRoll*gyroCorrected[2]);
	}

	/**
	 * The guard drops state-1 input while external attitude is calibrated, and the internal
	 * tracker passes state 2, so this guard does not block it. Example: d0 = PI/2 gives a roll
	 * target of 90 degrees, blended with ahrsFactor.
	 */
	private static void updateAttitude(long currTime, double gpsTimestamp, int dataState,
									   float d0, float d1, float d2, float d3, float d4) {
		if (dataState == STATUS_UNCALIBRATED && attitudeState == STATUS_CALIBRATED) return; // Ignore if calibrated
		attitudeState = dataState;
		attitudeCount++;
		lastAttitudeStamp = gpsTimestamp;
		attitudeDt = currTime - lastAttitudeTime;
		lastAttitudeTime = currTime;
		// do Data - angles arrive in radians and are kept in degrees
        float smoothingAHRS,smoothingBall, smoothingTurn;
		smoothingAHRS = EfisOptions.ahrsFactor;
        smoothingBall = EfisOptions.ballFactor;
        smoothingTurn = EfisOptions.turnCoordinatorFactor;
		rollAngle = GeoMath.lerpHeading180((float)(d0*180F/Math.PI),rollAngle,smoothingAHRS);
		pitchAngle = GeoMath.lerpHeading180((float)(d1*180F/Math.PI),pitchAngle,smoothingAHRS);
		headingAngle = GeoMath.lerpHeading180((float)(d2*180F/Math.PI),headingAngle,smoothingAHRS);
		slipBall = GeoMath.lerp(d3, slipBall, smoothingBall);
		turnRate = GeoMath.lerp((float)(d4*180F/Math.PI), turnRate, smoothingTurn);
	}

	// Pressure sensor update: smooths the pressure and derives altitude and vertical speed
	private static void updatePressureSensor(long currTime, double sensorTimestamp, int dataState,
											 float pressure) {
		if (dataState == STATUS_UNCALIBRATED && pressureState == STATUS_CALIBRATED) return; // Ignore if calibrated
		// The previous state decides below whether a vertical speed can be formed or the first
		// sample yields 0.
		int oldState = pressureState;
		pressureState = dataState;
		pressureCount++;
		// Gaps above 1.5 s become 700 ms and gaps under 10 ms become 10 ms, which keeps the
		// vertical-speed division away from tiny or huge intervals.
		float dt = (float) (sensorTimestamp - lastPressureSensorStamp);
		if (dt > 1500F) {
			dt = 700F;
			Log.d("Sensormaster", String.format("onSPChanged dt adjusted to %f msec", Float.valueOf(700F)));
		}
		if (dt < 10F) dt = 10F;
		pressureState = dataState;
		pressureCount++;
		lastPressureSensorStamp = sensorTimestamp;
		pressureSensorDt = currTime - lastPressureSensorTime;
		lastPressureSensorTime = currTime;
		float dtSeconds = dt / 1000F;
		float smoothing;
		// The smoothing factor is dt in seconds clamped to 0.01..0.5: 50 ms gives 0.05, and a 700
		// ms gap gives 0.5.
		if (dtSeconds > 0.5) {
			smoothing = 0.5F;
		} else {
			smoothing = dtSeconds;
		}
		if (smoothing < 0.01) smoothing = 0.01F;
		// Follow small changes smoothly, jump on large ones
		if (Math.abs(pressureFiltered - pressure) < 200F) {
			// A change of 200 or more is taken directly; because pressureFiltered starts at 0, a
			// first reading of 200 or more is taken without smoothing.
			pressureFiltered = GeoMath.lerp(pressure, pressureFiltered, smoothing);
		} else {
			pressureFiltered = pressure;
		}
		float previousAltitude = pressureAltitude;
		// The altitude follows EfisOptions.qnh, so changing qnh shifts the next altitude and, for
		// one sample, the vertical speed.
		pressureAltitude = GeoMath.altitudeFromPressure(EfisOptions.qnh, pressureFiltered);
		float verticalValue;
		if (oldState != STATUS_INIT) {
			// A rise of 1 altitude unit over 0.1 s gives 10 per second before the blend with
			// verticalSpeedFactor; the first sample after no data gives 0.
			verticalValue = GeoMath.lerp((pressureAltitude - previousAltitude) / dtSeconds, pressureVerticalSpeed, EfisOptions.verticalSpeedFactor);
		} else {
			verticalValue = 0F;
		}
		pressureVerticalSpeed = verticalValue;
	}

	/**
	 * Takes any state with no guard. With airspeedFactor 0.2, a reading of 100 after 50 gives
	 * 100*0.2 + 50*0.8 = 60; since airspeed starts at 0, it rises gradually after start.
	 */
	private static void updateAirspeed(long currTime, double gpsTimestamp, int dataState,
								   float value) {
		airspeedState = dataState;
		airspeedCount++;
		lastAirspeedStamp = gpsTimestamp;
		airspeedDt = currTime - lastAirspeedTime;
		lastAirspeedTime = currTime;
		airspeed = value*EfisOptions.airspeedFactor + (1-EfisOptions.airspeedFactor)*airspeed;
	}

	/**
	 * No guard and no smoothing: each reading replaces the last, and tick times temperature out
	 * after 40 s.
	 */
	private static void updateTemperature(long currTime, double gpsTimestamp, int dataState,
										   float value) {
		tempState = dataState;
		tempCount++;
		lastTempStamp = gpsTimestamp;
		tempDt = currTime - lastTempTime;
		lastTempTime = currTime;
		// do Data
		airTemperature = value;
	}

	// Accelerometer update with calibration and levelling
	private static void updateAccelerometer(long tickTime, double sensorTimestamp, int dataState, 
											float xMagneto,
											float yMagneto,
											float zMagneto) {
		// Ignore internal data while external data is calibrated
		if( dataState==STATUS_UNCALIBRATED && accelState==STATUS_CALIBRATED ) return; // Ignore if calibrated
		// This method owns accelState and the accel* and gravityVector arrays.
		accelState = dataState;
		accelCount++;
		lastAccelTimestamp = sensorTimestamp;
		accelDt = tickTime - lastAccelTime;
		lastAccelTime = tickTime;
		accelSample[0] = xMagneto;
		accelSample[1] = yMagneto;
		accelSample[2] = zMagneto;
		// Calibrated data is taken as it is, only the vertical component is smoothed
		if (dataState==STATUS_CALIBRATED) {
			accelCorrected[0] = xMagneto;
			accelCorrected[1] = yMagneto;
			accelCorrected[2] = zMagneto;
			gravityVector[0] = xMagneto;
			gravityVector[1] = yMagneto;
			gravityVector[2] = GeoMath.lerp(zMagneto, gravityVector[2], 0.05F);
			return;
		}
		// Average new accelerometer offsets in calibrate mode
		if (accelCalPhase == 1) {

			// Each calibration sample keeps the reset armed so tick ends calibration 1 s after
			// samples stop.
			setResetDelay(1000L);
			// Find the axis that carries gravity and remove gravity from it
			double xG;
			double yG;
			double zG;
			// Tests -X, -Y, -Z, then +X, +Y, +Z for a reading beyond 8 and removes gravity from
			// the first axis that matches. A resting z of -9.70 gives zG = -9.70 + 9.80665 =
			// 0.10665, which becomes the Z offset sample.
			if (xMagneto < -8F) {
				xG = (double) xMagneto + EARTH_GRAVITY;
				yG = yMagneto;
				zG = zMagneto;
			} else if (yMagneto < -8F) {
				xG = xMagneto;
				yG = (double) yMagneto + EARTH_GRAVITY;
				zG = zMagneto;
			} else if (zMagneto < -8F) {
				xG = xMagneto;
				yG = yMagneto;
				zG = (double) zMagneto + EARTH_GRAVITY;
			} else if (xMagneto > 8F) {
				xG = (double) xMagneto - EARTH_GRAVITY;
				yG = yMagneto;
				zG = zMagneto;
			} else if (yMagneto > 8F) {
				xG = xMagneto;
				yG = (double) yMagneto - EARTH_GRAVITY;
				zG = zMagneto;
			} else if (zMagneto > 8F) {
				xG = xMagneto;
				yG = yMagneto;
				zG = (double) zMagneto - EARTH_GRAVITY;
			} else {
				// No axis carries gravity, so calibration stops with phase -1 and a prompt to
				// reposition the device.
				Log.d("Sensormaster","Sensor Calibration impossible");
				App.toast("Please position your device correctly");
				accelCalSamples = 0;
				accelCalPhase = -1; // failure;
				return;
			}
			// Running mean over accelCalSamples: with a mean of 0.10 after 2 samples and a new
			// 0.13 at count 3, (0.10*2 + 0.13)/3 = 0.11.
			double newOffsetX = ((EfisOptions.accelOffsetX * (accelCalSamples - 1)) + xG) / accelCalSamples;
			double newOffsetY = ((EfisOptions.accelOffsetY * (accelCalSamples - 1)) + yG) / accelCalSamples;
			double newOffsetZ = ((EfisOptions.accelOffsetZ * (accelCalSamples - 1)) + zG) / accelCalSamples;
			EfisOptions.setAccelOffsets((float) newOffsetX, (float) newOffsetY, (float) newOffsetZ);
			accelCalSamples++;
			// Starts at 1 and ends once the count passes 500, so 500 samples are averaged before
			// phase 2.
			if (accelCalSamples > 500) {
				accelCalPhase = 2;
				accelCalSamples = 0;
				Log.d("Sensormaster","Sensor Calibration finished");
			}
		}
		// Remove the offsets
		accelCorrected[0] = ((xMagneto - EfisOptions.accelOffsetX) * EARTH_GRAVITY) / EARTH_GRAVITY;
		accelCorrected[1] = ((yMagneto - EfisOptions.accelOffsetY) * EARTH_GRAVITY) / EARTH_GRAVITY;
		accelCorrected[2] = ((zMagneto - EfisOptions.accelOffsetZ) * EARTH_GRAVITY) / EARTH_GRAVITY;

		// Level the AHRS
		if (levellingPhase == 1) {
			setResetDelay(1000L);
			// The corrected readings are negated: a flat device reading (0, 0, -9.8) gives x = 0,
			// y = 0, z = 9.8, so roll = atan2(0, 9.8) = 0 and pitch = 0.
			double x = -accelCorrected[0];
			double y = -accelCorrected[1];
			double z = -accelCorrected[2];
			// Roll from the gravity direction
			double magRoll = Math.atan2(y,z);
			// normalize
			while( magRoll> RADIANS_PER_HALFTURN ) magRoll-=RADIANS_PER_FULLTURN;
			while( magRoll< -RADIANS_PER_HALFTURN ) magRoll+=RADIANS_PER_FULLTURN;
			double sinRoll = Math.sin(magRoll);
			double cosRoll = Math.cos(magRoll);
			// The denominator is the gravity part in the plane rotated by roll, so pitch is
			// measured after roll is removed.
			double magPitch = -Math.atan2(x, y*sinRoll+z*cosRoll);
			// Normalize
			while( magPitch> RADIANS_PER_HALFTURN ) magPitch-=RADIANS_PER_FULLTURN;
			while( magPitch< -RADIANS_PER_HALFTURN ) magPitch+=RADIANS_PER_FULLTURN;
			// Average with the current offsets
			double smoothingRoll = EfisOptions.rpyOffsetRoll;
			double smoothingPitch = EfisOptions.rpyOffsetPitch;
			if (accelCalSamples==1) {
				smoothingPitch = magPitch;
				smoothingRoll = magRoll;
			}
			while( smoothingRoll> magRoll+RADIANS_PER_HALFTURN ) smoothingRoll-=RADIANS_PER_FULLTURN;
			while( smoothingRoll< magRoll-RADIANS_PER_HALFTURN ) smoothingRoll+=RADIANS_PER_FULLTURN;
			while( smoothingPitch> magPitch+RADIANS_PER_HALFTURN) smoothingPitch-=RADIANS_PER_FULLTURN;
			while( smoothingPitch< magPitch-RADIANS_PER_HALFTURN) smoothingPitch+=RADIANS_PER_FULLTURN;

			// Before averaging, the stored offset is moved to within half a turn of the new angle,
			// so 179 and -179 degrees average near 180 rather than 0; the mean is (old*(n-1) +
			// new)/n over levellingSamples.
			smoothingRoll = ((smoothingRoll*(levellingSamples-1))+magRoll)/levellingSamples;
			smoothingPitch = ((smoothingPitch*(levellingSamples-1))+magPitch)/levellingSamples;
			EfisOptions.setRpyOffsetRoll((float)smoothingRoll);
			EfisOptions.setRpyOffsetPitch((float)smoothingPitch);
			// Levelling sets only roll and pitch, so the yaw offset is zeroed on each sample.
			EfisOptions.setRpyOffsetYaw(0F);
			levellingSamples++;
			// Starts at 1 and ends once the count passes 300, so 300 samples are averaged.
			if (levellingSamples > 300) {
				levellingPhase = 2;
				levellingSamples = 0;
				Log.d("Sensormaster","AHRS_levelling finished");
			}
		}
		// Transformation (in radians)
		double sinRoll = Math.sin(EfisOptions.rpyOffsetRoll);
		// Offsets are stored in radians; this rotation is the same as in updateGyro, so rates and
		// gravity share one frame.
		double cosRoll = Math.cos(EfisOptions.rpyOffsetRoll);
		double sinPitch = Math.sin(EfisOptions.rpyOffsetPitch);
		double cosPitch = Math.cos(EfisOptions.rpyOffsetPitch);
		// Do transform
		gravityVector[0] = GeoMath.lerp((float)(
						accelCorrected[0]*cosPitch+
						sinPitch*sinRoll*accelCorrected[1]+
						sinPitch*cosRoll*accelCorrected[2]),
				gravityVector[0], 0.05F);
		// Each component is blended with a factor of 0.05 toward the new rotated value, so
		// gravityVector reacts slowly to sudden accelerations.
		gravityVector[1] = GeoMath.lerp((float)(
						accelCorrected[1]*cosRoll-
						accelCorrected[2]*sinRoll),
				gravityVector[1], 0.05F);
		gravityVector[2] = GeoMath.lerp((float)(
						-sinPitch*accelCorrected[0]+
						sinRoll*cosPitch*accelCorrected[1]+
						cosPitch*cosRoll*accelCorrected[2]),
				gravityVector[2], 0.05F);
	}

	// Magnetometer update, feeds the compass calibration
	private static void updateMagnetometer(long currTime, double gpsTimestamp, int dataState,
										   float d0,
										   float d1,
										   float d2) {
		// This method owns magnetState and magnetSample. startCompassCalibration tests magnetState to
		// choose external or native calibration.
		if (dataState == STATUS_UNCALIBRATED && magnetState == STATUS_CALIBRATED) return; // Ignore if calibrated
		magnetState = dataState;
		magnetCount++;
		lastMagnetTimestamp = gpsTimestamp;
		magnetDt = currTime - lastMagnetTime;
		lastMagnetTime = currTime;
		// do Data
		magnetSample[0] = d0;
		magnetSample[1] = d1;
		magnetSample[2] = d2;
		if (compassState == STATUS_CALIBRATED) return; // heading comes calibrated from outside
		if (accelState == STATUS_INIT) return;     // ignore, no accelerometer data
		if (attitudeState == STATUS_INIT) return;   // ignore, no attitude data
		// magnetCount % 10 == 9 passes counts 9, 19, 29 and so on, so the compass step runs on one
		// sample in ten.
		if (magnetCount % 10 != 9) return;            // Only every tenth sample
		float x=0;
		float y=0;
		float z=0;
		// Use measured accelerations at low speed
		if( getAirspeedSource() < 10 ) {
			// Below an airspeed source of 10 the corrected accelerometer reading serves as the
			// gravity reference for the compass step.
			x = accelCorrected[0];
			y = accelCorrected[1];
			z = accelCorrected[2];
		} else {
		// Gravity vector rotated by the current pitch and roll
			float[] vectorTemp = {0F,0F,-EARTH_GRAVITY};
			// At 10 or more the reference is (0, 0, -g) rotated about Y by pitch and then about X
			// by roll, with both angles converted from degrees to radians.
			vectorTemp = GeoMath.rotateAroundY(vectorTemp[0],vectorTemp[1],vectorTemp[2],(float)(pitchAngle*Math.PI/180.0));
			vectorTemp = GeoMath.rotateAroundX(vectorTemp[0],vectorTemp[1],vectorTemp[2],(float)(rollAngle*Math.PI/180.0));
			x = vectorTemp[0];
			y = vectorTemp[1];
			z = vectorTemp[2];
		}
		// CcompassStep returns at least five values: [0] calibration mode, [1] progress, [2] error
		// and [4] yaw; [3] is not read here.
		float[] calibrationValues= J2Kalman.CcompassStep(magnetSample[0],magnetSample[1],magnetSample[2],x,y,z,1);
		double newYaw;
		// The yaw offset is converted from radians to degrees before it is added: an offset of 0.1
		// rad adds about 5.73.
		newYaw=calibrationValues[4]+(float)(EfisOptions.rpyOffsetYaw*180F/Math.PI);  // Add program calibration
		// State 2 passes the uncalibrated guard in updateCompass, and this method has already
		// returned if compassState was calibrated.
		updateCompass(currTime, lastMagnetTimestamp, SENSOR_INTEGRATED, (int)calibrationValues[0], (int)calibrationValues[1],
				(int)calibrationValues[2],(float)newYaw);
		// Negative modes toast a failure message, again on each qualifying sample while the mode
		// stays negative. Mode 2 reloads the stored parameters into J2Kalman, and mode 3 saves
		// J2Kalman's parameters into EfisOptions.
		switch( (int)calibrationValues[0] ) {
			case -4:		App.toast(String.format("Calibration failed! Error still too high."));
				break;
			case -3:		App.toast(String.format("Calibration failed! Distorted magnetic field. Please move to another location."));
				break;
			case -2:		App.toast(String.format("Calibration failed! Weak magnetic field. Please move to another location."));
				break;
			case -1:		App.toast(String.format("Calibration failed! Too few data. Please rotate the device in as many orientations as possible"));
				break;
			case 2:			J2Kalman.CcompassSetParams(EfisOptions.magSoftOffsets[0],
							EfisOptions.magSoftOffsets[1], EfisOptions.magSoftOffsets[2],
							EfisOptions.magHardOffsets[0][0], EfisOptions.magHardOffsets[0][1], EfisOptions.magHardOffsets[0][2],
							EfisOptions.magHardOffsets[1][0], EfisOptions.magHardOffsets[1][1], EfisOptions.magHardOffsets[1][2],
							EfisOptions.magHardOffsets[2][0], EfisOptions.magHardOffsets[2][1], EfisOptions.magHardOffsets[2][2]);
				break;
			case 3:			EfisOptions.setMagCalibration(J2Kalman.CcompassGetParams());
				break;
			default:
				break;
		}
	}


	/**
	 * Creates the SensorManager on first use. registerListener returns false when no gyroscope
	 * exists, because getDefaultSensor then returns null, and that sets STATUS_FAILED. All
	 * internal sensors share sensorListener and are told apart by event type.
	 */
	public static void startGyro() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalGyroStart");
		if( sensorManager==null ) sensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
		if (sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST)) {
			gyroStatus = 1;
		} else {
			gyroStatus = STATUS_FAILED;
			App.toast("Internal gyros unavailable");
		}
	}
	/**
	 * Unregisters only the gyroscope from the shared listener, so the other internal sensors keep
	 * delivering.
	 */
	public static void stopGyro() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalGyroStop");
		if( sensorManager!=null ) sensorManager.unregisterListener( sensorListener,sensorManager.getDefaultSensor( Sensor.TYPE_GYROSCOPE));
		gyroStatus = STATUS_OFF;
		App.toast("Internal gyros off");
	}

	public static void startAccel() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalAccelStart");
		if( sensorManager==null ) sensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
		if (sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)) {
			accelStatus = 1;
		} else {
			accelStatus = STATUS_FAILED;
			App.toast("Internal accels unavailable");
		}
	}
	/**
	 * Returns early when the accelerometer is already off or failed, unlike the other stop
	 * methods, which run and toast unconditionally.
	 */
	public static void stopAccel() {
		if( accelStatus <= STATUS_OFF ) return;
		Log.i("SensorMaster", "SensorMaster.deviceInternalAccelStop");
		if( sensorManager!=null ) sensorManager.unregisterListener( sensorListener,sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER));
		accelStatus = STATUS_OFF;
		App.toast("Internal accels off");
	}

	public static void startMagnet() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalMagnetStart");
		if( sensorManager==null ) sensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
		if(sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST)){
			magnetStatus = 1;
		} else {
			magnetStatus = STATUS_FAILED;
			App.toast("Internal magnetometers unavailable");
		}
	}
	public static void stopMagnet() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalMagnetStop");
		if( sensorManager!=null ) sensorManager.unregisterListener( sensorListener,sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD));
		magnetStatus = STATUS_OFF;
		App.toast("Internal magnetometers off");
	}

	public static void startPressure() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalPressureStart");
		if( sensorManager==null ) sensorManager = (SensorManager) context.getSystemService( Context.SENSOR_SERVICE );
		if(sensorManager.registerListener( sensorListener, sensorManager.getDefaultSensor( Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST)){
			pressureStatus = 1;
		} else {
			pressureStatus = STATUS_FAILED;
			App.toast("Internal pressure sensor unavailable");
		}
	}
	public static void stopPressure() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalPressureStop");
		if( sensorManager!=null ) sensorManager.unregisterListener( sensorListener,sensorManager.getDefaultSensor( Sensor.TYPE_PRESSURE));
		pressureStatus = STATUS_OFF;
		App.toast("Internal pressure sensor off");
	}

	/**
	 * A listener is created and registered only while nmeaListener is null. stopGps clears it, so
	 * the next startGps builds and registers a new one.
	 */
	@TargetApi(24)
	public static void startNmeaListener() {
		if (nmeaListener == null) {
			nmeaListener = new OnNmeaMessageListener() {
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					// A sentence without a usable altitude sets nmeaAltitude to 0, which updateFix
					// then uses as the height of internal fixes.
					if (message.startsWith("$GPGGA") || message.startsWith("$GNGNS")) {
						Double metres = parseGgaAltitude(message);
						nmeaAltitude = metres != null ? metres : 0D;
					}
				}
			};
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				App.toast("GPS internal error");
				return;
			}
			// locationManager is set by startGps, its only caller.
			locationManager.addNmeaListener(nmeaListener);
		}
	}

	/**
	 * The listener object is kept after stopGps, since only nmeaListener is cleared there, and it
	 * is added to the LocationManager again on each call.
	 */
	public static void startGpsNmea() {
		if (gpsNmeaListener == null) {
			gpsNmeaListener = new GpsStatus.NmeaListener() {
				@Override
				public void onNmeaReceived(long timestamp, String message) {
					if (message.startsWith("$GPGGA") || message.startsWith("$GNGNS")) {
						Double metres = parseGgaAltitude(message);
						nmeaAltitude = metres != null ? metres : 0D;
					}
				}
			};
		}
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			App.toast("GPS internal error");
			return;
		}
		locationManager.addNmeaListener(gpsNmeaListener);
	}

	/**
	 * gpsStatus stays STATUS_FAILED unless the GPS provider is enabled and fine-location
	 * permission is granted. Updates are requested at least 1000 ms apart with no minimum
	 * distance, and the NMEA altitude listener is chosen by SDK level.
	 */
	public static void startGps() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalGPSStart");
		gpsStatus = STATUS_FAILED;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationListener = new GpsLocationListener();
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0F, locationListener);
				if (Build.VERSION.SDK_INT >= 24) {
					startNmeaListener();
				} else {
					startGpsNmea();
				}
				gpsStatus = 1;
			} else {
                App.toast("Internal GPS error");
			}
		} else {
			App.toast("Internal GPS not enabled");
		}
	}

	/**
	 * After this, gpsStatus OFF makes GpsLocationListener drop any fix still delivered.
	 */
	public static void stopGps() {
		Log.i("SensorMaster", "SensorMaster.deviceInternalGPSStop");
		// Each listener exists only once startGps has set locationManager.
		if (locationListener != null) locationManager.removeUpdates(locationListener);
		if (nmeaListener != null) locationManager.removeNmeaListener(nmeaListener);
		if (gpsNmeaListener != null) locationManager.removeNmeaListener(gpsNmeaListener);
		nmeaListener = null;
		gpsStatus = STATUS_OFF;
	}

	/**
	 * Zeroing the roll, pitch and yaw offsets makes the gyro and gravity rotations pass vectors
	 * through unchanged.
	 */
	public static void resetAhrsCalibration() {
		Log.i("Sensormaster","`Reseting AHRS calibration...");
		EfisOptions.setRpyOffsetRoll(0F);
		EfisOptions.setRpyOffsetPitch(0F);
		EfisOptions.setRpyOffsetYaw(0F);
	}

	/**
	 * Levels locally only when neither gyro nor accelerometer data is calibrated from outside;
	 * otherwise the same text command goes out over UDP and USB. Local levelling runs inside
	 * updateAccelerometer and ends after 300 samples or 1 s after samples stop.
	 */
	public static void startAhrsCalibration() {
		Log.i("Sensormaster","`Starting AHRS calibration...");
		if( gyroState!=STATUS_CALIBRATED && accelState!=STATUS_CALIBRATED ) {
			resetAhrsCalibration();
			levellingPhase = 1;
			levellingSamples = 1;
		} else {
			// Let the external devices do it
			new UdpFrameSender().sendCommand("a c ahrs");
			UsbPacketThread.CommandBuffer secondaryCommand = new UsbPacketThread.CommandBuffer();
			secondaryCommand.sendCommand("a c ahrs");
		}
	}

	public static void resetSensorCalibration() {
		Log.i("Sensormaster","`Reseting Sensors calibration...");
		EfisOptions.setAccelOffsets(0F, 0F, 0F);
		EfisOptions.setGyroOffsets(0F, 0F, 0F);
		EfisOptions.setRpyOffsetRoll(0F);
		EfisOptions.setRpyOffsetPitch(0F);
		EfisOptions.setRpyOffsetYaw(0F);
	}

	/**
	 * Does nothing when gyro or accelerometer data is calibrated from outside. Otherwise it zeros
	 * all offsets and starts both averaging loops, which updateGyro and updateAccelerometer then
	 * run on each internal sample.
	 */
	public static void startSensorCalibration() {
		Log.i("Sensormaster","`Starting Sensors calibration...");
		if (gyroState != STATUS_CALIBRATED && accelState != STATUS_CALIBRATED) {
			resetSensorCalibration();
			accelCalPhase = 1;
			accelCalSamples = 1;
			gyroCalPhase = 1;
			gyroCalSamples = 1;
		}
	}

	/**
	 * magnetState decides the path: with calibrated external data the command goes out over UDP
	 * and USB. Otherwise the native parameters, stored offsets and yaw offset are reset and
	 * J2Kalman starts calibrating; updateMagnetometer reads its progress every tenth sample.
	 */
	public static void startCompassCalibration() {
		if( magnetState == STATUS_CALIBRATED ) {
			// Let the external devices do it
			new UdpFrameSender().sendCommand("a c compass");
			new UsbPacketThread.CommandBuffer().sendCommand("a c compass");
		} else {
			// Native
			EfisOptions.setRpyOffsetYaw(0F);
			J2Kalman.CcompassResetParams();
			EfisOptions.magSoftOffsets[0] = 0F;
			EfisOptions.magSoftOffsets[1] = 0F;
			EfisOptions.magSoftOffsets[2] = 0F;
			EfisOptions.magHardOffsets[0][0] = 0F;
			EfisOptions.magHardOffsets[0][1] = 0F;
			EfisOptions.magHardOffsets[0][2] = 0F;
			EfisOptions.magHardOffsets[1][0] = 0F;
			EfisOptions.magHardOffsets[1][1] = 0F;
			EfisOptions.magHardOffsets[1][2] = 0F;
			EfisOptions.magHardOffsets[2][0] = 0F;
			EfisOptions.magHardOffsets[2][1] = 0F;
			EfisOptions.magHardOffsets[2][2] = 0F;
			J2Kalman.CcompassCalibrateStart();
		}
	}

	/**
	 * Reloads the stored parameters into J2Kalman, which include any saved by updateMagnetometer
	 * when a step returned mode 3.
	 */
	public static void stopCompassCalibration() {
		if( magnetState==STATUS_CALIBRATED ) {
			// Let the external devices do it
			new UdpFrameSender().sendCommand("a c compass stop");
			new UsbPacketThread.CommandBuffer().sendCommand("a c compass stop");
		} else {
			EfisOptions.setRpyOffsetYaw(0F);
			J2Kalman.CcompassCalibrateStop();
			J2Kalman.CcompassSetParams(EfisOptions.magSoftOffsets[0],
					EfisOptions.magSoftOffsets[1], EfisOptions.magSoftOffsets[2],
					EfisOptions.magHardOffsets[0][0], EfisOptions.magHardOffsets[0][1], EfisOptions.magHardOffsets[0][2],
					EfisOptions.magHardOffsets[1][0], EfisOptions.magHardOffsets[1][1], EfisOptions.magHardOffsets[1][2],
					EfisOptions.magHardOffsets[2][0], EfisOptions.magHardOffsets[2][1], EfisOptions.magHardOffsets[2][2]);
		}
	}

    /**
     * Returns 15 when no temperature is current, which computeTrueAirspeed then uses.
     */
    public static float getAirTemperature(){
        if(tempState!=STATUS_INIT){
            return airTemperature;
        }else{
            return 15F;
        }
    }

    /**
     * Returns the smoothed updateAirspeed value while current, otherwise the smoothed ground speed.
     */
    public static float getAirspeedSource(){
        if(airspeedState!=STATUS_INIT){
            return airspeed;
        }else{
            return groundSpeed;
        }
    }

    /**
     * Pressure vertical speed while pressure data is current, otherwise the smoothed GPS vertical
     * speed.
     */
    public static float getVerticalSource(){
        if(pressureState!=STATUS_INIT){
            return pressureVerticalSpeed;
        }else{
            return verticalSpeed;
        }
    }

    /**
     * Returns 0 unless both updateAirspeed and pressure data are current.
     */
    public static float computeTrueAirspeed(){
       if(airspeedState==STATUS_INIT) return 0F;
       if(pressureState==STATUS_INIT) return 0F;
       float pressure = pressureFiltered;
       float KIAS = getAirspeedSource();
       float celcius = getAirTemperature();
       // Outside temperature in kelvin minus 0.0065 per altitude unit, using the altitude of the
       // filtered pressure against a 1013.25 reference.
       float temperature = 273.15F+celcius-GeoMath.altitudeFromPressure(1013.25F,pressure)*0.0065F;
       double densityRatio = pressure*(celcius+273.15)/(temperature*101325.0F);
       // If altitudeFromPressure(1013.25, 1013.25) gives 0 and the temperature is 15, the
       // temperature is 288.15, densityRatio = 1013.25*288.15/(288.15*101325) = 0.01, its square
       // root is 0.1, and the result is KIAS/0.1/10 = KIAS.
       return KIAS/(float)Math.sqrt(densityRatio)/10F;
    }

    /**
     * Falls back to fixAltitude, which updateFix sets to the fix or NMEA height.
     */
    public static float getPressureAltitude(){
        if(pressureState!=STATUS_INIT){
            return pressureAltitude;
        }else{
            return fixAltitude;
        }
    }

    // GPS callback - passes each location fix on
	private static class GpsLocationListener implements LocationListener {

		/**
		 * Uses elapsedRealtime for both times, so updateFix's dt follows the arrival spacing. It
		 * passes 1 satellite and quality 0 so hasFix holds, and as state 1 these fixes are dropped
		 * while an external fix is calibrated.
		 */
		@Override
		public void onLocationChanged(Location location) {
			long sensorTime = SystemClock.elapsedRealtime();
			if (gpsStatus  <= STATUS_OFF) return;
			updateFix(sensorTime, sensorTime, SENSOR_INTERNAL, 1, 0,
					(float) location.getLatitude(),
					(float) location.getLongitude(),
					(float) location.getAltitude(),
					location.getSpeed(),
					location.getBearing());
		}

		/**
		 * Provider and status changes are ignored; only location fixes are used.
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
    }

}
