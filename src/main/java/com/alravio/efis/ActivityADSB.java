/*
 * Builds a full-screen window that is kept awake, shows the ADS-B status fragment, and applies the
 * user's saved starting orientation. onCreate adds the fragment, installs the toolbar as the
 * action bar with an Up arrow, then reads pref_initial_orientation from the default shared
 * preferences. onOptionsItemSelected maps the Up arrow to Back.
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
 * Full-screen ADS-B screen that hosts an AdsbStatusFragment in fl_adsb under its own toolbar.
 */
public class ActivityADSB extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_adsb );

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep the screen always ON (Bright)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fragment Transaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        AdsbStatusFragment fragment = new AdsbStatusFragment();
        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores the existing one and adding here would stack a second copy. In that case the
        // fragment built above goes unused and the commit is empty.
        if (savedInstanceState == null)
            fragmentTransaction.add( R.id.fl_adsb , fragment );
        fragmentTransaction.commit();

        Toolbar toolbar = (Toolbar) findViewById( R.id.adsb_toolbar );
        setSupportActionBar( toolbar );
        // Reads back the toolbar just installed, so this is non-null only if the layout contains
        // adsb_toolbar.
        ActionBar actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("ADS-B");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        // The preference is read again in each branch and the first exact match wins. An unset key
        // yields NONE, and any unknown string matches nothing, so the system chooses the
        // orientation.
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
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
