/*
 * Holds the EFIS settings as static fields that the whole app shares. It converts between the
 * stored units (metres, metres per second, millibars) and the display units, and saves setter
 * changes to the default SharedPreferences. load(Context) must run first, because it stores the
 * Context that every setter and every delayed restore uses, then reads each field back with its
 * current value as the default. Each setter updates its fields and writes the matching keys with
 * apply(). The unit and GPS setters can instead make a temporary change that a Handler undoes 5000
 * ms later, and the to* and get*Name helpers replace a negative unit code with the current unit
 * setting.
 */
package com.alravio.efis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Shared EFIS settings, loadable from {@link SharedPreferences}.
 */
public class EfisOptions {
    /**
     * User key
     */
    static public String key = "";

    /**
     * Address of the Aeolus device, 192.168.1.1 on its own Wi-Fi network
     */
    static public String aeolusAddress = "192.168.1.1";

    /**
     * QNH, millibars
     */
    static public float qnh = 1013.25f;

    /**
     * QNH current altitude, metres
     */
    static public float qnhCurrentAltitude = 0;

    /**
     * Pressure offset, millibars
     */
    static public float pressureOffset = 0;

    /**
     * Set user key
     */
    static public void setKey(String key) {
        // Both the field and the stored key change, so the value survives the next load(). This
        // method and every other setter use context, either directly or in a delayed restore, and
        // only load() assigns context, so load() must have run before any setter is called.
        EfisOptions.key = key;

        // apply() updates the in-memory preferences at once and writes to storage in the
        // background, so the call does not block and reports no write failure. Every setter below
        // uses the same pattern.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("pref_key", key);
        spe.apply();
    }

    /**
     * Set QNH given in the specified pressure units
     *
     * @param v      The units value
     * @param newQnh Desired QNH in units
     */
    static public void setQnh(float newQnh, int v) {
        // QNH is always held in millibars, whatever the input unit. With v = 1, 29.92 inHg becomes
        // 29.92 × 33.8637526 ≈ 1013.20 mbar; with v = 0 the value is kept as given, and a negative
        // v takes pressureUnits.
        qnh = toMbar(newQnh, v);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_qnh", qnh);
        spe.apply();
    }

    /**
     * Set pressure offset given in the specified pressure units
     *
     * @param v           The units value
     * @param newPressure The offset given the specified units
     */
    static public void setPressureOffset(float newPressure, int v) {
        // Uses the same conversion as setQnh, so the offset is always held in millibars; for
        // example, 0.10 with v = 1 is stored as about 3.39 mbar.
        pressureOffset = toMbar(newPressure, v);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_pressure_offset", pressureOffset);
        spe.apply();
    }

    /**
     * Stall speed
     */
    static public float vStallSpeed = 25.7222f;

    /**
     * Best cruise speed
     */
    static public float vCruiseSpeed = 61.7333f;

    /**
     * Stall in landing configuration
     */
    static public float vSoSpeed = 20.5777f;

    /**
     * Stall in clean configuration
     */
    static public float vSSpeed = 25.7222f;

    /**
     * Maximum flap extended speed
     */
    static public float vFeSpeed = 43.7277f;

    /**
     * Maximum structural cruise speed
     */
    static public float vNoSpeed = 61.7333f;

    /**
     * Never exceed speed
     */
    static public float vNeSpeed = 77.1666f;

    /**
     * Set VSo in landing configuration, given in the specified speed units
     */
    static public void setVSoSpeed(float speed, int v) {
        // v picks the input unit as in toMetresPerSecond, and a negative value falls back to
        // unitsSpeed.
        float metresPerSecond = toMetresPerSecond(speed, v);
        // The field and the preference below keep the same unrounded value, which load() reads
        // back. For example, 40 kt is held as 20.58 m/s.
        vSoSpeed = metresPerSecond;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_speed_vso", metresPerSecond);
        spe.apply();
    }

    /**
     * Set VS in clean configuration, given in the specified speed units
     */
    static public void setVsSpeed(float speed, int v) {
        // Same conversion as setVSoSpeed.
        float metresPerSecond = toMetresPerSecond(speed, v);
        vSSpeed = metresPerSecond;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_speed_vs", metresPerSecond);
        spe.apply();
    }

    /**
     * Set maximum flap deployed speed, given in the specified speed units
     */
    static public void setVFeSpeed(float speed, int v) {
        // Same conversion as setVSoSpeed.
        float metresPerSecond = toMetresPerSecond(speed, v);
        vFeSpeed = metresPerSecond;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_speed_vfe", metresPerSecond);
        spe.apply();
    }

    /**
     * Set maximum structural cruise speed, given in the specified speed units
     */
    static public void setVNoSpeed(float speed, int v) {
        // Same conversion as setVSoSpeed.
        float metresPerSecond = toMetresPerSecond(speed, v);
        vNoSpeed = metresPerSecond;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_speed_vno", metresPerSecond);
        spe.apply();
    }

    /**
     * Set never exceed speed, given in the specified speed units
     */
    static public void setVNeSpeed(float speed, int v) {
        // Same conversion as setVSoSpeed.
        float metresPerSecond = toMetresPerSecond(speed, v);
        vNeSpeed = metresPerSecond;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_speed_vne", metresPerSecond);
        spe.apply();
    }

    /**
     * An ADS-B heartbeat (frame type 0x00) has arrived since the link was last lost
     */
    static public boolean adsbHeartbeatReceived = false;

    /**
     * ADS-B UAT uplink data (frame type 0x07) has arrived since the link was last lost
     */
    static public boolean adsbUplinkReceived = false;

    /**
     * Show AoA indicator
     */
    static public boolean showAoaIndicator = true;

    /**
     * Show airspeed tape
     */
    static public boolean showAirspeedTape = false;

    /**
     * Show the AoA warning calibration panel on the main display
     */
    static public boolean showAoaCalibration = false;

    /**
     * Show altimeter
     */
    static public boolean showAltimeter = false;

    /**
     * The device can give an AoA indicator (cleared when its version frame carries 99)
     */
    static public boolean aoaAvailable = true;

    /**
     * Show heading
     */
    static public boolean showHeading = false;

    /**
     * An ADS-B traffic report (frame type 0x14) has arrived since the link was last lost
     */
    static public boolean adsbTrafficReceived = false;

    /**
     * Show turn coordinator
     */
    static public boolean showTurnCoordinator = true;

    /**
     * View2, what type of stuff is visible
     */
    static public int showView2What = 0;
    /**
     * Values for showView2What. setShowView2What stores whatever int it is given and does not
     * check it against these.
     */
    static public final int SHOWVIEW2_HSI = 0, SHOWVIEW2_ADSB = 1, SHOWVIEW2_AHRS = 2;

    /**
     * HSI compass, what type of stuff is visible
     */
    static public int showHsiCompassWhat = 0;

    /**
     * Sounds enabled
     */
    static public int soundsEnabled = 1;

    /**
     * Units, distance 0=km, 1=miles, 2=nautical miles
     */
    static public int unitsDistance = 1;

    /**
     * Units, speed 0=km/h, 1=mph, 2=knots
     */
    static public int unitsSpeed = 2;

    /**
     * Units, vertical speed 0=m/s, 1=ft/min
     */
    static public int unitsVerticalSpeed = 1;

    /**
     * Units, altitude 0=metres, 1=feet
     */
    static public int altitudeUnits = 1;

    /**
     * Units, coordinates 0=decimal, 1=minutes, 2=seconds
     */
    static public int coordsUnits = 0;

    /**
     * Units, pressure 0=mbar, otherwise inHg
     */
    static public int pressureUnits = 0;

    /**
     * Units, temp 0=Centigrade, otherwise Fahrenheit
     */
    static public int tempUnits = 0;

    /**
     * Units, temporary override (0=disabled, 1=enabled)
     */
    static public int temporaryUnits = 0;

    /**
     * Use GPS speed
     */
    static public int useGpsSpeed = 0;

    /**
     * Use GPS altitude
     */
    static public int useGpsAltitude = 0;

    /**
     * Use GPS heading
     */
    static public int useGpsHeading = 0;

    /**
     * Soft component offsets, mag0, mag1, mag2
     */
    static public float magSoftOffsets[] = new float[]{0f, 0f, 0f};

    /**
     * Hard component offsets, mag0, mag1, mag2.
     */
    static public float magHardOffsets[][] = new float[][]{{0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}};

    /**
     * Gyro calibration offset values
     */
    static public float gyroOffsetX = 0;
    static public float gyroOffsetY = 0;
    static public float gyroOffsetZ = 0;

    /**
     * Accel calibration offset values
     */
    static public float accelOffsetX = 0;
    static public float accelOffsetY = 0;
    static public float accelOffsetZ = 0;

    /**
     * RPY calibration offsets
     */
    static public float rpyOffsetRoll = 0;
    static public float rpyOffsetPitch = 0;
    static public float rpyOffsetYaw = 0;

    /**
     * Responsiveness settings, scaled into the factors below
     */
    static public float responsivenessAhrs = 0;
    /**
     * Each setting is expected in -100..100 and feeds scaleBetween in updateResponsiveness. A
     * setting of 0 yields the initial factor values below.
     */
    static public float responsivenessAirspeed = 0;
    static public float responsivenessVerticalSpeed = 0;
    static public float responsivenessCompass = 0;
    static public float responsivenessBall = 0;
    static public float responsivenessTurnCoordinator = 0;

    /**
     * These starting values equal the medians that updateResponsiveness passes to scaleBetween, so
     * the factors are the same before and after a load that finds no responsiveness keys.
     */
    static public float ahrsFactor = 0.3f;
    static public float airspeedFactor = 0.2f;
    static public float verticalSpeedFactor = 0.1f;
    static public float compassFactor = 0.1f;
    static public float ballFactor = 0.02f;
    static public float turnCoordinatorFactor = 0.005f;

    static public boolean calibrating = false;

    /**
     * With v == 0 the input is returned unchanged as metres. Any other code, after a negative v is
     * replaced by altitudeUnits, multiplies by 0.3048, so 1000 with v = 1 gives 304.8 m.
     */
    static public float toMetres(float feet, int v) {
        if (v < 0) v = altitudeUnits;
        if (v == 0)
            return feet;
        return (float) (feet * 0.304800);
    }

    /**
     * Only v == 1 converts, multiplying by 3.28084, so 100 m gives about 328.08 ft. Code 0 and any
     * other code return the input unchanged, which differs from toMetres, where every code other
     * than 0 converts.
     */
    static public float toFeet(float metres, int v) {
        if (v < 0) v = altitudeUnits;
        if (v == 1)
            metres = (float) (metres * 3.280840);
        return metres;
    }

    /**
     * Codes 0 and 1 read the input as km/h and mph; every other code, including 2, is taken as
     * knots. For example, 100 with v = 2 gives about 51.44 m/s, and 36 with v = 0 gives about 10.0
     * m/s.
     */
    static public float toMetresPerSecond(float speed, int v) {
        if (v < 0) v = unitsSpeed;
        if (v == 0)
            return (float) (speed * 0.277778);
        else if (v == 1)
            return (float) (speed * 0.447040);
        return (float) (speed * 0.51444444444);
    }

    /**
     * With v == 0 the value stays in metres per second. Any other code scales by 196.85, the
     * number of feet per minute in 1 m/s, so 5 m/s becomes about 984.25 ft/min.
     */
    static public float toFeetPerMinute(float metresPerSecond, int v) {
        if (v < 0) v = unitsVerticalSpeed;
        if (v == 0)
            return metresPerSecond;
        return (float) (metresPerSecond * 196.85039370079);
    }

    /**
     * Any nonzero code converts with F = C × 1.8 + 32, so 20 gives 68 and −40 stays −40. Code 0
     * returns Celsius unchanged.
     */
    static public float toFahrenheit(float celsius, int v) {
        if (v < 0) v = tempUnits;
        if (v == 0)
            return celsius;
        return celsius * 1.8f + 32;
    }

    /**
     * Any nonzero code reads the input as inHg and multiplies by 33.8637526, so 29.92 gives about
     * 1013.20 mbar. Code 0 returns the input unchanged as millibars.
     */
    static public float toMbar(float inHg, int v) {
        if (v < 0) v = pressureUnits;
        if (v == 0)
            return inHg;
        return (float) (inHg * 33.8637526);
    }

    /**
     * Reverses toMbar. Code 0 keeps millibars, and any other code multiplies by 0.0295301, so
     * 1013.25 mbar shows as about 29.92 inHg.
     */
    static public float toInHg(float mbar, int v) {
        if (v < 0) v = pressureUnits;
        if (v == 0)
            return mbar;
        return (float) (mbar * 0.0295301);
    }

    /**
     * Turns a stored m/s value into the display unit, and codes other than 0 and 1 fall to knots,
     * as toMetresPerSecond does. For example, 10 m/s gives 36 km/h, about 22.37 mph or about 19.44
     * kt.
     */
    static public float toSpeedUnits(float m_s, int v) {
        if (v < 0) v = unitsSpeed;
        if (v == 0) { // km/h
            return (float) (m_s * 3.6);
        } else if (v == 1) { // mph
            return (float) (m_s * 2.23694);
        } else { // knots
            return (float) (m_s * 1.94384449);
        }
    }

    /**
     * Codes 0 and 1 give kilometres and statute miles, and every other code gives nautical miles.
     * For example, 1852 m is 1.852 km, about 1.151 mi or 1.000 nm.
     */
    static public float toDistanceUnits(float metres, int v) {
        if (v < 0) v = unitsDistance;
        if (v == 0) { // km
            return (metres / 1000);
        } else if (v == 1) { // mi
            return (float) (metres * 0.000621371192);
        } else { // nm
            return (float) (metres * 0.000539956803);
        }
    }

    /**
     * Code 0 gives "m" and any other code gives "ft"; a negative code takes altitudeUnits first.
     */
    static public String getAltitudeUnitName(int v) {
        if (v < 0) v = altitudeUnits;
        if (v == 0)
            return "m";
        return "ft";
    }

    /**
     * Code 0 gives "mBar" and any other code gives "inHg", the same split as toMbar and toInHg.
     */
    static public String getPressureUnitName(int v) {
        if (v < 0) v = pressureUnits;
        if (v == 0)
            return "mBar";
        return "inHg";
    }

    /**
     * Code 0 gives the Celsius sign and any other code the Fahrenheit sign, matching the branch
     * toFahrenheit takes.
     */
    static public String getTemperatureUnitName(int v) {
        if (v < 0) v = tempUnits;
        if (v == 0)
            return "℃";
        return "℉";
    }

    /**
     * Codes other than 0 and 1 fall to "kt", the same fallback toSpeedUnits uses, so the label
     * matches the number for any code.
     */
    static public String getSpeedUnitName(int v) {
        if (v < 0) v = unitsSpeed;
        if (v == 0) { // km/h
            return "km/h";
        } else if (v == 1) { // mph
            return "mph";
        } else { // knots
            return "kt";
        }
    }

    /**
     * Codes other than 0 and 1 give "nm", the same fallback toDistanceUnits uses.
     */
    static public String getDistanceUnitName(int v) {
        if (v < 0) v = unitsDistance;
        if (v == 0) { // km
            return "km";
        } else if (v == 1) { // mi
            return "mi";
        } else { // nm
            return "nm";
        }
    }

    /**
     * Code 0 prints decimal degrees to four places through String.format with the default locale,
     * so the decimal separator follows that locale; 51.47791 gives "51.4779". Code 1 and every
     * other code pass the value and isLatitude to GeoMath.
     */
    static public String formatCoords(float coordinates, int v, boolean isLatitude) {
        if (v < 0) v = coordsUnits;

        if (v == 0) {
            return String.format("%.4f", coordinates);
        } else if (v == 1) {
            return GeoMath.formatDegreesMinutes(coordinates, isLatitude);
        } else {
            return GeoMath.formatDegreesMinutesSeconds(coordinates, isLatitude);
        }
    }

    /**
     * Display toggles such as this one always save at once. They have no temporary mode, unlike
     * the setUseGps* and setUnits* methods.
     */
    static public void setShowTurnCoordinator(boolean val) {
        showTurnCoordinator = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("pref_show_turncoordinator", val);
        spe.apply();
    }

    /**
     * Any int is saved, including values outside the SHOWVIEW2_* constants. load writes the
     * default 0 back only when the key has never been stored.
     */
    static public void setShowView2What(int val) {
        showView2What = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("pref_show_view2_what", val);
        spe.apply();
    }

    /**
     * Stored as given with no range check. load reads it back, or writes the current value if the
     * key is missing.
     */
    static public void setShowHsiCompassWhat(int val) {
        showHsiCompassWhat = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("pref_show_hsi_compass_what", val);
        spe.apply();
    }

    static public void setUseGpsAltitude(int val, boolean permanent) {
        useGpsAltitude = val;
        // The value is saved when permanent is true or temporary units are off (temporaryUnits
        // == 0). Otherwise the change is a temporary override that the delayed read below undoes.
        // The same rule governs every setUseGps* and setUnits* method.
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_use_gps_alt", useGpsAltitude);
            spe.apply();
        } else {
            // This runs only when temporaryUnits is nonzero and permanent is false. The new
            // value stays in memory without being saved, and 5000 ms later the runnable re-reads
            // the stored preference, which restores the saved value. The field itself is passed as
            // the default, so if the key was never stored the temporary value stays. The
            // no-argument Handler binds to the calling thread's Looper, so this must be called on
            // a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    useGpsAltitude = sp.getInt("pref_use_gps_alt", useGpsAltitude);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_use_gps_alt=" + useGpsAltitude);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule as setUseGpsAltitude. In temporary mode each call
     * posts its own restore, so after two quick calls the first restore fires 5000 ms after the
     * first call and already brings back the saved value.
     */
    static public void setUseGpsSpeed(int val, boolean permanent) {
        useGpsSpeed = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_use_gps_speed", useGpsSpeed);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    useGpsSpeed = sp.getInt("pref_use_gps_speed", useGpsSpeed);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_use_gps_speed=" + useGpsSpeed);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule as setUseGpsAltitude. In temporary mode the restore
     * re-reads pref_use_gps_heading and logs the value it restored.
     */
    static public void setUseGpsHeading(int val, boolean permanent) {
        useGpsHeading = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_use_gps_heading", useGpsHeading);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    useGpsHeading = sp.getInt("pref_use_gps_heading", useGpsHeading);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_use_gps_heading=" + useGpsHeading);
                }
            }, 5000);
        }
    }

    /**
     * While a temporary change is in place, toDistanceUnits and getDistanceUnitName, when given a
     * negative code, use the temporary value until the restore runs.
     */
    static public void setUnitsDistance(int val, boolean permanent) {
        unitsDistance = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_distance", unitsDistance);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    unitsDistance = sp.getInt("pref_units_distance", unitsDistance);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_units_distance=" + unitsDistance);
                }
            }, 5000);
        }
    }

    /**
     * A temporary change here affects every speed conversion that passes a negative code,
     * including toMetresPerSecond in the V-speed setters, for up to 5000 ms.
     */
    static public void setUnitsSpeed(int val, boolean permanent) {
        unitsSpeed = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_speed", unitsSpeed);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    unitsSpeed = sp.getInt("pref_units_speed", unitsSpeed);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_units_speed=" + unitsSpeed);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule as the other unit setters. The value drives
     * toFeetPerMinute when that method is given a negative code.
     */
    static public void setUnitsVerticalSpeed(int val, boolean permanent) {
        unitsVerticalSpeed = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_verticalspeed", unitsVerticalSpeed);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    unitsVerticalSpeed = sp.getInt("pref_units_verticalspeed", unitsVerticalSpeed);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_units_verticalspeed=" + unitsVerticalSpeed);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule. The value drives toMetres, toFeet and
     * getAltitudeUnitName, which means setQnhCurrentAltitude with a negative v converts using
     * whatever is current at that moment.
     */
    static public void setUnitsAltitude(int val, boolean permanent) {
        altitudeUnits = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_altitude", altitudeUnits);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    altitudeUnits = sp.getInt("pref_units_altitude", altitudeUnits);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_units_altitude=" + altitudeUnits);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule. formatCoords reads the value when it is given a
     * negative code.
     */
    static public void setUnitsCoords(int val, boolean permanent) {
        coordsUnits = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_coords", coordsUnits);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    coordsUnits = sp.getInt("pref_units_coords", coordsUnits);
                    Log.i("AEFISOptions", "(after 5 seconds) pref_units_coords=" + coordsUnits);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule, but the restore only re-reads pref_units_pressure and
     * writes nothing to the log. setQnh and setPressureOffset with a negative v read this value.
     */
    static public void setUnitsPressure(int val, boolean permanent) {
        pressureUnits = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_pressure", pressureUnits);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    pressureUnits = sp.getInt("pref_units_pressure", pressureUnits);
                }
            }, 5000);
        }
    }

    /**
     * Follows the same save-or-restore rule. Its restore also re-reads the key without logging.
     */
    static public void setUnitsTemp(int val, boolean permanent) {
        tempUnits = val;
        if (permanent || temporaryUnits == 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("pref_units_temp", tempUnits);
            spe.apply();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    tempUnits = sp.getInt("pref_units_temp", tempUnits);
                }
            }, 5000);
        }
    }

    /**
     * Saved at once. load writes the default true when the key is missing, so the key exists after
     * the first load.
     */
    static public void setAoaIndicator(boolean val) {
        showAoaIndicator = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("pref_aoa_indicator", val);
        spe.apply();
    }

    /**
     * Saved as an int with no range check. load reads it without writing a default.
     */
    static public void setSoundsEnabled(int val) {
        soundsEnabled = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("pref_sounds_enable", val);
        spe.apply();
    }

    /**
     * Maps a setting of -100..100 onto minAllowed..maxAllowed, with 0 giving the median
     */
    static public float scaleBetween(float unscaledNum, float minAllowed, float median, float maxAllowed) {
        // The positive and negative halves are scaled separately, so the median sits at 0 even
        // when it is not midway. With min 0.01, median 0.3 and max 1.0, an input of 50 gives 0.3 +
        // 50 × 0.7 / 100 = 0.65, and −50 gives 0.3 − 50 × 0.29 / 100 = 0.155. Values beyond ±100
        // are not clamped.
        return (median + ((unscaledNum >= 0) ? (unscaledNum * (maxAllowed - median)) : (unscaledNum * (median - minAllowed))) / 100);
    }

    /**
     * Recomputes all six factors from their settings, each with its own range. The compass factor,
     * for example, runs from 0.00015 at −100 through 0.1 at 0 to 1.0 at +100. This must run after
     * any responsiveness field changes, and each setter and load call it.
     */
    static public void updateResponsiveness() {
        ahrsFactor = scaleBetween(responsivenessAhrs, 0.01f, 0.3f, 1.0f);
        airspeedFactor = scaleBetween(responsivenessAirspeed, 0.01f, 0.2f, 1.0f);
        verticalSpeedFactor = scaleBetween(responsivenessVerticalSpeed, 0.01f, 0.1f, 1.0f);
        compassFactor = scaleBetween(responsivenessCompass, 0.00015f, 0.1f, 1.0f);
        ballFactor = scaleBetween(responsivenessBall, 0.001f, 0.02f, 1.0f);
        turnCoordinatorFactor = scaleBetween(responsivenessTurnCoordinator, 0.0005f, 0.005f, 1.0f);
    }

    /**
     * Saves the raw setting rather than the factor, then recomputes every factor. Assigning
     * responsivenessAhrs directly without calling updateResponsiveness leaves ahrsFactor
     * unchanged.
     */
    static public void setResponsivenessAhrs(float val) {
        responsivenessAhrs = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_responsiveness_ahrs", val);
        spe.apply();
        updateResponsiveness();
    }

    /**
     * Same save-then-recompute order as setResponsivenessAhrs; only airspeedFactor depends on this
     * setting.
     */
    static public void setResponsivenessAirspeed(float val) {
        responsivenessAirspeed = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_responsiveness_airspeed", val);
        spe.apply();
        updateResponsiveness();
    }

    /**
     * Same order as setResponsivenessAhrs; only verticalSpeedFactor depends on this setting.
     */
    static public void setResponsivenessVerticalSpeed(float val) {
        responsivenessVerticalSpeed = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_responsiveness_verticalspeed", val);
        spe.apply();
        updateResponsiveness();
    }

    /**
     * Same order as setResponsivenessAhrs; only compassFactor depends on this setting.
     */
    static public void setResponsivenessCompass(float val) {
        responsivenessCompass = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_responsiveness_compass", val);
        spe.apply();
        updateResponsiveness();
    }

    /**
     * Same order as setResponsivenessAhrs; only ballFactor depends on this setting.
     */
    static public void setResponsivenessBall(float val) {
        responsivenessBall = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_responsiveness_ball", val);
        spe.apply();
        updateResponsiveness();
    }

    /**
     * Same order as setResponsivenessAhrs; only turnCoordinatorFactor depends on this setting.
     */
    static public void setResponsivenessTurnCoordinator(float val) {
        responsivenessTurnCoordinator = val;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_responsiveness_turncoordinator", val);
        spe.apply();
        updateResponsiveness();
    }

    /**
     * compassParams needs at least 12 elements. Indexes 0 to 2 are the soft offsets, and index 3 +
     * 3 × row + column fills magHardOffsets[row][column], so index 7 lands in [1][1]. The fields
     * change before anything is saved, so an array with fewer elements throws after the earlier
     * fields have changed and applies nothing.
     */
    static public void setMagCalibration(float compassParams[]) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        magSoftOffsets[0] = compassParams[0];
        magSoftOffsets[1] = compassParams[1];
        magSoftOffsets[2] = compassParams[2];
        magHardOffsets[0][0] = compassParams[3];
        magHardOffsets[0][1] = compassParams[4];
        magHardOffsets[0][2] = compassParams[5];
        magHardOffsets[1][0] = compassParams[6];
        magHardOffsets[1][1] = compassParams[7];
        magHardOffsets[1][2] = compassParams[8];
        magHardOffsets[2][0] = compassParams[9];
        magHardOffsets[2][1] = compassParams[10];
        magHardOffsets[2][2] = compassParams[11];

        // Key suffixes repeat the field indexes (soft0..soft2, hard00..hard22), and load reads
        // them back under those same names.
        spe.putFloat("pref_calib_mag_soft0", compassParams[0]);
        spe.putFloat("pref_calib_mag_soft1", compassParams[1]);
        spe.putFloat("pref_calib_mag_soft2", compassParams[2]);

        spe.putFloat("pref_calib_mag_hard00", compassParams[3]);
        spe.putFloat("pref_calib_mag_hard01", compassParams[4]);
        spe.putFloat("pref_calib_mag_hard02", compassParams[5]);

        spe.putFloat("pref_calib_mag_hard10", compassParams[6]);
        spe.putFloat("pref_calib_mag_hard11", compassParams[7]);
        spe.putFloat("pref_calib_mag_hard12", compassParams[8]);

        spe.putFloat("pref_calib_mag_hard20", compassParams[9]);
        spe.putFloat("pref_calib_mag_hard21", compassParams[10]);
        spe.putFloat("pref_calib_mag_hard22", compassParams[11]);

        spe.apply();
    }

    /**
     * Keys gyro0, gyro1 and gyro2 hold X, Y and Z in that order. All three go into one apply(), so
     * they are stored together.
     */
    static public void setGyroOffsets(float offsetX, float offsetY, float offsetZ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        gyroOffsetX = offsetX;
        gyroOffsetY = offsetY;
        gyroOffsetZ = offsetZ;
        spe.putFloat("pref_calib_offset_gyro0", offsetX);
        spe.putFloat("pref_calib_offset_gyro1", offsetY);
        spe.putFloat("pref_calib_offset_gyro2", offsetZ);
        spe.apply();
    }

    /**
     * Keys accel0, accel1 and accel2 hold X, Y and Z, and are written together in one apply() as
     * with the gyro offsets.
     */
    static public void setAccelOffsets(float offsetX, float offsetY, float offsetZ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        accelOffsetX = offsetX;
        accelOffsetY = offsetY;
        accelOffsetZ = offsetZ;
        spe.putFloat("pref_calib_offset_accel0", offsetX);
        spe.putFloat("pref_calib_offset_accel1", offsetY);
        spe.putFloat("pref_calib_offset_accel2", offsetZ);
        spe.apply();
    }

    /**
     * Each RPY setter writes a single key, so roll (rpy0), pitch (rpy1) and yaw (rpy2) can be set
     * separately.
     */
    static public void setRpyOffsetRoll(float roll) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        rpyOffsetRoll = roll;
        spe.putFloat("pref_calib_offset_rpy0", rpyOffsetRoll);
        spe.apply();
    }

    static public void setRpyOffsetPitch(float pitch) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        rpyOffsetPitch = pitch;
        spe.putFloat("pref_calib_offset_rpy1", rpyOffsetPitch);
        spe.apply();
    }

    static public void setRpyOffsetYaw(float yaw) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        rpyOffsetYaw = yaw;
        spe.putFloat("pref_calib_offset_rpy2", rpyOffsetYaw);
        spe.apply();
    }

    /**
     * The altitude is always held in metres. With v = 1, 1000 becomes 304.8 m; with v = 0 it is
     * kept, and a negative v takes altitudeUnits.
     */
    static public void setQnhCurrentAltitude(float qnh_altitude, int v) {
        qnhCurrentAltitude = toMetres(qnh_altitude, v);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putFloat("pref_qnh_cur_alt", qnhCurrentAltitude);
        spe.apply();
    }

    /**
     * Assigned only by load and read by every setter and delayed restore to reach the default
     * SharedPreferences.
     */
    static public Context context;

    /**
     * Must run before any setter. It saves context, reads every setting back, writes defaults for
     * some keys that are missing, and finally derives the responsiveness factors.
     */
    static public void load(Context context) {
        EfisOptions.context = context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context);

        // Each read passes the field's current value as the default, so a missing key keeps the
        // value already in memory.
        key = sp.getString("pref_key", key);
        aeolusAddress = sp.getString("pref_aeolus_address", aeolusAddress);
        qnh = sp.getFloat("pref_qnh", qnh);
        qnhCurrentAltitude = sp.getFloat("pref_qnh_cur_alt", qnhCurrentAltitude);
        vStallSpeed = sp.getFloat("pref_speed_vstall", vStallSpeed);
        vCruiseSpeed = sp.getFloat("pref_speed_vcruise", vCruiseSpeed);
        vSoSpeed = sp.getFloat("pref_speed_vso", vSoSpeed);
        vSSpeed = sp.getFloat("pref_speed_vs", vSSpeed);
        vFeSpeed = sp.getFloat("pref_speed_vfe", vFeSpeed);
        vNoSpeed = sp.getFloat("pref_speed_vno", vNoSpeed);
        vNeSpeed = sp.getFloat("pref_speed_vne", vNeSpeed);

        // When the key is absent, the current default is written instead of read, so after the
        // first load the store holds this key and the field keeps its initial value. The other
        // contains() blocks below do the same.
        if (!sp.contains("pref_use_gps_speed")) { // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putInt("pref_use_gps_speed", useGpsSpeed);
            spe.apply();
        } else {
            useGpsSpeed = sp.getInt("pref_use_gps_speed", useGpsSpeed);
        }

        // default not existing? set it now
        if (!sp.contains("pref_pressure_offset")) {
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putFloat("pref_pressure_offset", pressureOffset);
            spe.apply();
        } else {
            pressureOffset = sp.getFloat("pref_pressure_offset", pressureOffset);
        }

        if (!sp.contains("pref_use_gps_alt")) {  // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putInt("pref_use_gps_alt", useGpsAltitude);
            spe.apply();
        } else {
            useGpsAltitude = sp.getInt("pref_use_gps_alt", useGpsAltitude);
        }

        if (!sp.contains("pref_use_gps_heading")) {  // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putInt("pref_use_gps_heading", useGpsHeading);
            spe.apply();
        } else {
            useGpsHeading = sp.getInt("pref_use_gps_heading", useGpsHeading);
        }

        // Unit codes are read without range checks. A stored code outside the documented ones goes
        // to the converters' fallback branch; speed code 7, for example, is treated as knots.
        unitsDistance = sp.getInt("pref_units_distance", unitsDistance);
        unitsSpeed = sp.getInt("pref_units_speed", unitsSpeed);
        unitsVerticalSpeed = sp.getInt("pref_units_verticalspeed", unitsVerticalSpeed);
        altitudeUnits = sp.getInt("pref_units_altitude", altitudeUnits);
        coordsUnits = sp.getInt("pref_units_coords", coordsUnits);
        pressureUnits = sp.getInt("pref_units_pressure", pressureUnits);
        tempUnits = sp.getInt("pref_units_temp", tempUnits);
        // temporaryUnits decides whether the setUnits* and setUseGps* methods save a change or
        // revert it after 5000 ms. No setter in this class changes it.
        temporaryUnits = sp.getInt("pref_units_temporary", temporaryUnits);
        soundsEnabled = sp.getInt("pref_sounds_enable", soundsEnabled);

        if (!sp.contains("pref_aoa_indicator")) { // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putBoolean("pref_aoa_indicator", showAoaIndicator);
            spe.apply();
        } else {
            showAoaIndicator = sp.getBoolean("pref_aoa_indicator", showAoaIndicator);
        }

        if (!sp.contains("pref_show_turncoordinator")) { // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putBoolean("pref_show_turncoordinator", showTurnCoordinator);
            spe.apply();
        } else {
            showTurnCoordinator = sp.getBoolean("pref_show_turncoordinator", showTurnCoordinator);
        }

        if (!sp.contains("pref_show_hsi_compass_what")) { // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putInt("pref_show_hsi_compass_what", showHsiCompassWhat);
            spe.apply();
        } else {
            showHsiCompassWhat = sp.getInt("pref_show_hsi_compass_what", showHsiCompassWhat);
        }

        if (!sp.contains("pref_show_view2_what")) { // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();
            spe.putInt("pref_show_view2_what", showView2What);
            spe.apply();
        } else {
            showView2What = sp.getInt("pref_show_view2_what", showView2What);
        }

        // Each key name matches the one setMagCalibration writes, and a missing key leaves the
        // zero default.
        magSoftOffsets[0] = sp.getFloat("pref_calib_mag_soft0", magSoftOffsets[0]);
        magSoftOffsets[1] = sp.getFloat("pref_calib_mag_soft1", magSoftOffsets[1]);
        magSoftOffsets[2] = sp.getFloat("pref_calib_mag_soft2", magSoftOffsets[2]);

        magHardOffsets[0][0] = sp.getFloat("pref_calib_mag_hard00", magHardOffsets[0][0]);
        magHardOffsets[0][1] = sp.getFloat("pref_calib_mag_hard01", magHardOffsets[0][1]);
        magHardOffsets[0][2] = sp.getFloat("pref_calib_mag_hard02", magHardOffsets[0][2]);

        magHardOffsets[1][0] = sp.getFloat("pref_calib_mag_hard10", magHardOffsets[1][0]);
        magHardOffsets[1][1] = sp.getFloat("pref_calib_mag_hard11", magHardOffsets[1][1]);
        magHardOffsets[1][2] = sp.getFloat("pref_calib_mag_hard12", magHardOffsets[1][2]);

        magHardOffsets[2][0] = sp.getFloat("pref_calib_mag_hard20", magHardOffsets[2][0]);
        magHardOffsets[2][1] = sp.getFloat("pref_calib_mag_hard21", magHardOffsets[2][1]);
        magHardOffsets[2][2] = sp.getFloat("pref_calib_mag_hard22", magHardOffsets[2][2]);

        gyroOffsetX = sp.getFloat("pref_calib_offset_gyro0", gyroOffsetX);
        gyroOffsetY = sp.getFloat("pref_calib_offset_gyro1", gyroOffsetY);
        gyroOffsetZ = sp.getFloat("pref_calib_offset_gyro2", gyroOffsetZ);

        accelOffsetX = sp.getFloat("pref_calib_offset_accel0", accelOffsetX);
        accelOffsetY = sp.getFloat("pref_calib_offset_accel1", accelOffsetY);
        accelOffsetZ = sp.getFloat("pref_calib_offset_accel2", accelOffsetZ);

        rpyOffsetRoll = sp.getFloat("pref_calib_offset_rpy0", rpyOffsetRoll);
        rpyOffsetPitch = sp.getFloat("pref_calib_offset_rpy1", rpyOffsetPitch);
        rpyOffsetYaw = sp.getFloat("pref_calib_offset_rpy2", rpyOffsetYaw);

        // The presence of pref_units_distance stands for all the unit keys. Because the fields
        // were just read above, any unit key that already existed is rewritten with its own value,
        // and missing ones get the defaults.
        if (!sp.contains("pref_units_distance")) { // default not existing? set it now
            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(EfisOptions.context).edit();

            spe.putInt("pref_units_distance", unitsDistance);
            spe.putInt("pref_units_speed", unitsSpeed);
            spe.putInt("pref_units_verticalspeed", unitsVerticalSpeed);
            spe.putInt("pref_units_altitude", altitudeUnits);
            spe.putInt("pref_units_coords", coordsUnits);
            spe.putInt("pref_units_pressure", pressureUnits);
            spe.putInt("pref_units_temp", tempUnits);
            spe.putInt("pref_units_temporary", temporaryUnits);
            // This key was already handled by its own contains() block above, so writing it here
            // stores the same value again.
            spe.putInt("pref_show_view2_what", showView2What);

            spe.apply();
        }

        // These reads default to 0 rather than the field, so a missing key always resets the
        // setting to its median instead of keeping an earlier value.
        responsivenessAhrs = sp.getFloat("pref_responsiveness_ahrs", 0);
        responsivenessAirspeed = sp.getFloat("pref_responsiveness_airspeed", 0);
        responsivenessVerticalSpeed = sp.getFloat("pref_responsiveness_verticalspeed", 0);
        responsivenessCompass = sp.getFloat("pref_responsiveness_compass", 0);
        responsivenessBall = sp.getFloat("pref_responsiveness_ball", 0);
        responsivenessTurnCoordinator = sp.getFloat("pref_responsiveness_turncoordinator", 0);
        // Must come after the reads above, because the factors are derived only from the
        // responsiveness settings.
        updateResponsiveness();
    }
}
