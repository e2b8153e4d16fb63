/*
 * Runs the record-data screen in a full-screen window that keeps the display on, with a toolbar
 * showing an up arrow and an options menu. The menu's settings item opens
 * ActivityRecordDataSettings only while FragmentRecordData.isRecording is false. Otherwise a
 * warning dialog is shown and this screen stays open.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.alravio.efis_sense.R;

public class ActivityRecordData extends AppCompatActivity {
    private static Handler handler = new Handler();
    static final StringBuilder logBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_data);

        // hide status bar:
        // first line removes the status bar and second prevents from dimming the screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // called, so the title and up arrow set below apply to this toolbar.
        Toolbar toolbar = (Toolbar)findViewById(R.id.record_data_toolbar);
        // support action bar
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Record Data");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_data_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The up arrow enabled in onCreate reports this id, and it is handled like the back
            // key.
            case android.R.id.home:
                //handle the back button's click listener here
                onBackPressed();
                return true;

            case R.id.action_record_data_settings:

                // The recording flag is read when the item is tapped, so settings cannot be opened
                // through this menu while recording runs.
                if(!FragmentRecordData.isRecording) {
                    Intent intent = new Intent(this, ActivityRecordDataSettings.class);
                    startActivity(intent);
                }
                else{

                    new AlertDialog.Builder(this)
                        .setTitle("Warning!")
                        .setMessage("Settings are unavailable while recording.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            // An empty handler is enough here because the dialog closes itself
                            // when its button is pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();

                }
                return true;

            default:
                // Items not handled above fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
