/*
 * Mutable record of one target's position, altitude, speed, vertical rate, track, category,
 * callsign and last report time, filled by the constructor and open for direct reads and writes.
 */
package com.alravio.efis;

/**
 * One tracked ADS-B target, built by SensorMaster.handleTrafficReport from a traffic frame.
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

    /**
     * speed is stored as speedKts and track as heading; the values are copied as given, with no
     * unit conversion or range check.
     */
    public SensorRecord(int packetType, int packetSubtype, int deviceId, float latitude, float longitude,
            int altitude, int misc, int nic, int nacp, int speed, int verticalRate, float track,
            int category, int emergency, String callsign, long currTime) {
        lat = latitude;
        lon = longitude;
        this.altitude = altitude;
        speedKts = speed;
        this.verticalRate = verticalRate;
        heading = track;
        this.category = category;
        this.callsign = callsign;
        lastSeen = currTime;
    }
}
