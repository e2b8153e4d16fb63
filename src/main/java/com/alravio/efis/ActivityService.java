/*
 * A service screen built in code rather than from XML: a status line, a command field and an OK
 * button stacked in a RelativeLayout. When OK is pressed the command is lower-cased and tested
 * against fixed prefixes in order, and the first match calls into App, SensorMaster, EfisOptions
 * or WaypointManager, or sends the command through UdpFrameSender and
 * UsbPacketThread.CommandBuffer. The activity finishes after OK whether or not a command matched.
 * onCreate also reads a SensorMaster from the launching intent's "SensorMaster" extra.
 */
package com.alravio.efis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public class ActivityService extends android.support.v7.app.AppCompatActivity implements android.view.View.OnClickListener
{
    public RelativeLayout rootLayout;
    public SensorMaster sensorMaster;

    public TextView statusText;
    public Button okButton;
    public EditText commandInput;

    /**
     * Holds the next id to hand out; starts at 1.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(1);

    /**
     * Returns the current counter value and advances it by one; the counter only ever holds values
     * from 1 to 0x00FFFFFF (16777215), so the first call returns 1 and the call that returns
     * 16777215 sets the counter back to 1.
     */
    public static int generateViewId()
    {
        for (; ;) // This pattern is for lock-free thread safety
        {
            final int result = idGenerator.get();

            // Clamp to the 24-bit range.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.

            // Fails when another thread changed the counter after the get, and the loop then
            // retries with the fresh value, so no id is handed out twice in one cycle.
            if (idGenerator.compareAndSet(result, newValue))
                return result;
        }
    }

    public void buildLayout()
    {
        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Padding is given in pixels, not density-independent units.
        rootLayout.setPadding(10, 10, 10, 10);

        // Status Text
        //----------------------------------------------------------------------------

        LayoutParams slp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        slp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        statusText = new TextView(this);

        // Ids are needed because the field and button are placed BELOW views by id; API 17 and
        // later use the platform generator, older versions the local one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            statusText.setId(View.generateViewId());
        else
            statusText.setId(generateViewId());

        statusText.setLayoutParams(slp);
        statusText.setText("Please enter service command");
        rootLayout.addView(statusText, slp);

        // Config Prompt TextBox
        //-------------------------------------------------------------------------

        LayoutParams eflp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        commandInput = new EditText(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            commandInput.setId(View.generateViewId());
        else
            commandInput.setId(generateViewId());

        commandInput.setLayoutParams(eflp);

        // Keeps the keyboard from opening a fullscreen extract editor, for example in landscape.
        commandInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Aligning to both parent edges stretches the field across the full width despite
        // WRAP_CONTENT.
        eflp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        eflp.addRule(RelativeLayout.BELOW, statusText.getId());
        eflp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        rootLayout.addView(commandInput, eflp);

        // OK Button
        //-------------------------------------------------------------------------

        okButton = new Button(this);
        okButton.setText("OK");

        LayoutParams lpOkButton = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The button sits under the field, centred; it needs no id since no other view is placed
        // relative to it.
        lpOkButton.addRule(RelativeLayout.BELOW, commandInput.getId());
        lpOkButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        okButton.setLayoutParams(lpOkButton);
        okButton.setOnClickListener(this);
        rootLayout.addView(okButton, lpOkButton);
    }

    public void onClick(View source)
    {
        if (source.equals(okButton))
        {
            String command = commandInput.getText().toString();
            // Lower-casing makes every match case-insensitive, and the text passed on, including a
            // key, is the lower-cased form.
            command = command.toLowerCase();

            // The whole command, "a " prefix included, goes out on both the UDP and the USB path.
            if (command.startsWith( "a ") == true)
            {
                new UdpFrameSender().sendCommand(command);

                new UsbPacketThread.CommandBuffer().sendCommand(command);

                Log.i("Command", "Sending Command '" + command + "' to Aeolus...");
                String text = "Sending Command '" + command + "' to Aeolus...";
                App.toast(text);
            } // Aeolus Command
            else if (command.startsWith("theme 0"))    // Theme 0
            {
                App.toast("Switched to theme 0...");
                // Theme commands only set App.aeolusReadyFlag, to 0 or 1.
                App.aeolusReadyFlag = 0;
            } else if (command.startsWith("theme 1"))     // Theme 1
            {
                App.toast("Switched to theme 1...");
                App.aeolusReadyFlag = 1;
            } else if (command.startsWith("c0 ahrs"))     // Reset AHRS Calibration
            {
                App.toast("Reset AHRS calibration");
                SensorMaster.resetAhrsCalibration();
            } else if (command.startsWith("c0 sensors"))     // Reset Sensor Calibration
            {
                App.toast("Reset sensors calibration");
                SensorMaster.resetSensorCalibration();
            } else if (command.startsWith("key "))		// Store key, check key
            {
                // Drops the "key " prefix: "key AbC123" gives "abc123", which is stored before it
                // is checked, so a wrong key is stored too.
                String key = command.substring(4);
                EfisOptions.setKey(key);
                String text;
                if (App.checkKey(key))
                    text = "Key correct!";
                else
                    text = "Key no Correct. Please type the key carefully!";

                App.toast(text);
            } else if (command.startsWith("firmware upload clean"))
            {
                App.cleanupFirmwareUpload();
            } else if (command.startsWith("firmware upload"))
            {
                App.startFirmwareUpload();
            } else if (command.equals("wp1"))
            {
                App.toast("Test waypoints initialized!");
                WaypointManager.waypoints.clear();
            }

            // Reached for every OK press, including unmatched commands, which close the screen
            // with no message.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view tree must exist before setContentView can take rootLayout.
        buildLayout();
        setContentView(rootLayout);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String initial_orientation = prefs.getString("pref_initial_orientation", "NONE");
        if (initial_orientation.equals("SCREEN_ORIENTATION_PORTRAIT")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (initial_orientation.equals("SCREEN_ORIENTATION_LANDSCAPE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (initial_orientation.equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (initial_orientation.equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        Intent parentIntent = getIntent();
        // getSerializableExtra returns null when the extra is absent, leaving sensorMaster null.
        sensorMaster = (SensorMaster) parentIntent
                .getSerializableExtra("SensorMaster");
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up item acts like Back; others go to the default handling.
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
