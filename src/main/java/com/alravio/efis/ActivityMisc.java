/*
 * Hosts MiscFragment in the fl_menu container under a toolbar titled Miscellaneous, full-screen
 * with the screen kept on. The toolbar's up arrow behaves like Back. The orientation ActivityMain
 * stored under pref_initial_orientation is applied, so this screen matches the locked main
 * display.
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
 * <h1>Misc Options Activity</h1>
 * Class is responsible to manage the holder (Activity) for
 * the MiscFragment.
 */

public class ActivityMisc extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_misc);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // A first create adds the MiscFragment into fl_menu; a recreated activity gets its own back.
        if (b == null)
            fragmentTransaction.add(R.id.fl_menu, new MiscFragment());
        // The commit runs even when nothing was added, which leaves a restored fragment as it is.
        fragmentTransaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.menu_toolbar);
        // The layout's toolbar is installed as the action bar first, so the up arrow and title set
        // below apply to it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Miscellaneous");

// load lock-screen orientation
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only the four names ActivityMain writes are matched; the NONE default or any other value
        // leaves the orientation unchanged.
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled like Back and finishes this screen; other items go to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
