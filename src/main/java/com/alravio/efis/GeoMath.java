/*
 * Static angle, number-formatting and geometry helpers. The functions named 180 and 360 and the
 * lerp and wrap helpers work in degrees. normalizeAngle2Pi, bearing and the rotations take or
 * return radians. Wrapping is done with add-or-subtract loops, so the number of steps grows with
 * how far a value lies outside its range.
 */
package com.alravio.efis;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

public class GeoMath {
    /**
     * The result lies in (-180, 180]; for example, -180 becomes 180 and 540 becomes 180.
     */
    public static double normalizeAngle180(double a) {
        while(a <= -180)
            a += 360;
        while(a > 180)
            a -= 360;
        return a;
    }

    /**
     * The result lies in [0, 2π).
     */
    public static double normalizeAngle2Pi(double a) {
        while(a < 0)
            a += 2*Math.PI;
        while(a >= 2*Math.PI)
            a -= 2*Math.PI;
        return a;
    }

    public static float parseLocalFloat(String text) {
        // Accepts a comma or a point as the decimal separator, whatever the device locale.
        text = text.replace(",",".");
        DecimalFormat format = new DecimalFormat();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        format.setDecimalFormatSymbols(symbols);

        // Unparseable text yields 0 after the stack trace is printed. DecimalFormat.parse reads
        // the longest valid prefix, so "12.5abc" gives 12.5.
        float value = 0;
        try {
            Number number = format.parse(text);
            value = number.floatValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns a's offset from relative_to in (-180, 180]. For example, a 10 and relative_to 350
     * raise a to 370, and subtracting 350 gives 20.
     */
    public static double wrapAngleRelative(double a, double relative_to) {
        while(a < relative_to)
            a += 360;
        while(a > relative_to + 360)
            a -= 360;
        a -= relative_to;
        a = normalizeAngle180(a);
        return a;
    }

    /**
     * Blends along the short way round: a1 is moved to within 180 of a0, then b weights a0, so b=1
     * gives a0 and b=0 gives a1. For example, a0 170, a1 -170 and b 0.5 make a1 190, and the blend
     * is 180.
     */
    public static float lerpHeading180(float a0, float a1, float b) {
        while (a1 < a0 - 180)
            a1 += 360;
        while (a1 > a0 + 180)
            a1 -= 360;
        a1 = a0 * b + a1 * (1 - b);
        while (a1 < -180)
            a1 += 360;
        while (a1 > 180)
            a1 -= 360;
        return a1;
    }

    /**
     * Same blend, wrapped into [0, 360] with 360 itself kept. For example, a0 350, a1 10 and b 0.5
     * make a1 370 and return 360, not 0.
     */
    public static float lerpHeading360(float a0, float a1, float b) {
        while (a1 < a0 - 180)
            a1 += 360;
        while (a1 > a0 + 180)
            a1 -= 360;
        a1 = a0 * b + a1 * (1 - b);
        while (a1 < 0)
            a1 += 360;
        while (a1 > 360)
            a1 -= 360;
        return a1;
    }

    public static float lerp(float v0, float v1, float b) {
        // b weights v0, not v1: b=1 returns v0.
        return v0*b+v1*(1-b);
    }

    /**
     * Degrees are truncated toward zero, and minutes and seconds are truncated. For example, 12.5
     * gives "12 30 0", and -0.5 gives "-0 30 0". noSymbols drops the unit symbols.
     */
    public static String formatDegreesMinutesSeconds(double angle, boolean noSymbols) {
        int d = (int)angle;
        String sign = (angle < 0 && d == 0) ? "-" : "";
        int m = (int)(Math.abs(angle-d)*60);
        int s = (int)(Math.abs(Math.abs(angle-d)*60-m)*60);
        String s_angle;
        if (noSymbols)
            s_angle = String.format("%s%d %d %d", sign,d,m,s);
        else
            s_angle = String.format("%s%d° %d' %d\"", sign,d,m,s);
        return s_angle;
    }

    public static String formatDegreesMinutes(double angle, boolean noSymbols) {
        int d = (int)angle;
        // As in formatDegreesMinutesSeconds, the explicit minus covers only d == 0, where %d would
        // print no sign. Minutes keep three decimals, so 12.5 gives 30.000 minutes.
        String sign = (angle < 0 && d == 0) ? "-" : "";
        double m = (Math.abs(angle-d)*60);
        String s_angle;
        if (noSymbols)
            s_angle = String.format("%s%d %2.3f", sign,d,m);
        else
            s_angle = String.format("%s%d° %2.3f'", sign,d,m);
        return s_angle;
    }

    public static float roundTo(float value, int digits) {
        int sign = 1;
        if (value < 0) {
            sign = -1;
        }
        // Adds half a unit away from zero and then truncates, which rounds halves away from zero.
        // For example, 1.25 at 1 digit gives 12.5+0.5=13, or 1.3, and -1.25 gives -1.3.
        float multiple = (int)Math.pow(10,digits);
        value = ((int)(value*multiple + 0.5 * sign))/multiple;
        return value;
    }

    public static float altitudeFromPressure(float base_pressure, float pressure) {
        float altitude; // distance from 0
        // The standard-atmosphere barometric formula gives metres above the level where pressure
        // equals base_pressure. The two pressures need only share a unit, and equal pressures give
        // 0.
        altitude = 44330.0f * (1.0f - (float) Math.pow(pressure / base_pressure, 1.0f / 5.255f));
        return altitude;
    }

    /**
     * Rotates the vector by angle radians about the X axis in the right-handed sense and returns a
     * new array {x, y, z}.
     */
    public static float[] rotateAroundX(float vx, float vy, float vz, float angle) {
        float x,y,z;
        float sin_val,cos_val;
        sin_val=(float)Math.sin(angle);
        cos_val=(float)Math.cos(angle);
        x=vx;
        y=vy*cos_val-vz*sin_val;
        z=vy*sin_val+vz*cos_val;

        float[] res = new float[3];

        res[0] = x;
        res[1] = y;
        res[2] = z;

        return res;
    }

    public static float[] rotateAroundY(float vx, float vy, float vz, float angle) {
        float x,y,z;
        float sin_val,cos_val;
        sin_val=(float)Math.sin(angle);
        cos_val=(float)Math.cos(angle);
        x=vx*cos_val+vz*sin_val;
        y=vy;
        z=-vx*sin_val+vz*cos_val;

        float[] res = new float[3];

        res[0] = x;
        res[1] = y;
        res[2] = z;

        return res;
    }

    /**
     * Gives the initial great-circle bearing from point 1 to point 2, with all inputs in radians
     * and the result in [0, 2π) clockwise from north. For example, a point due east along the
     * equator gives a = sin(Δlon) and b = 0, so the result is π/2.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double lon_delta = lon2-lon1;
        double a = Math.sin(lon_delta)*Math.cos(lat2);
        double b = Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon_delta);
        return normalizeAngle2Pi(Math.atan2(a,b));
    }
}
