/*
 * Loads airports from the airports.csv asset into two parallel lists, offers their labels as
 * autocomplete suggestions, and asks whether a picked airport should be added to the current
 * flight plan. The static assetManager must be set through setAssetManager before this activity is
 * created, since onCreate reads the asset with it. Each label in airportNames is built in the same
 * order as the entries of airports, so the index of a label picks its airport. Confirmed additions
 * go through WaypointManager: a name check against existing waypoints, then an append and a save.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.alravio.efis_sense.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActivitySearchAirport extends android.support.v7.app.AppCompatActivity
{
    /**
     * Static, so it is shared by every instance and must be set before onCreate runs.
     */
    public static AssetManager assetManager;

    /**
     * Holds one "name - ident" label per entry of airports, at the same index, and is the
     * adapter's data.
     */
    final ArrayList<String> airportNames = new ArrayList<>();
    final ArrayList<Airport> airports = new ArrayList<>();

    private AutoCompleteTextView searchField;


    public static void setAssetManager(AssetManager assetManager)
    {
        ActivitySearchAirport.assetManager = assetManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /** Inflates the layout by activity_search_airport.xml */
        setContentView(R.layout.activity_search_airport);

        // Hides the status bar and keeps the screen on while searching.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // "NONE", or any value not matched below, requests no orientation and leaves the system
        // default in place.
        String initial_orientation = prefs.getString("pref_initial_orientation", "NONE");
        if (initial_orientation.equals("SCREEN_ORIENTATION_PORTRAIT")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (initial_orientation.equals("SCREEN_ORIENTATION_LANDSCAPE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (initial_orientation.equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else if (initial_orientation.equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.search_airport_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The Up arrow this enables is handled in onOptionsItemSelected like Back.
        actionBar.setDisplayHomeAsUpEnabled(true);


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width;
        if (size.x < size.y)
            width = (int) (size.x * 0.95);
        else
            width = (int) (size.y * 0.95);

        int textSize = width/16;

        searchField = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);

        //Check from which character the autocomplete function will start
        searchField.setThreshold(2);

        try
        {
            // Read all airports from the airports database
            InputStream is = assetManager.open("airports.csv");
            // No charset is given, so the platform default charset decodes the CSV.
            BufferedReader stream = new BufferedReader(new InputStreamReader(is));

            // Reading and label building share this try, so an IOException mid-read also skips the
            // label loop. The autocomplete list then stays empty even if some rows were parsed.
            // Only a failure to open or close the asset reaches the outer handler.
            try
            {
                // Get first header line to skip it
                String line = stream.readLine();
                // Columns are taken by position: ident at 0, name at 2, latitude at 3 and
                // longitude at 4; the fifth Airport argument is fixed at 0.0.
                while ((line = stream.readLine()) != null)
                {
                    String[] tokens = line.split(",");
                    airports.add(new Airport(
                            tokens[2],    // name
                            tokens[0],    // ident
                            Double.parseDouble(tokens[3]),    // Latitude
                            Double.parseDouble(tokens[4]),    // Longitude
                            0.0));
                }

                // Fill the airports array list
                for (int i = 0; i < airports.size(); i++)
                {
                    // An airport named "Example Field" with ident "ABCD" becomes "Example Field -
                    // ABCD"; the same format is rebuilt for the waypoint name and the toast below.
                    airportNames.add(
                            airports.get(i).name() + " - " +
                            airports.get(i).ident());
                }
            }
            catch (IOException e)
            {
                // Read errors are ignored
            }
            // Closing the reader also closes the asset stream it wraps.
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Dismissed only after the CSV has been read, so that dialog stays up while the airports
        // load.
        WaypointsFragment.searchDialog.dismiss();

        // The autocomplete view filters this adapter's list as the user types, so the rows shown
        // are a subset of airportNames.
        final ArrayAdapter adapter = new ArrayAdapter
                (this,android.R.layout.simple_list_item_1,airportNames);

        searchField.setAdapter(adapter);


        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The position counts rows in the filtered list, not in airportNames, so the
                // airport is found again by its label; with duplicate labels indexOf returns the
                // first match.
                final String airport_name = (String) parent.getItemAtPosition(position);
                final int airportIndex = airportNames.indexOf(airport_name);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySearchAirport.this);

                // With setCancelable(false) only Yes or No closes the dialog.
                builder.setTitle("Add to Flight Plan")
                        .setMessage(String.format("Do you want to add this airport to your current Flight Plan?"))
                        .setCancelable(false)
                        .setIcon(R.drawable.flight_plan)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // The waypoint name is the same "name - ident" label, which is
                                // what contains_waypoint compares against.
                                Waypoint waypoint = new Waypoint(
                                        airports.get(airportIndex).name() + " - " + airports.get(airportIndex).ident(),
                                        airports.get(airportIndex).latitude(),
                                        airports.get(airportIndex).longitude()
                                );

                                // A waypoint with this name is already in the plan, so nothing is
                                // added; OK closes the error and clears the field.
                                if (WaypointManager.contains_waypoint(waypoint.name)) {
                                    new AlertDialog.Builder(ActivitySearchAirport.this)
                                            .setTitle("Add to Flight Plan")
                                            .setMessage(String.format("\"" + waypoint.name + "\" already exists in your Flight Plan! Please try again to add a different airport."))
                                            .setIcon(R.drawable.error_icon)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    searchField.setText("");
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                                else {
                                    // Appended at the end of the plan and persisted at once
                                    // through saveWaypoints.
                                    WaypointManager.waypoints.add(waypoint);
                                    WaypointManager.saveWaypoints();
                                    adapter.notifyDataSetChanged();
                                    // Makes the tapped suggestion row fully opaque.
                                    view.setAlpha(1);
                                    App.toast("\"" + airports.get(airportIndex).name() + " - " + airports.get(airportIndex).ident() + "\" was added in current Flight Plan successfully!");
                                    // Clearing the field lets the next search start from empty.
                                    searchField.setText("");
                                }

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No adds nothing; the field is cleared so a new search can begin.
                                searchField.setText("");
                                dialog.cancel();


                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar Up arrow acts like Back; other items go to the default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
