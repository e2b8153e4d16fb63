/*
 * Keeps a static list of waypoints stored in the default SharedPreferences, together with
 * navigation state for a chosen destination. initialize must run once with a Context before
 * loading or saving, since both read the static context; it also loads the stored list and clears
 * the destination. setDestination picks a waypoint, computes bearing and distance from the last
 * known position, and works out the leg from the waypoint before it. update_position refreshes the
 * bearing and distance on each fix. Bearings are in degrees clockwise from north in [0, 360), and
 * distances are in metres.
 */
package com.alravio.efis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class WaypointManager {
    public static Context context;
    /**
     * List order defines the legs: the entry before the destination is where its leg starts.
     * Entries are stored and loaded by index.
     */
    public static ArrayList<Waypoint> waypoints = new ArrayList<>();

    public static void initialize(Context app_context) {
        context = app_context;
        load_waypoints();
    }

    public static boolean has_fix = false;
    /**
     * Stays true after the first fix, even when has_fix later becomes false.
     */
    public static boolean ever_had_fix = false;

    // Mean earth radius in kilometres and metres.
    public static double earth_radius_km = 6371f;
    /**
     * distanceToWaypoint uses only the metre value.
     */
    public static double earth_radius_m = 6371000f;

    public static void update_position(Boolean hasFix, float lat, float lon, float track) {
        has_fix = hasFix;
        if (has_fix)
            ever_had_fix = true;
        current_lat = lat;
        current_lon = lon;
        current_track = track;

        // Without a valid destination or a current fix, bearing and distance read 0. Position and
        // track are still stored, so setDestination can use them later.
        if (dest_index < 0 || dest_index >= waypoints.size() || has_fix == false) {
            bearing_to_dest = 0;
            distance_to_dest = 0;
            return;
        }

        bearing_to_dest = bearingToWaypoint(lat, lon);
        distance_to_dest = distanceToWaypoint(lat, lon);
    }
    public static double current_lat = 0;
    public static double current_lon = 0;
    public static double current_track = 0;
    public static double bearing_to_dest = 0;
    public static double distance_to_dest = 0;
    /**
     * -1 means no destination; currentWaypoint also treats an index past the end of the list as no
     * destination.
     */
    public static int dest_index = -1;
    public static double dest_lat = 0;
    public static double dest_lon = 0;
    public static String dest_name = "";

    public static int prev_index = -1;
    public static double prev_lat = 0;
    public static double prev_lon = 0;
    public static double leg_bearing = 0;
    public static double leg_distance = 0;

    public static boolean setDestination(int index) {
        Log.d("Wapoints","Wapoints.set_destination index="+index);
        // An out-of-range index clears all destination and leg state and returns false.
        if (index < 0 || index >= waypoints.size()) {
            dest_index = -1;
            dest_lat = 0;
            dest_lon = 0;
            dest_name = "";
            prev_lat = 0;
            prev_lon = 0;
            prev_index = -1;
            leg_bearing = 0;
            leg_distance = 0;
            bearing_to_dest = 0;
            distance_to_dest = 0;
            Log.d("Wapoints","Wapoints.set_destination return false");
            return false;
        }
        dest_index = index;
        Waypoint w = waypoints.get(dest_index);
        dest_lat = w.lat;
        dest_lon = w.lon;
        dest_name = w.name;

        // Uses the last position passed to update_position, or 0,0 if there has been none.
        bearing_to_dest = bearingToWaypoint(current_lat, current_lon);
        distance_to_dest = distanceToWaypoint(current_lat, current_lon);

        prev_index = index-1;
        if (prev_index >= 0) {
            Log.d("Wapoints","Wapoints.set_destination index0>=0");
            Waypoint prev = waypoints.get(prev_index);
            prev_lat = prev.lat;
            prev_lon = prev.lon;
            // Both helpers measure to the waypoint that dest_index now names, so these values give
            // the leg from the previous waypoint to the destination. For example, index 2 gives
            // the leg from waypoint 1 to waypoint 2.
            leg_bearing = bearingToWaypoint(prev_lat, prev_lon);
            leg_distance = distanceToWaypoint(prev_lat, prev_lon);
        }
        else {
            Log.d("Wapoints","Wapoints.set_destination index0<0");
            prev_index = -1;
            // use the destination itself as the reference
            prev_lat = dest_lat;
            prev_lon = dest_lon;
            // For the first waypoint the leg values are copied from the current position's bearing
            // and distance, while prev_lat and prev_lon hold the destination's own coordinates.
            leg_bearing = bearing_to_dest;
            leg_distance = distance_to_dest;
        }
        return true;
    }

    public static boolean contains_waypoint(String name) {
        for (int i = 0; i < waypoints.size(); ++i) {
            // An exact, case-sensitive match; the first hit returns.
            if (waypoints.get(i).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static double bearingToWaypoint(double lat, double lon) {
        Waypoint w = currentWaypoint();
        if (w == null)
            return 0;
        // Degrees are converted to radians for GeoMath.bearing, and its [0, 2π) result is
        // converted back to degrees.
        double bearing = GeoMath.bearing(lat*Math.PI/180,lon*Math.PI/180,
                w.lat*Math.PI/180,w.lon*Math.PI/180);
        bearing = bearing * (180.0 / Math.PI);

        return bearing;
    }

    public static double distanceToWaypoint(double lat, double lon) {
        Waypoint w = currentWaypoint();
        if (w == null)
            return 0;

        // Haversine great-circle distance on a sphere of earth_radius_m. For example, one degree
        // of latitude along a meridian gives c = π/180, about 111,195 m.
        double latDistance = (w.lat - lat) * Math.PI / 180.0;
        double lonDistance = (w.lon - lon) * Math.PI / 180.0;

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)
                * Math.cos(lat * Math.PI / 180.0) * Math.cos(w.lat * Math.PI / 180.0);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double distance = earth_radius_m * c;
        return distance;
    }

    public static void load_waypoints() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Keys are waypoints_n for the count, the plain decimal index for each name, and
        // waypoints_lat_i and waypoints_lon_i for the coordinates. A missing or empty name becomes
        // "WP" followed by the index.
        int nwaypoints = sharedPref.getInt("waypoints_n", 0);
        for (int i = 0; i < nwaypoints ; ++i) {
            String waypoint_name_key = String.format("%d", i);
            String name = sharedPref.getString(waypoint_name_key,"WP"+i);
            if (name == null || name.isEmpty())
                name = "WP"+i;

            // Coordinates are stored as float, so values read back keep only about 7 significant
            // digits.
            double lat = sharedPref.getFloat(String.format("waypoints_lat_%d", i), 0);
            double lon = sharedPref.getFloat(String.format("waypoints_lon_%d", i), 0);
            Waypoint w = new Waypoint(name, lat, lon);
            waypoints.add(w);
        }
        // The destination is not stored, so every load leaves the manager with none selected.
        dest_index = -1;
        dest_lat = 0;
        dest_lon = 0;
        dest_name = "";
        prev_lat = 0;
        prev_lon = 0;
        prev_index = -1;
        leg_bearing = 0;
        leg_distance = 0;
        bearing_to_dest = 0;
        distance_to_dest = 0;
    }

    public static void saveWaypoints() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        int nwaypoints = waypoints.size();
        // Entries stored beyond the new count stay in the preferences, but loading reads only up
        // to waypoints_n.
        editor.putInt("waypoints_n", nwaypoints);
        for (int i = 0; i < nwaypoints; ++i) {
            Waypoint w = waypoints.get(i);
            String waypoint_name_key = String.format("%d", i);
            editor.putString(waypoint_name_key, w.name);
            editor.putFloat(String.format("waypoints_lat_%d", i), (float) w.lat);
            editor.putFloat(String.format("waypoints_lon_%d", i), (float) w.lon);
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    public static Waypoint currentWaypoint() {
        // Returns null when there is no destination, which the bearing and distance helpers turn
        // into 0.
        if (dest_index == -1)
            return null;
        if (dest_index >= waypoints.size())
            return null;
        Waypoint w = waypoints.get(dest_index);
        return w;
    }
}
