/*
 * Builds the main menu screen as a grid of twelve image buttons and routes each tap. onCreateView
 * picks a portrait or landscape layout from the display's pixel size, looks up every button, sizes
 * each one as a square and registers this fragment as their shared click listener. onClick
 * compares the tapped view with the stored fields: most buttons start another activity, while the
 * level, compass-calibration and back buttons end the host activity instead, the compass one only
 * after a confirming dialog.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;

import com.alravio.efis_sense.R;

public class FragmentMainMenu extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView and compared by reference in onClick, so each id must exist in both the
     * portrait and the landscape layout.
     */
    ImageButton levelAhrsButton;
    ImageButton airspeedPrefsButton;
    ImageButton adsbButton;
    ImageButton sensitivityButton;
    ImageButton qnhButton;
    ImageButton unitsPrefsButton;
    ImageButton flightPlanButton;
    ImageButton compassCalibButton;
    ImageButton sensorsStatusButton;
    ImageButton recordDataButton;
    ImageButton miscButton;
    ImageButton backButton;

    public FragmentMainMenu() {
        // Required empty public constructor
    }

    /**
     * Makes the button a square whose side is sizePct percent of the display width in portrait or
     * of its height in landscape; with sizePct 25 and a width of 1080 pixels the side is 270
     * pixels. The cast requires each button's parent to be a TableRow in both layouts, and the
     * margins are raw pixel values that do not scale with density.
     */
    private void sizeButton(ImageButton button, float sizePct) {
        int width = 0, height = 0;
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            TableRow.LayoutParams rlp = (TableRow.LayoutParams) button.getLayoutParams();
            rlp.height = rlp.width = (int) (sizePct / 100 * width);
            rlp.setMargins(20, 20, 20, 20);
            button.setLayoutParams(rlp);
        } else {
            TableRow.LayoutParams rlp = (TableRow.LayoutParams) button.getLayoutParams();
            rlp.height = rlp.width = (int) (sizePct / 100 * height);
            rlp.setMargins(30, 15, 30, 15);
            button.setLayoutParams(rlp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resource = R.layout.fragment_main_menu;
        View v;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The layout is chosen by comparing pixel dimensions, while sizeButton tests the
        // configuration orientation; a square display gets the landscape layout here.
        if (metrics.widthPixels < metrics.heightPixels) {
            resource = R.layout.fragment_main_menu;
            v = inflater.inflate(resource, container, false);
        } else {
            resource = R.layout.fragment_main_menu_landscape;
            v = inflater.inflate(resource, container, false);
        }

        levelAhrsButton = (ImageButton) v.findViewById(R.id.level_ahrs);
        compassCalibButton = (ImageButton) v.findViewById(R.id.compass_calib);
        adsbButton = (ImageButton) v.findViewById(R.id.adsb);
        qnhButton = (ImageButton) v.findViewById(R.id.qnh);
        unitsPrefsButton = (ImageButton) v.findViewById(R.id.units_prefs);
        airspeedPrefsButton = (ImageButton) v.findViewById(R.id.airspeed_prefs);
        flightPlanButton = (ImageButton) v.findViewById(R.id.flight_plan);
        sensitivityButton = (ImageButton) v.findViewById(R.id.sensitivity);
        sensorsStatusButton = (ImageButton) v.findViewById(R.id.sensors_status);
        recordDataButton = (ImageButton) v.findViewById(R.id.record_data);
        miscButton = (ImageButton) v.findViewById(R.id.misc);
        backButton = (ImageButton) v.findViewById(R.id.backButton);

        // Sizing must follow the lookups above, because it reads and replaces the layout params
        // that inflation gave each button.
        sizeButton(levelAhrsButton, 25);
        sizeButton(compassCalibButton, 25);
        sizeButton(adsbButton, 25);
        sizeButton(qnhButton, 25);
        sizeButton(unitsPrefsButton, 25);
        sizeButton(airspeedPrefsButton, 25);
        sizeButton(flightPlanButton, 25);
        sizeButton(sensitivityButton, 25);
        sizeButton(sensorsStatusButton, 25);
        sizeButton(recordDataButton, 25);
        sizeButton(miscButton, 25);
        sizeButton(backButton, 25);

        // Every button uses this fragment as its listener, and onClick tells them apart by
        // reference.
        levelAhrsButton.setOnClickListener(this);
        compassCalibButton.setOnClickListener(this);
        adsbButton.setOnClickListener(this);
        qnhButton.setOnClickListener(this);
        unitsPrefsButton.setOnClickListener(this);
        flightPlanButton.setOnClickListener(this);
        sensitivityButton.setOnClickListener(this);
        sensorsStatusButton.setOnClickListener(this);
        airspeedPrefsButton.setOnClickListener(this);
        recordDataButton.setOnClickListener(this);
        miscButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("FragmentMainMenu", "OnCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Stays null for the buttons that end the activity or show a dialog, so only the branches
        // that launch a screen reach startActivity.
        Intent intent = null;
        if (v == levelAhrsButton) {
            // The flag is static, so it is still set after this host activity is finished.
            EfisOptions.calibrating = true;
            super.getActivity().finish();
        } else if (v == compassCalibButton) {
            Log.i("FragmentMainMenu", "bCalibrateCompass pressed");
            new AlertDialog.Builder(getActivity())
                    .setTitle("Compass calibration")
                    .setMessage("For good calibration results, slowly spin your device around each axis and do some lazy-eight movements!")
                    .setPositiveButton("Start", new DialogInterface.OnClickListener() {
                        // Calibration starts before the host activity finishes; the qualified
                        // super call reaches the fragment's activity from inside the anonymous
                        // listener.
                        public void onClick(DialogInterface dialog, int id) {
                            SensorMaster.startCompassCalibration();
                            FragmentMainMenu.super.getActivity().finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel does nothing else; the dialog just closes and the menu stays
                        // open.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .create()
                    .show();
        } else if (v == adsbButton)
            intent = new Intent(getActivity(), ActivityADSB.class);
        else if (v == qnhButton)
            intent = new Intent(getActivity(), ActivityQNHOptions.class);
        else if (v == unitsPrefsButton)
            intent = new Intent(getActivity(), ActivityUnitsPrefs.class);
        else if (v == flightPlanButton)
            intent = new Intent(getActivity(), ActivityWaypoints.class);
        else if (v == sensitivityButton)
            intent = new Intent(getActivity(), ActivitySensitivity.class);
        else if (v == sensorsStatusButton)
            intent = new Intent(getActivity(), ActivityStatus.class);
        else if (v == airspeedPrefsButton)
            intent = new Intent(getActivity(), ActivityAirspeedPrefs.class);
        else if (v == recordDataButton)
            intent = new Intent(getActivity(), ActivityRecordData.class);
        else if (v == miscButton)
            intent = new Intent(getActivity(), ActivityMisc.class);
        else if (v == backButton) {
            // Ends the host activity without setting any flag or starting another screen.
            super.getActivity().finish();
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
}
