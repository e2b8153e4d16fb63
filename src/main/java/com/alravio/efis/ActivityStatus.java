/*
 * Hosts StatusFragment in the fl_status container and, while the activity is started, passes it a
 * growing refresh count every 500 ms through updateStatus. onStart creates a Handler and posts the
 * self-repeating refreshTask; onStop removes it, so updates run only between those calls. On
 * creation it goes fullscreen, keeps the screen on, applies the saved orientation preference and
 * sets a "Sensor Status" toolbar with an Up arrow that acts like Back.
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

public class ActivityStatus extends android.support.v7.app.AppCompatActivity
{
    private Handler handler;
    /**
     * Number of refreshes since creation; onStart does not reset it, so it carries on across stops
     * and restarts.
     */
    private int refreshCount = 0;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // refresh StatusFragment
            refreshCount++;
            // Found anew on each run, so a fragment restored after recreation, not the instance
            // made in onCreate, receives the count.
            StatusFragment fragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.fl_status);
            fragment.updateStatus(refreshCount);

            // Reposts itself, one refresh every 500 ms, until onStop removes it.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // "NONE", or any unlisted value, requests no orientation and keeps the system default.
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

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragTrans = fragmentManager.beginTransaction();
        StatusFragment fragment;
        fragment = new StatusFragment();
        // A first create adds the fragment; after recreation the restored fragment stays and this
        // new one is unused.
        if (savedInstanceState == null)
            fragTrans.add(R.id.fl_status, fragment);
        fragTrans.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.status_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Sensor Status");
    }

    /**
     * Callback invoked when an option item was pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callback when the activity is starting; begins the periodic refresh.
     */
    protected void onStart()
    {
        super.onStart();

        // Built on the main thread, so updates run on it; the first comes 10 ms after onStart.
        handler = new Handler();
        handler.postDelayed(refreshTask, 10);

        Log.i("ActivityMain", "ActivityMain.onStart");
    }

    /**
     * Callback when the activity is no longer visible; stops the periodic refresh.
     */
    protected void onStop()
    {
        super.onStop();

        // Skips removal when no handler was ever created.
        if (handler != null)
            handler.removeCallbacks(refreshTask);

        Log.i("ActivityMain", "ActivityMain.onStop");
    }
}
