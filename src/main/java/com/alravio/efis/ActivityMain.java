/*
 * Serves as the app's launch screen. onCreate loads options, initializes the Kalman filter,
 * waypoints, audio and sensor inputs, passes the asset manager to the airport screens, shows
 * MainFragment and starts every sensor source; onDestroy stops those sources and saves the
 * waypoints. Each create, start and resume runs appInitialize, which keeps the screen on, locks
 * the current orientation and stores its name under pref_initial_orientation, the key the other
 * screens read. onActivityResult turns a command string from request code 2 into device, theme,
 * calibration, key, firmware or waypoint actions, and request code 11 ties the location permission
 * to starting GPS.
 */
package com.alravio.efis;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.alravio.coremath.J2Kalman;
import com.alravio.efis_sense.R;

import java.util.Locale;

public class ActivityMain extends AppCompatActivity {
    /**
     * Holds the transaction begun and already committed in onCreate, so any later fragment change
     * needs a fresh beginTransaction.
     */
    public FragmentTransaction fragmentTransaction;

    /**
     * Pins the activity to the fixed orientation it is showing now, using the normalized rotation
     * to tell normal from reversed. After normalization portrait comes back as 0 or 2 and
     * landscape as 1 or 3. So portrait with 0 locks PORTRAIT and with 2 locks REVERSE_PORTRAIT,
     * while landscape with 1 locks LANDSCAPE and with 3 locks REVERSE_LANDSCAPE. The constant's
     * name is saved so other activities can request the same orientation.
     */
    private void lockOrientation(Activity activity) {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = getCurrentRotation();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor spe = sp.edit();
        String orientationName = null;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationName = "SCREEN_ORIENTATION_PORTRAIT";
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                orientationName = "SCREEN_ORIENTATION_LANDSCAPE";
            }
        } else if (rotation == Surface.ROTATION_180 ||
                rotation == Surface.ROTATION_270) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                orientationName = "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // landscape upside-down
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                orientationName = "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
            }
        }
        // Nothing was locked: leave the stored orientation untouched
        if (orientationName == null) {
            return;
        }
        spe.putString("pref_initial_orientation", orientationName);
        spe.apply();
    }


    /**
     * Returns the display rotation, 0 to 3 for ROTATION_0 to ROTATION_270, nudged so that its
     * parity agrees with the UI orientation: portrait (1) always ends even and landscape (2)
     * always ends odd.
     */
    private int getCurrentRotation() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenRotation = windowManager.getDefaultDisplay().getRotation();
        int uiOrientation = getResources().getConfiguration().orientation;

        // Shift the rotation by a quarter turn when its parity matches the UI orientation's
        if ((screenRotation + uiOrientation) % 2 == 0) {
            // Examples: ROTATION_0 showing landscape gives 0 + 2 = 2, even, so it becomes 1.
            // ROTATION_270 in portrait gives 3 + 1 = 4, which wraps to 0. ROTATION_90 in landscape
            // gives 3, odd, so it stays 1.
            screenRotation = (screenRotation + 1) % 4;
        }
        return screenRotation;
    }

    /**
     * Runs from onCreate, onStart and onResume, so a first launch runs it three times and each
     * step here must bear repeating. The key is read after EfisOptions.load so it reflects stored
     * options. The boolean from checkKey is not kept here, unlike the key command path below,
     * which toasts it.
     */
    public void appInitialize() {
        Log.i("ActivityMain", "ActivityMain.appInitialize");

        App.init(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Context context = getApplicationContext();

        // Each call re-stores whichever orientation is showing at that moment.
        lockOrientation(this);

        EfisOptions.load(context);

        App.checkKey(EfisOptions.key);
    }

    /**
     * Landscape always normalizes to an odd value, so this follows the UI orientation rather than
     * the raw display rotation. For example, a landscape screen at ROTATION_0 normalizes to 1 and
     * counts as landscape.
     */
    public boolean isLandscape() {
        int rotation = getCurrentRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * A null Intent returns before any dispatch or the closing log. Request code 1 is only logged.
     * Request code 2 reads the command extra and runs only the first branch whose prefix matches;
     * a command that matches none does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ActivityMain", "ActivityMain.onActivityResult in");
        if (data == null) {
            return;
        }
        String command;
        switch (requestCode) {
            case 1:
                Log.i("ActivityMain", "ActivityMain.onActivityResult requestCode == RC_ACTIVITY_EULA");
                break;
            case 2:
                Log.i("ActivityMain", "ActivityMain.onActivityResult requestCode == RC_ACTIVITY_SERVICE");
                command = data.getStringExtra("command");
                // Commands beginning with "a " are sent unchanged over both the UDP sender and the
                // USB command buffer.
                if (command.startsWith("a ")) {
                    new UdpFrameSender().sendCommand(command);
                    new UsbPacketThread.CommandBuffer().sendCommand(command);
                    Log.i("Command", "Sending Command '" + command + "' to Aeolus...");
                    App.toast("Sending Command '" + command + "' to Aeolus...");
                } else if (command.startsWith("theme 0")) {
                    App.toast("Switched to theme 0...");
                    // Each theme command stores its number, 0 or 1, in App.aeolusReadyFlag.
                    App.aeolusReadyFlag = 0;
                } else if (command.startsWith("theme 1")) {
                    App.toast("Switched to theme 1...");
                    App.aeolusReadyFlag = 1;
                } else if (command.startsWith("c0 ahrs")) {
                    App.toast("Reset AHRS calibration");
                    SensorMaster.resetAhrsCalibration();
                } else if (command.startsWith("c0 sensors")) {
                    App.toast("Reset sensors calibration");
                    SensorMaster.resetSensorCalibration();
                } else if (command.startsWith("key ")) {
                    // substring(4) drops the "key " prefix. The key is saved to options before it
                    // is checked, whatever the result of the check.
                    EfisOptions.setKey(command.substring(4));
                    String toast;
                    if (App.checkKey(command.substring(4))) {
                        toast = "Key correct!";
                    } else {
                        toast = "Key no Correct. Please type the key carefully!";
                    }
                    App.toast(toast);
                } else if (command.startsWith("firmware upload clean")) {
                    App.cleanupFirmwareUpload();
                } else if (command.startsWith("firmware upload")) {
                    App.startFirmwareUpload();
                }
                else if(command.equals("wp1")){
                    App.toast("Test waypoints initialized!");
                    WaypointManager.waypoints.clear();
                }
                break;
        }
        Log.i("ActivityMain", "ActivityMain.onActivityResult out");
    }

    /**
     * Options and subsystems are set up before appInitialize and before MainFragment is added. The
     * asset manager goes into static fields, and ActivityNearMe reads its copy to open
     * airports.csv.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("ActivityMain", "ActivityMain.oncreate");

        // A fixed en-US default makes locale-dependent formatting, such as the %.2f distances in
        // ActivityNearMe, use a dot as the decimal separator.
        Locale.setDefault(new Locale("en", "US"));

        final Context context = getApplicationContext();

        EfisOptions.load(context);

        J2Kalman.initialize();
        WaypointManager.initialize(context);

        // Audio System
        AlertSound.init(context);

        // Initialize all inputs
        SensorMaster.init(context, this);

        // Shared Preferences - Used to store orientation option
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Asset Manager (airports.csv)
        AssetManager assetManager = getAssets();
        ActivityNearMe.setAssetManager(assetManager);
        ActivitySearchAirport.setAssetManager(assetManager);

        // Application Initialize (lock orientation)
        appInitialize();

        // Content View - Transition from Main Activity (ActivityMain) -> Fragment (MainFragment)
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Fragment Manager - Set content main fragment
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // On recreation the fragment manager restores MainFragment itself, so it is added only on
        // a fresh start to avoid a second copy. The commit runs either way.
        if (savedInstanceState == null)
            fragmentTransaction.add(R.id.fl_main, new MainFragment());
        fragmentTransaction.commit();

        // GPS Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // GPS starts at once if fine location is already granted; otherwise it waits for
            // onRequestPermissionsResult with request code 11.
            SensorMaster.startGps();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
        }

        // These sources start whether or not the location permission was granted.
        SensorMaster.startGyro();
        SensorMaster.startAccel();
        SensorMaster.startMagnet();
        SensorMaster.startPressure();
        SensorMaster.startAeolus();
        SensorMaster.startTicker();

    }


    @Override
    protected void onDestroy() {
        // Stops each source that onCreate started, then saves the waypoints before the in-memory
        // list is cleared.
        super.onDestroy();
        Log.i("ActivityMain", "ActivityMain.onDestroy");

        SensorMaster.stopTicker();
        SensorMaster.stopGyro();
        SensorMaster.stopAccel();
        SensorMaster.stopMagnet();
        SensorMaster.stopPressure();
        SensorMaster.stopGps();
        SensorMaster.stopAeolus();
        WaypointManager.saveWaypoints();
        WaypointManager.waypoints.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ActivityMain", "ActivityMain.onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.i("ActivityMain", "ActivityMain.onRequestPermissionsResult");

        switch (requestCode) {
            // Code 11 matches the request made in onCreate. On denial GPS is not started, and a
            // toast is the only report.
            case 11: {
                Log.i("ActivityMain", "ActivityMain.onRequestPermissionsResult fine location");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    SensorMaster.startGps();
                } else {
                    App.toast("Internal GPS unavailable");
                    // permission denied
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ActivityMain", "ActivityMain.onResume");
        // Re-running appInitialize on return reloads options and re-locks the orientation that is
        // showing.
        appInitialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        appInitialize();
        Log.i("ActivityMain", "ActivityMain.onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("ActivityMain", "ActivityMain.onStop");
    }
}
