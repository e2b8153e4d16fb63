/*
 * Lets the user choose which values get recorded and at what time step, and keeps those choices in
 * the private preferences file record_data_prefs. onCreate opens the preferences and one editor.
 * setupSwitches then restores the spinner position and each switch state from stored keys and
 * registers this activity as their listener. Later changes arrive in onItemSelected and
 * onCheckedChanged, which write the new value under the same key and apply it at once, so there is
 * no separate save step. The key strings are the only link between reading and writing, so each
 * must be spelled the same in both places.
 */
package com.alravio.efis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.alravio.efis_sense.R;

public class ActivityRecordDataSettings extends AppCompatActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the activity itself as its Context; it is used only to open the preferences file.
     */
    Context context = this;
    SharedPreferences prefs;    // data stored from previous sessions
    /**
     * One editor, created in onCreate, serves every change for the life of the screen, and each
     * apply writes whatever puts are pending.
     */
    SharedPreferences.Editor editor;    // interface to set new user data

    /**
     * The stored value is the selected position, not the item text, so reordering the spinner
     * entries changes what a saved index means.
     */
    Spinner timeStepSpinner;

    Switch staticPressureSwitch,baroAltitudeSwitch,baroVerticalSpeedSwitch,temperatureSwitch;
    Switch gpsLatSwitch,gpsLongSwitch,gpsAltitudeSwitch,gpsVerticalSpeedSwitch,gpsGroundSpeedSwitch,gpsBearingSwitch;
    Switch compassHeadingSwitch,rollSwitch, pitchSwitch, yawSwitch,ballSwitch,turnCoordinatorSwitch;
    Switch tasSwitch, iasSwitch;

    Switch aoaAngleSwitch;

    /**
     * Requires prefs to be set, so it must run after onCreate has opened the file. A switch whose
     * key is absent defaults to true, so on first use every value is on, and the spinner defaults
     * to position 0.
     */
    private void setupSwitches(){
        timeStepSpinner = (Spinner) findViewById(R.id.spinner);
        timeStepSpinner.setSelection(prefs.getInt("timeStepSpinner", 0));
        timeStepSpinner.setOnItemSelectedListener(this);

        staticPressureSwitch = (Switch)findViewById( R.id.static_pressusre );
        // setChecked runs before the listener is attached, so restoring a saved state does not
        // call onCheckedChanged and rewrite it. Each switch below keeps the same order.
        staticPressureSwitch.setChecked(prefs.getBoolean("staticPressureSwitch",true));
        staticPressureSwitch.setOnCheckedChangeListener(this);

        baroAltitudeSwitch = (Switch)findViewById( R.id.baro_altitude );
        baroAltitudeSwitch.setChecked(prefs.getBoolean("baroAltitudeSwitch",true));
        baroAltitudeSwitch.setOnCheckedChangeListener(this);

        baroVerticalSpeedSwitch = (Switch)findViewById( R.id.baro_vertical_speed );
        baroVerticalSpeedSwitch.setChecked(prefs.getBoolean("baroVerticalSpeedSwitch",true));
        baroVerticalSpeedSwitch.setOnCheckedChangeListener(this);

        temperatureSwitch = (Switch)findViewById( R.id.temperature );
        temperatureSwitch.setChecked(prefs.getBoolean("temperatureSwitch",true));
        temperatureSwitch.setOnCheckedChangeListener(this);

        gpsLatSwitch = (Switch)findViewById( R.id.gps_lat );
        // Several keys use capitalised prefixes such as GPS, TAS, IAS and AoA. Preference keys are
        // case-sensitive, so these exact spellings must match the ones in onCheckedChanged.
        gpsLatSwitch.setChecked(prefs.getBoolean("GPSLatSwitch",true));
        gpsLatSwitch.setOnCheckedChangeListener(this);

        gpsLongSwitch = (Switch)findViewById( R.id.gps_long );
        gpsLongSwitch.setChecked(prefs.getBoolean("GPSLongSwitch",true));
        gpsLongSwitch.setOnCheckedChangeListener(this);

        gpsAltitudeSwitch = (Switch)findViewById( R.id.gps_altitude );
        gpsAltitudeSwitch.setChecked(prefs.getBoolean("GPSAltitudeSwitch",true));
        gpsAltitudeSwitch.setOnCheckedChangeListener(this);

        gpsGroundSpeedSwitch = (Switch)findViewById( R.id.gps_ground_speed );
        gpsGroundSpeedSwitch.setChecked(prefs.getBoolean("GPSGroundSpeedSwitch",true));
        gpsGroundSpeedSwitch.setOnCheckedChangeListener(this);

        gpsVerticalSpeedSwitch = (Switch)findViewById( R.id.gps_vertical_speed);
        gpsVerticalSpeedSwitch.setChecked(prefs.getBoolean("GPSVerticalSpeedSwitch",true));
        gpsVerticalSpeedSwitch.setOnCheckedChangeListener(this);

        gpsBearingSwitch = (Switch)findViewById( R.id.gps_bearing );
        gpsBearingSwitch.setChecked(prefs.getBoolean("GPSBearingSwitch",true));
        gpsBearingSwitch.setOnCheckedChangeListener(this);

        compassHeadingSwitch = (Switch)findViewById( R.id.compass_heading );
        compassHeadingSwitch.setChecked(prefs.getBoolean("compassHeadingSwitch",true));
        compassHeadingSwitch.setOnCheckedChangeListener(this);

        rollSwitch = (Switch)findViewById( R.id.roll );
        rollSwitch.setChecked(prefs.getBoolean("rollSwitch",true));
        rollSwitch.setOnCheckedChangeListener(this);

        pitchSwitch = (Switch)findViewById( R.id.pitch );
        pitchSwitch.setChecked(prefs.getBoolean("pitchSwitch",true));
        pitchSwitch.setOnCheckedChangeListener(this);

        yawSwitch = (Switch)findViewById( R.id.yaw );
        yawSwitch.setChecked(prefs.getBoolean("yawSwitch",true));
        yawSwitch.setOnCheckedChangeListener(this);

        ballSwitch = (Switch)findViewById( R.id.ball );
        ballSwitch.setChecked(prefs.getBoolean("ballSwitch",true));
        ballSwitch.setOnCheckedChangeListener(this);

        turnCoordinatorSwitch = (Switch)findViewById( R.id.turn_coordinator );
        turnCoordinatorSwitch.setChecked(prefs.getBoolean("turnCoordinatorSwitch",true));
        turnCoordinatorSwitch.setOnCheckedChangeListener(this);

        tasSwitch = (Switch)findViewById( R.id.tas );
        tasSwitch.setChecked(prefs.getBoolean("TASSwitch",true));
        tasSwitch.setOnCheckedChangeListener(this);

        iasSwitch = (Switch)findViewById( R.id.ias );
        iasSwitch.setChecked(prefs.getBoolean("IASSwitch",true));
        iasSwitch.setOnCheckedChangeListener(this);

        aoaAngleSwitch = (Switch)findViewById( R.id.aoa_angle );
        aoaAngleSwitch.setChecked(prefs.getBoolean("AoAangleSwitch",true));
        aoaAngleSwitch.setOnCheckedChangeListener(this);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_data_settings);

        // hide status bar:
        // first line removes the status bar and second prevents from dimming the screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar)findViewById(R.id.record_data_toolbar);
        // support action bar
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Record Data Settings");
        ab.setDisplayHomeAsUpEnabled(true);

        // get access to preferences
        prefs = context.getSharedPreferences(
                "record_data_prefs", Context.MODE_PRIVATE);
        // prefs and editor are needed by setupSwitches and by both listeners, so they must exist
        // before setupSwitches runs.
        editor = prefs.edit();

        setupSwitches();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the zero-based position. For example, picking the third entry saves 2, and
        // setupSwitches passes that back to setSelection the next time the screen opens.
        editor.putInt("timeStepSpinner",position);
        editor.apply();
    }

    /**
     * Nothing is written here, so the last stored position stays in effect.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The up arrow enabled in onCreate arrives with this id and is handled like the back
            // key.
            case android.R.id.home:
                //handle the back button's click listener here
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch is identified by its view id and saves under the same key that setupSwitches
        // reads for it. An id with no case adds nothing, so the apply below has nothing new to
        // write.
        switch (buttonView.getId()) {
            case R.id.static_pressusre:
                editor.putBoolean("staticPressureSwitch",isChecked);
                break;
            case R.id.baro_altitude:
                editor.putBoolean("baroAltitudeSwitch",isChecked);
                break;
            case R.id.baro_vertical_speed:
                editor.putBoolean("baroVerticalSpeedSwitch",isChecked);
                break;
            case R.id.temperature:
                editor.putBoolean("temperatureSwitch",isChecked);
                break;
            case R.id.gps_lat:
                editor.putBoolean("GPSLatSwitch",isChecked);
                break;
            case R.id.gps_long:
                editor.putBoolean("GPSLongSwitch",isChecked);
                break;
            case R.id.gps_altitude:
                editor.putBoolean("GPSAltitudeSwitch",isChecked);
                break;
            case R.id.gps_vertical_speed:
                editor.putBoolean("GPSVerticalSpeedSwitch",isChecked);
                break;
            case R.id.gps_ground_speed:
                editor.putBoolean("GPSGroundSpeedSwitch",isChecked);
                break;
            case R.id.gps_bearing:
                editor.putBoolean("GPSBearingSwitch",isChecked);
                break;
            case R.id.compass_heading:
                editor.putBoolean("compassHeadingSwitch",isChecked);
                break;
            case R.id.roll:
                editor.putBoolean("rollSwitch",isChecked);
                break;
            case R.id.pitch:
                editor.putBoolean("pitchSwitch",isChecked);
                break;
            case R.id.yaw:
                editor.putBoolean("yawSwitch",isChecked);
                break;
            case R.id.ball:
                editor.putBoolean("ballSwitch",isChecked);
                break;
            case R.id.turn_coordinator:
                editor.putBoolean("turnCoordinatorSwitch",isChecked);
                break;
            case R.id.tas:
                editor.putBoolean("TASSwitch",isChecked);
                break;
            case R.id.ias:
                editor.putBoolean("IASSwitch",isChecked);
                break;
            case R.id.aoa_angle:
                editor.putBoolean("AoAangleSwitch",isChecked);
                break;
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a toggle never waits on storage.
        editor.apply();
    }
}
