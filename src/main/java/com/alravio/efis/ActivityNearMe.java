/*
 * Lists airports from the bundled airports.csv that lie within 250 km of the position held by
 * WaypointManager. onCreate reads the asset through the static AssetManager that ActivityMain
 * supplies, measures each row with distanceMeters, keeps the close ones as Airport records and
 * sorts them with ValueComparator. It then builds display labels in the chosen distance unit, in
 * the same order. Tapping a row fades it and opens a dialog that adds that airport to the flight
 * plan as a Waypoint, refusing names already present. Without a GPS fix it shows an error dialog
 * and closes. In both cases it dismisses the loading dialog held by WaypointsFragment.
 */
package com.alravio.efis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alravio.efis_sense.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ActivityNearMe extends AppCompatActivity {
    /**
     * Mean Earth radius in metres, used by distanceMeters; earthRadiusKm is the same value in km,
     * 6371.
     */
    public static double earthRadiusM = 6371000;
    public static double earthRadiusKm = earthRadiusM / 1000;

    /**
     * displayLabels and airports are filled in the same order, so one list position indexes both.
     */
    final ArrayList<String> displayLabels = new ArrayList<String>();
    final ArrayList<Airport> airports = new ArrayList<>();

    /**
     * Static so ActivityMain can set it before this activity exists. It must be set before
     * onCreate, which opens airports.csv through it.
     */
    public static AssetManager assetManager;


    /**
     * Haversine great-circle distance in metres from the current WaypointManager position to point
     * B, with degrees converted to radians. For a point one degree of latitude due north: phi1 is
     * 0.5°, or 0.0087266 rad; a ≈ 7.615e-5; c ≈ 0.0174533 rad; and the result is about 111,195 m.
     */
    public static double distanceMeters(double latitudeB, double longitudeB) {
        double latitudeA = WaypointManager.current_lat;
        double longitudeA = WaypointManager.current_lon;

        double cos_latitudeA = Math.cos(latitudeA * Math.PI / 180);
        double cos_latitudeB = Math.cos(latitudeB * Math.PI / 180);

        double phi1 = ((latitudeA - latitudeB) * Math.PI / 180) / 2;
        double sin_phi1 = Math.sin(phi1);
        double sin_phi1Squared = sin_phi1 * sin_phi1;

        double lambda1 = ((longitudeA - longitudeB) * Math.PI / 180) / 2;
        double sinlambda1 = Math.sin(lambda1);
        double sinlambda1Squared = sinlambda1 * sinlambda1;

        // a is the haversine of the central angle, combining the latitude term with the longitude
        // term scaled by both cosines. The atan2 step turns it into the angle c in radians.
        double a = (sin_phi1Squared) + (sinlambda1Squared) * (cos_latitudeB) * (cos_latitudeA);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return (earthRadiusM * c);
    }


    /**
     * Gives each row an id equal to its label's index in the list passed in, and reports the ids
     * as stable. The map is keyed by label text, so identical labels share one id: the last index
     * that held that label.
     */
    private class AirportAdapter extends ArrayAdapter<String> {
        HashMap<String, Integer> positionIndex = new HashMap<String, Integer>();

        public AirportAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); i++) {
                positionIndex.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return positionIndex.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }


    /**
     * Called by ActivityMain during its onCreate.
     */
    public static void setAssetManager(AssetManager am) {
        assetManager = am;
    }



    /**
     * Asks whether to add the airport at selItemPos, an index into airports. On Yes it builds a
     * Waypoint named "name - ident" at that airport's coordinates. If contains_waypoint already
     * finds that name, an error dialog appears and nothing is added; otherwise the waypoint is
     * appended, the list is saved at once and a toast confirms it.
     */
    public void showAddToFlightPlanDialog(final int selItemPos) {
        new AlertDialog.Builder(this)
                .setTitle("Add to Flight Plan")
                .setMessage(String.format("Do you want to add this airport to your current Flight Plan?"))
                .setCancelable(false)
                .setIcon(R.drawable.flight_plan)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Waypoint wp = new Waypoint(airports.get(selItemPos).name() + " - " + airports.get(selItemPos).ident(),
                                airports.get(selItemPos).latitude(),
                                airports.get(selItemPos).longitude());
                        if(WaypointManager.contains_waypoint(wp.name))
                        {
                            new AlertDialog.Builder(ActivityNearMe.this)
                                    .setTitle("Add to Flight Plan")
                                    .setMessage(String.format("\"" + wp.name + "\" already exists in your Flight Plan! Please try again to add a different airport.\""))
                                    .setIcon(R.drawable.error_icon)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).create().show();
                        }
                        else
                        {
                            WaypointManager.waypoints.add(wp);
                            WaypointManager.saveWaypoints();
                            App.toast("\"" + airports.get(selItemPos).name() + " - " + airports.get(selItemPos).ident() + "\" was added in current Flight Plan successfully!");
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }



    /**
     * Applies the stored orientation and toolbar. Only with a GPS fix does it read, filter and
     * sort the airports, all before the adapter is attached.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_near_me);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

// load lock-screen orientation
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sp.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_PORTRAIT")) {
            // This one is for the current orientation of the app
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (sp.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_LANDSCAPE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (sp.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (sp.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.near_me_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        Display display = getWindowManager().getDefaultDisplay();

        Point outSize = new Point();
        display.getSize(outSize);

        int screenWidth = outSize.x;
        int screenHeight = outSize.y;

        int smallerSide = 0;
        if (screenWidth < screenHeight) {
            smallerSide = screenWidth;
        } else {
            smallerSide = screenHeight;
        }
        int textSize = (int) (smallerSide * 0.95) / 16;


        //get the listview
        final ListView airportsListView = (ListView) findViewById(R.id.nearme_listview);

        if (SensorMaster.hasFix()) {
            // load airports.csv file
            try {
                InputStream inputStream = assetManager.open("airports.csv");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                String csvLine;
                String delimiter = ",";
                try {
                    // The first line is a header and is discarded.
                    reader.readLine();
                    // keep the airports within range of the current position
                    while ((csvLine = reader.readLine()) != null) {
                        // Columns used: 0 is the ident, 2 the name, 3 the latitude and 4 the
                        // longitude, split on plain commas.
                        String[] row = csvLine.split(delimiter);
                        String icaocode = row[0];
                        String airportname = row[2];
                        String lat = row[3];
                        String lon = row[4];
                        double airportLat = Double.parseDouble(lat);
                        double airportLon = Double.parseDouble(lon);
                        double distance = distanceMeters(airportLat, airportLon);
                        // 250000 m is a 250 km radius. The distance computed here is kept in the
                        // Airport record and later formatted into its label.
                        if (distance < 250000f) {
                            airports.add(new Airport(row[2], row[0], Double.parseDouble(row[3]), Double.parseDouble(row[4]), distance));
                        }
                    }
                    //sort airports
                    Collections.sort(airports, new ValueComparator());

                    // Labels are built after sorting, so label i always describes airports.get(i),
                    // which the tap handler relies on. unitsDistance values 0, 1 and 2 select km,
                    // mi and nm.
                    String unit = null;
                    if (EfisOptions.unitsDistance == 0) //km
                    {
                        unit = " km";
                    } else if (EfisOptions.unitsDistance == 1) //mi
                    {
                        unit = " mi";
                    } else if (EfisOptions.unitsDistance == 2) //nm
                    {
                        unit = " nm";
                    }

                    double valDistance = 0;

                    // Each distance goes from metres to km and is then scaled. For example, 150000
                    // m shows as 150.00 km, 93.21 mi or 80.99 nm.
                    for (int i = 0; i < airports.size(); i++) {
                        if (EfisOptions.unitsDistance == 0) //km
                        {
                            valDistance = airports.get(i).distance() / 1000.0;
                        } else if (EfisOptions.unitsDistance == 1) //mi
                        {
                            valDistance = (airports.get(i).distance() / 1000.0) * 0.621371192;
                        } else if (EfisOptions.unitsDistance == 2) //nm
                        {
                            valDistance = (airports.get(i).distance() / 1000.0) * 0.539956803;
                        }

                        displayLabels.add(airports.get(i).name() + " - " + airports.get(i).ident() +
                                "\nDistance: " + String.format("%.2f", valDistance) + unit);
                    }
                } catch (IOException w) {
                }
                // This close is also reached after a read error, because the inner catch swallows
                // it and keeps the airports collected so far.
                reader.close();
            } catch (IOException g) {
                // If the asset cannot be opened, the list stays empty but the screen still
                // appears.
                g.printStackTrace();
            }

            // Dismissed once the list data is ready; the no-fix branch below dismisses it too.
            WaypointsFragment.nearMeDialog.dismiss(); //close "Loading airports.csv" dialog

            final AirportAdapter adapter = new AirportAdapter(this, android.R.layout.simple_list_item_1, displayLabels);
            airportsListView.setAdapter(adapter);

            airportsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    final String item = (String) parent.getItemAtPosition(position);
                    // The tapped row fades out over 50 ms. Only after the fade does the add dialog
                    // open for that position, and the row's alpha is then restored so the recycled
                    // view shows again.
                    view.animate().setDuration(50).alpha(0)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    showAddToFlightPlanDialog(position);
                                    adapter.notifyDataSetChanged();
                                    view.setAlpha(1);
                                }
                            });
                }
            });
        } else {
            WaypointsFragment.nearMeDialog.dismiss(); //close "Loading airports.csv" dialog

            new AlertDialog.Builder(this)
                    .setTitle("Near Me Airports")
                    .setMessage(String.format("No GPS signal. Unavailable to search for near airports. Please enable GPS Data and try again."))
                    .setIcon(R.drawable.near_me)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Once the user acknowledges there is no fix, the screen closes with
                            // RESULT_OK.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }).create().show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
