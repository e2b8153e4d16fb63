/*
 * Shows a full-screen flight plan screen that hosts a WaypointsViewFragment in the
 * fl_waypoints_view container and sends it a refresh tick twice a second while the activity is
 * visible. onCreate sets the window flags, applies a stored orientation preference, adds the
 * fragment and sets up the toolbar with an up button. onStart starts a runnable that re-posts
 * itself on a Handler, and onStop removes it, so ticks flow only between those two callbacks.
 */
package com.alravio.efis;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alravio.efis_sense.R;

public class ActivityWaypointsView extends android.support.v7.app.AppCompatActivity {

    /**
     * Number of ticks delivered since the activity was created; it is not reset on stop, so after
     * a restart the fragment sees the count carry on, e.g. 7 then 8.
     */
    private int refreshCount = 0;
    /**
     * Each run increments the count, hands it to the fragment found in the container, then
     * re-posts itself 500 ms later, which gives two updates per second until onStop removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCount++;
            WaypointsViewFragment fragment = (WaypointsViewFragment) getSupportFragmentManager().findFragmentById(R.id.fl_waypoints_view);
            fragment.onUpdate(refreshCount);
            refreshHandler.postDelayed(this, 500);
        }
    };
    private Handler refreshHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoints_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//keep the screen on

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is read again for each comparison; a missing key yields "NONE", and that
        // or any other unmatched value leaves the orientation to the system.
        if(sharedPref.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_PORTRAIT"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//disable orientation change
        else if(sharedPref.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_LANDSCAPE"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if(sharedPref.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        else if(sharedPref.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // On re-creation the fragment manager restores the earlier fragment itself, so adding
        // another would put a second copy in the container; commit then runs an empty transaction.
        if (savedInstanceState == null)
            ft.add(R.id.fl_waypoints_view, new WaypointsViewFragment());
        ft.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.waypoints_view_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Flight Plan View");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Handler is created here on the main thread, so the runnable runs on the UI thread
        // and may touch the fragment's views; the first tick comes after 10 ms.
        refreshHandler = new Handler();
        refreshHandler.postDelayed(refreshRunnable, 10);
        Log.i("ActivityMain", "ActivityMain.onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the callbacks ends the loop, because the runnable continues only by re-posting
        // itself.
        if(refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        Log.i("ActivityMain", "ActivityMain.onStop");
    }

}
