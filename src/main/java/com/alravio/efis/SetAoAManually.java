/*
 * Screen that takes an angle-of-attack value from a text field and, when OK is pressed, sends it
 * as a command and closes. onCreate() sets up a full-screen, keep-screen-on window with a toolbar
 * whose up arrow acts as back, and registers the activity as the OK button's click listener.
 */
package com.alravio.efis;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.alravio.efis_sense.R;

public class SetAoAManually extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    EditText aoaInput;
    Button okButton;

    @Override
    public void onClick(View view) {
        if (view.equals(okButton)) {
            App.toast("New AoA angle send to FlySense....");
            // The text is lowercased and appended as typed, so empty input yields a command that
            // ends in a space.
            String value = aoaInput.getText().toString().toLowerCase();
            String command = "a c dirty aoa " + value;
            // The same command goes out twice, through UdpFrameSender and through
            // UsbPacketThread.CommandBuffer.
            new UdpFrameSender().sendCommand(command);
            Log.i("aoaValue command",command);
            (new UsbPacketThread.CommandBuffer()).sendCommand(command);
            // The screen closes right after both sends return.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_aoa_manually);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = (Toolbar) findViewById(R.id.manual_aoa_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar installed just above, so setSupportActionBar()
        // must run first.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Set AoA Manually");

        aoaInput = (EditText) findViewById(R.id.aoaValue);
        okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate() arrives as android.R.id.home and is handled like
            // the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
