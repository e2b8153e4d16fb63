/*
 * Mutable named point holding a latitude and longitude, with public fields set by the constructor.
 */
package com.alravio.efis;

/**
 * One flight-plan point. Coordinates are in degrees; '^' in name stands for a space.
 */
public class Waypoint {
    public String name;
    public double lat;
    public double lon;

    public Waypoint(String name, double lat, double lon) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }
}
