/*
 * Renders a flight display onto a SurfaceView from its own thread: an attitude background with
 * pitch ladder and roll scale, a heading tape, an altitude and vertical-speed tape, an airspeed
 * tape with speed bands and an AoA gauge, a slip ball, a turn coordinator, and modal calibration
 * and warning panels. onSurfaceChanged builds every size-dependent path and rectangle and then
 * sets initialized. run() waits for that flag and, while running, posts uiUpdater to the UI
 * thread, locks the canvas, draws the layers back to front and posts the frame. uiUpdater copies
 * SensorMaster and EfisOptions values into cached fields in display units, and the draw methods
 * share one Paint.
 */
package com.alravio.efis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Array;

/**
 * A Thread that owns the drawing loop. Create it with the view, holder and activity, give it a
 * surface size through onSurfaceChanged, then call setRunning(true) and start(). Every colour
 * table below holds exactly two entries, and theme comes straight from App.aeolusReadyFlag, so any
 * theme value other than 0 or 1 throws ArrayIndexOutOfBoundsException at the first draw. Adding a
 * theme means extending every table.
 */
public class AhrsRenderThread extends Thread {

    // Colour tables are indexed by theme: {default, alternate}.
    private static final int[] backgroundColors = new int[]{Color.BLACK, Color.parseColor("#FF1D5AEA")};
    /**
     * Filled below the horizon by drawPitchLadder. The sky half is simply the backgroundColors
     * clear done at the start of each frame in run(), so these two tables together give the two
     * halves of the horizon.
     */
    private static final int[] groundColors = new int[]{Color.rgb(110, 110, 110), Color.parseColor("#FF8C5001")}; // ground half of the horizon
    private static final int[] spareColorsA = new int[]{Color.WHITE, Color.WHITE}; // unused
    private static final int[] pitchLineColors = new int[]{Color.WHITE, Color.WHITE}; // pitch ladder
    private static final int[] pitchNumberColors = new int[]{Color.WHITE, Color.YELLOW}; // pitch number
    private static final int[] chevronColors = new int[]{Color.WHITE, Color.YELLOW}; // aircraft chevron
    private static final int[] wingBarsColors = new int[]{Color.WHITE, Color.BLACK}; // aircraft wing bars
    private static final int[] rollIndexColors = new int[]{Color.WHITE, Color.YELLOW}; // slip marker and roll index
    private static final int[] fixedPointerColors = new int[]{Color.WHITE, Color.WHITE}; // fixed roll pointer
    private static final int[] rollScaleShortTickColors = new int[]{Color.WHITE, Color.YELLOW}; // roll scale short ticks
    private static final int[] rollScaleLongTickColors = new int[]{Color.WHITE, Color.WHITE}; // roll scale long ticks
    private static final int[] spareColorsB = new int[]{Color.WHITE, Color.GREEN}; // unused
    private static final int[] altitudeTextColors = new int[]{Color.WHITE, Color.WHITE}; // altitude tape numbers
    private static final int[] verticalBarColors = new int[]{Color.WHITE, Color.MAGENTA}; // vertical speed bar
    private static final int[] spareColorsC = new int[]{Color.WHITE, Color.CYAN}; // unused
    private static final int[] verticalSpeedLineColors = new int[]{Color.WHITE, Color.WHITE}; // vertical speed lines
    private static final int[] spareColorsD = new int[]{Color.WHITE, Color.BLACK}; // unused
    private static final int[] altitudeBoxFillColors = new int[]{Color.BLACK, Color.BLACK};
    private static final int[] altitudeBoxStrokeColors = new int[]{Color.WHITE, Color.WHITE}; // altitude box stroke
    private static final int[] altitudeReadoutColors = new int[]{Color.WHITE, Color.WHITE}; // baro altitude readout
    private static final int[] altitudeReadoutGpsColors = new int[]{Color.rgb(200, 200, 200), Color.rgb(255, 100, 255)}; // GPS altitude readout
    private static final int[] spareColorsE = new int[]{Color.WHITE, Color.WHITE}; // unused
    private static final int[] spareColorsF = new int[]{Color.rgb(200, 200, 200), Color.GRAY}; // unused
    private static final int[] spareColorsG = new int[]{Color.WHITE, Color.YELLOW}; // unused
    private static final int[] spareColorsH = new int[]{Color.parseColor("#FF888888"), Color.RED}; // unused
    private static final int[] spareColorsI = new int[]{Color.parseColor("#FFBBBBBB"), Color.YELLOW}; // unused
    private static final int[] airspeedBandColors = new int[]{Color.WHITE, Color.rgb(0, 153, 0)}; // airspeed band
    private static final int[] airspeedTapeTextColors = new int[]{Color.WHITE, Color.WHITE}; // airspeed tape numbers
    private static final int[] spareColorsJ = new int[]{Color.WHITE, Color.BLACK}; // unused
    private static final int[] airspeedBoxFillColors = new int[]{Color.BLACK, Color.BLACK};
    private static final int[] airspeedBoxStrokeColors = new int[]{Color.WHITE, Color.WHITE};
    private static final int[] airspeedReadoutColors = new int[]{Color.WHITE, Color.WHITE}; // IAS readout
    private static final int[] airspeedReadoutGpsColors = new int[]{Color.rgb(200, 200, 200), Color.rgb(255, 100, 255)}; // GPS speed readout
    private static final int[] spareColorsK = new int[]{Color.WHITE, Color.WHITE}; // unused
    private static final int[] spareColorsL = new int[]{Color.rgb(200, 200, 200), Color.GRAY}; // unused
    private static final int[] gForceTextColors = new int[]{Color.WHITE, Color.YELLOW}; // accelerometer readout
    private static final int[] headingTickColors = new int[]{Color.WHITE, Color.WHITE}; // heading ticks
    private static final int[] headingTextColors = new int[]{Color.WHITE, Color.WHITE}; // heading tape labels
    private static final int[] compassFillColors = new int[]{Color.BLACK, Color.BLACK}; // compass window
    private static final int[] compassStrokeColors = new int[]{Color.WHITE, Color.WHITE}; // compass window
    private static final int[] headingReadoutColors = new int[]{Color.WHITE, Color.WHITE}; // heading readout
    private static final int[] headingReadoutAltColors = new int[]{Color.rgb(200, 200, 200), Color.rgb(255, 100, 255)}; // GPS heading readout
    private static final int[] slipIndicatorColors = new int[]{Color.WHITE, Color.GRAY}; // slip ball guides
    private static final int[] slipCircleColors = new int[]{Color.WHITE, Color.YELLOW}; // slip ball
    private static final int[] turnCoordinatorColors = new int[]{Color.WHITE, Color.WHITE}; // turn coordinator
    private static final int[] turnCoordinatorLineColors = new int[]{Color.WHITE, Color.WHITE}; // turn coordinator scale
    private static final int[] turnCoordinatorTextColors = new int[]{Color.WHITE, Color.WHITE}; // turn coordinator text
    /**
     * Used by drawLevelingArrow, which strokes with its own arcPaint rather than the shared paint,
     * so this colour does not leak into other draws.
     */
    private static final int[] levelingArrowColors = new int[]{0xFF007AFF, 0xFF007AFF}; // leveling arrows
    private static final int[] levelingTextColors = new int[]{Color.WHITE, Color.WHITE}; // leveling readout text
    private static final int[] levelingAltTextColors = new int[]{Color.MAGENTA, Color.MAGENTA}; // leveling readout highlight
    private static final int[] buttonFillColors = new int[]{0xFFA0A0A0, 0xFFA0A0A0};
    private static final int[] buttonTextColors = new int[]{0xFF007AFF, 0xFF007AFF};
    private static final int[] dialogFillColorsA = new int[]{Color.BLACK, Color.BLACK};
    private static final int[] dialogFillColorsB = new int[]{Color.WHITE, Color.WHITE};
    private static final int[] frameStrokeColors = new int[]{Color.WHITE, Color.WHITE}; // shared frame stroke
    private static final int[] overlayTextColors = new int[]{Color.WHITE, Color.WHITE};
    /**
     * These four tables form a four-step quality scale. The compass progress blocks use them for
     * rows 0 to 3, and the calibration panels use them for ERROR, percent and OK text.
     */
    private static final int[] errorColors = new int[]{Color.parseColor("#FF555555"), Color.RED}; // shared error UI
    private static final int[] weakColors = new int[]{Color.parseColor("#FF888888"), Color.rgb(255, 128, 0)};
    private static final int[] goodColors = new int[]{Color.parseColor("#FFAAAAAA"), Color.YELLOW};
    private static final int[] okColors = new int[]{Color.parseColor("#FFFFFFFF"), Color.GREEN};

    /**
     * Written by uiUpdater: a raw airspeed below 8 becomes 0, then the value is converted to
     * speedUnits and rounded to two decimals.
     */
    public static float indicatedAirspeed = 0.0f; // IAS in the selected units
    public static double trueAirspeed = 0.0f; // TAS in the selected units
    /**
     * Copied unchanged from SensorMaster on each UI update. drawPitchLadder and drawAircraftSymbol
     * rotate the canvas by roll degrees about the centre and shift the horizon by pitch times
     * pitchPixelsPerDegree.
     */
    public static float pitch = 0.0f; // current pitch angle in degrees
    public static float roll = 0.0f; // current roll angle in degrees
    public static long lastFrameTime = 0; // never updated or read
    public static float aoaValue = 0.0f; // value shown by the AoA indicator marker
    /**
     * Both button rectangles are replaced with new Rect objects on every surface change rather
     * than mutated. Outside the AHRS view they become empty 0,0,0,0 rects, so they cover no area.
     */
    public static Rect menuRect = new Rect(); // rectangle for the MENU button
    public static Rect titleRect = new Rect(); // rectangle for the mode/title button
    /**
     * Set on each surface change from EfisOptions.showView2What: AHRS, ADS-B, or HSI for any other
     * value. drawTitleButton prints it.
     */
    public static String modeLabel = new String(); // current mode shown in the title button

    AhrsSurfaceView displayState; // view state/owner
    SurfaceHolder surfaceHolder; // target surface
    /**
     * Incremented once per drawn frame in run(). Taken modulo 200, it gives the slot in the
     * frame-interval ring buffer.
     */
    int frameCounter = 0; // frame index

    /**
     * Volatile so that a setRunning call from another thread is seen by the while loop in run().
     * The loop tests it once per pass, so a clear takes effect after the current frame.
     */
    private volatile boolean running = false; // thread loop flag
    /**
     * While this is false, run() sleeps in 100 ms steps and draws nothing. onSurfaceChanged sets
     * it true as its very last statement, after every path and rect exists.
     */
    private boolean initialized = false; // set after dimensions/layout have been prepared
    /**
     * Copied from App.aeolusReadyFlag by uiUpdater and used as the index into every colour table,
     * so it must stay 0 or 1.
     */
    private int theme = 0; // selected active color theme slot
    /**
     * 0 draws indicatedAirspeed and 1 draws groundSpeed. uiUpdater forces 1 whenever SensorMaster
     * reports the airspeed invalid, whatever the option says.
     */
    private int speedSource = 0; // airspeed source (baro or GPS)
    /**
     * 0 draws primaryAltitude and 1 draws secondaryAltitude. uiUpdater forces 1 when pressure is
     * invalid, and a value of 1 also replaces the baro setting with dashes.
     */
    private int altitudeSource = 0; // altitude source (baro or GPS)
    /**
     * 0 draws headingPrimary and 1 draws headingSecondary. With 1 and no GPS fix, the readout
     * shows a dash.
     */
    private int headingSource = 0; // heading source (mag or GPS)
    /**
     * drawAirspeedTape labels 0 as kmh, 1 as mph and any other value as kts.
     */
    private int speedUnits = 0; // user-selected airspeed unit index
    /**
     * drawAltitudeTape labels 1 as ft and any other value as m. It rounds the readout to 10 for 1
     * and to 5 otherwise.
     */
    private int altitudeUnits = 0; // user-selected altitude unit index
    /**
     * 0 gives a vertical-speed scale step of 2 with labels 2 to 8. Any other value gives a step of
     * 500 with labels 5 to 20.
     */
    private int verticalSpeedUnits = 0; // user-selected vertical-speed unit index
    /**
     * 0 shows the baro setting as a truncated whole number with hPa. Any other value shows two
     * decimals with IN.
     */
    private int pressureUnits = 0; // user-selected pressure unit index
    private boolean showTurnCoordinator = true; // show the small turn coordinator panel
    /**
     * Mirrors EfisOptions.calibrating. When true, run() draws the leveling overlay over the
     * instruments and the banners.
     */
    private boolean showLevelingOverlay = false; // show auto-leveling UI
    /**
     * From SensorMaster.hasFix(). When false, GPS-sourced readouts show a dash and the GS box
     * shows dashes.
     */
    private boolean gpsAvailable = false; // whether GPS speed/altitude/heading are available
    /**
     * A raw speed below 8 becomes 0, and the result is converted to speedUnits and rounded to two
     * decimals, the same as indicatedAirspeed.
     */
    private float groundSpeed = 0.0f; // converted GPS speed for display
    private String speedUnitLabel = ""; // assigned but not drawn
    private float spareFloatA = 0.0f; // unused
    private float spareFloatB = 0.0f; // unused
    /**
     * The five band limits are converted into speedUnits on each update, so they compare directly
     * with the tick values in drawAirspeedTape, which are in those same units.
     */
    private float vSoSpeed = 0.0f; // airspeed band limit, red below
    private float vSSpeed = 0.0f; // airspeed band limit, white up to here
    private float vFeSpeed = 0.0f; // airspeed band limit, striped up to here
    private float vNoSpeed = 0.0f; // airspeed band limit, green up to here
    private float vNeSpeed = 0.0f; // airspeed band limit, yellow up to here
    /**
     * When false, the TAS box shows dashes instead of the value.
     */
    private boolean trueAirspeedValid = false; // whether TAS inputs are currently valid
    private boolean oatValid = false; // whether OAT data is valid
    /**
     * Passed through EfisOptions.toFahrenheit with temperatureUnits, then truncated to an int for
     * display.
     */
    private double oatValue = 0.0f; // converted OAT value
    private int temperatureUnits = 0; // user-selected temperature unit index
    /**
     * Pressure altitude converted with EfisOptions.toFeet using altitudeUnits. secondaryAltitude
     * is the GPS fix altitude, converted the same way.
     */
    private float primaryAltitude = 0.0f; // primary altitude source
    private float secondaryAltitude = 0.0f; // secondary altitude source
    private String altitudeUnitLabel = ""; // assigned but not drawn
    /**
     * QNH converted with EfisOptions.toInHg using pressureUnits. drawAltitudeTape prints it with
     * %.2f or as a truncated integer, depending on pressureUnits.
     */
    private float baroSetting = 0.0f; // current altimeter setting in selected units
    /**
     * Multiplied by -30 to give a pixel offset for both the slip ball and the slip triangle. The
     * offset is clamped to ±42 density-scaled pixels.
     */
    private float slipAngle = 0.0f; // sideslip value from the sensor input
    /**
     * drawTurnCoordinator clamps this field in place to ±7 and rotates the symbol 6 degrees per
     * unit, so the largest tilt is 42 degrees. The next uiUpdater run overwrites the clamped
     * value.
     */
    private float turnRate = 0.0f; // turn rate value used by the turn coordinator
    private float headingPrimary = 0.0f; // primary heading source
    private float headingSecondary = 0.0f; // secondary heading source
    /**
     * Converted with EfisOptions.toFeetPerMinute using verticalSpeedUnits. The bar length is this
     * value divided by the scale step, times verticalBarStep.
     */
    private float verticalSpeed = 0.0f; // vertical speed source
    private int gyroStatus = 0; // gyro availability state
    private int accelStatus = 0; // accelerometer availability state
    private int magnetometerStatus = 0; // magnetometer availability state
    private int gpsStatus = 0; // GPS availability state
    private int airspeedStatus = 0; // unused sensor-availability slot
    private int temperatureStatus = 0; // unused sensor-availability slot
    private int attitudeState = 0; // 10 suppresses the missing-sensors warning
    /**
     * A value of 0 makes drawNoCompassWarning show its message, provided no higher-priority panel
     * was drawn in that frame.
     */
    private int compassStatus = 0; // compass calibration state
    /**
     * drawSensorCalibrationPanel shows a percent for 1, OK for 2 and ERROR for -1. The panel is
     * skipped only when this and accelCalibrationStatus are both 0.
     */
    private int gyroCalibrationStatus = 0; // gyro calibration status
    /**
     * Sample count turned into a percent with integer math over 500 samples. The multiply comes
     * first, so 250 samples gives 50 and 499 gives 99.
     */
    private int gyroCalibrationPercent = 0; // gyro calibration progress as percent
    private int accelCalibrationStatus = 0; // accelerometer calibration status
    private int accelCalibrationPercent = 0; // accelerometer calibration progress as percent
    /**
     * 0 hides the levelling panel, 1 shows ahrsCalibrationPercent, and any other value shows OK.
     */
    private int ahrsStatus = 0; // AHRS auto-leveling state
    /**
     * levellingSamples over 300 with integer math, so 150 samples gives 50.
     */
    private int ahrsCalibrationPercent = 0; // AHRS leveling progress as percent
    /**
     * The three leveling angles are in radians. drawLevelingOverlay multiplies them by 57.2957 to
     * print degrees and hides any value within 0.004363323 rad, a quarter of a degree.
     */
    private float bankAngle = 0.0f; // roll value reported during leveling
    private float pitchAngle = 0.0f; // pitch value reported during leveling
    private float yawAngle = 0.0f; // yaw value reported during leveling
    /**
     * drawCompassCalibrationPanel draws for every value except 1.
     */
    private int magCalibrationMode = 0; // compass calibration sub-state
    /**
     * Divided by 25 to choose the quality word. One block is drawn per 5 units, five blocks to a
     * row.
     */
    private int compassProgress = 0; // raw compass progress value
    /**
     * Printed under the progress blocks only while it is below 98.
     */
    private int compassHeadingError = 0; // compass error metric
    private int imuCalibrationState = 0; // IMU internal calibration state
    private int imuTemperature = 0; // IMU temperature readout
    private int imuIterations = 0; // IMU iteration count
    /**
     * Holds the signed load: the negated z of SensorMaster.gravityVector divided by 9.80665. A z
     * of -9.80665 therefore reads +1.0 G.
     */
    private float gForce = 0.0f; // current g-load
    /**
     * Largest absolute load seen. It is only ever raised, in uiUpdater.
     */
    private float maxGForce = 0.0f; // max observed absolute g-load
    private int width = 0; // backing width of the drawing surface
    private int height = 0; // backing height of the drawing surface
    private int format = 0; // surface format
    /**
     * Half the surface size. Nearly every symbol, tape and overlay is laid out from these two
     * values.
     */
    private float centerX = 0.0f; // horizontal center of the display
    private float centerY = 0.0f; // vertical center of the display
    /**
     * Factor from density-independent units to pixels. Most sizes below are written as a number
     * times density.
     */
    private float density = 0.0f; // pixel density factor
    /**
     * The longer surface side divided by 80. For example, a 1920 px tall surface gives 24 px per
     * pitch degree.
     */
    private float pitchPixelsPerDegree = 0.0f; // pitch-to-pixel scaling
    /**
     * lineScale (1.2) enlarges the chevron and wing-bar geometry. strokeFactor (4) sets their
     * stroke widths, which are not density-scaled: 2 × 1.2 × 4 = 9.6 px for the chevron and 2 ×
     * 1.2 × 5 = 12 px for the wing bars.
     */
    float lineScale = 0.0f; // aircraft symbol scale
    float strokeFactor = 0.0f; // line thickness factor for aircraft symbol
    Path chevronPath = new Path(); // aircraft chevron
    Path wingBarsPath = new Path(); // aircraft wing bars
    Path fixedPointerPath = new Path(); // fixed roll pointer triangle
    /**
     * Built around the origin rather than the screen centre, because drawAircraftSymbol translates
     * the canvas to the centre after rotating it by roll.
     */
    Path rollIndexPath = new Path(); // rotating roll index triangle
    /**
     * Also built around the origin, and drawn in the same rotated, translated frame as
     * rollIndexPath, so the whole roll scale turns with the aircraft.
     */
    Path pitchScaleLeftPath = new Path(); // roll scale long ticks
    Path pitchScaleRightPath = new Path(); // roll scale short ticks
    /**
     * Rebuilt on every frame in drawAircraftSymbol, because its position moves with slipAngle.
     */
    Path slipTrianglePath = new Path(); // sideslip marker
    /**
     * Negative (-height/3.2), so adding it to centerY places the roll scale above the centre. A
     * 1000 px tall surface gives -312.5.
     */
    float pitchOffset = 0.0f; // roll scale offset from the centre
    float pitchSpacing = 0.0f; // size unit of the roll pointer
    /**
     * Worked example for a 1000 px tall surface at density 2: ladderStepPx 50, ladderHeight 12 ×
     * 50 + 11 × 2 = 622, ladderLimit 600, verticalBarHeight 606 and verticalBarStep 75.
     */
    private int ladderHeight = 0; // total tape height
    private int ladderStepPx = 0; // spacing between tape ticks
    private int verticalBarHeight = 0; // vertical speed scale height
    private int verticalBarStep = 0; // spacing between bar markers
    /**
     * Twelve steps make thirteen tick iterations in each tape loop. The tapes start ladderSteps/2
     * + 1 = 7 steps above the current value.
     */
    private int ladderSteps = 0; // number of tape ticks rendered
    private int ladderLimit = 0; // visible tape span
    /**
     * run() posts this to the UI thread once per frame. Because runOnUiThread only queues the work
     * when called from another thread, a frame may be drawn with values from the previous run. It
     * is the only place that copies SensorMaster and EfisOptions into the cached fields, and it
     * applies the unit conversions and low-speed cutoffs as it does so.
     */
    public Runnable uiUpdater = new Runnable() { // UI-thread updater that refreshes cached display state
        @Override
        public void run() {
            theme = App.aeolusReadyFlag;
            speedUnits = EfisOptions.unitsSpeed;
            altitudeUnits = EfisOptions.altitudeUnits;
            verticalSpeedUnits = EfisOptions.unitsVerticalSpeed;
            pressureUnits = EfisOptions.pressureUnits;
            speedSource = EfisOptions.useGpsSpeed;
            altitudeSource = EfisOptions.useGpsAltitude;
            headingSource = EfisOptions.useGpsHeading;
            // Without a valid airspeed sensor the tape falls back to the GPS source, whatever the
            // option says. The altitude check below does the same when pressure is invalid.
            if (!SensorMaster.isAirspeedValid()) {
                speedSource = 1;
            }
            if (!SensorMaster.isPressureValid()) {
                altitudeSource = 1;
            }
            showTurnCoordinator = EfisOptions.showTurnCoordinator;
            showLevelingOverlay = EfisOptions.calibrating;
            gpsAvailable = SensorMaster.hasFix();
            // Raw speeds below 8 count as 0 before conversion: 7.9 becomes 0, while 8.0 stays 8.0.
            float rawAirspeed = (SensorMaster.airspeed < 8.0f) ? 0.0f : SensorMaster.airspeed;
            indicatedAirspeed = GeoMath.roundTo(EfisOptions.toSpeedUnits(rawAirspeed, speedUnits), 2);
            float rawGroundSpeed = (SensorMaster.groundSpeed < 8.0f) ? 0.0f : SensorMaster.groundSpeed;
            groundSpeed = GeoMath.roundTo(EfisOptions.toSpeedUnits(rawGroundSpeed, speedUnits), 2);
            speedUnitLabel = EfisOptions.getSpeedUnitName(speedUnits);
            vSoSpeed = EfisOptions.toSpeedUnits(EfisOptions.vSoSpeed, speedUnits);
            vSSpeed = EfisOptions.toSpeedUnits(EfisOptions.vSSpeed, speedUnits);
            vFeSpeed = EfisOptions.toSpeedUnits(EfisOptions.vFeSpeed, speedUnits);
            vNoSpeed = EfisOptions.toSpeedUnits(EfisOptions.vNoSpeed, speedUnits);
            vNeSpeed = EfisOptions.toSpeedUnits(EfisOptions.vNeSpeed, speedUnits);
            trueAirspeedValid = SensorMaster.isTrueAirspeedValid();
            trueAirspeed = SensorMaster.computeTrueAirspeed();
            // TAS uses the same below-8 cutoff, applied to the double before it is converted to
            // speedUnits.
            if (trueAirspeed < 8.0) {
                trueAirspeed = 0.0;
            }
            trueAirspeed = GeoMath.roundTo(EfisOptions.toSpeedUnits((float) trueAirspeed, speedUnits), 2);
            temperatureUnits = EfisOptions.tempUnits;
            // A tempState of 0 marks OAT invalid, and any other value counts as valid.
            oatValid = SensorMaster.tempState == 0 ? false : true;
            oatValue = SensorMaster.airTemperature;
            oatValue = EfisOptions.toFahrenheit((float) oatValue, temperatureUnits);
            baroSetting = EfisOptions.toInHg(EfisOptions.qnh, pressureUnits);
            primaryAltitude = EfisOptions.toFeet(SensorMaster.pressureAltitude, altitudeUnits);
            secondaryAltitude = EfisOptions.toFeet(SensorMaster.fixAltitude, altitudeUnits);
            altitudeUnitLabel = EfisOptions.getAltitudeUnitName(altitudeUnits);
            verticalSpeed = EfisOptions.toFeetPerMinute(SensorMaster.getVerticalSource(), verticalSpeedUnits);
            pitch = SensorMaster.pitchAngle;
            roll = SensorMaster.rollAngle;
            turnRate = SensorMaster.turnRate;
            slipAngle = SensorMaster.slipBall;
            headingPrimary = SensorMaster.compassHeading;
            headingSecondary = SensorMaster.groundTrack;
            gyroStatus = SensorMaster.gyroState;
            accelStatus = SensorMaster.accelState;
            magnetometerStatus = SensorMaster.magnetState;
            gpsStatus = SensorMaster.fixState;
            airspeedStatus = SensorMaster.airspeedState;
            temperatureStatus = SensorMaster.tempState;
            attitudeState = SensorMaster.attitudeState;
            compassStatus = SensorMaster.compassState;
            gyroCalibrationStatus = SensorMaster.gyroCalPhase;
            // Integer arithmetic with the multiply done first. 499 samples gives 99, not 0;
            // dividing first would truncate to 0.
            gyroCalibrationPercent = SensorMaster.gyroCalSamples * 100 / 500;
            accelCalibrationStatus = SensorMaster.accelCalPhase;
            accelCalibrationPercent = SensorMaster.accelCalSamples * 100 / 500;
            ahrsStatus = SensorMaster.levellingPhase;
            ahrsCalibrationPercent = SensorMaster.levellingSamples * 100 / 300;
            // When accelState is 10, the live angles come from SensorMaster. Otherwise the stored
            // roll, pitch and yaw offsets in EfisOptions are shown.
            if (SensorMaster.accelState == 10) {
                bankAngle = SensorMaster.aeolusPitch;
                pitchAngle = SensorMaster.aeolusRoll;
                yawAngle = SensorMaster.aeolusYaw;
            } else {
                bankAngle = EfisOptions.rpyOffsetRoll;
                pitchAngle = EfisOptions.rpyOffsetPitch;
                yawAngle = EfisOptions.rpyOffsetYaw;
            }
            magCalibrationMode = SensorMaster.compassCalMode;
            compassProgress = SensorMaster.compassCalProgress;
            compassHeadingError = SensorMaster.compassCalError;
            imuCalibrationState = SensorMaster.imuCalState;
            imuTemperature = SensorMaster.imuCalTemperature;
            imuIterations = SensorMaster.imuCalIterations;
            // The absolute value feeds the maximum tracker first. The field is then overwritten
            // with the signed, negated value used for display, so these three steps must stay in
            // this order.
            gForce = Math.abs(SensorMaster.gravityVector[2]) / 9.80665f;
            if (gForce > maxGForce) {
                maxGForce = gForce;
            }
            gForce = -(SensorMaster.gravityVector[2] / 9.80665f);
        }
    };
    Activity activity; // owning activity, used for UI-thread callbacks and resources
    Paint paint; // shared drawing paint
    Path headingPath; // heading banner geometry
    String headingText; // formatted cardinal text for the heading tape
    String tickLabel; // formatted pitch ladder degree label
    Rect altitudeBoxRect; // altitude readout box
    Rect upperBoxRect; // unused
    Rect middleBoxRect; // unused
    Rect lowerBoxRect; // unused
    Rect sideBoxRect; // unused
    Rect altitudeTapeRect; // altitude tape background area
    Rect airspeedTapeRect; // airspeed tape background area
    Rect groundSpeedBoxRect; // ground speed box
    Rect trueAirspeedBoxRect; // true airspeed box
    Rect airspeedUnitBoxRect; // airspeed source/unit box
    Rect baroBoxRect; // barometric setting box
    Rect oatBoxRect; // outside-air-temperature box
    Rect altitudeUnitBoxRect; // altitude source/unit box
    Rect aoaIndicatorRect; // AoA indicator box
    Rect standbyRect; // unused
    Rect aoaPanelRect; // AoA warning dialog title box
    Rect headingBoxRect; // heading readout box
    Rect airspeedBoxRect; // main airspeed readout box
    Rect airspeedSubRect; // unused
    Rect airspeedTrailRect; // unused
    char[] textBuffer; // unused scratch buffer
    Path rollArcPath; // turn coordinator aircraft symbol
    Path arcPath; // leveling arrow path
    Paint arcPaint; // reusable paint for arc geometry
    RectF arcBounds; // reusable arc bounds rect
    PointF arcTail; // arrow head scratch point for leveling arrows
    float[][] rotationMatrix; // reused 2x2 rotation matrix for arrow head drawing

    /**
     * Called with each new surface size. It rebuilds every path and rect from width, height and
     * density and replaces the shared Paint. It ends by setting initialized, which is what lets
     * run() start drawing. Layout branches depend on EfisOptions.showView2What and
     * SensorMaster.landscape as they stand at the time of the call.
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h, float density) {
        // Rebuild all cached geometry for the new surface size.
        Log.i("SurfaceViewAHRSThread", "SurfaceViewAHRSThread.surfaceChanged");
        this.surfaceHolder = holder;
        this.format = format;
        this.width = w;
        this.height = h;
        this.centerX = this.width / 2.0f;
        this.centerY = this.height / 2.0f;
        this.density = density;
        this.pitchPixelsPerDegree = Math.max(this.width, this.height) / 80.0f;
        this.lineScale = 1.2f;
        this.strokeFactor = 4.0f;
        // For a 1000 px tall surface pitchOffset is -312.5, and at density 2 pitchSpacing is 8.
        // The fixed pointer tip therefore sits 304.5 px above the centre.
        this.pitchOffset = -this.height / 3.2f;
        this.pitchSpacing = this.density * 4.0f;
        // An open V through the centre: from 18 units left, down 10 units to 9 units left, back up
        // to the centre, then mirrored on the right. Units are density times lineScale.
        this.chevronPath.reset();
        this.chevronPath.moveTo(this.centerX - (18.0f * this.density * this.lineScale), this.centerY);
        this.chevronPath.lineTo(this.centerX - (9.0f * this.density * this.lineScale), this.centerY + (10.0f * this.density * this.lineScale));
        this.chevronPath.lineTo(this.centerX, this.centerY);
        this.chevronPath.lineTo(this.centerX + (9.0f * this.density * this.lineScale), this.centerY + (10.0f * this.density * this.lineScale));
        this.chevronPath.lineTo(this.centerX + (18.0f * this.density * this.lineScale), this.centerY);
        // Two separate segments, each running from 40 to 15 units out from the centre, with a gap
        // left for the chevron. The moveTo starts the second bar without joining it to the first.
        this.wingBarsPath.reset();
        this.wingBarsPath.moveTo(this.centerX - (40.0f * this.density * this.lineScale), this.centerY);
        this.wingBarsPath.lineTo(this.centerX - (15.0f * this.density * this.lineScale), this.centerY);
        this.wingBarsPath.moveTo(this.centerX + (40.0f * this.density * this.lineScale), this.centerY);
        this.wingBarsPath.lineTo(this.centerX + (15.0f * this.density * this.lineScale), this.centerY);
        // A triangle with its tip pitchSpacing below pitchOffset and its base three spacings
        // lower, so it points up at the roll scale. It stays fixed on screen because it is drawn
        // before the canvas is rotated.
        this.fixedPointerPath.reset();
        this.fixedPointerPath.moveTo(this.centerX, this.centerY + (this.pitchOffset + this.pitchSpacing));
        this.fixedPointerPath.lineTo(this.centerX - (this.pitchSpacing * 2.0f), this.centerY + (this.pitchOffset + (this.pitchSpacing * 4.0f)));
        this.fixedPointerPath.lineTo(this.centerX + (this.pitchSpacing * 2.0f), this.centerY + (this.pitchOffset + (this.pitchSpacing * 4.0f)));
        this.fixedPointerPath.lineTo(this.centerX, this.centerY + (this.pitchOffset + this.pitchSpacing));
        // This triangle points down. Its tip is at the same radius as the fixed pointer's tip and
        // its base three spacings further out, so at zero roll the two tips meet.
        this.rollIndexPath.reset();
        this.rollIndexPath.moveTo(0.0f, this.pitchSpacing + this.pitchOffset);
        this.rollIndexPath.lineTo((-2.0f) * this.pitchSpacing, ((-2.0f) * this.pitchSpacing) + this.pitchOffset);
        this.rollIndexPath.lineTo(2.0f * this.pitchSpacing, ((-2.0f) * this.pitchSpacing) + this.pitchOffset);
        this.rollIndexPath.lineTo(0.0f, this.pitchSpacing + this.pitchOffset);
        // Both radii are negative because pitchOffset is. A negative radius flips each point
        // through the origin, so these angles land above the centre rather than below it.
        // outerRadius is 11 density units closer to the centre than innerRadius, and that
        // difference is the tick length.
        double innerRadius = this.pitchOffset - (5.0f * this.density);
        double outerRadius = this.pitchOffset - (5.0f * this.density) + (11.0f * this.density);
        this.pitchScaleLeftPath.reset();
        // The eight long-tick angles are π/2 ± 0.785, ±0.524, ±0.349 and ±0.175 rad, which is 45,
        // 30, 20 and 10 degrees either side of vertical.
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(2.3561549999999998d)), (float) (innerRadius * Math.sin(2.3561549999999998d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(2.3561549999999998d)), (float) (outerRadius * Math.sin(2.3561549999999998d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(2.09436d)), (float) (innerRadius * Math.sin(2.09436d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(2.09436d)), (float) (outerRadius * Math.sin(2.09436d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(1.91983d)), (float) (innerRadius * Math.sin(1.91983d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(1.91983d)), (float) (outerRadius * Math.sin(1.91983d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(1.7453d)), (float) (innerRadius * Math.sin(1.7453d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(1.7453d)), (float) (outerRadius * Math.sin(1.7453d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(1.39624d)), (float) (innerRadius * Math.sin(1.39624d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(1.39624d)), (float) (outerRadius * Math.sin(1.39624d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(1.22171d)), (float) (innerRadius * Math.sin(1.22171d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(1.22171d)), (float) (outerRadius * Math.sin(1.22171d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(1.04718d)), (float) (innerRadius * Math.sin(1.04718d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(1.04718d)), (float) (outerRadius * Math.sin(1.04718d)));
        this.pitchScaleLeftPath.moveTo((float) (innerRadius * Math.cos(0.785385d)), (float) (innerRadius * Math.sin(0.785385d)));
        this.pitchScaleLeftPath.lineTo((float) (outerRadius * Math.cos(0.785385d)), (float) (outerRadius * Math.sin(0.785385d)));
        // Short ticks reach only 6 density units in from innerRadius. Their angles are 5, 15, 25
        // and 35 degrees either side of vertical, so they fall between the long ticks.
        double shortRadius = this.pitchOffset - (5.0f * this.density) + (6.0f * this.density);
        this.pitchScaleRightPath.reset();
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(2.181625d)), (float) (innerRadius * Math.sin(2.181625d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(2.181625d)), (float) (shortRadius * Math.sin(2.181625d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(2.007095d)), (float) (innerRadius * Math.sin(2.007095d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(2.007095d)), (float) (shortRadius * Math.sin(2.007095d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(1.832565d)), (float) (innerRadius * Math.sin(1.832565d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(1.832565d)), (float) (shortRadius * Math.sin(1.832565d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(1.658035d)), (float) (innerRadius * Math.sin(1.658035d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(1.658035d)), (float) (shortRadius * Math.sin(1.658035d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(1.483505d)), (float) (innerRadius * Math.sin(1.483505d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(1.483505d)), (float) (shortRadius * Math.sin(1.483505d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(1.308975d)), (float) (innerRadius * Math.sin(1.308975d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(1.308975d)), (float) (shortRadius * Math.sin(1.308975d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(1.134445d)), (float) (innerRadius * Math.sin(1.134445d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(1.134445d)), (float) (shortRadius * Math.sin(1.134445d)));
        this.pitchScaleRightPath.moveTo((float) (innerRadius * Math.cos(0.959915d)), (float) (innerRadius * Math.sin(0.959915d)));
        this.pitchScaleRightPath.lineTo((float) (shortRadius * Math.cos(0.959915d)), (float) (shortRadius * Math.sin(0.959915d)));
        // Both tape loops run ladderSteps + 1 times and advance ladderStepPx + density per step,
        // so each step covers 50 altitude units or 5 speed units.
        this.ladderSteps = 12;
        this.ladderStepPx = this.height / 20;
        // The extra (ladderSteps - 1) × density leaves a one-density gap between tick segments.
        // This matches the + density that the tape loops add between steps.
        this.ladderHeight = (int) ((this.ladderSteps * this.ladderStepPx) + ((this.ladderSteps - 1) * this.density));
        this.ladderLimit = this.ladderStepPx * 12;
        this.verticalBarHeight = (int) (this.ladderHeight - (8.0f * this.density));
        this.verticalBarStep = this.verticalBarHeight / 8;
        // A new Paint is created on every surface change. run() draws nothing while paint is still
        // null.
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        EfisCanvasUtils.computeScale(this.paint);
        this.headingPath = new Path();
        // Portrait AHRS puts the MENU and title buttons in the bottom corners, and landscape AHRS
        // insets them further. Any other view gets empty rects.
        if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS && !SensorMaster.landscape) {
            menuRect = new Rect((int) (1.0f * this.density), (int) (this.height - (44.0f * this.density)), (int) (60.0f * this.density), (int) (this.height - (1.0f * this.density)));
            titleRect = new Rect((int) (this.width - (60.0f * this.density)), (int) (this.height - (44.0f * this.density)), (int) (this.width - (1.0f * this.density)), (int) (this.height - (1.0f * this.density)));
        } else if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS && SensorMaster.landscape) {
            menuRect = new Rect((int) (60.0f * this.density), (int) (this.height - (60.0f * this.density)), (int) (120.0f * this.density), (int) (this.height - (16.0f * this.density)));
            titleRect = new Rect((int) (this.width - (125.0f * this.density)), (int) (this.height - (60.0f * this.density)), (int) (this.width - (65.0f * this.density)), (int) (this.height - (16.0f * this.density)));
        } else {
            menuRect = new Rect(0, 0, 0, 0);
            titleRect = new Rect(0, 0, 0, 0);
        }
        float baroTop = this.height - (60.0f * this.density) + (18.0f * this.density);
        float altitudeLeft = this.width - (60.0f * this.density);
        float altitudeTop = this.centerY - (20.0f * this.density);
        float altitudeRightEdge = (60.0f * this.density) + altitudeLeft;
        float altitudeBottom = (40.0f * this.density) + altitudeTop;
        int altLeft = (int) altitudeLeft;
        int altTop = (int) altitudeTop;
        int altBottom = (int) altitudeBottom;
        // The altitude readout box is 40 density units tall, centred on centerY, and stops 6 units
        // short of the column's right edge.
        this.altitudeBoxRect = new Rect(altLeft, altTop, (int) (altitudeRightEdge - (6.0f * this.density)), altBottom);
        int altRight = (int) altitudeRightEdge;
        this.upperBoxRect = new Rect(altLeft, altTop, altRight, (int) baroTop);
        this.middleBoxRect = new Rect(altLeft, (int) baroTop, altRight, altBottom);
        this.lowerBoxRect = new Rect(altLeft, altBottom, altRight, (int) ((16.0f * this.density) + altitudeBottom));
        this.sideBoxRect = new Rect((int) (altitudeLeft - (altitudeBottom - altitudeTop)), altBottom, altLeft, (int) (altitudeBottom + (16.0f * this.density)));
        // boxUnit is 4 density units. The portrait layout positions boxes in multiples of it
        // measured from the bottom; for example, the baro box spans 23.5 to 19 units, which is 94
        // to 76 density units above the bottom edge.
        float boxUnit = 4.0f * this.density;
        if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS && !SensorMaster.landscape) {
            this.baroBoxRect = new Rect(altLeft, (int) (this.height - 23.5d * boxUnit), (int) (altitudeRightEdge - this.density * 0.5d), (int) (this.height - 19.0d * boxUnit));
            this.oatBoxRect = new Rect(altLeft, (int) (this.height - 17.5d * boxUnit), (int) (altitudeRightEdge - this.density * 0.5d), (int) (this.height - 13.0d * boxUnit));
            this.altitudeTapeRect = new Rect(altLeft, (int) (75.0f * this.density), altRight, (int) (this.height - 13.0d * boxUnit));
            // In portrait the unit box runs from 18.5 to 23 boxUnits, that is 74 to 92 density
            // units down from the top edge.
            this.altitudeUnitBoxRect = new Rect(altLeft, (int) (boxUnit * 18.5d), (int) (altitudeRightEdge - this.density * 0.5d), (int) (23.0f * boxUnit));
        } else {
            this.baroBoxRect = new Rect(altLeft, (int) (this.height - (60.0f * this.density)), (int) (altitudeRightEdge - this.density * 0.5d), (int) (this.height - (42.0f * this.density)));
            this.oatBoxRect = new Rect(altLeft, (int) (this.height - (36.0f * this.density)), (int) (altitudeRightEdge - this.density * 0.5d), (int) (this.height - (18.0f * this.density)));
            this.altitudeTapeRect = new Rect(altLeft, (int) (40.0f * this.density), altRight, (int) (this.height - (18.0f * this.density)));
            this.altitudeUnitBoxRect = new Rect(altLeft, (int) (40.0f * this.density), (int) (altitudeRightEdge - this.density * 0.5d), (int) (58.0f * this.density));
        }
        float groundSpeedTopOffset = boxUnit * 15.0f;
        float airspeedTapeTop = boxUnit * 10.0f;
        float airspeedLeft = this.density * 0.5f;
        float airspeedTop = this.centerY - (20.0f * this.density);
        float airspeedRight = (55.0f * this.density) + airspeedLeft;
        float airspeedBottom = (40.0f * this.density) + airspeedTop;
        int airLeft = (int) airspeedLeft;
        int airRight = (int) airspeedRight;
        // The airspeed column mirrors the altitude column along the left edge. In portrait AHRS
        // the GS and TAS boxes use the same heights as the baro and OAT boxes.
        if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS && !SensorMaster.landscape) {
            this.groundSpeedBoxRect = new Rect(airLeft, (int) (this.height - 23.5d * boxUnit), airRight, (int) (this.height - 19.0d * boxUnit));
            this.trueAirspeedBoxRect = new Rect(airLeft, (int) (this.height - 17.5d * boxUnit), airRight, (int) (this.height - 13.0d * boxUnit));
            this.airspeedTapeRect = new Rect(0, (int) (75.0f * this.density), airRight, (int) (this.height - 13.0d * boxUnit));
            this.airspeedUnitBoxRect = new Rect(airLeft, (int) (boxUnit * 18.5d), airRight, (int) (boxUnit * 23.0f));
            // In portrait the AoA gauge runs from the GS box top down to 15 density units below
            // the top of the MENU button, just right of the GS box. This branch reads menuRect, so
            // menuRect must be assigned before it.
            this.aoaIndicatorRect = new Rect((int) (this.groundSpeedBoxRect.right + (10.0f * this.density)), this.groundSpeedBoxRect.top, (int) (this.groundSpeedBoxRect.right + (25.0f * this.density)), (int) (menuRect.top + (15.0f * this.density)));
        } else {
            this.groundSpeedBoxRect = new Rect(airLeft, (int) (this.height - groundSpeedTopOffset), airRight, (int) (this.height - 10.5d * boxUnit));
            this.trueAirspeedBoxRect = new Rect(airLeft, (int) (this.height - 9.0d * boxUnit), airRight, (int) (this.height - 4.5d * boxUnit));
            this.airspeedTapeRect = new Rect(0, (int) airspeedTapeTop, airRight, (int) (this.height - 4.5d * boxUnit));
            this.airspeedUnitBoxRect = new Rect(airLeft, (int) airspeedTapeTop, airRight, (int) (boxUnit * 14.5d));
            this.aoaIndicatorRect = new Rect((int) (this.groundSpeedBoxRect.right + (10.0f * this.density)), this.groundSpeedBoxRect.top, (int) (this.groundSpeedBoxRect.right + (25.0f * this.density)), (int) (this.height - (2.0f * this.density)));
            // Landscape AHRS moves the AoA gauge above the GS box. When App.aeolusReadyFlag is 1,
            // the slot is 67 units tall and ends 3 units above the box. Otherwise the top moves
            // down by height/6 and the bottom sits at height minus height/15.
            if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS && SensorMaster.landscape) {
                if (App.aeolusReadyFlag == 1) {
                    this.aoaIndicatorRect = new Rect((int) (this.groundSpeedBoxRect.right + (10.0f * this.density)), (int) (this.groundSpeedBoxRect.top - (70.0f * this.density)), (int) (this.groundSpeedBoxRect.right + (25.0f * this.density)), (int) (this.groundSpeedBoxRect.top - (3.0f * this.density)));
                } else {
                    this.aoaIndicatorRect = new Rect((int) (this.groundSpeedBoxRect.right + (10.0f * this.density)), (int) (this.groundSpeedBoxRect.top - (70.0f * this.density)) + (this.height / 6), (int) (this.groundSpeedBoxRect.right + (25.0f * this.density)), this.height - (this.height / 15));
                }
            }
        }
        this.standbyRect = new Rect((int) (this.centerX - (80.0f * this.density)), (int) (this.centerY - (55.0f * this.density)), (int) (this.centerX + (40.0f * this.density)), (int) (this.centerY - (20.0f * this.density)));
        // The title strip of the AoA calibration dialog: 120 by 40 density units, offset left of
        // centre near the top of the 200 by 230 dialog frame.
        this.aoaPanelRect = new Rect((int) (this.centerX - (80.0f * this.density)), (int) (this.centerY - (70.0f * this.density)), (int) (this.centerX + (40.0f * this.density)), (int) (this.centerY - (30.0f * this.density)));
        int airBottom = (int) airspeedBottom;
        // The main IAS box is 40 units tall, centred on centerY, and 12 units narrower than the
        // 55-unit column. It ends at 43.5 units, left of the speed band drawn at 52.
        this.airspeedBoxRect = new Rect(airLeft, (int) airspeedTop, (int) (airspeedRight - (12.0f * this.density)), airBottom);
        this.airspeedSubRect = new Rect(airLeft, airBottom, airRight, (int) ((16.0f * this.density) + airspeedBottom));
        this.airspeedTrailRect = new Rect(airRight, airBottom, (int) (airspeedRight + airspeedBottom - airspeedTop), (int) (airspeedBottom + (16.0f * this.density)));
        this.textBuffer = new char[3];
        this.headingText = new String();
        // The turn-coordinator symbol is built around (width/2, (height + 150 density)/2), which
        // is 75 density units below the centre. drawTurnCoordinator rotates and scales about this
        // same point, so the two places must keep the same pivot.
        float symbolUnit = 5.25f * this.density;
        float symbolHeight = this.height + (150.0f * this.density);
        float symbolCenterX = this.width / 2;
        RectF rectF = new RectF();
        float innerLeft = symbolCenterX - symbolUnit;
        float baseY = symbolHeight / 2.0f;
        float shoulderY = baseY - symbolUnit;
        float innerRight = symbolCenterX + symbolUnit;
        // rectF bounds the small arcs on top of the symbol. arcTo joins each arc to the current
        // point with a line. The two 80-degree arcs run from 180 to 260 and from 280 to 360
        // degrees, with a straight line to the peak at baseY - 3 units between them.
        rectF.set(innerLeft, shoulderY - 0.9f * symbolUnit, innerRight, baseY);
        this.rollArcPath = new Path();
        // Wing tips sit 13 units either side of the centre. The lower edge runs from the tips at
        // baseY + 0.4 units to a point 0.8 units below baseY at the centre, and close() ends the
        // outline there.
        float wingSpan = 13.0f * symbolUnit;
        float leftTip = symbolCenterX - wingSpan;
        this.rollArcPath.moveTo(leftTip, baseY);
        this.rollArcPath.lineTo(innerLeft, baseY);
        float wingDrop = 0.8f * symbolUnit;
        float wingUpperY = baseY - wingDrop;
        this.rollArcPath.lineTo(innerLeft, wingUpperY);
        float tailOffset = 3.0f * symbolUnit;
        this.rollArcPath.lineTo(symbolCenterX - tailOffset, shoulderY);
        float headY = baseY - 1.1f * symbolUnit;
        this.rollArcPath.lineTo(innerLeft, headY);
        this.rollArcPath.arcTo(rectF, 180.0f, 80.0f);
        this.rollArcPath.lineTo(symbolCenterX, baseY - tailOffset);
        this.rollArcPath.arcTo(rectF, 280.0f, 80.0f);
        this.rollArcPath.lineTo(innerRight, headY);
        this.rollArcPath.lineTo(tailOffset + symbolCenterX, shoulderY);
        this.rollArcPath.lineTo(innerRight, wingUpperY);
        this.rollArcPath.lineTo(innerRight, baseY);
        float rightTip = wingSpan + symbolCenterX;
        this.rollArcPath.lineTo(rightTip, baseY);
        float wingLowerY = symbolUnit * 0.4f + baseY;
        this.rollArcPath.lineTo(rightTip, wingLowerY);
        this.rollArcPath.lineTo(symbolCenterX, baseY + wingDrop);
        this.rollArcPath.lineTo(leftTip, wingLowerY);
        this.rollArcPath.close();
        // The (int) cast truncates density before the multiply, so density 2.625 gives 50 px text
        // rather than 65. drawHeadingTape computes px the same way, which keeps this box and the
        // banner the same size.
        int headingTextPx = (int) this.density * 25;
        float pointerSize = 14.0f * this.density;
        float pointerBase = 6.0f * this.density;
        float headingTextSize = headingTextPx;
        float halfPointer = pointerSize / 2.0f;
        float thirdPointer = pointerSize / 3.0f;
        float boxBottom = pointerBase + headingTextSize + halfPointer - thirdPointer;
        // Matches the rectangular body of the banner path drawn in drawHeadingTape: the same
        // offsets of thirdPointer + text size + thirdPointer from centerX, and a bottom at the
        // banner's shoulder line. The readout text therefore centres inside the banner.
        this.headingBoxRect = new Rect((int) (this.centerX - thirdPointer - headingTextSize - thirdPointer), (int) (boxBottom - headingTextSize - halfPointer), (int) (this.centerX + thirdPointer + headingTextSize + thirdPointer), (int) boxBottom);
        this.arcPath = new Path();
        this.arcPaint = new Paint();
        this.arcBounds = new RectF();
        // This is the arrowhead start vector, which drawLevelingArrow changes and restores on every
        // call.
        this.arcTail = new PointF(2.0f * this.density, 0.0f);
        // A 2×2 float array built with Array.newInstance, the same as new float[2][2]. Each
        // drawLevelingArrow call overwrites it.
        this.rotationMatrix = (float[][]) Array.newInstance(Float.TYPE, 2, 2);
        if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS) {
            modeLabel = "AHRS";
        } else if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_ADSB) {
            modeLabel = "ADS-B";
        } else {
            modeLabel = "HSI";
        }
        // Set last, so run() cannot begin drawing until every field above has been assigned.
        this.initialized = true;
    }

    /**
     * Clearing the flag makes run() leave its loop after the current frame, and the thread then
     * ends. A Java Thread cannot be started twice, so resuming needs a new instance.
     */
    public void setRunning(boolean run) {
        this.running = run;
        Log.i("SurfaceViewAHRSThread", "SurfaceViewAHRSThread.setRunning " + run);
    }

    /**
     * Passing false pauses drawing from the next pass without ending the thread. run() then polls
     * every 100 ms until the flag is true again.
     */
    public void setInitialized(boolean initialized) {
        // Delay rendering until geometry/layout preparation has completed.
        this.initialized = initialized;
        Log.i("SurfaceViewAHRSThread", "SurfaceViewAHRSThread.setInitialized " + initialized);
    }

    /**
     * Stores the references only. No geometry or Paint exists until onSurfaceChanged runs, which
     * is why both flags start false.
     */
    public AhrsRenderThread(AhrsSurfaceView displayState, SurfaceHolder surfaceHolder, Activity activity) {
        this.activity = activity;
        this.displayState = displayState;
        this.surfaceHolder = surfaceHolder;
        this.initialized = false;
        this.running = false;
    }

    /**
     * Rounds to the nearest multiple of step using Math.round on the quotient.
     * roundToStep(1232.4f, 5) gives 1230, and roundToStep(1233f, 5) gives 1235.
     */
    public static float roundToStep(float value, float step) {
        return Math.round(value / step) * step;
    }

    /**
     * Draws in a frame rotated by roll about the centre and shifted so that the origin is the
     * horizon point. The ground rect spans 2 × width and twice the height below the horizon,
     * enough to cover the screen at any roll. save and restore keep the transform inside this
     * method.
     */
    private void drawPitchLadder(Canvas c) {
        c.save();
        c.rotate(roll, centerX, centerY);
        c.translate(centerX, centerY - (pitchPixelsPerDegree * pitch));
        paint.setColor(groundColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(-width, 0.0f, width, height * 2, paint);
        // Ticks are 2.5 degrees apart. The loop is centred on pitch/2.5 and spans 8 steps each
        // way, so 17 lines cover about ±20 degrees around the screen centre. For pitch 12 the
        // index is 4 (4.8 truncated), and lines run from i = -4 to 12.
        int pitchTickIndex = (int) (pitch / 2.5);
        // width/10 is integer division before the float assignment, so a 1081 px width gives 108.
        float gapPixels = width / 10;
        paint.setStrokeWidth(density);
        paint.setColor(pitchLineColors[theme]);
        for (int i = pitchTickIndex - 8; i <= pitchTickIndex + 8; i++) {
            float y = i * 2.5f * pitchPixelsPerDegree;
            // i % 4 gives a long line every 10 degrees, i % 2 a medium line every 5, and the rest
            // are short. Java % keeps the sign of i, so negative indices follow the same pattern
            // (-4 % 4 is 0).
            if (i % 4 == 0) {
                c.drawLine((-gapPixels) * 5.0f / 3.0f, y, (5.0f * gapPixels) / 3.0f, y, paint);
            } else if (i % 2 == 0) {
                c.drawLine(-gapPixels, y, gapPixels, y, paint);
            } else {
                c.drawLine((-gapPixels) / 2.0f, y, gapPixels / 2.0f, y, paint);
            }
        }
        paint.setTextSize(density * 12.0f);
        paint.setColor(pitchNumberColors[theme]);
        for (int i = pitchTickIndex - 8; i <= pitchTickIndex + 8; i++) {
            if (i % 4 == 0) {
                float py = i * 2.5f * pitchPixelsPerDegree;
                // The label is the negated degree value, so lines below the horizon origin
                // (positive y) read negative; i = 4 prints -10. Labels sit at -2.3 and +1.8 gaps,
                // both outside the longest line at ±1.67 gaps.
                tickLabel = Integer.toString(-((int) (i * 2.5f)));
                c.drawText(tickLabel, (-gapPixels) * 2.3f, py + (density * 4.0f), paint);
                c.drawText(tickLabel, 1.8f * gapPixels, py + (density * 4.0f), paint);
            }
        }
        c.restore();
    }

    /**
     * Strokes an arrow with a head at the path's end. An arc follows arcBounds from startAngle
     * through a sweep of -startAngle - endAngle degrees. When both angles are 0, 90, 180 or 270, a
     * straight line from (left, top) back by (arcWidth, arcHeight) is drawn instead. The head is
     * four relative lines rotated by arrowAngle + headOffset, built from the shared arcTail and
     * rotationMatrix fields, so calls must not overlap.
     */
    private void drawLevelingArrow(Canvas canvas, float left, float top, float arcWidth, float arcHeight, float startAngle, float endAngle, float headOffset) {
        float headLength = 8.0f * this.density;
        arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(levelingArrowColors[theme]);
        arcPath.reset();
        arcBounds.set(left, top, left + arcWidth, top + arcHeight);
        // The end angle in radians sets the head direction, and it is negated when both angles
        // have the same sign. For start -90 and end 0 the product is 0, so the angle stays 0 and a
        // headOffset of π turns the head around.
        float arrowAngle = (float) Math.toRadians(endAngle);
        if (startAngle * endAngle > 0.0f) {
            arrowAngle = (float) Math.toRadians(-endAngle);
        }
        if ((startAngle == 0.0f && endAngle == 0.0f) || ((startAngle == 180.0f && endAngle == 180.0f) || ((startAngle == 90.0f && endAngle == 90.0f) || (startAngle == 270.0f && endAngle == 270.0f)))) {
            // Straight arrow instead of an arc.
            arcPath.moveTo(left, top);
            arcPath.lineTo(left - arcWidth, top - arcHeight);
            // atan2 receives arcWidth as its y argument. For the vertical arrows (width 0) it
            // gives 0; for a width of 40 density with height 0 it gives π/2.
            arrowAngle = (float) Math.atan2(arcWidth, arcHeight);
        } else {
            // Android measures arc angles in degrees clockwise from the positive x axis. Start -90
            // with end 0 sweeps 90, from the top of the oval clockwise to its right side. Start
            // -90 with end 180 sweeps -90, counter-clockwise to the left side.
            arcPath.addArc(arcBounds, startAngle, -startAngle - endAngle);
        }
        float rotatedAngle = arrowAngle + headOffset;
        // The whole path, arc included, is stroked headLength wide, which is 8 density units. The
        // STROKE style set last is the one in effect.
        arcPaint.setStrokeWidth(headLength);
        // A standard 2D rotation: each arcTail vector (x, y) becomes (x cos − y sin, x sin + y
        // cos).
        this.rotationMatrix[0][0] = (float) Math.cos(rotatedAngle);
        this.rotationMatrix[0][1] = (float) (-Math.sin(rotatedAngle));
        this.rotationMatrix[1][0] = (float) Math.sin(rotatedAngle);
        this.rotationMatrix[1][1] = (float) Math.cos(rotatedAngle);
        // With d = 2 density units, the four vectors before rotation are (2d, 0), (-2d, -2d),
        // (-2d, 2d) and (2d, 0). They sum to zero, so the head is a closed diamond, and arcTail
        // ends back at (2d, 0). The head is only correct if arcTail held (2d, 0) when the call
        // began.
        arcPath.rLineTo((this.arcTail.x * this.rotationMatrix[0][0]) + (this.arcTail.y * this.rotationMatrix[0][1]), (this.arcTail.x * this.rotationMatrix[1][0]) + (this.arcTail.y * this.rotationMatrix[1][1]));
        this.arcTail.x = -this.arcTail.x;
        this.arcTail.y = (-headLength) / 4.0f;
        arcPath.rLineTo((this.arcTail.x * this.rotationMatrix[0][0]) + (this.arcTail.y * this.rotationMatrix[0][1]), (this.arcTail.x * this.rotationMatrix[1][0]) + (this.arcTail.y * this.rotationMatrix[1][1]));
        this.arcTail.x = this.arcTail.x;
        this.arcTail.y = -this.arcTail.y;
        arcPath.rLineTo((this.arcTail.x * this.rotationMatrix[0][0]) + (this.arcTail.y * this.rotationMatrix[0][1]), (this.arcTail.x * this.rotationMatrix[1][0]) + (this.arcTail.y * this.rotationMatrix[1][1]));
        this.arcTail.x = -this.arcTail.x;
        this.arcTail.y = 0.0f;
        arcPath.rLineTo((this.arcTail.x * this.rotationMatrix[0][0]) + (this.arcTail.y * this.rotationMatrix[0][1]), (this.arcTail.x * this.rotationMatrix[1][0]) + (this.arcTail.y * this.rotationMatrix[1][1]));
        canvas.drawPath(arcPath, arcPaint);
    }

    /**
     * The rounded-button fallback for API levels below 21: a circle of radius half the height at
     * each end, plus a rect between the circle centres. For bounds 0,0 to 120,86 the radius is 43
     * and the rect spans x 43 to 77. The result is a pill only when the bounds are wider than they
     * are tall.
     */
    private void drawPillShape(Canvas canvas, float left, float top, float right, float bottom, Paint paint2) {
        float rad = (bottom - top) / 2.0f;
        canvas.drawCircle(left + rad, top + rad, rad, paint2);
        canvas.drawCircle(right - rad, rad + top, rad, paint2);
        canvas.drawRect(left + rad, top, right - rad, bottom, paint2);
    }

    /**
     * A shared 200 by 230 density-unit frame behind the modal panels: a 4 px stroke, then a
     * translucent fill. dialogStyle picks the black or white fill table, and every caller here
     * passes true.
     */
    private void drawCenterBackdrop(Canvas canvas, Boolean dialogStyle) {
        Rect frame = new Rect((int) (this.centerX - (100.0f * this.density)), (int) (this.centerY - (115.0f * this.density)), (int) (this.centerX + (100.0f * this.density)), (int) (this.centerY + (115.0f * this.density)));
        paint.setColor(frameStrokeColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(frame, paint);
        if (dialogStyle.booleanValue()) {
            paint.setColor(dialogFillColorsA[theme]);
        } else {
            paint.setColor(dialogFillColorsB[theme]);
        }
        // setAlpha must follow setColor, because setColor replaces the alpha. The alpha stays on
        // the Paint until the next setColor.
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(frame, paint);
    }

    /**
     * Draws the fixed parts first in screen coordinates: chevron, wing bars with a centre dot,
     * slip triangle and fixed pointer. It then rotates the canvas by roll about the centre and
     * translates to it, to draw the roll index and both tick sets that were built around the
     * origin.
     */
    private void drawAircraftSymbol(Canvas canvas) {
        paint.setColor(chevronColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((2.0f * lineScale) * strokeFactor);
        canvas.drawPath(chevronPath, paint);
        paint.setColor(wingBarsColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((2.0f * lineScale) * (strokeFactor + 1.0f));
        canvas.drawPath(wingBarsPath, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, 5.0f * density * lineScale, paint);
        // Uses the same rule as drawSlipIndicator: -30 px per slip unit, clamped to ±42 density
        // units. A slip of 1.5 gives -45 px, which clamps to -42 at density 1.
        float inclinometerOffset = slipAngle * -30.0f;
        if (inclinometerOffset > 42.0f * density) {
            inclinometerOffset = 42.0f * density;
        }
        if (inclinometerOffset < (-42.0f) * density) {
            inclinometerOffset = (-42.0f) * density;
        }
        // Recomputes the roll-scale offset as -height/3.2. The trapezoid spans 4.5 to 6 gaps below
        // it, just under the fixed pointer's base, with a top edge 4 gaps wide and a bottom edge 6
        // gaps wide.
        float gOffset = (-height) / 3.2f;
        float gap = 4.0f * density;
        float yawX1 = (centerX - (2.0f * gap)) + inclinometerOffset;
        float yawY1 = centerY + gOffset + (4.5f * gap);
        float yawX2 = centerX + (2.0f * gap) + inclinometerOffset;
        float yawY2 = centerY + gOffset + (4.5f * gap);
        slipTrianglePath.reset();
        slipTrianglePath.moveTo(yawX1, yawY1);
        slipTrianglePath.lineTo(yawX2, yawY2);
        slipTrianglePath.lineTo(centerX + (3.0f * gap) + inclinometerOffset, centerY + gOffset + (6.0f * gap));
        slipTrianglePath.lineTo(centerX - (3.0f * gap) + inclinometerOffset, centerY + gOffset + (6.0f * gap));
        slipTrianglePath.lineTo(yawX1, yawY1);
        paint.setColor(rollIndexColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(slipTrianglePath, paint);
        paint.setColor(fixedPointerColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(fixedPointerPath, paint);
        // save and restore keep the roll rotation from carrying over into the tapes drawn after
        // this method.
        canvas.save();
        canvas.rotate(roll, centerX, centerY);
        canvas.translate(centerX, centerY);
        paint.setColor(rollIndexColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(rollIndexPath, paint);
        paint.setColor(rollScaleLongTickColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f * density);
        canvas.drawPath(pitchScaleLeftPath, paint);
        paint.setColor(rollScaleShortTickColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f * density);
        canvas.drawPath(pitchScaleRightPath, paint);
        canvas.restore();
    }

    /**
     * Covers the screen from the GS box's left edge, starting 25 density units above that box, to
     * the bottom-right corner. The fill alpha of 225 mostly hides the instruments underneath. The
     * text is 20 density units in landscape AHRS and 22 otherwise.
     */
    private void drawDisconnectedBanner(Canvas canvas, Boolean dialogStyle) {
        Rect rect = new Rect((int) (groundSpeedBoxRect.left + (0.5d * density)), (int) (groundSpeedBoxRect.top - (25.0f * density)), (int) (width - (0.5d * density)), (int) (height - (0.5d * density)));
        paint.setColor(frameStrokeColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        canvas.drawRect(rect, paint);
        if (dialogStyle.booleanValue()) {
            paint.setColor(dialogFillColorsA[theme]);
        } else {
            paint.setColor(dialogFillColorsB[theme]);
        }
        paint.setAlpha(225);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        if (EfisOptions.showView2What != EfisOptions.SHOWVIEW2_AHRS || !SensorMaster.landscape) {
            paint.setStyle(Paint.Style.STROKE);
            EfisCanvasUtils.drawTextInRect(canvas, paint, "Aeolus-Sense Disconnected!", (int) (22.0f * density), rect, Color.RED, 0, 0, 0);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        EfisCanvasUtils.drawTextInRect(canvas, paint, "Aeolus-Sense Disconnected!", (int) (20.0f * density), rect, Color.RED, 0, 0, 0);
    }

    /**
     * Both gradient colours are the same, so the shader paints a flat fill. It is cleared with
     * setShader(null) afterwards so that later draws on this shared Paint are not shaded.
     * drawRoundRect with float bounds needs API 21, hence the pill fallback.
     */
    private void drawMenuButton(Canvas canvas) {
        paint.setColor(Color.rgb(10, 77, 110));
        paint.setShader(new LinearGradient(menuRect.top, menuRect.bottom, menuRect.left, menuRect.right, Color.rgb(10, 77, 110), Color.rgb(10, 77, 110), Shader.TileMode.CLAMP));
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(menuRect.left, menuRect.top, menuRect.right, menuRect.bottom, 40.0f, 40.0f, paint);
        } else {
            drawPillShape(canvas, menuRect.left, menuRect.top, menuRect.right, menuRect.bottom, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(14.0f * density);
        EfisCanvasUtils.drawTextInRect(canvas, paint, "MENU", (int) (18.0f * density), menuRect, Color.WHITE, 0, 0, 0);
    }

    /**
     * Draws the AoA warning dialog: the frame stroke, the grey title, value and Close rects, then
     * a translucent fill over the whole panel. Because the fill comes last, it also tints the grey
     * rects. buttonsEnabled only picks the fill table, and the sole caller passes true.
     */
    private void drawAoaCalibrationPanel(Canvas c, Boolean buttonsEnabled) {
        Rect panelRect = new Rect((int) (centerX - (100.0f * density)), (int) (centerY - (115.0f * density)), (int) (centerX + (100.0f * density)), (int) (centerY + (115.0f * density)));
        Rect valueRect = new Rect((int) (centerX + (50.0f * density)), (int) (centerY - (70.0f * density)), (int) (centerX + (95.0f * density)), (int) (centerY - (30.0f * density)));
        Rect closeRect = new Rect((int) (centerX + (30.0f * density)), (int) (centerY + (80.0f * density)), (int) (centerX + (90.0f * density)), (int) (centerY + (110.0f * density)));
        Rect statusRect = new Rect((int) (centerX - (80.0f * density)), (int) (centerY + (10.0f * density)), (int) (centerX + (80.0f * density)), (int) (centerY + (50.0f * density)));
        paint.setColor(frameStrokeColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        c.drawRect(panelRect, paint);
        paint.setColor(buttonFillColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(aoaPanelRect, paint);
        c.drawRect(valueRect, paint);
        c.drawRect(closeRect, paint);
        if (buttonsEnabled.booleanValue()) {
            paint.setColor(dialogFillColorsA[theme]);
        } else {
            paint.setColor(dialogFillColorsB[theme]);
        }
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(panelRect, paint);
        EfisCanvasUtils.drawTextInRect(c, paint, "Set AoA Warning", (int) (15.0f * density), aoaPanelRect, Color.WHITE, 0, 0, 0);
        // A value at or below 5 reads as uncalibrated. Above that, the shown value is
        // aoaWarning - 2, the same span the AoA indicator scales over.
        if (SensorMaster.aoaWarning <= 5.0f) {
            EfisCanvasUtils.drawTextInRect(c, paint, "-1.0", (int) (15.0f * density), valueRect, Color.RED, 0, 0, 0);
            EfisCanvasUtils.drawTextInRect(c, paint, "Uncalibrated", (int) (20.0f * density), statusRect, Color.RED, 0, 0, 0);
        } else {
            EfisCanvasUtils.drawTextInRect(c, paint, "" + (SensorMaster.aoaWarning - 2.0f), (int) (15.0f * density), valueRect, Color.GREEN, 0, 0, 0);
            EfisCanvasUtils.drawTextInRect(c, paint, "Calibrated", (int) (20.0f * density), statusRect, Color.GREEN, 0, 0, 0);
        }
        EfisCanvasUtils.drawTextInRect(c, paint, "Close", (int) (16.0f * density), closeRect, buttonTextColors[theme], 0, 0, 0);
    }

    /**
     * Works like drawMenuButton, but fills titleRect and prints modeLabel.
     */
    private void drawTitleButton(Canvas canvas) {
        paint.setColor(Color.rgb(10, 77, 110));
        paint.setShader(new LinearGradient(titleRect.top, titleRect.bottom, titleRect.left, titleRect.right, Color.rgb(10, 77, 110), Color.rgb(10, 77, 110), Shader.TileMode.CLAMP));
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom, 40.0f, 40.0f, paint);
        } else {
            drawPillShape(canvas, titleRect.left, titleRect.top, titleRect.right, titleRect.bottom, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(14.0f * density);
        EfisCanvasUtils.drawTextInRect(canvas, paint, modeLabel, (int) (18.0f * density), titleRect, Color.WHITE, 0, 0, 0);
    }

    /**
     * Draws, in order, the altitude tape, the vertical-speed scale and bar, the altitude readout,
     * the baro box, the OAT box and the source/unit box. The tape scrolls by the remainder of the
     * altitude within its 50-unit band. Ticks step down 50 units per iteration, starting 7 steps
     * above the current value.
     */
    private void drawAltitudeTape(Canvas canvas) {
        paint.setColor(Color.argb(100, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(altitudeTapeRect, paint);
        float alt = altitudeSource == 0 ? primaryAltitude : secondaryAltitude;
        int altitudeWhole = (int) alt;
        // For alt 1234 the remainder is 34, so the tape shifts by 34/50 of a step. tickAltitude
        // starts at 1200 + 350 = 1550 and ends at 950 after twelve steps.
        float altitudeRemainder = altitudeWhole % 50;
        float altitudeStep = 50;
        // remainder / (50 / (ladderStepPx + density)) equals remainder × (ladderStepPx + density)
        // / 50. With a 50 px step and density 2, a remainder of 34 gives 35.36 px.
        float altitudeInlinePx = GeoMath.roundTo(altitudeRemainder / (altitudeStep / (ladderStepPx + density)), 2);
        float altitudeRight = width - (32.0f * density);
        float altitudeY = GeoMath.roundTo((centerY - (ladderHeight / 2)) + altitudeInlinePx - ladderStepPx, 2);
        float nextLadderY = ladderStepPx + altitudeY;
        paint.setStrokeWidth(8.0f * density);
        paint.setTextSize(12.0f * density);
        int tickAltitude = (int) (alt / altitudeStep) * 50 + ((ladderSteps / 2) + 1) * 50;
        for (int i = 0; i <= ladderSteps; i++) {
            // A step is drawn only if either of its ends is at or below the top of the visible
            // span. Its ends are then clamped to the ±ladderLimit/2 window, so partial steps at
            // the edges are cut off. Skipped steps still advance y and the tick value, which keeps
            // later ticks aligned.
            if (altitudeY >= centerY - (ladderLimit / 2) || nextLadderY >= centerY - (ladderLimit / 2)) {
                if (altitudeY < centerY - (ladderLimit / 2)) {
                    altitudeY = centerY - (ladderLimit / 2);
                }
                if (nextLadderY > centerY + (ladderLimit / 2)) {
                    nextLadderY = centerY + (ladderLimit / 2);
                }
                float labelAscentPx = density;
                int altitudeStep2 = tickAltitude % 100;
                // Labels go only on multiples of 100, never below 0, never on the first iteration,
                // and only while the tick lies above the bottom of the ladder.
                if (altitudeStep2 == 0 && tickAltitude >= 0 && i > 0 && altitudeY < centerY + (ladderHeight / 2)) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(14.0f * density);
                    paint.setColor(altitudeTextColors[theme]);
                    // Digits are built one at a time, and the 3, 4 or 5 digit format drops the
                    // leading zero groups: 0 prints 000, 800 prints 800, 4500 prints 4500 and
                    // 12300 prints 12300. Values of 100000 and above wrap, because the top digit
                    // is taken modulo 100000.
                    int myriadAltitude = (tickAltitude % 100000) / 10000;
                    int thousandsAltitude = (tickAltitude % 10000) / 1000;
                    int hundredsAltitude = (tickAltitude % 1000) / 100;
                    int tensAltitude = altitudeStep2 / 10;
                    int onesAltitude = (tickAltitude % 10) / 1;
                    String altText;
                    if (myriadAltitude == 0 && thousandsAltitude == 0) {
                        altText = String.format("%d%d%d", hundredsAltitude, tensAltitude, onesAltitude);
                    } else if (myriadAltitude != 0) {
                        altText = String.format("%d%d%d%d%d", myriadAltitude, thousandsAltitude, hundredsAltitude, tensAltitude, onesAltitude);
                    } else {
                        altText = String.format("%d%d%d%d", thousandsAltitude, hundredsAltitude, tensAltitude, onesAltitude);
                    }
                    canvas.drawText(altText, altitudeRight - (19.0f * density), (4.0f * density) + altitudeY, paint);
                }
                paint.setColor(Color.argb(255, 255, 255, 255));
                paint.setStrokeWidth(1.75f * density);
                // Hundreds get the longer tick, 8 density units; the 50s get 4.5.
                if (altitudeStep2 == 0) {
                    canvas.drawLine(altitudeRight - (28.0f * density), altitudeY, altitudeRight - (20.0f * density), altitudeY, paint);
                } else {
                    canvas.drawLine(altitudeRight - (28.0f * density), altitudeY, altitudeRight - (23.5f * density), altitudeY, paint);
                }
                paint.setStrokeWidth(8.0f * density);
                paint.setTextSize(12.0f * density);
                paint.setStyle(Paint.Style.FILL);
                altitudeY = nextLadderY + density;
                nextLadderY = altitudeY + ladderStepPx;
                tickAltitude -= 50;
            } else {
                altitudeY = nextLadderY + density;
                nextLadderY = ladderStepPx + altitudeY;
                tickAltitude -= 50;
            }
        }
        float tickLength = 4.0f * density;
        float screenCenterY = centerY;
        // For verticalSpeed 0 this is 0/0, which is NaN and casts to 0. That case never uses the
        // sign, because |0| is within the limit.
        int verticalSpeedSign = (int) (verticalSpeed / Math.abs(verticalSpeed));
        float scaleRight = width - tickLength;
        int verticalSpeedStep = verticalSpeedUnits == 0 ? 2 : 500;
        int verticalSpeedLimit = verticalSpeedStep * 4;
        // The value is clamped to four scale steps: a limit of 8 in units 0, otherwise 2000. With
        // a step of 500 and verticalBarStep 75, 1200 draws a bar 180 px high, and 2500 clamps to
        // 2000 for 300 px.
        float clampedVerticalSpeed = Math.abs(verticalSpeed) <= verticalSpeedLimit ? verticalSpeed : verticalSpeedLimit * verticalSpeedSign;
        paint.setColor(verticalBarColors[theme]);
        paint.setStrokeWidth(16.0f * density);
        paint.setStyle(Paint.Style.STROKE);
        // The end y is centerY minus the scaled value, so the bar grows up for positive values and
        // down for negative ones.
        canvas.drawLine(scaleRight + (3.5f * density), screenCenterY, scaleRight + (3.5f * density), screenCenterY - clampedVerticalSpeed * verticalBarStep / verticalSpeedStep, paint);
        paint.setColor(verticalSpeedLineColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        float altitudeX = scaleRight + tickLength;
        canvas.drawLine(altitudeX, screenCenterY, altitudeX, screenCenterY - (verticalBarHeight / 2), paint);
        canvas.drawLine(altitudeX, screenCenterY, altitudeX, screenCenterY + (verticalBarHeight / 2), paint);
        for (int i = 1; i <= 4; i++) {
            canvas.drawLine(altitudeX, screenCenterY - (verticalBarStep * i), altitudeX - tickLength, screenCenterY - (verticalBarStep * i), paint);
            canvas.drawLine(altitudeX, screenCenterY + (verticalBarStep * i), altitudeX - tickLength, screenCenterY + (verticalBarStep * i), paint);
        }
        paint.setTextSize(2.25f * tickLength);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 1; i <= 4; i++) {
            // Labels are 2, 4, 6, 8 for units 0 and 5, 10, 15, 20 otherwise, so in the second case
            // the 500 line carries the label 5.
            int verticalSpeedLabel = verticalSpeedUnits == 0 ? i * 2 : i * 5;
            String verticalSpeedText = String.format("%d", verticalSpeedLabel);
            float labelX = altitudeX - (3.75f * tickLength);
            canvas.drawText(verticalSpeedText, labelX, (screenCenterY - (verticalBarStep * i)) + (3.0f * density), paint);
            canvas.drawText(String.format("%d", verticalSpeedLabel), labelX, (verticalBarStep * i) + screenCenterY + (3.0f * density), paint);
        }
        paint.setStrokeWidth(density);
        paint.setColor(altitudeBoxFillColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(altitudeBoxRect, paint);
        paint.setColor(altitudeBoxStrokeColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(altitudeBoxRect, paint);
        int altitudeLabelWhole2 = altitudeWhole / 1000;
        // A GPS source without a fix shows a dash instead of the number.
        if (altitudeSource == 1 && !gpsAvailable) {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "-", (int) (18.5f * density), altitudeBoxRect, altitudeReadoutGpsColors[theme], 0, 0, (int) density);
        } else {
            // Examples: alt 1234 in units 1 rounds to 1230 and takes the %4d branch at size 24.
            // 987 in units 0 rounds to 985 and takes %3d at size 26. 10002 rounds to 10000 and
            // drops to size 18.5 to fit five digits.
            float altitudeRounding = altitudeUnits == 1 ? 10.0f : 5.0f;
            if (((int) roundToStep(alt, altitudeRounding)) < 1000.0f) {
                EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%3d", Integer.valueOf((int) roundToStep(alt, altitudeRounding))), (int) (26.0f * density), altitudeBoxRect, altitudeSource == 0 ? altitudeReadoutColors[theme] : altitudeReadoutGpsColors[theme], 0, 0, 0);
            } else if (((int) roundToStep(alt, altitudeRounding)) < 10000.0f) {
                EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%4d", Integer.valueOf((int) roundToStep(alt, altitudeRounding))), (int) (24.0f * density), altitudeBoxRect, altitudeSource == 0 ? altitudeReadoutColors[theme] : altitudeReadoutGpsColors[theme], 0, 0, 0);
            } else {
                EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%5d", Integer.valueOf((int) roundToStep(alt, altitudeRounding))), (int) (18.5f * density), altitudeBoxRect, altitudeSource == 0 ? altitudeReadoutColors[theme] : altitudeReadoutGpsColors[theme], 0, 0, 0);
            }
        }

        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(baroBoxRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(baroBoxRect, paint);
        // With the GPS altitude source, the setting is replaced by dashes. Only the unit label
        // still follows pressureUnits.
        if (altitudeSource == 1) {
            if (pressureUnits != 0) {
                paint.setStrokeWidth(density * 2.0f);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "IN", (int) (baroBoxRect.right - (14.0f * density)), (int) (baroBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (10.0f * density), Color.WHITE);
                paint.setStrokeWidth(density * 3.0f);
                EfisCanvasUtils.drawTextInRect(canvas, paint, "  ----  ", (int) (17.0f * density), baroBoxRect, Color.CYAN, 1, 0, 0);
            } else {
                paint.setStrokeWidth(density * 2.0f);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "hPa", (int) (baroBoxRect.right - (18.0f * density)), (int) (baroBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (10.0f * density), Color.WHITE);
                paint.setStrokeWidth(density * 3.0f);
                EfisCanvasUtils.drawTextInRect(canvas, paint, "  ----  ", (int) (17.0f * density), baroBoxRect, Color.CYAN, 1, 0, 0);
            }
        } else if (pressureUnits != 0) {
            paint.setStrokeWidth(density * 3.0f);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "IN", (int) (baroBoxRect.right - (14.0f * density)), (int) (baroBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (10.0f * density), Color.WHITE);
            paint.setStrokeWidth(density * 3.0f);
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%.2f", baroSetting), (int) (17.0f * density), baroBoxRect, Color.CYAN, 1, 0, 0);
        } else {
            paint.setStrokeWidth(density * 3.0f);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "hPa", (int) (baroBoxRect.right - (18.0f * density)), (int) (baroBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (10.0f * density), Color.WHITE);
            paint.setStrokeWidth(density * 3.0f);
            // hPa is truncated, not rounded: 1013.7 prints 1013.
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%d", Integer.valueOf((int) baroSetting)), (int) (17.0f * density), baroBoxRect, Color.CYAN, 1, 0, 0);
        }

        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(oatBoxRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(oatBoxRect, paint);
        // An invalid OAT keeps the labels and shows dashes. A valid one prints the value truncated
        // toward zero, so -3.8 prints -3.
        if (!oatValid) {
            paint.setStrokeWidth(2.0f * density);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "OAT", (int) (oatBoxRect.left + (1.0f * density)), (int) (oatBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            paint.setStrokeWidth(3.0f * density);
            EfisCanvasUtils.drawTextInRect(canvas, paint, "  -- ", (int) (16.0f * density), oatBoxRect, Color.YELLOW, 0, 0, 0);
            if (temperatureUnits != 0) {
                EfisCanvasUtils.drawTextAligned(canvas, paint, "°F", (int) (oatBoxRect.right - (12.0f * density)), (int) (oatBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            } else {
                EfisCanvasUtils.drawTextAligned(canvas, paint, "°C", (int) (oatBoxRect.right - (12.0f * density)), (int) (oatBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            }
        } else {
            paint.setStrokeWidth(2.0f * density);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "OAT", (int) (oatBoxRect.left + (1.0f * density)), (int) (oatBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            paint.setStrokeWidth(3.0f * density);
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%5d", Integer.valueOf((int) oatValue)), (int) (16.0f * density), oatBoxRect, Color.YELLOW, 0, 0, 0);
            if (temperatureUnits != 0) {
                EfisCanvasUtils.drawTextAligned(canvas, paint, "°F", (int) (oatBoxRect.right - (12.0f * density)), (int) (oatBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            } else {
                EfisCanvasUtils.drawTextAligned(canvas, paint, "°C", (int) (oatBoxRect.right - (12.0f * density)), (int) (oatBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            }
        }
        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(altitudeUnitBoxRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(altitudeUnitBoxRect, paint);
        // There are three source states: GPS without a fix shows yellow dashes, GPS with a fix
        // shows magenta GPS, and anything else shows BARO. The unit suffix is ft for altitudeUnits
        // 1 and m for any other value.
        if (altitudeSource == 1 && !gpsAvailable) {
            if (altitudeUnits != 1) {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "    ----", (int) (16.0f * density), altitudeUnitBoxRect, Color.YELLOW, 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "m", (int) (altitudeUnitBoxRect.right - (14.0f * density)), (int) (altitudeUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (15.0f * density), Color.WHITE);
            } else {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "    ----", (int) (16.0f * density), altitudeUnitBoxRect, Color.YELLOW, 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "ft", (int) (altitudeUnitBoxRect.right - (14.0f * density)), (int) (altitudeUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (15.0f * density), Color.WHITE);
            }
        } else if (altitudeSource == 1 && gpsAvailable) {
            if (altitudeUnits != 1) {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "  GPS", (int) (16.0f * density), altitudeUnitBoxRect, Color.rgb(255, 100, 255), 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "m", (int) (altitudeUnitBoxRect.right - (14.0f * density)), (int) (altitudeUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (15.0f * density), Color.WHITE);
            } else {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "  GPS", (int) (16.0f * density), altitudeUnitBoxRect, Color.rgb(255, 100, 255), 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "ft", (int) (altitudeUnitBoxRect.right - (14.0f * density)), (int) (altitudeUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (15.0f * density), Color.WHITE);
            }
        } else if (altitudeUnits != 1) {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "BARO", (int) (16.0f * density), altitudeUnitBoxRect, Color.YELLOW, 1, 0, (int) (2.0f * density));
            EfisCanvasUtils.drawTextAligned(canvas, paint, "m", (int) (altitudeUnitBoxRect.right - (14.0f * density)), (int) (altitudeUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (15.0f * density), Color.WHITE);
        } else {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "BARO", (int) (16.0f * density), altitudeUnitBoxRect, Color.YELLOW, 1, 0, (int) (2.0f * density));
            EfisCanvasUtils.drawTextAligned(canvas, paint, "ft", (int) (altitudeUnitBoxRect.right - (14.0f * density)), (int) (altitudeUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (15.0f * density), Color.WHITE);
        }
    }

    /**
     * Draws the airspeed tape with its colour band, the GS, TAS, IAS and source/unit boxes, the G
     * readout and, when enabled, the AoA gauge. The tape works like the altitude tape, but each
     * step is 5 speed units and labels fall on multiples of 10.
     */
    private void drawAirspeedTape(Canvas canvas) {
        float speed = speedSource == 0 ? indicatedAirspeed : groundSpeed;
        float tickSpacing = 8.0f * density;
        float airspeedTapeLeft = tickSpacing * 6.5f;
        int speedWhole = (int) speed;
        int speedStep = 5;
        // For speed 123 the remainder is 3, which shifts the tape by 3/5 of a step, or
        // (ladderStepPx + density) × 3 / 5 pixels.
        float airspeedInlinePx = GeoMath.roundTo(speedWhole % speedStep / (5.0f / (ladderStepPx + density)), 2);
        float airspeedY = GeoMath.roundTo((centerY - (ladderHeight / 2)) + airspeedInlinePx - ladderStepPx, 2);
        float airspeedPreviousY = ladderStepPx + airspeedY;
        // The marker bitmap is decoded from resources and scaled to 17 by 25 density units on
        // every call, before any drawing, whether or not the gauge is shown.
        Bitmap aoaMarker = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), com.alravio.efis_sense.R.drawable.aoa_ind), (int) (17.0f * density), (int) (25.0f * density), true);
        paint.setColor(Color.argb(100, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(airspeedTapeRect, paint);
        paint.setStrokeWidth(8.0f * density);
        paint.setTextSize(12.0f * density);
        paint.setStyle(Paint.Style.FILL);
        // speedWhole/speedStep is integer division, so for speed 123 tickSpeed starts at 120 + 35
        // = 155 and ends at 95 after twelve steps.
        int tickSpeed = (int) (speedWhole / speedStep * 5.0f + ((ladderSteps / 2) + 1) * 5.0f);

        for (int i = 0; i <= ladderSteps; i++) {
            if (airspeedY >= centerY - (ladderLimit / 2) || airspeedPreviousY >= centerY - (ladderLimit / 2)) {
                if (airspeedY < centerY - (ladderLimit / 2)) {
                    airspeedY = centerY - (ladderLimit / 2);
                }
                if (airspeedPreviousY > centerY + (ladderLimit / 2)) {
                    airspeedPreviousY = centerY + (ladderLimit / 2);
                }
                // These branches assume ascending limits: VSo ≤ VS ≤ VFe ≤ VNo ≤ VNe. Below VSo is
                // red, VSo to VS is white, above VS up to VFe is striped, then band colour to VNo,
                // yellow to VNe, and red above. Each colour
                // fills the segment from this tick down to the next.
                if (tickSpeed < vSoSpeed) {
                    paint.setColor(Color.RED);
                    canvas.drawLine(airspeedTapeLeft, airspeedY, airspeedTapeLeft, airspeedPreviousY, paint);
                } else if (tickSpeed >= vSoSpeed && tickSpeed <= vSSpeed) {
                    paint.setColor(Color.WHITE);
                    canvas.drawLine(airspeedTapeLeft, airspeedY, airspeedTapeLeft, airspeedPreviousY, paint);
                } else if (tickSpeed <= vSSpeed || tickSpeed > vFeSpeed) {
                    // This branch is reached only when tickSpeed is above vFe. With example limits
                    // vFe 85, vNo 125 and vNe 160, a tick at 90 gets the band colour, 130 gets
                    // yellow and 165 gets red.
                    paint.setColor((tickSpeed <= vFeSpeed || tickSpeed > vNoSpeed) ? ((tickSpeed <= vNoSpeed || tickSpeed > vNeSpeed) ? Color.RED : Color.YELLOW) : airspeedBandColors[theme]);
                    canvas.drawLine(airspeedTapeLeft, airspeedY, airspeedTapeLeft, airspeedPreviousY, paint);
                } else {
                    // Band with a white stripe.
                    paint.setColor(airspeedBandColors[theme]);
                    canvas.drawLine(airspeedTapeLeft, airspeedY, airspeedTapeLeft, airspeedPreviousY, paint);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(4.0f * density);
                    canvas.drawLine(airspeedTapeLeft + (2.0f * density), airspeedY, airspeedTapeLeft + (2.0f * density), airspeedPreviousY, paint);
                    paint.setStrokeWidth(8.0f * density);
                }
                // Labels every 10 units at 17 density. They are skipped on the first iteration,
                // for negative ticks, and below the ladder.
                if (tickSpeed % 10 == 0 && tickSpeed >= 0 && i > 0 && airspeedY < centerY + (ladderHeight / 2)) {
                    int speedTens = tickSpeed / 10;
                    paint.setTextSize(17.0f * density);
                    paint.setColor(airspeedTapeTextColors[theme]);
                    canvas.drawText(String.format("%3d", speedTens * 10), airspeedTapeLeft - (tickSpacing * 5.0f), airspeedY + (6.0f * density), paint);
                }
                // Ticks on multiples of 10 start 9 density units left of the band, the others 4.
                // Both end 4.15 units right of the band's centre line.
                if (tickSpeed % 10 == 0) {
                    paint.setColor(Color.argb(255, 255, 255, 255));
                    paint.setStrokeWidth(2.0f * density);
                    canvas.drawLine(airspeedTapeLeft - (9.0f * density), airspeedY, airspeedTapeLeft + (4.15f * density), airspeedY, paint);
                } else {
                    paint.setColor(Color.argb(255, 255, 255, 255));
                    paint.setStrokeWidth(2.0f * density);
                    canvas.drawLine(airspeedTapeLeft - (4.0f * density), airspeedY, airspeedTapeLeft + (4.15f * density), airspeedY, paint);
                }
                paint.setStrokeWidth(8.0f * density);
                paint.setTextSize(12.0f * density);
                paint.setStyle(Paint.Style.FILL);
                airspeedY = airspeedPreviousY + density;
                airspeedPreviousY = airspeedY + ladderStepPx;
                tickSpeed -= 5;
            } else {
                airspeedY = airspeedPreviousY + density;
                airspeedPreviousY = ladderStepPx + airspeedY;
                tickSpeed -= 5;
            }
        }
        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(groundSpeedBoxRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(groundSpeedBoxRect, paint);
        if (!gpsAvailable) {
            paint.setStrokeWidth(2.0f * density);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "GS", (int) (groundSpeedBoxRect.left + (1.0f * density)), (int) (groundSpeedBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            paint.setStrokeWidth(3.0f * density);
            EfisCanvasUtils.drawTextInRect(canvas, paint, "---  ", (int) (17.0f * density), groundSpeedBoxRect, Color.rgb(255, 100, 255), -1, 0, 0);
        } else {
            paint.setStrokeWidth(2.0f * density);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "GS", (int) (groundSpeedBoxRect.left + (1.0f * density)), (int) (groundSpeedBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            paint.setStrokeWidth(3.0f * density);
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%3d ", Integer.valueOf((int) groundSpeed)), (int) (17.0f * density), groundSpeedBoxRect, Color.rgb(255, 100, 255), -1, 0, 0);
        }
        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(trueAirspeedBoxRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(trueAirspeedBoxRect, paint);
        if (!trueAirspeedValid) {
            paint.setStrokeWidth(2.0f * density);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "TAS", (int) (trueAirspeedBoxRect.left + (1.0f * density)), (int) (trueAirspeedBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            paint.setStrokeWidth(3.0f * density);
            EfisCanvasUtils.drawTextInRect(canvas, paint, "---  ", (int) (17.0f * density), trueAirspeedBoxRect, Color.YELLOW, -1, 0, 0);
        } else {
            paint.setStrokeWidth(2.0f * density);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "TAS", (int) (trueAirspeedBoxRect.left + (1.0f * density)), (int) (trueAirspeedBoxRect.bottom - (5.0f * density)), Color.WHITE, 1, (int) (11.0f * density), Color.WHITE);
            paint.setStrokeWidth(3.0f * density);
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%3d ", Integer.valueOf((int) trueAirspeed)), (int) (17.0f * density), trueAirspeedBoxRect, Color.YELLOW, -1, 0, 0);
        }

        paint.setStrokeWidth(density);
        paint.setColor(airspeedBoxFillColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(airspeedBoxRect, paint);
        paint.setColor(airspeedBoxStrokeColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(airspeedBoxRect, paint);
        // The readout is speedWhole, the speed truncated to an int, so 123.9 shows 123.
        if (speedSource == 1 && !gpsAvailable) {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "-", (int) (26.0f * density), airspeedBoxRect, airspeedReadoutGpsColors[theme], 0, 0, 0);
        } else {
            EfisCanvasUtils.drawTextInRect(canvas, paint, Integer.toString(speedWhole), (int) (26.0f * density), airspeedBoxRect, speedSource == 0 ? airspeedReadoutColors[theme] : airspeedReadoutGpsColors[theme], 0, 0, 0);
        }

        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(airspeedUnitBoxRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(airspeedUnitBoxRect, paint);
        // There are three source states: GPS without a fix shows dashes, speedSource 0 shows IAS,
        // and GPS with a fix shows GPS. The unit suffix is kmh for 0, mph for 1 and kts otherwise.
        if (speedSource == 1 && !gpsAvailable) {
            if (speedUnits != 0) {
                if (speedUnits == 1) {
                    EfisCanvasUtils.drawTextInRect(canvas, paint, "  ----", (int) (16.0f * density), airspeedUnitBoxRect, Color.YELLOW, 1, 0, 0);
                    EfisCanvasUtils.drawTextAligned(canvas, paint, "mph", (int) (airspeedUnitBoxRect.right - (24.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
                } else {
                    EfisCanvasUtils.drawTextInRect(canvas, paint, "  ----", (int) (16.0f * density), airspeedUnitBoxRect, Color.YELLOW, 1, 0, 0);
                    EfisCanvasUtils.drawTextAligned(canvas, paint, "kts", (int) (airspeedUnitBoxRect.right - (20.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
                }
            } else {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "  ----", (int) (16.0f * density), airspeedUnitBoxRect, Color.YELLOW, 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "kmh", (int) (airspeedUnitBoxRect.right - (24.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
            }
        } else if (speedSource != 1 || !gpsAvailable) {
            if (speedUnits != 0) {
                if (speedUnits == 1) {
                    EfisCanvasUtils.drawTextInRect(canvas, paint, " IAS", (int) (16.0f * density), airspeedUnitBoxRect, Color.YELLOW, 1, 0, 0);
                    EfisCanvasUtils.drawTextAligned(canvas, paint, "mph", (int) (airspeedUnitBoxRect.right - (24.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
                } else {
                    EfisCanvasUtils.drawTextInRect(canvas, paint, " IAS", (int) (16.0f * density), airspeedUnitBoxRect, Color.YELLOW, 1, 0, 0);
                    EfisCanvasUtils.drawTextAligned(canvas, paint, "kts", (int) (airspeedUnitBoxRect.right - (20.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
                }
            } else {
                EfisCanvasUtils.drawTextInRect(canvas, paint, " IAS", (int) (16.0f * density), airspeedUnitBoxRect, Color.YELLOW, 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "kmh", (int) (airspeedUnitBoxRect.right - (24.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
            }
        } else if (speedUnits != 0) {
            if (speedUnits == 1) {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "GPS", (int) (16.0f * density), airspeedUnitBoxRect, Color.rgb(255, 100, 255), 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "mph", (int) (airspeedUnitBoxRect.right - (24.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
            } else {
                EfisCanvasUtils.drawTextInRect(canvas, paint, "GPS", (int) (16.0f * density), airspeedUnitBoxRect, Color.rgb(255, 100, 255), 1, 0, 0);
                EfisCanvasUtils.drawTextAligned(canvas, paint, "kts", (int) (airspeedUnitBoxRect.right - (20.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
            }
        } else {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "GPS", (int) (16.0f * density), airspeedUnitBoxRect, Color.rgb(255, 100, 255), 1, 0, 0);
            EfisCanvasUtils.drawTextAligned(canvas, paint, "kmh", (int) (airspeedUnitBoxRect.right - (24.0f * density)), (int) (airspeedUnitBoxRect.bottom - (4.0f * density)), Color.WHITE, 1, (int) (12.0f * density), Color.WHITE);
        }
        // %.1f prints a minus sign for negative values but nothing for positive ones, so a plus is
        // added by hand for zero and above. The text sits lower in portrait AHRS, at 76 instead of
        // 42 density units.
        if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS && !SensorMaster.landscape) {
            if (gForce >= 0.0f) {
                EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("+%.1f G", Float.valueOf(gForce)), (int) (60.0f * density), (int) (76.0f * density), Color.WHITE, -1, (int) (16.0f * density), gForceTextColors[theme]);
            } else {
                EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%.1f G", Float.valueOf(gForce)), (int) (60.0f * density), (int) (76.0f * density), Color.WHITE, -1, (int) (16.0f * density), gForceTextColors[theme]);
            }
        } else if (gForce >= 0.0f) {
            EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("+%.1f G", Float.valueOf(gForce)), (int) (60.0f * density), (int) (42.0f * density), Color.WHITE, -1, (int) (16.0f * density), gForceTextColors[theme]);
        } else {
            EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%.1f G", Float.valueOf(gForce)), (int) (60.0f * density), (int) (42.0f * density), Color.WHITE, -1, (int) (16.0f * density), gForceTextColors[theme]);
        }

        aoaValue = SensorMaster.angleOfAttack;
        // The indicator needs all five conditions. The aoaWarning > 5 test is the same one
        // drawAoaCalibrationPanel uses to report "Calibrated".
        if (App.isAeolusOperational() && App.aeolusModel == 77 && EfisOptions.aoaAvailable && EfisOptions.showAoaIndicator && SensorMaster.aoaWarning > 5.0f) {
            paint.setStrokeWidth(density);
            paint.setColor(Color.argb(100, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(aoaIndicatorRect, paint);
            paint.setColor(airspeedBoxStrokeColors[theme]);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(aoaIndicatorRect, paint);
            // The AoA box spans values 2 to aoaWarning at `units` px per value. For example, a
            // 200 px box with aoaWarning 12 gives 20 px per value. The > 5 guard above keeps
            // the divisor above 3.
            float units = aoaIndicatorRect.height() / (SensorMaster.aoaWarning - 2.0f);
            // Layers: yellow fills the whole inset box, then red covers the top two units
            // (aoaWarning - 2 up to aoaWarning) and green the bottom two (2 up to 4). In the 200
            // px, aoaWarning 12 example, red and green are each 40 px.
            Rect aoaCaution = new Rect((int) (aoaIndicatorRect.left + (2.5d * density)), (int) (aoaIndicatorRect.top + (2.0f * density)), (int) (aoaIndicatorRect.right - (2.0f * density)), (int) (aoaIndicatorRect.bottom - (2.0f * density)));
            paint.setStrokeWidth(density);
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(aoaCaution, paint);
            Rect aoaWarning = new Rect((int) (aoaIndicatorRect.left + (2.5d * density)), aoaIndicatorRect.top, (int) (aoaIndicatorRect.right - (2.0f * density)), (int) (aoaIndicatorRect.top + (2.0f * units)));
            paint.setStrokeWidth(density);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(aoaWarning, paint);
            Rect aoaReference = new Rect((int) (aoaIndicatorRect.left + (2.5d * density)), (int) (aoaIndicatorRect.bottom - (2.0f * units)), (int) (aoaIndicatorRect.right - (2.0f * density)), (int) (aoaIndicatorRect.bottom - (2.0f * density)));
            paint.setStrokeWidth(density);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(aoaReference, paint);
            // Values at or below 2 draw no marker. Values at or above aoaWarning are pinned to
            // the top edge.
            if (aoaValue > 2.0f) {
                if (aoaValue < SensorMaster.aoaWarning) {
                    // Marker y = bottom + 2u - bug*u puts bug 2 at the bottom and bug =
                    // aoaWarning at the top. With the numbers above, bug 7 sits 100 px above
                    // the bottom. The marker is centred by half the bitmap height and drawn right
                    // of the box.
                    canvas.drawBitmap(aoaMarker, aoaIndicatorRect.right, (aoaIndicatorRect.bottom + (2.0f * units)) - (aoaValue * units) - (aoaMarker.getHeight() / 2), new Paint());
                } else if (aoaValue >= SensorMaster.aoaWarning) {
                    // A pinned marker is centred vertically on the top edge of the box.
                    canvas.drawBitmap(aoaMarker, aoaIndicatorRect.right, aoaIndicatorRect.top - (aoaMarker.getHeight() / 2), new Paint());
                }
            }
        }
    }

    /**
     * Draws a horizontal heading tape across the top at 6 density units per degree, then a pointer
     * banner at the centre, then the rounded heading inside headingBoxRect. Ticks 5 degrees apart
     * run from 60 below to 60 above the heading's tens value, 25 ticks in all.
     */
    private void drawHeadingTape(Canvas c) {
        // The (int) cast truncates density first, so the text size is 25 times the whole part of
        // density.
        int px = (int) density * 25;
        float textSizePx = px;
        paint.setTextSize(textSizePx);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.FILL);
        float textOff = textSizePx * 0.9f;
        float heading = (headingSource == 0) ? headingPrimary : headingSecondary;
        // Rounded for the readout, with 0 shown as 360. Heading 359.6 rounds to 360 and 0.3 rounds
        // to 0, and both print 360.
        int headingLabel = (int) Math.round(heading);
        if (headingLabel == 0) headingLabel = 360;
        // Heading 357.6 gives baseDeg 350 and ticks from 290 to 410; d = 360 prints N, and d = 370
        // wraps to 10 and prints 010. For heading 4 the range is -60 to 60, and d = -30 prints
        // 330.
        int baseDeg = (((int) heading) / 10) * 10;
        for (int d = baseDeg - 60; d <= baseDeg + 60; d += 5) {
            float degreeOffset = d - heading;
            // A tick's x is the screen centre plus 6 density units per degree of offset. Labels
            // are shifted left by a third of textOff so that single letters centre on their tick.
            float offPx = (width / 2) + (density * degreeOffset * 6) - (textOff / 3);
            float yTop;
            float yBottom;
            if (d % 10 == 0) {
                if (d == 0 || d == 360) {
                    headingText = "N";
                } else if (d == 90) {
                    headingText = "E";
                } else if (d == 180) {
                    headingText = "S";
                } else if (d == 270) {
                    headingText = "W";
                } else {
                    int show = ((d < 0 ? d + 360 : d) % 360);
                    if (show == 0) show = 360;
                    headingText = (show < 100) ? "0" + Integer.toString(show) : Integer.toString(show);
                    // Three-digit labels move a further two thirds of textOff to the left, a full
                    // textOff (0.9 of the text size) in total.
                    offPx -= 2f * textOff / 3f;
                }
                paint.setColor(headingTextColors[theme]);
                c.drawText(headingText, offPx, textSizePx, paint);
                // The x is recomputed without the label shift, so each tick sits on its exact
                // degree.
                offPx = (width / 2) + (degreeOffset * density * 6);
                // Tens ticks start below the labels and run 8 density units down. Fives start 2
                // units lower and are 4 units long.
                yTop = px / 2 + textSizePx;
                yBottom = density * 8 + yTop;
            } else {
                yTop = px / 2 + textSizePx + density * 2;
                offPx = (width / 2) + (degreeOffset * density * 6);
                yBottom = density * 4 + yTop;
            }
            paint.setColor(headingTickColors[theme]);
            c.drawLine(offPx, yTop, offPx, yBottom, paint);
        }
        // The banner outline has a downward point at tipY, shoulders a third of pointerSize
        // higher, and a box wide enough for three characters. Left-side points mirror the
        // right-side ones as 2 × centerX minus x.
        headingPath.reset();
        float pointerSize = 14.0f * density;
        float pointerBase = density * 6.0f + textSizePx;
        float halfPointer = pointerSize / 2.0f;
        float tipY = pointerBase + halfPointer;
        float thirdPointer = pointerSize / 3.0f;
        float innerX = centerX + thirdPointer;
        float outerX = innerX + textSizePx + thirdPointer;
        float shoulderY = tipY - thirdPointer;
        headingPath.moveTo(centerX, tipY);
        headingPath.lineTo(innerX, shoulderY);
        headingPath.lineTo(outerX, shoulderY);
        float topY = shoulderY - textSizePx - halfPointer;
        headingPath.lineTo(outerX, topY);
        headingPath.lineTo(centerX * 2.0f - outerX, topY);
        headingPath.lineTo(centerX * 2.0f - outerX, shoulderY);
        headingPath.lineTo(centerX * 2.0f - innerX, shoulderY);
        headingPath.lineTo(centerX, tipY);
        paint.setColor(compassFillColors[theme]);
        c.drawPath(headingPath, paint);
        paint.setColor(compassStrokeColors[theme]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        c.drawPath(headingPath, paint);

        paint.setTextSize(textSizePx * 1.4f);
        paint.setStyle(Paint.Style.FILL);
        // A GPS heading source without a fix shows a dash.
        if (headingSource == 1 && !gpsAvailable) {
            EfisCanvasUtils.drawTextInRect(c, paint, "-", (int) (28.0f * density), headingBoxRect, headingReadoutAltColors[theme], 0, 0, 0);
        } else {
            EfisCanvasUtils.drawTextInRect(c, paint, String.format("%03d", headingLabel), (int) (28.0f * density), headingBoxRect, headingSource == 0 ? headingReadoutColors[theme] : headingReadoutAltColors[theme], 0, 0, 0);
        }
    }

    private void drawSlipIndicator(Canvas c) {
        float slipOffset = -slipAngle * 30f;
        if (slipOffset > 42f * density) {
            slipOffset = 42f * density;
        }
        if (slipOffset < -42f * density) {
            slipOffset = -42f * density;
        }
        paint.setColor(slipIndicatorColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2 * density);
        // The guides are drawn at alpha 225 and the ball at 220. Each alpha follows its setColor,
        // which would otherwise reset it.
        paint.setAlpha(225);
        c.drawLine(centerX - 18 * density, height - 30 * density, centerX - 18 * density, height, paint);
        c.drawLine(centerX + 18 * density, height - 30 * density, centerX + 18 * density, height, paint);
        paint.setColor(slipCircleColors[theme]);
        paint.setAlpha(220);
        c.drawCircle(centerX + slipOffset, height - 15 * density, 14 * density, paint);
    }

    /**
     * Draws the aircraft symbol rotated by the clamped turn rate about (centerX, (height + 150
     * density)/2) and stretched 1.2 times vertically. After restore it draws a level mark and a
     * tilted mark on each side, then the 2 MIN. caption.
     */
    private void drawTurnCoordinator(Canvas c) {
        float pixelsPerDegree = density * 5.25f;
        float alphaHeight = height + (150 * density);
        paint.setColor(turnCoordinatorColors[theme]);
        paint.setStyle(Paint.Style.FILL);

        c.save();
        // The clamp writes back to the field: turnRate 9 becomes 7 and rotates the symbol 42
        // degrees.
        if (turnRate > 7) turnRate = 7;
        if (turnRate < -7) turnRate = -7;
        c.rotate(turnRate * 6, centerX, alphaHeight / 2);
        c.scale(1.0f, 1.2f, centerX, alphaHeight / 2);
        c.drawPath(rollArcPath, paint);
        c.restore();

        float halfHeight = alphaHeight / 2;
        // Level marks are 2 units long, sit 15 units plus one density unit from the centre, and
        // are raised 0.23 units.
        float scaleOffsetX = centerX - (pixelsPerDegree * 15f) - (density * 1);
        float scaleRise = pixelsPerDegree * 0.23f;
        float scaleOffsetY = halfHeight + scaleRise;
        float scaleWidth = 2 * pixelsPerDegree;

        paint.setColor(turnCoordinatorLineColors[theme]);
        paint.setStrokeWidth(pixelsPerDegree * 0.45f);
        c.drawLine(scaleOffsetX, scaleOffsetY, scaleOffsetX + scaleWidth, scaleOffsetY, paint);
        c.drawLine(centerX + (pixelsPerDegree * 15f) + (density * 1) - scaleWidth, scaleOffsetY, centerX + (pixelsPerDegree * 15f) + (density * 1), scaleOffsetY, paint);
        // Tilted standard-rate marks.
        float leftOuter = -15.0f * pixelsPerDegree - density;
        float leftInner = leftOuter + scaleWidth;
        // The tilted marks rotate the point (x, scaleRise) by ±0.348 rad, about 20 degrees, around
        // (centerX, halfHeight). They therefore sit at the same distance from the pivot as the
        // level marks.
        double leftAngle = -0.348f;
        c.drawLine(
                (int) (centerX + Math.cos(leftAngle) * leftOuter - Math.sin(leftAngle) * scaleRise),
                (int) (halfHeight + Math.sin(leftAngle) * leftOuter + Math.cos(leftAngle) * scaleRise),
                (float) (centerX + Math.cos(leftAngle) * leftInner - Math.sin(leftAngle) * scaleRise),
                (float) (halfHeight + Math.sin(leftAngle) * leftInner + Math.cos(leftAngle) * scaleRise),
                paint
        );
        float rightOuter = pixelsPerDegree * 15f + density;
        float rightInner = rightOuter - scaleWidth;
        double rightAngle = 0.348f;
        c.drawLine(
                (int) (centerX + Math.cos(rightAngle) * rightInner - Math.sin(rightAngle) * scaleRise),
                (int) (halfHeight + Math.sin(rightAngle) * rightInner + Math.cos(rightAngle) * scaleRise),
                (int) (centerX + Math.cos(rightAngle) * rightOuter - Math.sin(rightAngle) * scaleRise),
                (int) (Math.sin(rightAngle) * rightOuter + halfHeight + Math.cos(rightAngle) * scaleRise),
                paint
        );
        paint.setColor(turnCoordinatorTextColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(pixelsPerDegree * 2.5f);
        // The caption sits 8 units below the pivot, starting 3 units left of the centre.
        c.drawText("2 MIN.", centerX - pixelsPerDegree * 3, halfHeight + pixelsPerDegree * 8, paint);
    }

    /**
     * Draws the backdrop, six arrows (two arcs at the top, then up, down, left and right arrows),
     * the magnitude of each leveling angle in degrees on the side matching its sign, and the Auto
     * and Close buttons.
     */
    private void drawLevelingOverlay(Canvas c) {
        drawCenterBackdrop(c, true);

        drawLevelingArrow(c, centerX - 10 * density, centerY - 70 * density, 80 * density, 80 * density, -90, 0, (float) Math.PI);
        drawLevelingArrow(c, centerX - 70 * density, centerY - 70 * density, 80 * density, 80 * density, -90, 180, 0);
        drawLevelingArrow(c, centerX, centerY - 40 * density, 0, 40 * density, 0, 0, 0);
        drawLevelingArrow(c, centerX, centerY + 40 * density, 0, -40 * density, 0, 0, 0);
        drawLevelingArrow(c, centerX - 40 * density, centerY, 40 * density, 0, 180, 180, (float) Math.PI);
        drawLevelingArrow(c, centerX + 40 * density, centerY, -40 * density, 0, 0, 0, (float) Math.PI);

        // bankAngle 0.1 rad prints 5.7 in the circle 35 density units right of centre, and -0.1
        // prints 5.7 on the left. Positive pitch is shown above the centre and positive yaw to the
        // left.
        if (bankAngle > 0.004363323f) {
            EfisCanvasUtils.drawCircleLabel(c, paint, String.format("%.1f", bankAngle * 57.2957), (int) (16 * density), centerX + 35 * density, centerY - 70 * density, (int) (20 * density),
                    levelingAltTextColors[theme], levelingTextColors[theme]);
        } else if (bankAngle < -0.004363323f) {
            EfisCanvasUtils.drawCircleLabel(c, paint, String.format("%.1f", -bankAngle * 57.2957), (int) (16 * density), centerX - 35 * density, centerY - 70 * density, (int) (20 * density),
                    levelingAltTextColors[theme], levelingTextColors[theme]);
        }

        if (pitchAngle > 0.004363323f) {
            EfisCanvasUtils.drawCircleLabel(c, paint, String.format("%.1f", pitchAngle * 57.2957), (int) (16 * density), centerX, centerY - 35 * density, (int) (20 * density),
                    levelingAltTextColors[theme], levelingTextColors[theme]);
        } else if (pitchAngle < -0.004363323f) {
            EfisCanvasUtils.drawCircleLabel(c, paint, String.format("%.1f", -pitchAngle * 57.2957), (int) (16 * density), centerX, centerY + 35 * density, (int) (20 * density),
                    levelingAltTextColors[theme], levelingTextColors[theme]);
        }

        if (yawAngle > 0.004363323f) {
            EfisCanvasUtils.drawCircleLabel(c, paint, String.format("%.1f", yawAngle * 57.2957), (int) (16 * density), centerX - 35 * density, centerY, (int) (20 * density),
                    levelingAltTextColors[theme], levelingTextColors[theme]);
        } else if (yawAngle < -0.004363323f) {
            EfisCanvasUtils.drawCircleLabel(c, paint, String.format("%.1f", -yawAngle * 57.2957), (int) (16 * density), centerX + 35 * density, centerY, (int) (20 * density),
                    levelingAltTextColors[theme], levelingTextColors[theme]);
        }

        // These button rects are built on every frame at the same places the Close button uses in
        // the compass panel.
        Rect autoButton = new Rect();
        Rect closeButton = new Rect();
        autoButton.set((int) (centerX - 90 * density), (int) (centerY + 80 * density), (int) (centerX - 30 * density), (int) (centerY + 110 * density));
        closeButton.set((int) (centerX + 30 * density), (int) (centerY + 80 * density), (int) (centerX + 90 * density), (int) (centerY + 110 * density));

        paint.setColor(buttonFillColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(autoButton, paint);
        c.drawRect(closeButton, paint);
        EfisCanvasUtils.drawTextInRect(c, paint, "Auto", (int) (16 * density), autoButton, buttonTextColors[theme], 0, 0, 0);
        EfisCanvasUtils.drawTextInRect(c, paint, "Close", (int) (16 * density), closeButton, buttonTextColors[theme], 0, 0, 0);
    }

    /**
     * Returns false, drawing nothing, only when both the gyro and accel statuses are 0. Otherwise
     * it draws the panel and returns true whatever the accel status is. A status other than 1, 2
     * or -1 leaves that value line empty.
     */
    private boolean drawSensorCalibrationPanel(Canvas c) {
        if (gyroCalibrationStatus == 0 && accelCalibrationStatus == 0) {
            return false;
        }

        drawCenterBackdrop(c, true);

        EfisCanvasUtils.drawTextAligned(c, paint, "Calibrating", (int) centerX, (int) (centerY - 70 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, "sensors", (int) centerX, (int) (centerY - 54 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, "Gyroscopes", (int) centerX, (int) (centerY - 18 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);

        if (gyroCalibrationStatus == 1) {
            EfisCanvasUtils.drawTextAligned(c, paint, gyroCalibrationPercent + "%", (int) centerX, (int) (centerY + 0 * density), 0, 0, (int) (24 * density), goodColors[theme]);
        } else if (gyroCalibrationStatus == 2) {
            EfisCanvasUtils.drawTextAligned(c, paint, "OK", (int) centerX, (int) (centerY + 0 * density), 0, 0, (int) (24 * density), okColors[theme]);
        } else if (gyroCalibrationStatus == -1) {
            EfisCanvasUtils.drawTextAligned(c, paint, "ERROR", (int) centerX, (int) (centerY + 0 * density), 0, 0, (int) (24 * density), errorColors[theme]);
        }

        EfisCanvasUtils.drawTextAligned(c, paint, "Accelerometers", (int) centerX, (int) (centerY + 32 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);

        if (accelCalibrationStatus == 1) {
            EfisCanvasUtils.drawTextAligned(c, paint, accelCalibrationPercent + "%", (int) centerX, (int) (centerY + 52 * density), 0, 0, (int) (24 * density), goodColors[theme]);
        } else if (accelCalibrationStatus == 2) {
            EfisCanvasUtils.drawTextAligned(c, paint, "OK", (int) centerX, (int) (centerY + 52 * density), 0, 0, (int) (24 * density), okColors[theme]);
        } else if (accelCalibrationStatus == -1) {
            EfisCanvasUtils.drawTextAligned(c, paint, "ERROR", (int) centerX, (int) (centerY + 52 * density), 0, 0, (int) (24 * density), errorColors[theme]);
        } else {
            return true;
        }

        return true;
    }

    /**
     * Returns false only for ahrsStatus 0. Status 1 shows the percent, and any other status shows
     * OK.
     */
    private boolean drawAhrsPanel(Canvas c) {
        if (ahrsStatus == 0) {
            return false;
        }

        drawCenterBackdrop(c, true);

        EfisCanvasUtils.drawTextAligned(c, paint, "AHRS", (int) centerX, (int) (centerY - 42 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, "levelling", (int) centerX, (int) (centerY - 18 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);

        if (ahrsStatus == 1) {
            EfisCanvasUtils.drawTextAligned(c, paint, ahrsCalibrationPercent + "%", (int) centerX, (int) (centerY + 10 * density), 0, 0, (int) (24 * density), goodColors[theme]);
        } else {
            EfisCanvasUtils.drawTextAligned(c, paint, "OK", (int) centerX, (int) (centerY + 10 * density), 0, 0, (int) (24 * density), okColors[theme]);
        }

        return true;
    }

    /**
     * Shown for every magCalibrationMode except 1. The quality word comes from compassProgress /
     * 25: 0–24 Insufficient, 25–49 Weak, 50–74 Good, 75 and up Strong.
     */
    private boolean drawCompassCalibrationPanel(Canvas c) {
        if (magCalibrationMode == 1) {
            return false;
        }

        drawCenterBackdrop(c, true);

        EfisCanvasUtils.drawTextAligned(c, paint, "Calibrating", (int) centerX, (int) (centerY - 62 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);

        switch (compassProgress / 25) {
            case 0:
                EfisCanvasUtils.drawTextAligned(c, paint, "Insufficient", (int) centerX, (int) (centerY - 38 * density), 0, 0, (int) (24 * density), errorColors[theme]);
                break;
            case 1:
                EfisCanvasUtils.drawTextAligned(c, paint, "Weak", (int) centerX, (int) (centerY - 38 * density), 0, 0, (int) (24 * density), weakColors[theme]);
                break;
            case 2:
                EfisCanvasUtils.drawTextAligned(c, paint, "Good", (int) centerX, (int) (centerY - 38 * density), 0, 0, (int) (24 * density), goodColors[theme]);
                break;
            default:
                EfisCanvasUtils.drawTextAligned(c, paint, "Strong", (int) centerX, (int) (centerY - 38 * density), 0, 0, (int) (24 * density), okColors[theme]);
                break;
        }

        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);

        int blockSize = (int) (15 * density);
        Rect blockRect = new Rect(0, 0, blockSize, blockSize);

        // One block per 5 progress units, five to a row, one row per 25, coloured by row. Progress
        // 37 draws blocks for 0 to 35: a full row 0 and three blocks in row 1. Progress 0 still
        // draws one block.
        for (int i = 0; i <= compassProgress; i += 5) {
            int level = i / 25;
            int step = (i - (level * 25)) / 5;
            int blockX = (int) (centerX - 2.5 * blockSize + step * blockSize);
            // centerY - 20 is in raw pixels, not density-scaled, while blockSize is scaled.
            int blockY = (int) (centerY - 20 + level * blockSize);
            switch (level) {
                case 0:
                    paint.setColor(errorColors[theme]);
                    break;
                case 1:
                    paint.setColor(weakColors[theme]);
                    break;
                case 2:
                    paint.setColor(goodColors[theme]);
                    break;
                default:
                    paint.setColor(okColors[theme]);
                    break;
            }
            // Each block is inset 1 px at the top-left and 2 px at the bottom-right, which leaves
            // a gap between neighbouring blocks.
            blockRect.set(blockX + 1, blockY + 1, blockX + blockSize - 2, blockY + blockSize - 2);
            c.drawRect(blockRect, paint);
        }

        // Placed below the fourth block row, 10 density units further down.
        if (compassHeadingError < 98) {
            EfisCanvasUtils.drawTextAligned(c, paint, "" + compassHeadingError, (int) centerX, (int) (centerY - 20 + 4 * blockSize + 10 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        }

        Rect closeButton = new Rect();
        closeButton.set((int) (centerX + 30 * density), (int) (centerY + 80 * density), (int) (centerX + 90 * density), (int) (centerY + 110 * density));
        paint.setColor(buttonFillColors[theme]);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(closeButton, paint);
        EfisCanvasUtils.drawTextInRect(c, paint, "Stop", (int) (16 * density), closeButton, buttonTextColors[theme], 0, 0, 0);

        return true;
    }

    /**
     * Shown for every imuCalibrationState other than 0. It prints the raw temperature and
     * iteration counts without any conversion.
     */
    private boolean drawImuCalibrationPanel(Canvas c) {
        if (imuCalibrationState == 0) {
            return false;
        }

        drawCenterBackdrop(c, true);

        EfisCanvasUtils.drawTextAligned(c, paint, "Calibrating", (int) centerX, (int) (centerY - 70 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, "IMU / Temperature", (int) centerX, (int) (centerY - 54 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);

        EfisCanvasUtils.drawTextAligned(c, paint, "Temperature", (int) centerX, (int) (centerY - 18 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, Integer.toString(imuTemperature), (int) centerX, (int) (centerY + 0 * density), 0, 0, (int) (24 * density), goodColors[theme]);

        EfisCanvasUtils.drawTextAligned(c, paint, "Iterations", (int) centerX, (int) (centerY + 32 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, Integer.toString(imuIterations), (int) centerX, (int) (centerY + 52 * density), 0, 0, (int) (24 * density), okColors[theme]);

        return true;
    }

    /**
     * Shows three lines when compassStatus is 0. run() calls it only when none of the panels
     * before it returned true.
     */
    private boolean drawNoCompassWarning(Canvas c) {
        if (compassStatus != 0) {
            return false;
        }

        EfisCanvasUtils.drawTextAligned(c, paint, "No compass heading.", (int) centerX, (int) (centerY - 22 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, "Please calibrate", (int) centerX, (int) (centerY + 0 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        EfisCanvasUtils.drawTextAligned(c, paint, "the compass!", (int) centerX, (int) (centerY + 18 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        return true;
    }

    /**
     * Skipped when attitudeState is 10, or when the gyro, accelerometer and GPS are all present.
     * Otherwise it lists each missing one.
     */
    private boolean drawSensorsMissingWarning(Canvas c) {
        if (attitudeState == 10)
            return false;
        if (gyroStatus != 0 && accelStatus != 0 && gpsStatus != 0)
            return false;

        EfisCanvasUtils.drawTextAligned(c, paint, "Sensors missing", (int) (centerX), (int) (centerY - 22 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        int line = 0;
        if (gyroStatus == 0) {
            EfisCanvasUtils.drawTextAligned(c, paint, "No gyroscopes", (int) (centerX), (int) (centerY + 0 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
            line = 1;
        }
        if (accelStatus == 0) {
            EfisCanvasUtils.drawTextAligned(c, paint, "No accelerometers", (int) (centerX), (int) (centerY + line * 18 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
            line++;
        }
        if (gpsStatus == 0) {
            EfisCanvasUtils.drawTextAligned(c, paint, "No GPS sensor", (int) (centerX), (int) (centerY + line * 18 * density), 0, 0, (int) (16 * density), overlayTextColors[theme]);
        }

        return true;
    }

    /**
     * Each pass while initialized records the milliseconds since the previous frame, posts
     * uiUpdater, locks the canvas if the surface is valid, draws all layers back to front, and
     * posts the canvas in finally. The draw order sets the stacking: instruments first, then
     * banners and dialogs, buttons, the leveling overlay, and last at most one status panel.
     */
    @Override
    public void run() {
        Log.i("SurfaceViewAHRSThread", "SurfaceViewAHRSThread.run in");
        long startTime = System.nanoTime() / 1000000L;
        float frameTimes[] = new float[200];
        int frameTimesSize = 200;
        Canvas c = null;
        long old = 0;
        while (running) {
            if (!initialized) {
                Log.i("SurfaceViewAHRSThread", "SurfaceViewAHRSThread.run - isInitialized=false ");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                frameCounter++;
                old = System.nanoTime() / 1000000L;
                long frameDelta = old - startTime;
                // Clamped to at least 1 ms, so a stored interval is never 0.
                if (frameDelta < 1) {
                    frameDelta = 1;
                }
                frameTimes[frameCounter % frameTimesSize] = frameDelta;
                activity.runOnUiThread(uiUpdater);
                // Only the canvas locked in this frame may be posted.
                c = null;
                try {
                    // When the surface is not valid, lockCanvas is not called; c stays null and
                    // nothing is posted.
                    if (surfaceHolder.getSurface().isValid()) {
                        c = surfaceHolder.lockCanvas(null);
                        // paint is null until onSurfaceChanged has run, so this also guards frames
                        // when setInitialized(true) came first.
                        if (c != null && paint != null) {
                            // Clears with the background indexed directly by App.aeolusReadyFlag,
                            // the same value uiUpdater copies into theme.
                            c.drawColor(backgroundColors[App.aeolusReadyFlag]);
                            drawPitchLadder(c);
                            drawHeadingTape(c);
                            drawAircraftSymbol(c);
                            drawAltitudeTape(c);
                            drawAirspeedTape(c);
                            drawSlipIndicator(c);
                            if (showTurnCoordinator) {
                                drawTurnCoordinator(c);
                            }
                            if (!SensorMaster.aeolusConnected) {
                                drawDisconnectedBanner(c, true);
                            }
                            if (EfisOptions.showAoaCalibration) {
                                drawAoaCalibrationPanel(c, true);
                            }
                            if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS) {
                                drawMenuButton(c);
                                drawTitleButton(c);
                            }
                            if (showLevelingOverlay) {
                                drawLevelingOverlay(c);
                            }
                            // || short-circuits, so the first panel that returns true is the only
                            // one drawn. The order is AHRS levelling, sensor calibration, compass,
                            // IMU, then missing sensors. The compass warning appears only when
                            // none of them drew.
                            if (!(drawAhrsPanel(c) || drawSensorCalibrationPanel(c) || drawCompassCalibrationPanel(c) || drawImuCalibrationPanel(c) || drawSensorsMissingWarning(c))) {
                                drawNoCompassWarning(c);
                            }
                        }
                    }
                } finally {
                    // Posting in finally releases the canvas even if a draw call throws. The
                    // exception then still leaves run().
                    if (c != null) {
                        this.surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
                // startTime moves to this frame's timestamp, so the next interval is measured
                // frame to frame.
                startTime = old;
            }
        }
        Log.i("SurfaceViewHSIThread", "SurfaceViewAHRSThread.run out");
    }
}
