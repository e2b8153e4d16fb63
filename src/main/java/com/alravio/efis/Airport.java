/*
 * Immutable holder for one airport's name, identifier, position and distance, read through
 * accessor methods.
 */
package com.alravio.efis;

/**
 * One airport from the database; distance is in metres from the own position (0 when unknown).
 */
public class Airport {
    private final String name;
    private final String ident;
    private final double latitude;
    private final double longitude;
    private final double distance;

    public Airport(String name, String ident, double latitude, double longitude, double distance) {
        this.name = name;
        this.ident = ident;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    public String name() {
        return name;
    }

    public String ident() {
        return ident;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public double distance() {
        return distance;
    }

    /**
     * The distance in whole metres, so ValueComparator sorts nearest first.
     */
    public int getSortValue() {
        // The cast truncates toward zero, so 1234.9 m sorts as 1234 and every distance under 1 m
        // sorts as 0; beyond Integer.MAX_VALUE metres it saturates.
        return (int) distance;
    }
}
