package com.alravio.efis;

/**
 * One tracked ADS-B target, built by SensorMaster.handleSensorMessage from a traffic frame.
 * Only the fields HsiDrawThread draws are kept; the other arguments are accepted and dropped.
 */
public class SensorRecord {
    public float lat;           // degrees
    public float lon;           // degrees
    public int altitude;        // feet, -1000 when unknown
    public int speedKts;
    public int verticalRate;    // raw 12 bits times 64
    public float heading;       // degrees
    public int category;        // emitter category
    public String callsign;
    public long lastSeen;       // SystemClock.elapsedRealtime() of the last report

    public SensorRecord(int packetType, int packetSubtype, int deviceId, float valueA, float valueB,
            int timeOffset, int flagH, int modeI, int modeJ, int rateK, int intervalL, float angleM,
            int countN, int statusO, String idString, long currTime) {
        lat = valueA;
        lon = valueB;
        altitude = timeOffset;
        speedKts = rateK;
        verticalRate = intervalL;
        heading = angleM;
        category = countN;
        callsign = idString;
        lastSeen = currTime;
    }
}
