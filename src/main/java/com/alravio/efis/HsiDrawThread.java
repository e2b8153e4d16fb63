/*
 * Runs a background loop that paints a navigation display onto a SurfaceHolder. The display is
 * either a heading-up compass with a course and deviation bar, or a map of nearby sensor stations
 * around own position, always followed by a GPS text panel and two rounded buttons. setSurface
 * must run first: it derives the center, the scale-based geometry, the Paint and the heading
 * pointer path, then sets initialized, which the loop waits for. Each pass posts updateTask to the
 * UI thread, which copies readings from SensorMaster, WaypointManager and EfisOptions into private
 * fields and preformatted strings that the draw methods read.
 */
package com.alravio.efis;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.alravio.efis_sense.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Expected order of use: construct it, call setSurface, setRunning(true), start the thread.
 * setRunning(false) ends the loop once the current pass finishes, because running is volatile and
 * is re-read at the top of each pass.
 */
public class HsiDrawThread extends Thread {

    Activity activity;
    SurfaceViewHSI view;
    SurfaceHolder holder;

    /**
     * Pattern "HH:mm", created in setSurface. updateTask uses it for both local and UTC text by
     * switching its time zone, so it must not run before setSurface has.
     */
    SimpleDateFormat timeFormat;

    // Number of loop passes this thread has made since initialization.
    int frameCount = 0;

    /**
     * One Paint shared by every draw method in a frame. Color, style, stroke width, typeface and
     * shader set by one method stay in effect for the next unless that method resets them. The
     * Paint is replaced on each setSurface call.
     */
    Paint paint;
    private boolean initialized = false;
    /**
     * Volatile so that setRunning from another thread is seen by the while test in run without
     * other synchronization.
     */
    private volatile boolean running = false;
    private int width = 0;
    private int height = 0;
    private float centerX = 0, centerY = 0; // center of screen
    /**
     * Multiplies every pixel size and offset; with scale 2.0, a 40.0f * scale icon is drawn 80
     * pixels wide.
     */
    private float scale = 0;
    // map ring ranges in nautical miles
    static public double innerRangeNm = 10.0;
    /**
     * Used as the culling radius (plus 1 nm) and in pixelsPerNm. The ring radii in drawMap are
     * fixed pixel sizes, so both range values change only the labels and the station spacing, not
     * the rings.
     */
    static public double outerRangeNm = 25.0;


    /**
     * Indexes the two-entry palette arrays below, so it must be 0 or 1; updateTask copies it from
     * App.aeolusReadyFlag.
     */
    private int themeIndex = 0;
    private int distanceUnitIndex = 0;
    private int speedUnitIndex = 0;
    private int coordsUnitIndex = 0;
    private int temperatureUnitIndex = 0;
    private int altitudeUnitIndex = 0;

    private boolean hasFix = false;
    private boolean trueAirspeedValid = false;
    private boolean hasTemperature = false;
    private boolean hasDestination = false;
    private boolean hasWind = false;
    private int headingMode = 0;   // 0=mag, 1=true
    private double magneticHeading = 0;
    private double trueHeading = 0;
    private double ownLat = 0;
    private double ownLon = 0;
    private double destLat = 0;
    private double destLon = 0;
    private double ownAltitude = 0;
    private double ownGroundSpeed = 0;
    /**
     * Filled from SensorMaster.fixQuality and shown as "N sat" only while there is no fix.
     */
    private int satelliteCount = 0;
    private double trueAirspeed = 0;
    private double airTemperature = 0;
    private double legBearing = 0;
    private double destBearing = 0;
    private double legDistance = 0;
    private double destDistance = 0;
    private double windSpeed = 0;
    private double windDirection = 0;
    private int batteryPercent = 0;
    private String latText = "";
    private String lonText = "";
    private String speedText = "";
    private String altitudeText = "";
    private String trueAirspeedText = "";
    private String temperatureText = "";
    private String destinationName = "";
    private String destLatText = "";
    private String destLonText = "";
    private String destBearingText = "";
    private String destDistanceText = "";
    private String localTimeText = "";
    private String utcTimeText = "";

    /**
     * Public static touch/draw regions. zoomInRect and zoomOutRect are set in drawMap on every map
     * frame; menuRect and sourceRect are replaced with new Rect objects in setSurface.
     */
    public static Rect zoomInRect = new Rect();
    public static Rect zoomOutRect = new Rect();
    public static Rect menuRect = new Rect();
    public static Rect sourceRect = new Rect();
    public static String sourceLabel = new String();
    public static Rect spareRectL = new Rect();
    public static Rect spareRectM = new Rect();
    /**
     * Station labels, speeds, altitude differences and vertical-rate arrows are drawn only while
     * this is 2 or less.
     */
    public static int labelLevel = 1;
    /**
     * Selects drawMap when true and drawHsi when false on each frame.
     */
    public static boolean mapMode = false;

    /**
     * Each palette holds the color for themeIndex 0 at index 0 and for themeIndex 1 at index 1.
     */
    private static final int bgPalette[] = {Color.BLACK, Color.BLACK};
    private static final int activeBarPalette[] = {Color.WHITE, Color.CYAN};
    private static final int inactiveBarPalette[] = {Color.GRAY, Color.GREEN};
    private static final int rateTickPalette[] = {Color.WHITE, Color.rgb(250, 100, 50)};
    private static final int headingTextPalette[] = {Color.WHITE, Color.YELLOW};
    private static final int headingTextAltPalette[] = {Color.rgb(200, 200, 200), Color.rgb(255, 100, 255)};
    private static final int pathPalette[] = {Color.WHITE, Color.YELLOW};
    private static final int dialTickPalette[] = {Color.WHITE, Color.GRAY};
    private static final int dialTextPalette[] = {Color.WHITE, Color.WHITE};
    private static final int gpsTitlePalette[] = {Color.WHITE, Color.WHITE};
    private static final int gpsTextPalette[] = {Color.rgb(200, 200, 200), Color.rgb(255, 100, 255)};
    private static final int destTextPalette[] = {Color.GRAY, Color.CYAN};
    private static final int spareTextPaletteQ[] = {Color.GRAY, Color.YELLOW};
    private static final int spareTextPaletteR[] = {Color.GRAY, Color.YELLOW};
    private static final int spareTextPaletteS[] = {Color.GRAY, Color.YELLOW};
    private static final int spareTextPaletteT[] = {Color.GRAY, Color.YELLOW};
    private static final int menuPalette[] = {Color.rgb(10, 77, 110), Color.rgb(10, 77, 110)};

    Rect headingBox;   // region of screen to draw the heading
    /**
     * Small upward triangle built in setSurface: its tip is 18 tickHigh above center and its base
     * 16 tickHigh above center, just inside the compass ticks.
     */
    Path planePath;

    /**
     * Spherical Mercator northing in meters, used with degToMeters to get flat x/y offsets.
     * Example: lat 0 gives ln(tan(45°)) = 0; lat 60 gives ln(3.732) * 6378137, about 8.40e6 m.
     */
    public static double mercatorY(double lat) {
        return 6378137 * Math.log(Math.tan((Math.PI / 4) + (Math.toRadians(lat) / 2)));
    }

    /**
     * Haversine great-circle distance converted from meters to nautical miles. Example: two points
     * one degree of latitude apart give c = 0.017453 rad, d ≈ 111195 m, and 111195 *
     * 0.000539956803 ≈ 60.04 nm.
     */
    public static double distanceNm(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;   // earth's radius in meters
        double dLat = Math.PI * (lat1 - lat2) / 180 / 2;
        double a = Math.sin(dLat) * Math.sin(dLat);
        double dLon = Math.PI * (lon1 - lon2) / 180 / 2;
        a += Math.sin(dLon) * Math.sin(dLon) * Math.cos(Math.PI * lat1 / 180) * Math.cos(Math.PI * lat2 / 180);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        double d = r * c;
        return d * 0.000539956803;
    }


    /**
     * Draws the traffic map: two range rings, own aircraft at center, zoom icons, then each
     * station from SensorMaster's records placed by its offset from own position, rotated by the
     * selected heading so the heading points up. It finishes with range labels, the heading
     * readout and the heading pointer. Records older than 30 s are deleted from the shared
     * collection while iterating.
     */
    private void drawMap(Canvas canvas) {
        // draw range rings
        canvas.save();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * scale);
        // The outer ring radius is half the shorter screen side minus 4 * scale and the inner ring
        // half of that. In portrait with centerY 400 and scale 1 the rings are 396 and 196 pixels.
        if (SensorMaster.landscape == false) {
            canvas.drawCircle(centerX, centerY, centerY - 4.0f * scale, paint);
            canvas.drawCircle(centerX, centerY, (centerY / 2.0f) - 4.0f * scale, paint);
        } else {
            canvas.drawCircle(centerX, centerY, centerX - 4.0f * scale, paint);
            canvas.drawCircle(centerX, centerY, (centerX / 2.0f) - 4.0f * scale, paint);
        }
        canvas.restore();

        // draw airplane
        canvas.save();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f * scale);

        // The 40 x 40 * scale icon is offset by half its size so its center sits on the screen
        // center.
        Bitmap iconA = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.airplane);
        iconA = Bitmap.createScaledBitmap(iconA, (int) (40.0f * scale), (int) (40.0f * scale), true);
        canvas.drawBitmap(iconA, centerX - 20.0f * scale, centerY - 20.0f * scale, new Paint());

        // draw zoom controls
        if (SensorMaster.landscape == false) {
            // Portrait places both zoom buttons side by side at the left edge, vertically
            // centered. Landscape places them at the left and right edges, 105 to 160 * scale
            // below center.
            zoomInRect.set(-5, (int) centerY - (int) (28.0f * scale), (int) (53.0f * scale), (int) centerY + (int) (28.0f * scale));
            zoomOutRect.set((int) (52.0f * scale), (int) centerY - (int) (28.0f * scale), (int) (112.0f * scale), (int) centerY + (int) (28.0f * scale));
        } else if (SensorMaster.landscape == true) {
            zoomInRect.set(0, (int) centerY + (int) (105.0f * scale), (int) (55.0f * scale), (int) centerY + (int) (160.0f * scale));
            zoomOutRect.set((int) (width - 55.0f * scale), (int) centerY + (int) (105.0f * scale), width, (int) centerY + (int) ( 160.0f * scale));
        }
        if (SensorMaster.landscape == false) {
            Bitmap iconB = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.zoom_in);
            iconB = Bitmap.createScaledBitmap(iconB, (int) (58.0f * scale), (int) (58.0f * scale), true);
            canvas.drawBitmap(iconB, zoomInRect.left, zoomInRect.top, new Paint());

            Bitmap iconC = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.zoom_out);
            iconC = Bitmap.createScaledBitmap(iconC, (int) (58.0f * scale), (int) (58.0f * scale), true);
            canvas.drawBitmap(iconC, zoomOutRect.left, zoomOutRect.top, new Paint());
        } else if (SensorMaster.landscape == true) {
            Bitmap iconB = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.zoom_in);
            iconB = Bitmap.createScaledBitmap(iconB, (int) (58.0f * scale), (int) (58.0f * scale), true);
            canvas.drawBitmap(iconB, zoomInRect.left, zoomInRect.top, new Paint());

            Bitmap iconC = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.zoom_out);
            iconC = Bitmap.createScaledBitmap(iconC, (int) (58.0f * scale), (int) (58.0f * scale), true);
            canvas.drawBitmap(iconC, zoomOutRect.left, zoomOutRect.top, new Paint());
        }
        canvas.restore();

        for (int keyIndex = 0; keyIndex < SensorMaster.getSensorRecords().size(); keyIndex++) {
            int stationId = SensorMaster.getSensorRecords().keyAt(keyIndex);
            SensorRecord mySensorRecord = SensorMaster.getSensorRecords().get(stationId);
            // drop records that have not been seen for 30 seconds
            if (SystemClock.elapsedRealtime() - mySensorRecord.lastSeen > 30000) {
                // After a delete the next entry moves into this index, so the decrement makes the
                // loop's increment land on the same index again instead of skipping a record.
                SensorMaster.getSensorRecords().delete(stationId);
                keyIndex--;
                continue;
            }

            // make sure we have a valid fix on own position
            if (SensorMaster.hasFix() == false) break;

            // Reached only for a record seen within 30 s and when there is a fix. Because a
            // missing fix breaks out of the loop, stale records after the first fresh one are not
            // pruned on frames without a fix.
            double distanceNm = distanceNm(WaypointManager.current_lat, WaypointManager.current_lon, mySensorRecord.lat, mySensorRecord.lon);

            // skip painting aircraft outside a selected radius
            if (distanceNm > outerRangeNm + 1) continue;

            // what's up or down from us?
            int altitudeDiffHundredsFt = (int) ((mySensorRecord.altitude - 3.28084 * SensorMaster.getPressureAltitude()) / 100.0);

            // how far left or right?
            double stationX = degToMeters(mySensorRecord.lon);
            double stationY = mercatorY(mySensorRecord.lat);
            double selfX = degToMeters(WaypointManager.current_lon);
            double selfY = mercatorY(WaypointManager.current_lat);
            // Offsets are self minus station, so they are negative when the station lies east or
            // north. Example: a station 2 nm east gives selfDistanceEastNm = -2 and
            // selfDistanceNorthNm = 0.
            double selfDistanceEastNm = ((selfX - stationX) / 1000.0) * 0.539956803;
            double selfDistanceNorthNm = ((selfY - stationY) / 1000.0) * 0.539956803;
            // rotate using heading
            double headingToUse = 0;
            // headingMode 0 rotates by magnetic heading and any other value by trueHeading, which
            // updateTask fills from SensorMaster.groundTrack.
            if (headingMode == 0) {
                headingToUse = magneticHeading;
            } else {
                headingToUse = trueHeading;
            }
            double headingRad = Math.PI * headingToUse / 180.0;
            // Standard 2D rotation of the offset by the heading. Example: heading 90 and a station
            // 2 nm east (E = -2, N = 0) give rotate_x = 0 and rotate_y = -2. Screen y is centerY +
            // rotate_y * pixelsPerNm, so the station is drawn straight above center, ahead of the
            // aircraft.
            double rotate_x = Math.cos(headingRad) * selfDistanceEastNm - Math.sin(headingRad) * selfDistanceNorthNm;
            double rotate_y = Math.sin(headingRad) * selfDistanceEastNm + Math.cos(headingRad) * selfDistanceNorthNm;

            // pixel per nm scale depends on portrait vs landscape
            double pixelsPerNm = 0;
            if (SensorMaster.landscape == false) {
                // Example: portrait, centerY 400, scale 1, outerRangeNm 25 gives (400 + 60) / 50 =
                // 9.2 pixels per nautical mile.
                pixelsPerNm = (centerY + (60 * scale)) / (outerRangeNm * 2);
            } else {
                pixelsPerNm = (centerX + (60 * scale)) / (outerRangeNm * 2);
            }

            // should we go into ALERT mode for this station?
            boolean alert = false;
            // altitudeDiffHundredsFt converts own pressure altitude from meters to feet and
            // truncates toward zero. Example: station at 5500 with own pressure altitude 1524 m
            // (5000 ft) gives 5; a station 2 nm away at that height is within 3 nm and within ±12
            // hundred feet, so it alerts and draws yellow.
            if (distanceNm <= 3 && altitudeDiffHundredsFt >= -12 && altitudeDiffHundredsFt <= 12) {
                alert = true;
            }
            int stationColor = Color.CYAN;
            if (alert) stationColor = Color.YELLOW;

            // draw these categories as a plane bitmap
            canvas.save();
            // Only categories 9, 10, 11 and 13 or higher get the rotated plane icon; every
            // category below 8, and 8 and 12 themselves, get the unrotated rhombus.
            if (mySensorRecord.category != 12 && mySensorRecord.category != 8 && mySensorRecord.category >= 8) {
                // rotate heading according to aircraft's heading relative to display heading, and relative to painted line from center of screen (-45deg)
                canvas.rotate(mySensorRecord.heading - 45.0f - (float) headingToUse, (int) (centerX - rotate_x * pixelsPerNm), (int) (centerY + rotate_y * pixelsPerNm));
                Bitmap iconE;

                if (alert) iconE = BitmapFactory.decodeResource(activity.getResources(), R.drawable.plane_alert);
                else iconE = BitmapFactory.decodeResource(activity.getResources(), R.drawable.plane);
                iconE = Bitmap.createScaledBitmap(iconE, (int) (25.0f * scale), (int) (25.0f * scale), true);
                // Subtracting 12.5 * scale, half of the 25 * scale icon size, centers the bitmap
                // on the station's point; the rhombus below uses 15 for its 30-pixel size.
                canvas.drawBitmap(iconE, (int) (centerX - rotate_x * pixelsPerNm - 12.5 * scale), (int) (centerY + rotate_y * pixelsPerNm - 12.5 * scale), paint);
            }
            else {
                // draw other categories as a rhombus bitmap
                Bitmap iconE;
                if (alert) iconE = BitmapFactory.decodeResource(activity.getResources(), R.drawable.rhombus_alert);
                else iconE = BitmapFactory.decodeResource(activity.getResources(), R.drawable.rhombus);
                iconE = Bitmap.createScaledBitmap(iconE, (int) (30.0f * scale), (int) (30.0f * scale), true);
                canvas.drawBitmap(iconE, (int) (centerX - rotate_x * pixelsPerNm - 15.0f * scale), (int) (centerY + rotate_y * pixelsPerNm - 15.0f * scale), paint);
            }
            canvas.restore();


            // only draw the ID, speed, altitude and vsi decorations at low label levels
            if (labelLevel <= 2) {

                // draw VSI
                canvas.save();
                Bitmap iconF;
                // Only vertical-rate values inside one of these two ranges get an arrow; any other
                // value, including 0, draws none. The arrow sits 22 * scale to the right of the
                // station point.
                if (mySensorRecord.verticalRate > 0 && mySensorRecord.verticalRate <= 0x7F80) {
                    // climbing: up arrow
                    if (alert) iconF = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arrow_up_vsi_alert);
                    else iconF = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arrow_up_vsi);
                    iconF = Bitmap.createScaledBitmap(iconF, (int) (18.0f * scale), (int) (18.0f * scale), true);
                    canvas.drawBitmap(iconF, (int) (centerX - rotate_x * pixelsPerNm + 22.0f * scale), (int) (centerY + rotate_y * pixelsPerNm - 10.0f * scale), paint);
                }
                else if (mySensorRecord.verticalRate >= 229504 && mySensorRecord.verticalRate <= 262080) {
                    // descending: down arrow
                    if (alert) iconF = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arrow_down_vsi_alert);
                    else iconF = BitmapFactory.decodeResource(activity.getResources(), R.drawable.arrow_down_vsi);
                    iconF = Bitmap.createScaledBitmap(iconF, (int) (18.0f * scale), (int) (18.0f * scale), true);
                    canvas.drawBitmap(iconF, (int) (centerX - rotate_x * pixelsPerNm + 22.0f * scale), (int) (centerY + rotate_y * pixelsPerNm - 10.0f * scale), paint);
                }
                canvas.restore();

                // paint labels
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                // Callsign and ground speed are drawn as two lines below and left of the icon, and
                // only when the callsign is non-empty, so stations without one show no speed
                // either.
                if (!mySensorRecord.callsign.equals("")) {
                    EfisCanvasUtils.drawTextAligned(canvas, paint, mySensorRecord.callsign,
                            (int) (centerX - rotate_x * pixelsPerNm - 25.0f * scale), (int) (centerY + rotate_y * pixelsPerNm + 17.5 * scale),
                            -1, -1, (int) (16.0f * scale), stationColor);
                    EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%d kts", mySensorRecord.speedKts),
                            (int) (centerX - rotate_x * pixelsPerNm - 25.0f * scale), (int) (centerY + rotate_y * pixelsPerNm + 37.5 * scale),
                            -1, -1, (int) (16.0f * scale), stationColor);
                }

                // Altitude difference is drawn above the icon in hundreds of feet, with "+" added
                // for positive values. Zero prints "0" and negatives carry their own minus sign,
                // e.g. -3 for 300 ft below.
                if (mySensorRecord.altitude > -1000) {
                    if (altitudeDiffHundredsFt > 0) {
                        EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("+%d", altitudeDiffHundredsFt),
                                (int) (centerX - rotate_x * pixelsPerNm - 24.0f * scale), (int) (centerY + rotate_y * pixelsPerNm - 35.0f * scale),
                                -1, -1, (int) (20.0f * scale), stationColor);
                    } else {
                        EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%d", altitudeDiffHundredsFt),
                                (int) (centerX - rotate_x * pixelsPerNm - 24.0f * scale), (int) (centerY + rotate_y * pixelsPerNm - 35.0f * scale),
                                -1, -1, (int) (20.0f * scale), stationColor);
                    }
                }
                // Restores the normal typeface so the range labels and later panels are not drawn
                // bold.
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));


            }

        }

        // draw range
        if (SensorMaster.landscape == false) {
            // Range values are truncated for display, so 12.5 shows as "12nm". Labels sit just
            // past the right edge of each ring in portrait and just below each ring in landscape.
            EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%dnm", (int) innerRangeNm),
                    (int) (centerX + (centerY / 2.0f) + 1.0f * scale), (int) (centerY), -1, -1, (int) (14.0f * scale), Color.WHITE);
            EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%dnm", (int) outerRangeNm),
                    (int) (centerX + centerY + 1.0f * scale), (int) (centerY), -1, -1, (int) (14.0f * scale), Color.WHITE);

        } else {
            EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%dnm", (int) innerRangeNm),
                    (int) (centerX - 16.0f * scale), (int) (centerY + (centerX / 2.0f) + 1.0f * scale), -1, -1, (int) (14.0f * scale), Color.WHITE);
            EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%dnm", (int) outerRangeNm),
                    (int) (centerX - 16.0f * scale), (int) (centerY + centerX + 1.0f * scale), -1, -1, (int) (14.0f * scale), Color.WHITE);
        }

        // report heading
        int refHeading;
        // Rounded heading with 0 shown as 360, so 0.4 degrees reads "360" rather than "000".
        if (headingMode == 0) refHeading = (int) Math.round(magneticHeading);
        else refHeading = (int) Math.round(trueHeading);
        if (refHeading == 0) refHeading = 360;

        // In true-heading mode the readout depends on ground track, so without a fix it shows "-";
        // magnetic mode always shows a number.
        if (hasFix == false && headingMode == 1) {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "-", (int) (28.0f * scale), headingBox,
                    (headingMode == 0) ? headingTextPalette[themeIndex] : headingTextAltPalette[themeIndex], 0, 0, 0);
        } else {
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%03d", refHeading), (int) (28.0f * scale),
                    headingBox, (headingMode == 0) ? headingTextPalette[themeIndex] : headingTextAltPalette[themeIndex], 0, 0, 0);
        }

        paint.setColor(pathPalette[themeIndex]);
        canvas.drawPath(planePath, paint);
    }

    /**
     * Fills a horizontal capsule: the end radius is half the height (79 pixels gives 39.5), with a
     * circle at each end and a rectangle between their centers.
     */
    private void drawPill(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {

        float radius = (bottom - top) / 2;

        canvas.drawCircle(left + radius, top + radius, radius, paint);    // left circle
        canvas.drawCircle(right - radius, top + radius, radius, paint);   // right circle
        canvas.drawRect(left + radius, top, right - radius, bottom, paint);  // center rectangle
    }

    /**
     * Equatorial arc length for a longitude in meters, the Mercator x to pair with mercatorY.
     * Example: 1 degree gives 6378137 * 0.017453 ≈ 111319 m.
     */
    public static double degToMeters(double lon) {
        return 6378137 * Math.toRadians(lon);
    }

    /**
     * Draws the heading-up compass: a course arrow rotated toward the destination, a lateral
     * deviation bar scaled by remaining distance, a row of deviation dots, the heading readout and
     * pointer, and a dial rotated so the current heading sits at the top. All sizes derive from
     * tickHigh = 7 * scale.
     */
    private void drawHsi(Canvas canvas) {
        float tickHigh = 7.0f * scale;
        double refHeading = 0;
        if (headingMode == 0) refHeading = magneticHeading;
        else refHeading = trueHeading;
        int refHeading_int = (int) Math.round(refHeading);
        if (refHeading_int == 0) refHeading_int = 360;
        // The course bar angle is the destination bearing relative to the display heading.
        // Example: bearing 90 and heading 60 rotate the bar 30 degrees clockwise.
        float gpsCourse = (float) (destBearing - refHeading);
        float centerColumn = centerX;
        float centerRow = centerY;
        float barTop = centerRow - (19.0f * tickHigh);

        // cross-track deviation, scaled according to the remaining distance
        float crossTrackError = -(float) ((destDistance / 1000.0) * Math.sin((destBearing - legBearing) * 0.017453) * 0.539956803);
        // Cross-track distance in nm is -distance * sin(destBearing - legBearing), with 0.017453
        // converting degrees to radians. Example: 10000 m (5.40 nm) and a 10 degree difference
        // give -5.40 * 0.1736 ≈ -0.94 nm.
        float scaleFact = 1.0f;
        double destDistanceNm = (destDistance / 1000.0) * 0.539956803;

        // Distances of 30 nm or more multiply by 2.5, those between 2 and 30 nm by 10, and every
        // other distance by 50, so the same miss moves the bar further as the destination nears.
        // Example: -0.94 nm at 5.40 nm becomes -9.4.
        if (destDistanceNm >= 30) scaleFact = 2.5f;
        else if (destDistanceNm < 30 && destDistanceNm > 2) scaleFact = 10.0f;
        else if (destDistanceNm <= 2 || destDistanceNm >= 0) scaleFact = 50.0f;
        crossTrackError*=scaleFact;
        // Clamping to ±12.5 keeps the bar within the outermost deviation dot.
        if (crossTrackError > 12.5f) crossTrackError = 12.5f;
        else if (crossTrackError < -12.5f) crossTrackError = -12.5f;
        // Converts deviation units to pixels at min(width, height) / 40 per unit. Example: -9.4 on
        // an 800-pixel side gives 9.4 * 800 / 40 = 188 pixels to the right before rotation.
        float driftOffset = (-crossTrackError * (float) Math.min(width, height)) / 40.0f;
        canvas.save();
        // Everything until the restore, bar and dots alike, is drawn in this rotated frame, so the
        // deviation offset is sideways relative to the course, not to the screen.
        canvas.rotate(gpsCourse, centerX, centerY);
        paint.setColor((hasDestination) ? activeBarPalette[themeIndex] : inactiveBarPalette[themeIndex]);
        paint.setStrokeWidth(4.0f * scale);
        // Arrow shaft from 19 to 9 tickHigh above center with a two-stroke head, then a tail from
        // 9 to 19 tickHigh below center; the gap between them holds the deviation bar.
        canvas.drawLine(centerColumn, barTop, centerColumn, barTop + 10.0f * tickHigh, paint);
        canvas.drawLine(centerColumn, barTop + 1.0f * tickHigh, centerColumn - 2.0f * tickHigh, barTop + 4.0f * tickHigh, paint);
        canvas.drawLine(centerColumn, barTop + 1.0f * tickHigh, centerColumn + 2.0f * tickHigh, barTop + 4.0f * tickHigh, paint);
        canvas.drawLine(centerColumn, centerY + 9.0f * tickHigh, centerColumn, centerY + (19.0f * tickHigh), paint);
        // The deviation segment spans 8.5 tickHigh above to 8.5 tickHigh below center, shifted
        // sideways by driftOffset.
        canvas.drawLine(centerColumn + driftOffset, barTop + (10.5f * tickHigh), centerColumn + driftOffset, barTop + (27.5f * tickHigh), paint);

        paint.setColor(rateTickPalette[themeIndex]);
        paint.setStrokeWidth(tickHigh);
        // Eleven dots from -12.5 to 12.5 in steps of 2.5, on the same units-to-pixels scale as
        // driftOffset. On an 800-pixel side they are 50 pixels apart.
        for (float minor = -12.5f; minor <= 12.5f; minor += 2.5f) {
            canvas.drawPoint(centerColumn + (int) ((minor * Math.min(width, height)) / 40.0), centerRow, paint);
        }
        canvas.restore();

        if (hasFix == false && headingMode == 1) {
            EfisCanvasUtils.drawTextInRect(canvas, paint, "-", (int) (28.0f * scale), headingBox,
                    (headingMode == 0) ? headingTextPalette[themeIndex] : headingTextAltPalette[themeIndex], 0, 0, 0);
        } else {
            EfisCanvasUtils.drawTextInRect(canvas, paint, String.format("%03d", refHeading_int), (int) (28.0f * scale),
                    headingBox, (headingMode == 0) ? headingTextPalette[themeIndex] : headingTextAltPalette[themeIndex], 0, 0, 0);
        }

        // Label baseline reference 21 tickHigh above center; labels are drawn 5 tickHigh below it,
        // i.e. inside the tick ring.
        float textY = centerRow - (21.0f * tickHigh);

        // heading pointer
        paint.setColor(pathPalette[themeIndex]);
        canvas.drawPath(planePath, paint);

        // dial
        canvas.save();
        // Rotating by minus the heading brings the current heading's graduation to the top while
        // the pointer path stays fixed.
        canvas.rotate((float) (-refHeading), centerX, centerY);

        paint.setStrokeWidth(tickHigh * 0.5f);
        paint.setColor(dialTickPalette[themeIndex]);
        // 72 ticks, one every 5 degrees, each measured inward from the outer radius of 21
        // tickHigh.
        for (int angleDeg = 0; angleDeg < 360; angleDeg += 5) {
            double aAngleRad = (Math.PI * (double) angleDeg) / 180.0;
            float aCos = (float) Math.cos(aAngleRad);
            float aSin = (float) Math.sin(aAngleRad);
            float aOffY = tickHigh * aSin;
            float aOffX = tickHigh * aCos;
            // Multiples of 10 degrees get a long tick starting at radius 19; the others a short
            // tick starting at radius 20.
            if (angleDeg % 10 == 0) {
                // major tick
                canvas.drawLine(centerX - (aOffX * 19.0f), centerY - (aOffY * 19.0f), centerX - (aOffX * 21.0f), centerY - (aOffY * 21.0f), paint);
            } else {
                // minor tick
                canvas.drawLine(centerX - (aOffX * 20.0f), centerY - (aOffY * 20.0f), centerX - (aOffX * 21.0f), centerY - (aOffY * 21.0f), paint);
            }
        }

        // compass labels
        paint.setTextSize(21.0f * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dialTextPalette[themeIndex]);
        // Twelve labels drawn at the same fixed spot while the canvas turns 30 degrees after each
        // one, which spaces them around the dial.
        for (int i = 0; i < 360; i += 30) {
            switch (i) {
                case 0:
                    compassLabel = "N";
                    break;
                case 90:
                    compassLabel = "E";
                    break;
                case 180:
                    compassLabel = "S";
                    break;
                case 270:
                    compassLabel = "W";
                    break;
                default:
                    // Non-cardinal labels are tens of degrees padded to two characters: 30 gives "
                    // 3" and 120 gives "12".
                    compassLabel = String.format("%2d", i / 10);
            }

            // The left shift of one tickHigh roughly centers the text on the vertical through the
            // center; the final restore undoes all twelve 30-degree turns.
            canvas.drawText(compassLabel, centerX - tickHigh, textY + 5.0f * tickHigh, paint);
            canvas.rotate(30.0f, centerX, centerY);
        }

        canvas.restore();
    }

    private void blankPanel(Canvas canvas) {
    }

    /**
     * Own position data is left-aligned on the left and destination data right-aligned on the
     * right. Rows from the fourth line down get an extra 4 * leftMargin gap. Bearing and distance
     * rows need both a fix and a waypoint.
     */
    private void drawGpsPanel(Canvas canvas) {
        // Row pitch is 22 * scale and margins 2 * scale; text size equals the row height passed to
        // drawTextAligned.
        int lineHeight = (int) (22.0f * scale);
        int leftMargin = (int) (2.0f * scale);
        int topMargin = leftMargin * 1;
        EfisCanvasUtils.drawTextAligned(canvas, paint, "GPS Data", leftMargin, topMargin,
                -1, -1, lineHeight, gpsTitlePalette[themeIndex]);
        // Shows position, speed and altitude only with a fix; without one it shows "No fix" and,
        // if any are reported, the satellite count.
        if (hasFix == true) {
            EfisCanvasUtils.drawTextAligned(canvas, paint, latText, leftMargin, topMargin + (lineHeight * 1),
                    -1, -1, lineHeight, gpsTextPalette[themeIndex]);
            EfisCanvasUtils.drawTextAligned(canvas, paint, lonText, leftMargin, topMargin + (lineHeight * 2),
                    -1, -1, lineHeight, gpsTextPalette[themeIndex]);
            EfisCanvasUtils.drawTextAligned(canvas, paint, speedText, leftMargin, (leftMargin * 4) + (lineHeight * 3),
                    -1, -1, lineHeight, gpsTextPalette[themeIndex]);
            EfisCanvasUtils.drawTextAligned(canvas, paint, altitudeText, leftMargin, (leftMargin * 4) + (lineHeight * 4),
                    -1, -1, lineHeight, gpsTextPalette[themeIndex]);
        } else {
            EfisCanvasUtils.drawTextAligned(canvas, paint, "No fix", leftMargin, topMargin + (lineHeight * 1),
                    -1, -1, lineHeight, gpsTextPalette[themeIndex]);
            if (satelliteCount > 0) EfisCanvasUtils.drawTextAligned(canvas, paint, String.format("%d sat", satelliteCount), leftMargin, topMargin + (lineHeight * 2),
                    -1, -1, lineHeight, gpsTextPalette[themeIndex]);
        }


        // Alignment 1 right-aligns this column against width - leftMargin, mirroring the left
        // column.
        EfisCanvasUtils.drawTextAligned(canvas, paint, "Destination", width - leftMargin, topMargin,
                1, -1, lineHeight, gpsTitlePalette[themeIndex]);

        // destinationName is "-" when there is no waypoint, so this row is always drawn.
        EfisCanvasUtils.drawTextAligned(canvas, paint, destinationName, width - leftMargin, topMargin + (lineHeight * 1),
                1, -1, lineHeight, destTextPalette[themeIndex]);

        if (hasDestination == true) {
            EfisCanvasUtils.drawTextAligned(canvas, paint, destLatText, width - leftMargin, topMargin + (lineHeight * 2),
                    1, -1, lineHeight, destTextPalette[themeIndex]);

            EfisCanvasUtils.drawTextAligned(canvas, paint, destLonText, width - leftMargin, topMargin + (lineHeight * 3),
                    1, -1, lineHeight, destTextPalette[themeIndex]);
        }

        if (hasFix == true && hasDestination == true) {
            EfisCanvasUtils.drawTextAligned(canvas, paint, destBearingText, width - leftMargin, (leftMargin * 4) + (lineHeight * 4),
                    1, -1, lineHeight, destTextPalette[themeIndex]);
            EfisCanvasUtils.drawTextAligned(canvas, paint, destDistanceText, width - leftMargin, (leftMargin * 4) + (lineHeight * 5),
                    1, -1, lineHeight, destTextPalette[themeIndex]);
        }
    }

    /**
     * Draws the menu button as a rounded rectangle in menuRect with white "MENU" text centered in
     * it.
     */
    private void drawMenuButton(Canvas canvas) {
        paint.setColor(menuPalette[themeIndex]);
        // Both gradient stops are the same color, so the fill is uniform.
        paint.setShader(new LinearGradient(menuRect.top, menuRect.bottom, menuRect.left, menuRect.right, Color.rgb(10, 77, 110), Color.rgb(10, 77, 110), Shader.TileMode.CLAMP));
        // The float-coordinate drawRoundRect overload needs API 21, so older devices draw the
        // capsule through drawPill instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(menuRect.left, menuRect.top, menuRect.right, menuRect.bottom, 40.0f, 40.0f, paint);
        } else {
            drawPill(canvas, menuRect.left, menuRect.top, menuRect.right, menuRect.bottom, paint);
        }
        // Clearing the shader is needed because a shader overrides the paint color, which would
        // otherwise tint the button text and everything drawn later.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(18.0f * scale);
        EfisCanvasUtils.drawTextInRect(canvas, paint, "MENU", (int) (30.0f * scale), menuRect, Color.WHITE, 0, 0, 0);
    }

    /**
     * Same drawing as drawMenuButton, using sourceRect and the sourceLabel chosen in setSurface.
     */
    private void drawSourceButton(Canvas canvas) {
        paint.setColor(Color.rgb(10, 77, 110));
        paint.setShader(new LinearGradient(sourceRect.top, sourceRect.bottom, sourceRect.left, sourceRect.right, Color.rgb(10, 77, 110), Color.rgb(10, 77, 110), Shader.TileMode.CLAMP));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom, 40.0f, 40.0f, paint);
        } else {
            drawPill(canvas, sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(18.0f * scale);
        EfisCanvasUtils.drawTextInRect(canvas, paint, sourceLabel, (int) (30.0f * scale), sourceRect, Color.WHITE, 0, 0, 0);
    }

    // Method to set the width, height of the surface view.
    public void setSurface(SurfaceHolder holder, int format, int width, int height, float scale) {
        Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.surfaceChanged");

        this.holder = holder;
        this.width = width;
        this.height = height;
        this.scale = scale;
        // All geometry derives from the center and scale; width 480 and height 800 give center
        // (240, 400).
        centerX = this.width / 2.0f;
        centerY = this.height / 2.0f;
        paint = new Paint();
        paint.setAntiAlias(true);
        EfisCanvasUtils.computeScale(paint);
        float tickHigh = 7.0f * scale;
        float centerColumn = centerX;
        float centerRow = centerY;
        float barTop = centerRow - (19.0f * tickHigh);
        float textY = barTop + (35.0f * scale);
        // headingBox is 56 * scale wide, centered horizontally, running from barTop + 35 * scale
        // to barTop + 63 * scale near the top of the dial.
        headingBox = new Rect((int) (centerColumn - 28.0f * scale), (int) (textY), (int) (centerColumn + 28.0f * scale), (int) (barTop + 63.0f * scale));
        // Both buttons are 79 * scale tall along the bottom edge, the menu button at the left and
        // the source button mirrored at the right.
        menuRect = new Rect((int) (2.0f * scale), (int) (height - 80.0f * scale), (int) (114.0f * scale), (int) (height - 1.0f * scale));
        sourceRect = new Rect((int) (this.width - 114.0f * scale), (int) (height - 80.0f * scale), (int) (this.width - 2.0f * scale), (int) (height - 1.0f * scale));
        timeFormat = new SimpleDateFormat("HH:mm");

        // create paths
        float planeTop2 = centerRow - (21.0f * tickHigh) + 2.0f * tickHigh;
        // Closed triangle, 3 tickHigh wide at its base, pointing up from just inside the dial.
        planePath = new Path();
        planePath.moveTo(centerColumn, planeTop2 + tickHigh);
        paint.setColor(pathPalette[themeIndex]);
        planePath.lineTo(centerColumn - (1.5f * tickHigh), planeTop2 + (3.0f * tickHigh));
        planePath.lineTo(centerColumn + (1.5f * tickHigh), planeTop2 + (3.0f * tickHigh));
        planePath.lineTo(centerColumn, planeTop2 + tickHigh);

        // set label on soft key
        if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_AHRS) sourceLabel = "AHRS";
        else if (EfisOptions.showView2What == EfisOptions.SHOWVIEW2_ADSB) sourceLabel = "ADS-B";
        else sourceLabel = "HSI";
        // Set last so the run loop starts drawing only after paint, rectangles, path and
        // timeFormat exist.
        initialized = true;
    }

    // Sets the thread's running flag.
    public void setRunning(boolean run) {
        running = run;
        Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.setRunning " + run);
    }

    // Sets the surface's initialized flag.
    public void setInitialized(boolean i) {
        // Setting this to false makes the loop idle in 100 ms sleeps until setSurface sets it
        // again.
        initialized = i;
        Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.setInitialized " + i);
    }

    // Main draw loop; the surface is set up by setSurface().
    @Override
    public void run() {
        Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.run in");

        Canvas canvas;
        // Millisecond clock used only to time the interval between passes.
        long lastNow = System.nanoTime() / 1000000;
        float[] frameTimeMs = new float[200];

        canvas = null;

        while (running) {
            // Until setSurface has run, each pass only logs and sleeps 100 ms.
            if (initialized == false) {
                Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.run - isInitialized=false ");
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            frameCount++;

            // runOnUiThread from this thread posts updateTask to run later on the UI thread, so a
            // frame may draw with values from an earlier update.
            activity.runOnUiThread(updateTask);

            long now = System.nanoTime() / 1000000;

            long timeMs = now - lastNow;
            // Intervals are clamped to at least 1 ms before being stored.
            if (timeMs < 1) timeMs = 1;
            lastNow = now;
            // Ring buffer of the last 200 intervals, indexed by frameCount modulo 200.
            frameTimeMs[frameCount % 200] = timeMs;

            activity.runOnUiThread(updateTask);

            // only a completed frame is followed by a pause
            boolean frameDrawn = false;
            try {
                // If the surface is not valid nothing is drawn this pass and the loop repeats
                // without the 100 ms sleep.
                if (holder.getSurface().isValid()) {
                    canvas = holder.lockCanvas(null);
                    // A continue here still runs the finally block; a null canvas means nothing is
                    // unlocked, while a null paint unlocks and posts the locked but undrawn
                    // canvas.
                    if (canvas == null) continue;
                    if (paint == null) continue;

                    // Background color is chosen by App.aeolusReadyFlag, which must be 0 or 1 to
                    // index the palette.
                    canvas.drawColor(HsiDrawThread.bgPalette[App.aeolusReadyFlag]);
                    // Later calls paint over earlier ones, so the panels and buttons always stay
                    // on top of the map or compass.
                    if (mapMode) {
                        drawMap(canvas);
                    } else {
                        drawHsi(canvas);
                    }
                    blankPanel(canvas);
                    drawGpsPanel(canvas);
                    drawMenuButton(canvas);
                    drawSourceButton(canvas);
                    frameDrawn = true;
                }
            } finally {
                // Every locked canvas is posted, even after an exception, so the surface is never
                // left locked; resetting to null stops the next pass from posting it twice.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                    canvas = null;
                }
            }
            if (frameDrawn) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.run out");
    }
    /**
     * Stores the activity used for runOnUiThread and resources. The thread is neither running nor
     * initialized until setRunning and setSurface are called.
     */
    public HsiDrawThread(SurfaceViewHSI aView, SurfaceHolder aSurfaceHolder, Activity activity) {
        this.activity = activity;
        this.view = aView;
        this.holder = aSurfaceHolder;
        this.initialized = false;
        this.running = false;
        Log.i("SurfaceViewHSIThread", "SurfaceViewHSIThread.SurfaceViewHSIThread(SurfaceViewHSI aView) ");
    }

    /**
     * Last formatted local and UTC times, refreshed with the battery reading.
     */
    String localTime;
    String utcTime;
    /**
     * Scratch holder for the current dial label in drawHsi.
     */
    String compassLabel;

    /**
     * Runs on the UI thread and snapshots shared sensor, waypoint and option state into this
     * thread's fields, then builds every panel string from those snapshots. It also refreshes the
     * battery level and clocks on selected passes.
     */
    public Runnable updateTask = new Runnable() {
        public void run() {
            themeIndex = App.aeolusReadyFlag;
            speedUnitIndex = EfisOptions.unitsSpeed;
            altitudeUnitIndex = EfisOptions.altitudeUnits;
            distanceUnitIndex = EfisOptions.unitsDistance;
            temperatureUnitIndex = EfisOptions.tempUnits;
            coordsUnitIndex = EfisOptions.coordsUnits;

            hasFix = SensorMaster.hasFix();
            trueAirspeedValid = SensorMaster.isTrueAirspeedValid();
            // A state value of 0 means no reading, and any other value means valid.
            hasTemperature = (SensorMaster.tempState == 0) ? false : true;
            hasDestination = (WaypointManager.currentWaypoint() == null) ? false : true;
            hasWind = (SensorMaster.secondaryState == 0) ? false : true;
            headingMode = EfisOptions.showHsiCompassWhat;

            magneticHeading = SensorMaster.getHeading();
            // "True" heading is the ground track, so it is only meaningful with a fix, which is
            // why the readout shows "-" without one.
            trueHeading = SensorMaster.groundTrack;
            ownLat = WaypointManager.current_lat;
            ownLon = WaypointManager.current_lon;
            ownAltitude = SensorMaster.fixAltitude;
            ownGroundSpeed = SensorMaster.groundSpeed;
            satelliteCount = SensorMaster.fixQuality;
            destLat = WaypointManager.dest_lat;
            destLon = WaypointManager.dest_lon;
            trueAirspeed = SensorMaster.computeTrueAirspeed();
            // True airspeeds under 8 are shown as 0.
            if (trueAirspeed < 8.0) trueAirspeed = 0.0;
            airTemperature = SensorMaster.airTemperature;
            windSpeed = SensorMaster.secondaryValueA;
            windDirection = SensorMaster.secondaryValueB;
            if (hasDestination == true) {
                // Keeps the first space-separated token of dest_name and turns '^' into spaces, so
                // "A^B C" becomes "A B". dest_name must not be null.
                destinationName = WaypointManager.dest_name.split(" ")[0].replace('^', ' ');
                legBearing = WaypointManager.leg_bearing;
                destBearing = WaypointManager.bearing_to_dest;
                legDistance = WaypointManager.leg_distance;
                destDistance = WaypointManager.distance_to_dest;
            } else {
                // Without a waypoint the name shows "-" and all leg values are zeroed, so
                // drawHsi's course bar points along the heading with no deviation.
                destinationName = "-";
                legBearing = 0;
                destBearing = 0;
                legDistance = 0;
                destDistance = 0;
            }

            // Coordinates are narrowed to float before formatting, and every string is rebuilt on
            // each update whether or not it is drawn.
            latText = EfisOptions.formatCoords((float)ownLat, coordsUnitIndex, false);
            lonText = EfisOptions.formatCoords((float)ownLon, coordsUnitIndex, false);
            // Ground speed is truncated to an int before unit conversion, so 120.9 converts as
            // 120.
            speedText = String.format("%d %s", (int)EfisOptions.toSpeedUnits((int)ownGroundSpeed,speedUnitIndex), EfisOptions.getSpeedUnitName(speedUnitIndex));
            altitudeText = String.format("%d %s", (int)EfisOptions.toFeet((float)ownAltitude, altitudeUnitIndex), EfisOptions.getAltitudeUnitName(altitudeUnitIndex));
            destLatText = EfisOptions.formatCoords((float)destLat, coordsUnitIndex, false);
            destLonText = EfisOptions.formatCoords((float)destLon, coordsUnitIndex, false);
            trueAirspeedText = String.format("%3d %s", (int)EfisOptions.toSpeedUnits((float)trueAirspeed,speedUnitIndex), EfisOptions.getSpeedUnitName(speedUnitIndex));
            temperatureText = String.format("%3d %s", (int)EfisOptions.toFahrenheit((float)airTemperature,temperatureUnitIndex), EfisOptions.getTemperatureUnitName(temperatureUnitIndex));
            destBearingText = String.format("%.1f\u00B0", (float)destBearing);
            destDistanceText = String.format("%.1f %s", EfisOptions.toDistanceUnits((float)destDistance,distanceUnitIndex), EfisOptions.getDistanceUnitName(distanceUnitIndex));

            // Runs only while frameCount is 10 modulo 500 (passes 10, 510, 1010...), which can
            // include both posts from that pass.
            if (frameCount % 500 == 10) {
                // only update once in a while
                Intent batteryIntent = App.appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // A missing level or scale extra falls back to 50 percent.
                if (level == -1 || scale == -1) {
                    batteryPercent = 50;
                } else {
                    // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90 percent.
                    batteryPercent = (int) (((float) level * 100) / (float) scale);
                }

                // update the local and UTC time
                timeFormat.setTimeZone(TimeZone.getDefault());
                // The time zone is reset to the default before each local format because the UTC
                // step below leaves timeFormat set to GMT.
                localTime = timeFormat.format(Calendar.getInstance().getTime());
                localTimeText = String.format("%s LOC", localTime);

                timeFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
                utcTime = timeFormat.format(Calendar.getInstance().getTime());
                utcTimeText = String.format("%s UTC", utcTime);
            }
        }
    };
}
