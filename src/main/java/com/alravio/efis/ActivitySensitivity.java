/*
 * Hosts ResponsivenessFragment in the fl_sensitivity container and, while the activity is started,
 * calls its onTick every 500 ms with a running tick count. A Handler created in onStart posts the
 * self-repeating refreshTask, and onStop removes it, so ticks only happen between those two calls.
 * On creation it goes fullscreen, applies the saved orientation preference and sets a toolbar
 * whose Up arrow acts like Back.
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

public class ActivitySensitivity extends android.support.v7.app.AppCompatActivity
{
    private Handler handler;
    /**
     * Counts ticks since the activity was created; onStart does not reset it, so after a stop and
     * restart the count continues where it stopped.
     */
    private int refreshCount = 0;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // refresh ResponsivenessFragment
            refreshCount++;
            // Looked up on each tick instead of keeping the instance made in onCreate, so a
            // fragment restored by the fragment manager after recreation is the one updated.
            ResponsivenessFragment fragment = (ResponsivenessFragment) getSupportFragmentManager().findFragmentById(R.id.fl_sensitivity);
            fragment.onTick(refreshCount);

            // Reschedules itself, giving one tick every 500 ms until onStop removes the pending
            // post.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensitivity);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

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
        ResponsivenessFragment fragment;
        fragment = new ResponsivenessFragment();
        // Only a first create adds the fragment; after recreation the fragment manager restores
        // the earlier one and this new instance is not used.
        if (savedInstanceState == null)
            fragTrans.add(R.id.fl_sensitivity, fragment);
        fragTrans.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.sensitivity_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Sensitivity");


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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

        // Created on the main thread, so refreshTask runs there; the first tick comes 10 ms after
        // onStart.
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

        // Skips removal if onStart never created a handler.
        if (handler != null)
            handler.removeCallbacks(refreshTask);

        Log.i("ActivityMain", "ActivityMain.onStop");
    }
}
