/*
 * Lets the user enter a named waypoint in one of three coordinate formats and append it to the
 * flight plan held by WaypointManager. Radio buttons switch between decimal degrees, degrees plus
 * decimal minutes, and degrees-minutes-seconds by showing or hiding the minutes and seconds
 * fields. The add button runs an empty check and then a numeric check, each failing into an error
 * dialog. After that, a Yes/No dialog confirms the entry. Yes rejects a duplicate name, or else
 * converts the entry to decimal degrees, adds it, saves the list and clears the form.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alravio.efis_sense.R;

/**
 * Serves as its own click listener for the add button and the three format radio buttons, and
 * onClick tells them apart by identity.
 */
public class ActivityCustomWaypoint extends AppCompatActivity implements View.OnClickListener {
    /**
     * These widget references are looked up in onCreate and are null before it runs. The Ddm
     * fields hold minutes and the Dms fields hold seconds, while latEdit and lonEdit hold the
     * degrees in every format.
     */
    public RadioButton decimalRadio , ddmRadio , dmsRadio;
    public TextView degreesLatLabel , degreesLonLabel , ddmLatLabel , ddmLonLabel , dmsLatLabel , dmsLonLabel;
    public Button addWaypointButton;
    public EditText waypointNameEdit;
    public EditText latEdit , lonEdit;
    public EditText latDdmEdit , lonDdmEdit;
    public EditText latDmsEdit , lonDmsEdit;

    /**
     * Accepts whatever Double.parseDouble accepts, such as "12.5", "-3", "1e3" or " 7 " with
     * surrounding spaces, and rejects "12,5". Any exception, including one caused by a null
     * argument, yields false.
     */
    public boolean isNumeric( String str ) {
        try {
            double d = Double.parseDouble( str );
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick( View view ) {
        // Only the four views registered in onCreate reach this method, so comparing references is
        // enough to pick the action.
        if (view == addWaypointButton) {
            // The required fields depend on the selected format: the name and degrees always, the
            // minutes as well for DDM, and the minutes and seconds for DMS. Fields of formats that
            // are not selected are ignored even if they hold text.
            if (waypointNameEdit.getText().toString().isEmpty() || latEdit.getText().toString().isEmpty()
                    || lonEdit.getText().toString().isEmpty() ||
                    (ddmRadio.isChecked() && (latDdmEdit.getText().toString().isEmpty() || lonDdmEdit.getText().toString().isEmpty()))
                    ||
                    (dmsRadio.isChecked() && (latDdmEdit.getText().toString().isEmpty() || lonDdmEdit.getText().toString().isEmpty()
                            || latDmsEdit.getText().toString().isEmpty() || lonDmsEdit.getText().toString().isEmpty()))) {
                // The error dialogs cannot be cancelled, so they need the OK button to close.
                // String.format with no arguments returns the text unchanged.
                new AlertDialog.Builder( this )
                        .setTitle( "Add Custom Waypoint" )
                        .setMessage(String.format( "One or more input fields have empty values! Please try again by filling correctly all the fields." ) )
                        .setCancelable( false )
                        .setIcon( R.drawable.icon_waypoints )
                        .setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog , int which ) {
                                dialog.cancel();
                            }
                        } )
                        .create()
                        .show();
            } else{
                // Checks the same per-format set of fields, this time for parsability. Reaching
                // this branch means none of those fields is empty.
                if(!isNumeric( latEdit.getText().toString() ) || !isNumeric( lonEdit.getText().toString() )  ||
                    ( ddmRadio.isChecked() && ( !isNumeric( latDdmEdit.getText().toString() ) || !isNumeric( lonDdmEdit.getText().toString() ))) ||
                    ( dmsRadio.isChecked() && ( !isNumeric( latDdmEdit.getText().toString() ) || !isNumeric( lonDdmEdit.getText().toString() )
                            || !isNumeric( latDmsEdit.getText().toString() ) || !isNumeric( lonDmsEdit.getText().toString() )))){
                    new AlertDialog.Builder( this )
                            .setTitle( "Add Custom Waypoint" )
                            .setMessage(String.format( "Latitude or longitude coordinates are not in a proper input format. Please check again the values and try to give a correct input." ) )
                            .setCancelable( false )
                            .setIcon( R.drawable.icon_waypoints )
                            .setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog , int which ) {
                                    dialog.cancel();
                                }
                            } )
                            .create()
                            .show();
                }else {
                    // Nothing is stored until the user answers Yes; No only dismisses the dialog.
                    new AlertDialog.Builder( this )
                            .setTitle( "Add to Flight Plan" )
                            .setMessage( String.format( "Do you want to add this airport to your current Flight Plan?" ) )
                            .setCancelable( false )
                            .setIcon( R.drawable.flight_plan )
                            .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Save waypoint to the flight plan
                                    String wptName = waypointNameEdit.getText().toString().replace(' ', '^');
                                    // Duplicate names are rejected inside the Yes handler, after
                                    // confirmation. The early return skips adding, saving and
                                    // clearing, so the form keeps its values for correction.
                                    if ( WaypointManager.contains_waypoint( wptName )  ) {
                                        // Inside the anonymous listener, this would refer to the
                                        // listener, so the activity is named explicitly as the
                                        // dialog's context.
                                        new AlertDialog.Builder( ActivityCustomWaypoint.this )
                                                .setTitle( "Add to Flight Plan" )
                                                .setMessage( "\"" + wptName.replace('^', ' ') + "\" already exists in your current Flight Plan! Please try again to add a different airport." )
                                                .setIcon( R.drawable.error_icon )
                                                .setCancelable( false )
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                } )
                                                .create()
                                                .show();
                                        return;
                                    }

                                    // Each format is converted to signed decimal degrees before
                                    // the Waypoint is constructed.
                                    if ( decimalRadio.isChecked() ) {
                                        Waypoint wpt = new Waypoint( wptName,
                                                Double.parseDouble( latEdit.getText().toString() ) ,
                                                Double.parseDouble( lonEdit.getText().toString() ) );
                                        WaypointManager.waypoints.add( wpt );
                                    }else if (ddmRadio.isChecked()) {
                                        double ddmLat = Double.parseDouble( latEdit.getText().toString() );
                                        double ddmLatMins = Double.parseDouble( latDdmEdit.getText().toString() );
                                        // The minutes take the sign of the degrees, so a negative
                                        // entry moves further from zero: -33 and 30 give -33 +
                                        // -0.5 = -33.5. Typing "-0" parses to negative zero, whose
                                        // sign copySign keeps, so -0 and 30 give -0.5.
                                        ddmLat += Math.copySign( ddmLatMins / 60.0, ddmLat );
                                        double ddmLon = Double.parseDouble( lonEdit.getText().toString() );
                                        double ddmLonMins = Double.parseDouble( lonDdmEdit.getText().toString() );
                                        ddmLon += Math.copySign( ddmLonMins / 60.0, ddmLon );
                                        Waypoint wpt = new Waypoint( wptName, ddmLat, ddmLon );
                                        WaypointManager.waypoints.add( wpt );
                                    }else if( dmsRadio.isChecked() ){
                                        double dmsLat = Double.parseDouble( latEdit.getText().toString() );
                                        double dmsLatMins = Double.parseDouble( latDdmEdit.getText().toString() );
                                        double dmsLatSec = Double.parseDouble( latDmsEdit.getText().toString() );
                                        // The minutes and seconds are summed first and then signed
                                        // like the degrees: 45, 30, 36 gives 45 + (0.5 + 0.01) =
                                        // 45.51, and -45, 30, 36 gives -45.51.
                                        dmsLat = dmsLat + Math.copySign( dmsLatMins / 60.0 + dmsLatSec / 3600.0, dmsLat );
                                        double dmsLon = Double.parseDouble( lonEdit.getText().toString() );
                                        double dmsLonMins = Double.parseDouble( lonDdmEdit.getText().toString() );
                                        double dmsLonSec = Double.parseDouble( lonDmsEdit.getText().toString() );
                                        dmsLon = dmsLon + Math.copySign( dmsLonMins / 60.0 + dmsLonSec / 3600.0, dmsLon );
                                        Waypoint wpt = new Waypoint( wptName , dmsLat , dmsLon );
                                        WaypointManager.waypoints.add( wpt );
                                    }
                                    // The list is saved right after it changes; the duplicate
                                    // check above returns before reaching this point.
                                    WaypointManager.saveWaypoints();
                                    // The name is read from the field again, so any '^' the user
                                    // typed also shows as a space here.
                                    App.toast( "\"" + new String( waypointNameEdit.getText().toString() ).replace( '^' , ' ' ) + "\" was added in current Flight Plan successfully!" );
                                    // All seven inputs are cleared, hidden ones included, so a
                                    // later format switch does not reveal old minutes or seconds.
                                    waypointNameEdit.setText( "" );
                                    latEdit.setText( "" );
                                    lonEdit.setText( "" );
                                    latDdmEdit.setText( "" );
                                    lonDdmEdit.setText( "" );
                                    latDmsEdit.setText( "" );
                                    lonDmsEdit.setText( "" );
                                }
                            } )
                            .setNegativeButton("No" , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            } )
                            .create()
                            .show();
                }
            }
        }
        else if (view == decimalRadio) {
            // Decimal mode hides every minutes and seconds input and label. None of these handlers
            // ever hides the degree fields or their labels.
            if ( ((RadioButton) view).isChecked()) {
                latDdmEdit.setVisibility( View.GONE );
                lonDdmEdit.setVisibility( View.GONE );
                latDmsEdit.setVisibility( View.GONE );
                lonDmsEdit.setVisibility( View.GONE );
                ddmLatLabel.setVisibility( View.GONE );
                ddmLonLabel.setVisibility( View.GONE );
                dmsLatLabel.setVisibility( View.GONE );
                dmsLonLabel.setVisibility( View.GONE );
            }
        }else if (view == ddmRadio) {
            // DDM shows the minutes views and hides the seconds views.
            if ( ((RadioButton) view).isChecked()) {
                latDdmEdit.setVisibility( View.VISIBLE );
                lonDdmEdit.setVisibility( View.VISIBLE );
                latDmsEdit.setVisibility( View.GONE );
                lonDmsEdit.setVisibility( View.GONE );
                ddmLatLabel.setVisibility( View.VISIBLE );
                ddmLonLabel.setVisibility( View.VISIBLE );
                dmsLatLabel.setVisibility( View.GONE );
                dmsLonLabel.setVisibility( View.GONE );
            }
        }else if (view == dmsRadio){
            // DMS needs the minutes fields as well as the seconds, so all eight views are shown.
            if( ((RadioButton)view).isChecked() ){
                latDmsEdit.setVisibility( View.VISIBLE );
                lonDmsEdit.setVisibility( View.VISIBLE );
                latDdmEdit.setVisibility( View.VISIBLE );
                lonDdmEdit.setVisibility( View.VISIBLE );
                ddmLatLabel.setVisibility( View.VISIBLE );
                ddmLonLabel.setVisibility( View.VISIBLE );
                dmsLatLabel.setVisibility( View.VISIBLE );
                dmsLonLabel.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_custom_waypoint);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep the screen always ON (Bright)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        {  // Change Orientation
            // Uses the same mapping as the other screens: four exact strings select an
            // orientation, and NONE or anything else leaves it unset.
            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

            if ( prefs1.getString( "pref_initial_orientation" , "NONE" )
                    .equals( "SCREEN_ORIENTATION_PORTRAIT" ) ) {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }else if ( prefs1.getString( "pref_initial_orientation" , "NONE" )
                    .equals( "SCREEN_ORIENTATION_LANDSCAPE" ) ) {
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            }else if ( prefs1.getString( "pref_initial_orientation" , "NONE" )
                    .equals( "SCREEN_ORIENTATION_REVERSE_PORTRAIT" ) ){
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
            }else if ( prefs1.getString( "pref_initial_orientation" , "NONE" )
                    .equals( "SCREEN_ORIENTATION_REVERSE_LANDSCAPE" ) ){
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
            }
        }  // End of Change Orientation

        Toolbar toolbar = (Toolbar) findViewById( R.id.add_custom_waypoint_toolbar );
        setSupportActionBar( toolbar );
        // get a reference to the app bar object
        ActionBar actionBar = getSupportActionBar();
        // Display the Up button on the appBar
        actionBar.setDisplayHomeAsUpEnabled( true );

        /* Proper positioning of the screen elements based on the width of the screen */
        final int CUSTOM_LAYOUT_RATIO = 16;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );
        // Sizing uses the shorter screen side so the form fits in either orientation.
        int width = ( size.x < size.y ? size.x : size.y );
        // Compound assignment on an int truncates the result. With a 1080 x 1920 display, width
        // becomes 1026, and textsize below is 1026 / 16 = 64 by integer division.
        width *= 0.95;
        int textsize = width / CUSTOM_LAYOUT_RATIO;
        // The form container is narrowed to that 95% width, and requestLayout applies the new
        // size.
        LinearLayout mlayout = ( LinearLayout )findViewById( R.id.custom_layout );
        mlayout.getLayoutParams().width = width;
        mlayout.requestLayout();

        /* Find views and widgets */
        addWaypointButton = (Button)findViewById( R.id.button_add_waypoint );
        degreesLatLabel = ( TextView )findViewById( R.id.textview_degrees );
        degreesLonLabel = ( TextView )findViewById( R.id.textview_degrees2 );
        ddmLatLabel = ( TextView )findViewById( R.id.textview_ddm );
        ddmLonLabel = ( TextView )findViewById( R.id.textview_ddm2 );
        dmsLatLabel = ( TextView )findViewById( R.id.textview_dms );
        dmsLonLabel = ( TextView )findViewById( R.id.textview_dms2 );
        // textsize is already an int, so (int)(textsize + 0.5) equals textsize. Sizes are given in
        // raw pixels, so the labels and inputs scale with screen width rather than density.
        degreesLatLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        degreesLonLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        ddmLatLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        ddmLonLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        dmsLatLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        dmsLonLabel.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        decimalRadio = (RadioButton) findViewById( R.id.coords_decimal );
        // Radio clicks go to onClick, which toggles field visibility for the chosen format.
        decimalRadio.setOnClickListener( this );
        ddmRadio = (RadioButton) findViewById( R.id.coords_ddm );
        ddmRadio.setOnClickListener( this );
        dmsRadio = (RadioButton) findViewById( R.id.coords_dms );
        dmsRadio.setOnClickListener( this );
        // The name field gets no input type change here, so it takes free text, including spaces
        // that are later swapped for '^'.
        waypointNameEdit = ( EditText )findViewById( R.id.edit_waypoint_name );
        waypointNameEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        latEdit = ( EditText )findViewById( R.id.edit_lat );
        // Requests a numeric keyboard with a decimal point for the degree fields only, without
        // changing the key listener. onClick still validates every value with isNumeric.
        latEdit.setRawInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        latEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        lonEdit = ( EditText )findViewById( R.id.edit_lon );
        lonEdit.setRawInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        lonEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        latDdmEdit = ( EditText )findViewById( R.id.edit_lat_ddm );
        latDdmEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        lonDdmEdit = ( EditText )findViewById( R.id.edit_lon_ddm );
        lonDdmEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        latDmsEdit = ( EditText )findViewById( R.id.edit_lat_dms );
        latDmsEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
        lonDmsEdit = ( EditText )findViewById( R.id.edit_lon_dms );
        lonDmsEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX , (int)(textsize+0.5) );
    }

    // When user clicks on items of the menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back and leaves the form without adding anything.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
