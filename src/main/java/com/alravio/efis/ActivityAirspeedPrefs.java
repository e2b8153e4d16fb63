/*
 * Hosts the airspeed preferences fragment in a full-screen, always-on window under a toolbar
 * titled Airspeed Prefs. onCreate inflates the layout, adds the fragment, installs the toolbar
 * with an Up arrow, and fixes the orientation from the saved pref_initial_orientation setting. The
 * Up arrow is handled as a Back press.
 */
package com.alravio.efis;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alravio.efis_sense.R;

/**
 * Has no fields: all setup happens in onCreate, and Up is the only menu item it handles itself.
 */
public class ActivityAirspeedPrefs  extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_airspeed_prefs );

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep the screen always ON (Bright)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fragment Transaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AirspeedPrefsFragment fragment = new AirspeedPrefsFragment();
        // savedInstanceState is non-null after recreation, when the fragment manager has already
        // restored the fragment into fl_airspeed_prefs. Skipping the add avoids a duplicate, and
        // the new instance is simply discarded.
        if (savedInstanceState == null)
            fragmentTransaction.add( R.id.fl_airspeed_prefs , fragment );
        fragmentTransaction.commit();

        Toolbar toolbar = (Toolbar) findViewById( R.id.airspeed_prefs_toolbar );
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Airspeed Prefs");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        // Four exact string values map to fixed orientations. The default NONE, or any other
        // value, requests nothing, so rotation follows the system.
        if ( prefs.getString( "pref_initial_orientation" , "NONE" )
                .equals( "SCREEN_ORIENTATION_PORTRAIT" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }else if ( prefs.getString( "pref_initial_orientation" , "NONE" )
                .equals( "SCREEN_ORIENTATION_LANDSCAPE" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }else if ( prefs.getString( "pref_initial_orientation" , "NONE" )
                .equals( "SCREEN_ORIENTATION_REVERSE_PORTRAIT" ) ){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
        }else if ( prefs.getString( "pref_initial_orientation" , "NONE" )
                .equals( "SCREEN_ORIENTATION_REVERSE_LANDSCAPE" ) ){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
        }
    }

    /* When user clicks on items of the menu */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops this screen just like Back and reports the item as handled.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
