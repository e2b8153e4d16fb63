/*
 * Hosts QnhOptionsFragment in the fl_options container, full-screen with the screen kept on, and
 * applies the orientation ActivityMain stored under pref_initial_orientation. While the activity
 * is started, a Handler runs ticker every 500 ms; each run increments tickCount and passes it to
 * the fragment's onTick. onStart begins that loop and onStop cancels it.
 */
package com.alravio.efis;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alravio.efis_sense.R;

/**
 * <h1>QNH Options Activity</h1>
 * Class is responsible to manage the holder (Activity) for
 * the QnhOptionsFragment.
 */
public class ActivityQNHOptions extends AppCompatActivity {

    /**
     * Never reset, so after a stop and restart the fragment sees the count continue from where it
     * was.
     */
    private int tickCount = 0;
    private Handler handler;
    /**
     * Re-posts itself after each run, making a loop that only removeCallbacks in onStop ends. The
     * first run comes 10 ms after onStart, so by about 1010 ms tickCount is 3. The cast requires a
     * QnhOptionsFragment in fl_options whenever a tick fires.
     */
    private Runnable ticker = new Runnable() {
        public void run() {
            tickCount++;
            ((QnhOptionsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_options)).
                    onTick(tickCount);
            handler.postDelayed(ticker, 500);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_aefis_options);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // load orientation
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

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Added only on a fresh create; after recreation the fragment manager restores the
        // existing fragment, which the ticker then finds.
        if (b == null)
            fragmentTransaction.add(R.id.fl_options, new QnhOptionsFragment());
        fragmentTransaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.options_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("QNH");
        actionBar.setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        // A new Handler is made on each start. Because it is created on the main thread, ticker
        // runs there, where the fragment can be touched.
        handler = new Handler();
        handler.postDelayed(ticker, 10);
        Log.i("ActivityMain", "ActivityMain.onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // handler is null only if onStart never ran; removing ticker stops the loop while the
        // screen is not visible.
        if (handler != null) handler.removeCallbacks(ticker);
        Log.i("ActivityMain", "ActivityMain.onStop");
    }
}
