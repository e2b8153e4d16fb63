package com.alravio.efis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.alravio.efis_sense.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the splash layout for 3 seconds, then starts ActivityMain, or ActivityEula while the EULA is not accepted.
 */
public class ActivitySplashscreen extends android.support.v7.app.AppCompatActivity
{
    Timer timer = null;
    TimerTask timerTask = null;
    boolean eulaAlreadyAccepted;

    /**
     * Runs on the Timer's background thread when scheduled, or directly if called from elsewhere.
     * Cancelling the task keeps a direct call from being followed by a second start.
     */
    public void startMainActivity()
    {
        if (timerTask != null)
            timerTask.cancel();

        startActivity(new Intent(ActivitySplashscreen.this, eulaAlreadyAccepted ? ActivityMain.class : ActivityEula.class));
    }

    /**
     * Called when the activity is starting; shows the splash layout and
     * schedules the start of the main activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.splash);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        eulaAlreadyAccepted = prefs.getBoolean("eulaAlreadyAccepted", false);

        timer = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                startMainActivity();
            }
        };

        // One-shot run after 3000 ms; the timer is not used again.
        timer.schedule(timerTask, 3000);
    }

    /**
     * A splash that goes before its 3 seconds are up (Back, a rotation) starts nothing, and its
     * timer thread ends.
     */
    @Override
    protected void onDestroy()
    {
        timer.cancel();
        super.onDestroy();
    }
}
