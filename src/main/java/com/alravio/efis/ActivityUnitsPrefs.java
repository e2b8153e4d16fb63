/*
 * Hosts UnitsPrefsFragment under a "Units Prefs" toolbar. On creation it goes fullscreen, keeps
 * the screen on and applies the saved orientation preference before adding the fragment; the
 * toolbar's Up arrow acts like Back.
 */
package com.alravio.efis;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alravio.efis_sense.R;

public class ActivityUnitsPrefs extends android.support.v7.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units_prefs);


        // Hides the status bar; the next line keeps the screen from dimming while this screen is
        // open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // "NONE", or any value not listed below, requests no orientation and keeps the system
        // default.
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

        // Added in code on a first create; a recreated activity gets its own back. fl_units_prefs
        // in activity_units_prefs must exist for the fragment to be shown.
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragTrans = fragmentManager.beginTransaction();
        UnitsPrefsFragment fragment;
        fragment = new UnitsPrefsFragment();
        if (savedInstanceState == null)
            fragTrans.add(R.id.fl_units_prefs, fragment);
        fragTrans.commit();

        // The toolbar from the layout becomes the action bar so it can carry the title and the Up
        // arrow.
        Toolbar toolbar = (Toolbar) findViewById(R.id.units_prefs_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Units Prefs");
    }

    /**
     * Callback invoked when an option item was pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow acts like Back; any other item goes to the default handling.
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
