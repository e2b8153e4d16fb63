/*
 * Builds a menu screen sized to 95% of the shorter screen side, scales each button's text to that
 * width and makes this fragment the click listener for every button it wires. Clicks are routed in
 * onClick by comparing the clicked view with the stored button fields. Some buttons open other
 * activities, while calibration and AoA indicator toggling first confirm in a dialog and then
 * bring ActivityMain back to the front. The static flags in App and EfisOptions decide which
 * buttons are wired and shown, and they are what the actions change.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alravio.efis_sense.R;

/**
 * The button fields let onClick identify the clicked view by reference. bAoaIndicator and
 * bCalibAoa stay null unless the AoA block in onCreateView runs, so their branches cannot match
 * any real view.
 */
public class MiscFragment extends android.support.v4.app.Fragment implements OnClickListener {
	Button bCalibrateSensors;
	Button bService;
	Button bAbout;
	Button bAcks;
	Button bAoaIndicator;
	Button bCalibAoa;
	Button bSetAoAManually;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FragmentMisc", "OnCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        int iMenuWidth;
        {
        	// getSize reports pixels for the current orientation, so the shorter side is the same
        	// in portrait and landscape.
        	Display display = getActivity().getWindowManager().getDefaultDisplay();
        	Point size = new Point();
        	display.getSize(size);

        	// menu width follows the shorter screen side
        	int iWidth = size.x < size.y ? size.x : size.y;

        	// Example: a 1080x1920 screen gives a shorter side of 1080, so the menu width is
        	// (int)(1026.0) = 1026 px.
        	iMenuWidth = (int)(iWidth * 0.95);
        }

          View rootView = inflater.inflate(R.layout.fragment_misc,
                  container, false);

        {
            // The division is on ints before widening to double, so 1026 / 16 gives 64.0. Each
            // button then rounds with (int)(64.0 + 0.5) = 64 px.
            double fontSize = iMenuWidth / 16;

          	LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_menu);
          	// Overwrites the width in the existing layout params of ll_menu. requestLayout makes
          	// the new width take effect.
          	ViewGroup.LayoutParams lp = layout.getLayoutParams();
          	lp.width = iMenuWidth;
            layout.requestLayout();
	
            {
            	Button b = (Button)rootView.findViewById(R.id.b_menu_service);
            	b.setOnClickListener(this);
            	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

            	bService = b;
            }

            {
            	Button b = (Button)rootView.findViewById(R.id.b_calibrate_sensors);
            	b.setOnClickListener(this);
            	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

            	bCalibrateSensors = b;

            	// The calibrate button is made visible only while App reports the external unit as
            	// not operational. onClick repeats this check before offering calibration.
            	if (!App.isAeolusOperational()) {
                	bCalibrateSensors.setVisibility(View.VISIBLE);
            	}
            }

            {
            	Button b = (Button)rootView.findViewById(R.id.b_menu_acks);
            	b.setOnClickListener(this);
            	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

            	bAcks = b;
            }

            // The AoA buttons are wired only for aeolusModel 77 with the unit operational.
            // Otherwise their fields remain null.
            if ((App.aeolusModel == 77) && App.isAeolusOperational()) {
            	Button b = (Button)rootView.findViewById(R.id.b_menu_aoa_indicator);
            	b.setOnClickListener(this);
            	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

            	bAoaIndicator = b;
            	bAoaIndicator.setVisibility(View.VISIBLE);

            	// The label and icon show the indicator state as it was when the view was created.
            	if (EfisOptions.showAoaIndicator) {
              	  	bAoaIndicator.setText("Disable AoA Indicator");
              	  	bAoaIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_eula, 0, 0, 0);
              	} else {
              	  	bAoaIndicator.setText("Enable AoA Indicator");
              	   	bAoaIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box_empty, 0, 0, 0);
              	}

            	{
                	Button b2 = (Button)rootView.findViewById(R.id.b_calib_aoa);
                	b2.setOnClickListener(this);
                	b2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

                	bCalibAoa = b2;

                	bCalibAoa.setVisibility(View.VISIBLE);
                }
            }

            {
            	Button b = (Button)rootView.findViewById(R.id.b_menu_about);
            	b.setOnClickListener(this);
            	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

            	bAbout = b;
            }

            {
            	// Wired in every case. Its visibility is not changed here.
            	Button b = (Button)rootView.findViewById(R.id.b_menu_set_aoa_manually);
            	b.setOnClickListener(this);
            	b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize + 0.5));

            	bSetAoAManually = b;
            }
        }

        return rootView;
    }

	@Override
    public void onHiddenChanged(final boolean hidden) {
        // Only the transition to visible acts, showing the action bar again. Hiding the fragment
        // does nothing here.
        if (!hidden) {
        	 getActivity().getActionBar().show();
        }
    }


	@Override
	public void onClick(View v) {
		if (v == bCalibrateSensors) {
			Log.i("FragmentMisc", "bCalibrateSensors pressed");

			// Same guard as in onCreateView: calibration is not offered while the unit is
			// operational.
			if (App.isAeolusOperational()) return;

			new AlertDialog.Builder(getActivity())
		    .setTitle("Sensor calibration")
		    .setMessage("Please hold your device in a stable vertical position (e.g against a wall) and press 'Start' to start calibration! While calibrating please don't move your device!")
		    .setPositiveButton("Start", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	// Calibration is started before returning. CLEAR_TOP with SINGLE_TOP reuses an
		        	// existing ActivityMain in the task and finishes the activities above it,
		        	// rather than stacking a new instance.
		        	SensorMaster.startSensorCalibration();

					// Inside the anonymous listener, the qualified super call reaches the
					// fragment's own getActivity.
					Intent myIntent = new Intent(MiscFragment.super.getActivity(), ActivityMain.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myIntent);
		        }
		     })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        }
		     })
		    .create()
		     .show();
		} else
		if (v == bService) {
			Log.i("FragmentMisc", "bService pressed");

	    	Intent i = new Intent(getActivity(), ActivityService.class);
	    	// Started through the host activity with request code 2, so the result goes to that
	    	// activity's onActivityResult, not to this fragment.
	    	getActivity().startActivityForResult(i, 2);
		} else
		if (v == bAbout) {
			Log.i("FragmentMisc", "bAbout");

			Intent intent = new Intent(getActivity(), ActivityHTML.class);
			// The about and acks buttons differ only in the HTML file name passed to ActivityHTML.
			intent.putExtra("com.alravio.aefis.HTMLFILE", "about.html");
			intent.putExtra("com.alravio.aefis.VERTICALALIGN", "middle");
			intent.putExtra("com.alravio.aefis.BUTTONOKCAPTION", "OK");

			startActivity(intent);
      } else
      if (v == bAcks) {
          Log.i("FragmentMisc", "bAcks");

			Intent intent = new Intent(getActivity(), ActivityHTML.class);
			intent.putExtra("com.alravio.aefis.HTMLFILE", "acks.html");
			intent.putExtra("com.alravio.aefis.VERTICALALIGN", "middle");
			intent.putExtra("com.alravio.aefis.BUTTONOKCAPTION", "OK");

			startActivity(intent);
      } else
		if (v == bAoaIndicator) {
			Log.i("FragmentMisc", "bAOA Indicator pressed");

			if (App.isAeolusOperational()) {
				if (App.aeolusModel == 77) {
					String prompt = "Do you want to enable AoA Indicator?";

					// The prompt describes the opposite of the current flag: when the indicator is
					// on, the user is asked to disable it.
					if (EfisOptions.showAoaIndicator) {
						prompt = "Do you want to disable AoA Indicator?";
					}

					new AlertDialog.Builder(getActivity())
				    .setTitle("AOA Indicator")
				    .setMessage(prompt)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				    		// The flag is flipped first and then read back to choose the command.
				    		// For example, false becomes true, so "a c enable buzzer" is sent. The
				    		// same command goes through a new UDP sender and a new USB command
				    		// buffer.
				    		EfisOptions.setAoaIndicator(!EfisOptions.showAoaIndicator);

				    		if (EfisOptions.showAoaIndicator) {
                                UdpFrameSender u = new UdpFrameSender();
                                u.sendCommand("a c enable buzzer");

                                UsbPacketThread.CommandBuffer cb = new UsbPacketThread.CommandBuffer();
                                cb.sendCommand("a c enable buzzer");

				    		} else {
                                UdpFrameSender u = new UdpFrameSender();
                                u.sendCommand("a c disable buzzer");

                                UsbPacketThread.CommandBuffer cb = new UsbPacketThread.CommandBuffer();
                                cb.sendCommand("a c disable buzzer");
                            }

                    		Intent myIntent = new Intent(MiscFragment.super.getActivity(), ActivityMain.class);
                			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                			startActivity(myIntent);
				        }
				     })
				    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        }
				     })
				    .create()
				     .show();
				}
			}
		} else
			if (v == bCalibAoa) {
				Log.i("FragmentMisc", "bAoACalibration Indicator pressed");

				// Toggled directly with no confirmation, then ActivityMain is brought back to the
				// front the same way as after calibration.
				EfisOptions.showAoaCalibration = !EfisOptions.showAoaCalibration;

				Intent myIntent = new Intent(super.getActivity(), ActivityMain.class);
			    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(myIntent);
		  } else
			if (v == bSetAoAManually) {
				Log.i("FragmentMisc", "bSetAoAManually pressed");

				Intent myIntent = new Intent(getActivity(), SetAoAManually.class);
				startActivity(myIntent);
			}
	}
}
