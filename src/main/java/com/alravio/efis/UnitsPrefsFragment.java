/*
 * Shows a settings screen of radio choices for GPS data sources, display units and the alarm
 * sound, read from and written to static fields and setters on EfisOptions. onCreateView sizes the
 * root layout to 95% of the shorter screen side, scales text and registers listeners by walking
 * the view tree with setupViews, looks up every radio button, then checks the buttons that match
 * the current EfisOptions values. A click on a radio button writes its index back through the
 * matching setter. The focus, editor and seek bar callbacks only log or do nothing.
 */
package com.alravio.efis;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alravio.efis_sense.R;

/**
 * Implements four listener interfaces so setupViews can register this one fragment as the listener
 * on every widget it finds, whatever its type.
 */
public class UnitsPrefsFragment extends Fragment implements
		View.OnClickListener,
		View.OnFocusChangeListener,
		SeekBar.OnSeekBarChangeListener,
		TextView.OnEditorActionListener {

	RadioGroup
		gpsHeadingGroup,
		gpsSpeedGroup,
		gpsAltGroup,
		distanceGroup,
		speedGroup,
		vspeedGroup,
		altitudeGroup,
		coordsGroup,
		pressureGroup,
		tempGroup,
		alarmGroup;

	/**
	 * onClick and restoreSelections compare against these by reference. Within a group the buttons
	 * map, in the order listed here, to the integer indexes stored in EfisOptions, e.g. distanceKm
	 * is 0, distanceMiles 1 and distanceNm 2; only the alarm pair maps the other way, with alarmOn
	 * as 1.
	 */
	RadioButton
		gpsHeading0,gpsHeading1,
		gpsSpeed0,gpsSpeed1,
		gpsAlt0,gpsAlt1,
		distanceKm,distanceMiles,distanceNm,
		speedKmph,speedMph,speedKnots,
		vspeedMps,vspeedFpm,
		altitudeMeters,altitudeFeet,
		coordsDecimal,coordsDdm,coordsDms,
		pressureMbar,pressureInhg,
		tempC,tempF,
		alarmOn,alarmOff;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width;
		// Taking the shorter side keeps the width the same in portrait and landscape; e.g. a 1080
		// by 1920 display gives 1080 and, after the 95% scale, 1026 pixels.
		if (size.x < size.y) {
			width = size.x;
		} else {
			width = size.y;
		}
		width = (int) (width * 0.95);

		View view = inflater.inflate(R.layout.fragment_units_prefs, container, false);

		LinearLayout vg = (LinearLayout) view.findViewById(R.id.ll_units_prefs);

		// The existing layout params are changed in place, and requestLayout asks for a new layout
		// pass so the new width is used.
		vg.getLayoutParams().width = width;
		vg.requestLayout();

		// Text size is derived from the width in pixels; width / 16 is integer division, so for
		// 1026 it gives 64, and adding 0.5 before the cast still yields 64.
		int textSize = (int)((width / 16) + 0.5);
		// In this class this is the only place the click listener is set on the radio buttons, so
		// without it onClick would never be called.
		setupViews(vg, textSize);

		gpsHeadingGroup = (RadioGroup) view.findViewById(R.id.rg_use_gps_heading);
		gpsHeading0 = (RadioButton) view.findViewById(R.id.rb_use_gps_heading0);
		gpsHeading1 = (RadioButton) view.findViewById(R.id.rb_use_gps_heading1);
		gpsSpeedGroup = (RadioGroup) view.findViewById(R.id.rg_use_gps_speed);
		gpsSpeed0 = (RadioButton) view.findViewById(R.id.rb_use_gps_speed0);
		gpsSpeed1 = (RadioButton) view.findViewById(R.id.rb_use_gps_speed1);
		gpsAltGroup = (RadioGroup) view.findViewById(R.id.rg_use_gps_alt);
		gpsAlt0 = (RadioButton) view.findViewById(R.id.rb_use_gps_alt0);
		gpsAlt1 = (RadioButton) view.findViewById(R.id.rb_use_gps_alt1);

		distanceGroup = (RadioGroup) view.findViewById(R.id.rg_units_distance);
		distanceKm = (RadioButton) view.findViewById(R.id.rb_units_distance_km);
		distanceMiles = (RadioButton) view.findViewById(R.id.rb_units_distance_miles);
		distanceNm = (RadioButton) view.findViewById(R.id.rb_units_distance_nm);
		speedGroup = (RadioGroup) view.findViewById(R.id.rg_units_speed);
		speedKmph = (RadioButton) view.findViewById(R.id.rb_units_speed_kmph);
		speedMph = (RadioButton) view.findViewById(R.id.rb_units_speed_mph);
		speedKnots = (RadioButton) view.findViewById(R.id.rb_units_speed_knots);
		vspeedGroup = (RadioGroup) view.findViewById(R.id.rg_units_vspeed);
		vspeedMps = (RadioButton) view.findViewById(R.id.rb_units_vspeed_mpsec);
		vspeedFpm = (RadioButton) view.findViewById(R.id.rb_units_vspeed_fpmin);
		altitudeGroup = (RadioGroup) view.findViewById(R.id.rg_units_altitude);
		altitudeMeters = (RadioButton) view.findViewById(R.id.rb_units_altitude_meters);
		altitudeFeet = (RadioButton) view.findViewById(R.id.rb_units_altitude_feet);
		coordsGroup = (RadioGroup) view.findViewById(R.id.rg_units_coords);
		coordsDecimal = (RadioButton) view.findViewById(R.id.rb_units_coords_decimal);
		coordsDdm = (RadioButton) view.findViewById(R.id.rb_units_coords_ddm);
		coordsDms = (RadioButton) view.findViewById(R.id.rb_units_coords_dms);
		pressureGroup = (RadioGroup) view.findViewById(R.id.rg_units_pressure);
		pressureMbar = (RadioButton) view.findViewById(R.id.rb_units_pressure_mbar);
		pressureInhg = (RadioButton) view.findViewById(R.id.rb_units_pressure_inhg);
		tempGroup = (RadioGroup) view.findViewById(R.id.rg_units_temp);
		tempC = (RadioButton) view.findViewById(R.id.rb_units_temp_c);
		tempF = (RadioButton) view.findViewById(R.id.rb_units_temp_f);

		alarmGroup = (RadioGroup) view.findViewById(R.id.rg_sounds_alarm);
		alarmOn = (RadioButton) view.findViewById(R.id.rb_sounds_alarm_on);
		alarmOff = (RadioButton) view.findViewById(R.id.rb_sounds_alarm_off);

		// Runs only after every button field is set, because it calls setChecked on them directly.
		// Calling setChecked does not fire the click listener, so restoring does not write values
		// back to EfisOptions.
		restoreSelections();
		refreshUnits();
		return view;
	}

	/**
	 * Walks the children of vg, setting a pixel text size and registering this fragment by the
	 * first type test that matches. The order matters: EditText and Button are subclasses of
	 * TextView and must be tested before it, and RadioButton and CheckBox, being subclasses of
	 * Button, take the Button branch and get the same size and click listener.
	 */
	public void setupViews(ViewGroup vg, int fontSize) {
		for (int vi=0; vi < vg.getChildCount(); vi++) {
			View v = vg.getChildAt(vi);
			if (v instanceof EditText) {
				Log.d("setupview", "view "+vi+": EditText");
				((EditText) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				((EditText) v).setOnFocusChangeListener(this);
				((EditText) v).setOnEditorActionListener(this);
			} else if (v instanceof Button) {
				Log.d("setupview", "view "+vi+": Button "+((Button)v).getText());
				((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				((Button) v).setOnClickListener(this);
			} else if (v instanceof RadioButton) {
				Log.d("setupview", "view "+vi+": RadioButton");
				((RadioButton) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				((RadioButton) v).setOnClickListener(this);
			} else if (v instanceof CheckBox) {
				Log.d("setupview", "view "+vi+": CheckBox");
				((CheckBox) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				((CheckBox) v).setOnClickListener(this);
			} else if (v instanceof SeekBarCenter) {
				// The SeekBarCenter branch only registers the seek bar listener and leaves the
				// text size alone.
				Log.d("setupview", "view "+vi+": SeekBarCenter");
					((SeekBarCenter) v).setOnSeekBarChangeListener(this);
			} else if (v instanceof TextView) {
				Log.d("setupview", "view "+vi+": textview "+((TextView)v).getText());
				((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
			// Any child that is a ViewGroup is walked too, after the type tests above, so nested
			// layouts are covered at any depth; every other child logs the tag unknown, including
			// those already handled.
			if (v instanceof ViewGroup) {
				Log.d("setupview", "view "+vi+": ViewGroup");
				setupViews((ViewGroup) v, fontSize);
			} else {
				Log.d("setupview", "view "+vi+": unknown");
			}
		}
	}

	/**
	 * Called once at creation and after each speed, altitude or pressure click in onClick; other
	 * unit changes skip it.
	 */
	void refreshUnits() {
		// update all units in other views here.
	}
	/**
	 * Checks, for each option, the button whose index equals the current EfisOptions value. A
	 * value matching no case checks nothing, leaving that group as the inflated layout set it.
	 */
	void restoreSelections() {
		switch (EfisOptions.useGpsHeading) {
			case 0: gpsHeading0.setChecked(true); break;
			case 1: gpsHeading1.setChecked(true); break;
		}
		switch (EfisOptions.useGpsSpeed) {
			case 0: gpsSpeed0.setChecked(true); break;
			case 1: gpsSpeed1.setChecked(true); break;
		}
		switch (EfisOptions.useGpsAltitude) {
			case 0: gpsAlt0.setChecked(true); break;
			case 1: gpsAlt1.setChecked(true); break;
		}
		switch (EfisOptions.unitsDistance) {
			case 0: distanceKm.setChecked(true); break;
			case 1: distanceMiles.setChecked(true); break;
			case 2: distanceNm.setChecked(true); break;
		}
		switch (EfisOptions.unitsSpeed) {
			case 0: speedKmph.setChecked(true); break;
			case 1: speedMph.setChecked(true); break;
			case 2: speedKnots.setChecked(true); break;
		}
		switch (EfisOptions.unitsVerticalSpeed) {
			case 0: vspeedMps.setChecked(true); break;
			case 1: vspeedFpm.setChecked(true); break;
		}
		switch (EfisOptions.altitudeUnits) {
			case 0: altitudeMeters.setChecked(true); break;
			case 1: altitudeFeet.setChecked(true); break;
		}
		switch (EfisOptions.coordsUnits) {
			case 0: coordsDecimal.setChecked(true); break;
			case 1: coordsDdm.setChecked(true); break;
			case 2: coordsDms.setChecked(true); break;
		}
		switch (EfisOptions.pressureUnits) {
			case 0: pressureMbar.setChecked(true); break;
			case 1: pressureInhg.setChecked(true); break;
		}
		switch (EfisOptions.tempUnits) {
			case 0: tempC.setChecked(true); break;
			case 1: tempF.setChecked(true); break;
		}
		switch (EfisOptions.soundsEnabled) {
			case 1: alarmOn.setChecked(true); break;
			case 0: alarmOff.setChecked(true); break;
		}
	}

	/**
	 * Finds the clicked button by reference against the fields and passes its index, with true as
	 * second argument, to the EfisOptions setter for that group. Each write is guarded by
	 * isChecked, which a radio button is after a click. Speed, altitude and pressure branches also
	 * call refreshUnits, even if the guard skipped the write.
	 */
	@Override
	public void onClick(View v) {
		if (v == gpsHeading0) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUseGpsHeading(0, true); }
		} else if (v == gpsHeading1) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUseGpsHeading(1, true); }
		} else if (v == gpsSpeed0) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUseGpsSpeed(0, true); }
		} else if (v == gpsSpeed1) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUseGpsSpeed(1, true); }
		} else if (v == gpsAlt0) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUseGpsAltitude(0, true); }
		} else if (v == gpsAlt1) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUseGpsAltitude(1, true); }

		} else if (v == distanceKm) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsDistance(0, true); }
		} else if (v == distanceMiles) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsDistance(1, true); }
		} else if (v == distanceNm) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsDistance(2, true); }
		} else if (v == speedKmph) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsSpeed(0, true); }
			refreshUnits();
		} else if (v == speedMph) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsSpeed(1, true); }
			refreshUnits();
		} else if (v == speedKnots) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsSpeed(2, true); }
			refreshUnits();
		} else if (v == vspeedMps) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsVerticalSpeed(0, true); }
		} else if (v == vspeedFpm) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsVerticalSpeed(1, true); }
		} else if (v == altitudeMeters) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsAltitude(0, true); }
			refreshUnits();
		} else if (v == altitudeFeet) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsAltitude(1, true); }
			refreshUnits();
		} else if (v == coordsDecimal) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsCoords(0, true); }
		} else if (v == coordsDdm) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsCoords(1, true); }
		} else if (v == coordsDms) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsCoords(2, true); }
		} else if (v == pressureMbar) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsPressure(0, true); }
			refreshUnits();
		} else if (v == pressureInhg) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsPressure(1, true); }
			refreshUnits();
		} else if (v == tempC) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsTemp(0, true); }
		} else if (v == tempF) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setUnitsTemp(1, true); }
		} else if (v == alarmOn) {
			// The alarm setter takes only the value, 1 for on and 0 for off.
			if (((RadioButton) v).isChecked()) { EfisOptions.setSoundsEnabled(1); }
		} else if (v == alarmOff) {
			if (((RadioButton) v).isChecked()) { EfisOptions.setSoundsEnabled(0); }
		}
	}

	/**
	 * Registered on every EditText by setupViews and called directly by onEditorAction when Done
	 * is pressed; its body is empty.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Logs a missing event or key-up, and treats the Done action as focus loss by calling
	 * onFocusChange. Returning false leaves the action unhandled, so the editor's default
	 * behaviour still runs.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
			Log.i("FragmentStatus", "onEditorAction: event=null or ACTION_UP");
		}
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onFocusChange(v, false);
			Log.i("FragmentStatus", "onEditorAction: actionId=IME_ACTION_DONE");
		}
		return false;
	}

	/**
	 * These seek bar callbacks, registered on SeekBarCenter views by setupViews, only log.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.i("FragmentStatus", "onProgressChanged");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.i("FragmentStatus", "onStartTrackingTouch");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.i("FragmentStatus", "onStopTrackingTouch");
	}

}
