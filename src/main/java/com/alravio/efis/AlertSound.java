package com.alravio.efis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.alravio.efis_sense.R;

/**
 * Plays the airspeed alert sounds. All state is static, so one alert sequence runs per process.
 */
public class AlertSound implements MediaPlayer.OnCompletionListener
{
    private static MediaPlayer player;
    private static Context context;

    // used to provide continuity in playback of sounds
    private static int queuedSound = -1;
    /**
     * Only one sound can wait. A newer queued sound replaces one that is still waiting.
     */
    private static boolean chainPending = false;

    private static boolean enabled;

    /**
     * -1 means no sound, and playSound ignores it.
     */
    private static int soundToPlay = -1;
    private static boolean stallArmed;
    private static boolean lowSpeedArmed;
    private static boolean highSpeedArmed;
    private static int highSpeedRepeats;


    /*
     * Updates the speed alerts and plays an audio alert when a threshold is crossed.
     */
    public static void updateAlerts(float adjSpeed)
    {
        // Re-read on every call so a change to the option takes effect at the next update. While
        // sounds are off, the armed flags keep their last values.
        enabled = (EfisOptions.soundsEnabled != 0);
        if(!enabled)
            return;

        float stallSpeed = EfisOptions.vSoSpeed;
        float lowSpeed = EfisOptions.vSSpeed;
        float highSpeed = EfisOptions.vNoSpeed;
        float maxSpeed = EfisOptions.vNeSpeed;

        // reset the number of repeats if we are below the vne threshold
        if (adjSpeed <= maxSpeed - 1)
        {
            // The high speed alert fires at most once per excursion above maxSpeed - 1. The count
            // resets only after speed drops to maxSpeed - 1 or below.
            highSpeedRepeats = 0;
        }

        // Priority is stall, then low speed, then high speed, and at most one alert is chosen per
        // call. Each alert fires once and stays silent until it is rearmed below.
        if (adjSpeed < stallSpeed + 1 && stallArmed)
        {
            soundToPlay = R.raw.stall; //play the stall sound
            stallArmed = false;
        }
        else if (adjSpeed < lowSpeed + 1 && lowSpeedArmed)
        {
            soundToPlay = R.raw.lowspeed; //play the low speed sound
            lowSpeedArmed = false;
        }
        else if (adjSpeed > maxSpeed - 1 && highSpeedArmed && highSpeedRepeats == 0) // check if beyond the vne threshold
        {
            soundToPlay = R.raw.highspeed;
            highSpeedArmed = false;
            highSpeedRepeats++;
        }
        else
        {
            // no alerts currently triggered, but if speed is high enough, arm them all
            if (adjSpeed > stallSpeed + 2 && adjSpeed > lowSpeed + 2)
            {
                // An alert fires below threshold + 1 but rearms only above threshold + 2, so speed
                // hovering at a threshold alerts once. Example: stallSpeed 50 fires below 51 and
                // rearms above 52.
                stallArmed = true;
                lowSpeedArmed = true;
                highSpeedArmed = true;
            }
            // if adjSpeed is high enough rearm stall and high speed
            else if (adjSpeed > stallSpeed + 2 && adjSpeed <= lowSpeed + 2)
            {
                // Between the stall and low-speed bands only stall and high speed rearm. The
                // low-speed alert stays silent until speed clears lowSpeed + 2.
                stallArmed = true;
                highSpeedArmed = true;
            }
            soundToPlay = -1;
        }

        if (player!=null)
            if (player.isPlaying() && soundToPlay != -1)
            {
                // queue the sound until the current one has finished
                chainPending = true;
                // Played by the completion listener once the current sound ends.
                queuedSound = soundToPlay;
                soundToPlay = -1;
            }
            else
                return;
        else if (soundToPlay!=-1)
        {
            // Nothing is playing, so the alert starts at once.
            playSound(soundToPlay, 0);
            soundToPlay = -1;
            chainPending = false;
        }
        else
            chainPending = false;
    }

    public static void init(Context context)
    {
        Log.i("FlightHandler","init");
        // Stored before the beep because MediaPlayer.create needs it.
        AlertSound.context = context;

        soundToPlay = -1;
        queuedSound = -1;
        chainPending = false;
        // The beep below plays only if sounds are enabled.
        enabled = (EfisOptions.soundsEnabled != 0);

        // play a beep to make sure we can hear sounds
        playSound(R.raw.beep, 0);
    }

    /*
     * Plays a sound from the resource file.
     */
    public static boolean playSound(int soundEffectId, long delayMillis)
    {
        if (!enabled)
            return false;

        if(soundEffectId == -1)
            return false;

        // A new player is created for each sound, and the static reference is overwritten with it.
        player = MediaPlayer.create(context, soundEffectId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // detects when a sound is finished playing and chains another sound
                if (chainPending)
                {
                    mediaPlayer.release();
                    player = null;
                    // Taken into a local and cleared before playSound, so the chained sound's own
                    // completion does not replay it.
                    int nextSound = queuedSound;
                    chainPending = false;
                    queuedSound = -1;
                    if (nextSound != -1)
                    {
                        playSound(nextSound, 0);
                    }
                }
                else
                {
                    mediaPlayer.release();
                    player = null;
                }
            }
        });
        player.start();
        return true;
    }

    /**
     * Same handling as the listener attached in playSound.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // detects when a sound is finished playing and chains another sound
        if (chainPending)
        {
            mp.release();
            player = null;
            int nextSound = queuedSound;
            chainPending = false;
            queuedSound = -1;
            if (nextSound != -1)
            {
                playSound(nextSound, 0);
            }
        }
        else
        {
            mp.release();
            player = null;
        }
    }
}
