/*
 * Builds and drives a settings panel for QNH, a pressure offset and a reference altitude.
 * onCreateView sizes the panel to the shorter screen side and has setupViews scale fonts and
 * register this object as listener on the controls. It then fills the fields from EfisOptions and
 * the readouts from SensorMaster. Edits reach EfisOptions through onFocusChange, which runs on
 * focus changes, on Done and after each click clears focus. Plus/minus buttons step values, the
 * two altitude buttons derive QNH from static pressure, and onTick refreshes readouts from a
 * running counter.
 */
package com.alravio.efis;

import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alravio.efis_sense.R;

/**
 * Fragment with the QNH, pressure offset and altitude options.
 */
public class QnhOptionsFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
		android.view.View.OnFocusChangeListener,
		SeekBar.OnSeekBarChangeListener,
		TextView.OnEditorActionListener {

	/**
	 * Read-only readouts, filled from SensorMaster by updateStatusViews and onTick.
	 */
	TextView curPressureText, curPressureUnitsText;
	
	/**
	 * Pressure offset editor; its value is stored through EfisOptions.setPressureOffset on focus
	 * change and on each plus/minus click.
	 */
	EditText 	pressOffsetEdit;
	Button 		pressOffsetMinusButton, pressOffsetPlusButton;
	TextView 	pressOffsetUnitsText;
	
	/**
	 * gpsAlt views show SensorMaster.fixAltitude; altitudeEdit holds the reference altitude that
	 * altitudeButton uses to derive QNH.
	 */
	TextView 			gpsAltText, gpsAltUnitsText;
	EditText  			altitudeEdit;
	TextView 			altitudeUnitsText;
	Button 				altitudeButton, altitudeGpsButton;
	
	/**
	 * The text in qnhEdit, not EfisOptions.qnh, is what the plus/minus buttons step from.
	 */
	EditText 	qnhEdit;
	Button 		qnhMinusButton,qnhPlusButton;
	TextView 	qnhUnitsText;
	
	/**
	 * Boxed Boolean that onTick unboxes, so it must be set before the first tick, as onCreateView() does, or
	 * unboxing throws NullPointerException.
	 */
	Boolean refreshPending;
	
		
	//--------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	Log.i("FragmentQNHOptions", "OnCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

		double visheight, vischarheight;
		int lnw,lnh;  
		Display display;
		Point point;
		
		display = getActivity().getWindowManager().getDefaultDisplay();
		point = new Point();
		display.getSize(point);
		
		// The shorter screen side keeps the panel inside the screen in either orientation; e.g.
		// 1080x1920 gives sw = 1080, lnh = 1026 and lnw = 1026*16/16 = 1026.
		int sw = (point.x<point.y ? point.x : point.y);
		visheight = (0.95)*sw;
		lnh = (int)(visheight);
		lnw = lnh*16/16;

		// lnh / 16 is integer division before widening to double, so 1026 gives 64.0 and the font
		// size passed below is (int)(64.5) = 64 pixels.
		vischarheight = lnh / 16;

		View view = inflater.inflate(R.layout.fragment_qnh_options, container, false);

		// The width is written into the existing LayoutParams of ll_options; requestLayout makes
		// the new width take effect.
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_options);
		layout.getLayoutParams().width = lnw;
		layout.requestLayout();
		
		// Runs before the fields below are looked up, since it only needs the layout tree.
		setupViews(layout, (int)(vischarheight+0.5));   // lets have rounding
		
		//=================================================================================
		qnhEdit = (EditText)view.findViewById(R.id.et_qnh_qnh);
		// Numeric keyboard with a decimal point; the altitude field below allows a sign instead.
		qnhEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		qnhPlusButton = (Button)view.findViewById(R.id.b_qnh_qnhp);
		qnhMinusButton = (Button)view.findViewById(R.id.b_qnh_qnhm);
		qnhUnitsText = (TextView)view.findViewById(R.id.tv_qnh_qnh_units);
		
		altitudeEdit = (EditText)view.findViewById(R.id.et_qnh_altitude);
		altitudeEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
		altitudeUnitsText = (TextView)view.findViewById(R.id.tv_qnh_altitude_units);
		
		//=================================================================================
		pressOffsetEdit = (EditText)view.findViewById(R.id.et_press_offset);
		pressOffsetEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		pressOffsetPlusButton = (Button)view.findViewById(R.id.b_press_offset_plus);
		pressOffsetMinusButton = (Button)view.findViewById(R.id.b_press_offset_minus);
		pressOffsetUnitsText = (TextView)view.findViewById(R.id.tv_press_offset_units);
		
		
		//=================================================================================
		curPressureText = (TextView)view.findViewById(R.id.tv_qnh_curpressure);
		curPressureUnitsText = (TextView)view.findViewById(R.id.tv_qnh_curpressure_units);
		
		gpsAltText = (TextView)view.findViewById(R.id.tv_qnh_gpsalt);
		gpsAltUnitsText = (TextView)view.findViewById(R.id.tv_qnh_gpsalt_units);
		
		altitudeButton = (Button)view.findViewById(R.id.b_qnh_altitude);
		altitudeGpsButton = (Button)view.findViewById(R.id.b_qnh_altitude_GPS);
		
		//=================================================================================
		refreshPending=true;
		refreshDisplay();
		updateQnhViews();
		updateStatusViews();

		
		
		return view;
    }


	/**
	 * Empty, so the calls from onCreateView and on every fifth tick have no effect.
	 */
	void refreshDisplay() {
	}

	/**
	 * Walks the tree recursively, setting a pixel text size and registering this fragment as
	 * listener on each control found.
	 */
	public void setupViews( ViewGroup layout, int fontsize ) {
		int i;
		View view;
		
		for (i=0;i<layout.getChildCount();i++) {
			view = layout.getChildAt(i);
			// Order matters: EditText and Button both extend TextView, so they are tested before
			// the final TextView branch, which only sets the font size and adds no listener.
			if (view instanceof EditText) {
				Log.d("setupview","view "+i+": EditText");
				EditText edit = (EditText)view;
				edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				edit.setOnFocusChangeListener(this);
				edit.setOnEditorActionListener(this);
			} else if (view instanceof Button) {
				Button button = (Button)view;
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				button.setOnClickListener(this);
			} else if (view instanceof RadioButton) {
				Log.d("setupview","view "+i+": RadioButton");
				RadioButton button = (RadioButton)view;
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				button.setOnClickListener(this);
			} else if (view instanceof CheckBox) {
				Log.d("setupview","view "+i+": CheckBox");
				CheckBox button = (CheckBox)view;
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
				button.setOnClickListener(this);
			} else if (view instanceof SeekBarCenter) {
				Log.d("setupview","view "+i+": SeekBarCenter");
				SeekBarCenter seekbar = (SeekBarCenter)view;
				seekbar.setOnSeekBarChangeListener(this);
			} else if (view instanceof TextView) {
				TextView	text = (TextView)view;
				Log.d("setupview","view "+i+": textview "+text.getText());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);
			}
			// A separate if, not else-if, so any container is recursed into after the branch
			// above; non-container views log "unknown" here.
			if (view instanceof ViewGroup) {
				Log.d("setupview","view "+i+": ViewGroup");
				setupViews((ViewGroup)view, fontsize);   // linearlayout derives from viewgroup
			} else {
				Log.d("setupview","view "+i+": unknown");
			}
		}
		// Set again on each recursive call; its effect is that the next onTick rewrites qnhEdit
		// from EfisOptions.qnh.
		refreshPending=true;
	}

	//=================================================================================
	void updateQnhViews() {
		// pressureUnits 0 shows whole numbers and any other value two decimals, the same choice
		// the step buttons in onClick make, so a value reparsed from the field keeps its
		// precision.
		if (EfisOptions.pressureUnits==0) {
			qnhEdit.setText(String.format("%.0f", EfisOptions.toInHg(EfisOptions.qnh, -1)));
		} else {
			qnhEdit.setText( String.format("%.2f", EfisOptions.toInHg(EfisOptions.qnh, -1)));
		}

		if (EfisOptions.pressureUnits==0) {
			pressOffsetEdit.setText(String.format("%.0f", EfisOptions.toInHg(EfisOptions.pressureOffset, -1)));
		} else {
			pressOffsetEdit.setText( String.format("%.2f", EfisOptions.toInHg(EfisOptions.pressureOffset, -1)));
		}

		qnhUnitsText.setText(EfisOptions.getPressureUnitName(-1));

		// Altitude is always shown without decimals, whichever unit is selected.
		altitudeEdit.setText(String.format("%.0f", EfisOptions.toFeet(EfisOptions.qnhCurrentAltitude, -1)));
		altitudeUnitsText.setText(EfisOptions.getAltitudeUnitName(-1));
	}

	/**
	 * Shows "-" and a blank unit when SensorMaster reports no pressure state or no fixState, so
	 * old numbers are not left in the readouts.
	 */
	void updateStatusViews() {
		float p;

		if (SensorMaster.pressureState != 0) {
			p = SensorMaster.pressureFiltered;
			if (EfisOptions.pressureUnits==0) {
				curPressureText.setText(String.format("%.0f", EfisOptions.toInHg(p,-1)));
			} else {
				curPressureText.setText(String.format("%.2f", EfisOptions.toInHg(p, -1)));
			}
			curPressureUnitsText.setText(EfisOptions.getPressureUnitName(-1));
		} else {
			curPressureText.setText("-");
			curPressureUnitsText.setText(" ");
		}
		// The offset units label follows the pressure state, not the offset value.
		if (SensorMaster.pressureState != 0) {
			pressOffsetUnitsText.setText(EfisOptions.getPressureUnitName(-1));
		} else {
			pressOffsetUnitsText.setText(" ");
		}

		if (SensorMaster.fixState != 0) {
			float alt;
			alt = SensorMaster.fixAltitude;
			gpsAltText.setText(String.format("%.0f", EfisOptions.toFeet(alt, -1)));
			gpsAltUnitsText.setText(EfisOptions.getAltitudeUnitName(-1));
		} else {
			gpsAltText.setText("-");
			gpsAltUnitsText.setText(" ");
		}
	}

	/**
	 * tickcount%100==1 fires on ticks 1, 101, 201 and tickcount%5==1 on ticks 1, 6, 11.
	 */
	public void onTick( int tickcount) {

        if (tickcount%100==1) {
        	updateStatusViews();
        }

        if (tickcount%5==1) {
            refreshDisplay();
        }

		float p;

        // Repeats the current-pressure part of updateStatusViews, so that readout refreshes on
        // every call while the GPS altitude readout refreshes only every 100 ticks.
        if (SensorMaster.pressureState != 0) {
            p = SensorMaster.pressureFiltered;
            if (EfisOptions.pressureUnits==0) {
                curPressureText.setText(String.format("%.0f", EfisOptions.toInHg(p,-1)));
            } else {
                curPressureText.setText(String.format("%.2f", EfisOptions.toInHg(p,-1)));
            }
            curPressureUnitsText.setText(EfisOptions.getPressureUnitName(-1));
        } else {
        	curPressureText.setText("-");
        	curPressureUnitsText.setText(" ");
        }
        if (SensorMaster.pressureState != 0) {
        	pressOffsetUnitsText.setText(EfisOptions.getPressureUnitName(-1));
        } else {
        	pressOffsetUnitsText.setText(" ");
        }
	
        GeoMath.parseLocalFloat(qnhEdit.getText().toString());
		/* reload the QNH field once while a refresh is pending */
		if (refreshPending) {
            // Runs once per pending flag: after it is cleared, ticks no longer overwrite what the
            // user types in qnhEdit until setupViews or onCreateView sets the flag again.
            if (EfisOptions.pressureUnits == 0) {
                qnhEdit.setText(String.format("%.0f", EfisOptions.toInHg(EfisOptions.qnh, -1)));
            } else {
                qnhEdit.setText(String.format("%.2f", EfisOptions.toInHg(EfisOptions.qnh, -1)));
            }
            refreshPending = false;
        }


    }

    /* Callback for onClickListener */
    @Override
    public void onClick(View v) {
        float f;
        UdpFrameSender  sender;
        Log.i("FragmentQNHOptions", "onClick");
        // Both QNH step buttons start from the text in qnhEdit, so an uncommitted edit is the
        // base. With pressureUnits 0, 1013.4 becomes Math.round(1014.4) = 1014; otherwise 29.92
        // becomes Math.round(2993.0)/100 = 29.93.
        if (v == qnhPlusButton) {
        	Log.i("FragmentQNHOptions", "onClick qnh+");
            f=GeoMath.parseLocalFloat(qnhEdit.getText().toString());
            Log.i("FragmentQNHOptions", "onClick qnh+ str="+qnhEdit.getText().toString() +"  old qnh= " + f);
            if (EfisOptions.pressureUnits == 0) {
            	f = Math.round(f + 1.0f);
            	qnhEdit.setText(String.format( "%.0f", f));
            } else {
            	f = Math.round(f*100+1)/100.0f;
            	qnhEdit.setText(String.format("%.2f", f));
			}
			// Stores the stepped value, then sends EfisOptions.qnh as setQnh stored it rather than
			// f itself; each send uses a new UdpFrameSender.
			EfisOptions.setQnh(f, -1);
			sender = new UdpFrameSender();
			sender.sendTelemetry(EfisOptions.qnh);
        } else if (v == qnhMinusButton){
        	Log.i("FragmentQNHOptions", "onClick qnh-");
            f=GeoMath.parseLocalFloat(qnhEdit.getText().toString());
            Log.i("FragmentQNHOptions", "onClick qnh- old qnh= " + f);
            if (EfisOptions.pressureUnits == 0) {
            	f = Math.round(f - 1.0f);
            	qnhEdit.setText(String.format("%.0f", f));
            } else {
            	f = Math.round(f*100-1)/100.0f;
            	qnhEdit.setText(String.format("%.2f", f));
			}
			Log.i("FragmentQNHOptions", "onClick qnh- new qnh= " + f);
			EfisOptions.setQnh(f, -1);
			sender = new UdpFrameSender();
			sender.sendTelemetry(EfisOptions.qnh);
        } else if (v == altitudeButton) {
        	Log.i("FragmentQNHOptions", "Use Altitude to compute qnh");
			// Uses SensorMaster.isPressureValid() where the GPS branch tests pressureState
			// directly.
			Boolean proceed = true;

			/*  need static pressure */
			if (SensorMaster.isPressureValid() == false) {
				App.toast("No static pressure!");
				proceed = false;
			}

			if (proceed == false) return;

       		// Parsed in the displayed unit, stored through setQnhCurrentAltitude and read back, so
       		// h in the formula below is the stored value, the same one updateQnhViews later shows;
       		// toasts report each stage.
       		f = GeoMath.parseLocalFloat(altitudeEdit.getText().toString());
       		App.toast( String.format("alt curunit: %.0f", f) );

       		EfisOptions.setQnhCurrentAltitude(f, -1);
       		f = EfisOptions.qnhCurrentAltitude;
       		App.toast( String.format("alt in meters: %.0f", f));
       		
       		App.toast( String.format("Altitude: %.0f %s",
       				EfisOptions.toFeet(f, -1),
       				EfisOptions.getAltitudeUnitName(-1)));

       		float p = SensorMaster.pressureFiltered;
       		
       		App.toast( String.format("Current static pressure: %.2f %s",
       				EfisOptions.toInHg(p, -1),
       				EfisOptions.getPressureUnitName(-1)));
       		
       		float tempQnh;
			// Inverts the standard-atmosphere barometric formula p = QNH*(1 -
			// 2.25577e-5*h)^5.25588, with h in metres. Example: p = 900 at h = 1000 gives 1 -
			// 0.0225577 = 0.97744, which raised to 5.25588 is about 0.8870, so QNH is about 1014.7
			// in the unit of p.
			tempQnh = p / (float)Math.pow(1 - (f*0.0000225577f), 5.25588); 

			// Rounding digits follow the field's format, 0 or 2 decimals, before the value is
			// shown and stored; setQnh here gets 0 as its second argument where the step buttons
			// pass -1.
			if (EfisOptions.pressureUnits==0) {
				tempQnh = GeoMath.roundTo(tempQnh, 0);
				qnhEdit.setText(String.format("%.0f", EfisOptions.toInHg(tempQnh, -1)));
			} else {
				tempQnh = GeoMath.roundTo(tempQnh, 2);
				qnhEdit.setText(String.format("%.2f", EfisOptions.toInHg(tempQnh, -1)));
			}
			EfisOptions.setQnh(tempQnh, 0);
			App.toast( String.format("QNH set to: %.2f %s",
					EfisOptions.toInHg(tempQnh, -1),
					EfisOptions.getPressureUnitName(-1)));
			sender = new UdpFrameSender();
			// Sends tempQnh directly instead of reading EfisOptions.qnh back.
			sender.sendTelemetry(tempQnh);
        } else if (v == altitudeGpsButton) {
        	Log.i("FragmentQNHOptions", "Use GPS Altitude to compute qnh");
        	// Both checks run before returning, so when neither fixState nor pressureState is set
        	// the user sees both toasts.
        	Boolean proceed = true;
        	
        	/* need GPS fix */
        	if (SensorMaster.fixState==0) {
        		App.toast( "No GPS fix!");
        		proceed=false;
        	}
        	/*  need static pressure */
        	if (SensorMaster.pressureState==0) {
        		App.toast( "No static pressure!");
        		proceed=false;
        	}

        	/* if no GPS fix or no static pressure, break out here */
        	if (proceed == false) return;
        	
       		f = SensorMaster.fixAltitude;
       		App.toast( String.format("GPS altitude: %.0f %s",
       				EfisOptions.toFeet(f, -1),
       				EfisOptions.getAltitudeUnitName(-1)));

       		float p = SensorMaster.pressureFiltered;
       		
       		App.toast( String.format("Current static pressure: %.2f %s",
       				EfisOptions.toInHg(p, -1),
       				EfisOptions.getPressureUnitName(-1)));
       		
       		float tempQnh;
			// Same reduction as the altitude button, but h is read from SensorMaster.fixAltitude
			// instead of the edit field.
			tempQnh = p / (float)Math.pow(1 - (f*0.0000225577f), 5.25588);

			if (EfisOptions.pressureUnits==0) {
				tempQnh = GeoMath.roundTo(tempQnh, 0);
				qnhEdit.setText(String.format("%.0f", EfisOptions.toInHg(tempQnh, -1)));
			} else {
				tempQnh = GeoMath.roundTo(tempQnh, 2);
				qnhEdit.setText(String.format("%.2f", EfisOptions.toInHg(tempQnh, -1)));
			}
			EfisOptions.setQnh(tempQnh, 0);
			App.toast( String.format("QNH set to: %.2f %s",
					EfisOptions.toInHg(tempQnh, -1),
					EfisOptions.getPressureUnitName(-1)));
			sender = new UdpFrameSender();
			sender.sendTelemetry(tempQnh);
        } else if (v == pressOffsetPlusButton) {
            // Same stepping rule as the QNH buttons applied to the offset text; e.g. with two
            // decimals 0.10 becomes Math.round(11.0)/100 = 0.11. Offset changes are not sent over
            // UDP.
            f=GeoMath.parseLocalFloat(pressOffsetEdit.getText().toString());
            if (EfisOptions.pressureUnits == 0) {
            	f = Math.round(f + 1.0f);
            	pressOffsetEdit.setText(String.format("%.0f", f));
            } else {
            	f = Math.round(f*100+1)/100.0f;
            	pressOffsetEdit.setText(String.format("%.2f", f));
			}
			EfisOptions.setPressureOffset(f, -1);
        } else if (v == pressOffsetMinusButton){
            f=GeoMath.parseLocalFloat( pressOffsetEdit.getText().toString());
            if (EfisOptions.pressureUnits == 0) {
            	f = Math.round(f - 1.0f);
            	pressOffsetEdit.setText(String.format("%.0f", f));
            } else {
            	f = Math.round(f*100-1)/100.0f;
            	pressOffsetEdit.setText(String.format("%.2f", f));
			}
			EfisOptions.setPressureOffset(f, -1);
        }


        // Clearing focus makes Android call onFocusChange for whichever field held it, which
        // commits that field's current text to EfisOptions once more.
        qnhEdit.clearFocus();
        pressOffsetEdit.clearFocus();
        altitudeEdit.clearFocus();

    }



	/*EditText OnEditorAction Callback*/
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only logs; the event can be null for editor actions, so it is checked before
		// getAction().
		if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
			Log.i("FragmentStatus","onEditorAction: event=null or ACTION_UP");
		}
		// Done commits the field by calling onFocusChange directly, as pressing Done need not move
		// focus. Returning false leaves the action unconsumed, so the default handling for it
		// still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onFocusChange(v,false);
			Log.i("FragmentStatus","onEditorAction: actionId=IME_ACTION_DONE");
		}

		return false;
	}

	/* OnFocusChange Callback
	 * stores the value of the edited field in EfisOptions
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The cast relies on v being an EditText: setupViews registers this listener only on
		// EditText views, and onEditorAction passes the edited view.
		EditText edit;
		edit = (EditText)v;

		// hasFocus is not checked, so the value is stored both when a field gains and when it
		// loses focus. Only QNH is also sent over UDP; altitude and offset are just stored.
		if (v==qnhEdit) {
			EfisOptions.setQnh(GeoMath.parseLocalFloat(qnhEdit.getText().toString()), -1);
			UdpFrameSender  sender;
			sender = new UdpFrameSender();
			sender.sendTelemetry(EfisOptions.qnh);
        } else if (v==altitudeEdit) {
        	EfisOptions.setQnhCurrentAltitude(GeoMath.parseLocalFloat(altitudeEdit.getText().toString()), -1);
        } else if (v==pressOffsetEdit) {
        	EfisOptions.setPressureOffset(GeoMath.parseLocalFloat(pressOffsetEdit.getText().toString()), -1);

        }
		
	}

	/* Callbacks referring to seekbar changes, only logged */
	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// Registered on SeekBarCenter views by setupViews; these three callbacks only log and
		// change no state.
		Log.i("FragmentStatus","onStopTrackingTouch");
		
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		Log.i("FragmentStatus","onStartTrackingTouch");
		
		
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		Log.i("FragmentStatus","onProgressChanged");
		
		
	}	


}
