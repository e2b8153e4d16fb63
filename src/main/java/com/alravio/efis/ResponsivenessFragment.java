/*
 * Lets the user tune six responsiveness settings kept as static fields of EfisOptions, each with
 * one centred seek bar and a label that shows its signed value. onCreateView sizes the panel to
 * 95% of the display's shorter side and scales its text. A recursive walk of the layout attaches
 * this fragment as the listener, and then the current EfisOptions values are copied onto the bars
 * and labels. Dragging a bar reaches onProgressChanged, which writes the bar's position back
 * through the matching EfisOptions setter and shows the stored value again. The default button
 * moves every bar to position 0.
 */
package com.alravio.efis;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.alravio.efis_sense.R;

public class ResponsivenessFragment extends android.support.v4.app.Fragment implements OnClickListener, OnFocusChangeListener,  OnSeekBarChangeListener {
	/**
	 * These bars and labels are assigned only in onCreateView, so the listener methods and
	 * applyPositions depend on the view having been created first.
	 */
	Button defaultButton;
	SeekBarCenter ahrsBar;
	SeekBarCenter airspeedBar;
	SeekBarCenter vspeedBar;
	SeekBarCenter compassBar;
	SeekBarCenter ballBar;
	SeekBarCenter turnBar;
	TextView ahrsPos;
	TextView airspeedPos;
	TextView vspeedPos;
	TextView compassPos;
	TextView ballPos;
	TextView turnPos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("FragmentQNHOptions", "OnCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The shorter side keeps the panel width the same in portrait and landscape. For example,
		// a 1080x1920 display gives smallest 1080, a panel width of 1026 px and a text size of 64
		// px.
		int smallest = size.x < size.y ? size.x : size.y;
		int panelWidth = (int) (smallest * .95);
		// text size is a sixteenth of the panel width, rounded
		int textSize = (int) ((panelWidth / 16) + .5);

		View root = inflater.inflate(R.layout.fragment_responsiveness, container, false);

		LinearLayout ll_responsiveness = (LinearLayout) root.findViewById(R.id.ll_responsiveness);
		// The width is changed on the layout params the view already holds, so requestLayout is
		// needed for the new width to take effect.
		ll_responsiveness.getLayoutParams().width = panelWidth;
		ll_responsiveness.requestLayout();
		applyTextSize(ll_responsiveness, textSize);

		ahrsBar = (SeekBarCenter) root.findViewById(R.id.sb_responsiveness_ahrs);
		airspeedBar = (SeekBarCenter) root.findViewById(R.id.sb_responsiveness_airspeed);
		vspeedBar = (SeekBarCenter) root.findViewById(R.id.sb_responsiveness_vspeed);
		compassBar = (SeekBarCenter) root.findViewById(R.id.sb_responsiveness_compass);
		ballBar = (SeekBarCenter) root.findViewById(R.id.sb_responsiveness_ball);
		turnBar = (SeekBarCenter) root.findViewById(R.id.sb_responsiveness_turncoordinator);

		ahrsPos = (TextView) root.findViewById(R.id.tv_responsiveness_ahrs_pos);
		airspeedPos = (TextView) root.findViewById(R.id.tv_responsiveness_airspeed_pos);
		vspeedPos = (TextView) root.findViewById(R.id.tv_responsiveness_vspeed_pos);
		compassPos = (TextView) root.findViewById(R.id.tv_responsiveness_compass_pos);
		ballPos = (TextView) root.findViewById(R.id.tv_responsiveness_ball_pos);
		turnPos = (TextView) root.findViewById(R.id.tv_responsiveness_turncoordinator_pos);

		defaultButton = (Button) root.findViewById(R.id.b_responsiveness_default);

		// This must follow the findViewById calls above, because applyPositions dereferences every
		// bar and label field.
		applyPositions();

		refreshLabels();
		return root;
	}

	/**
	 * The cast truncates toward zero, so 2.7 gives "+2" and -2.7 gives "-2". Any value between -1
	 * and 1, such as -0.5, becomes 0 and shows "-".
	 */
	String formatValue(float value) {
		int intValue = (int) value;
		if (intValue > 0)
			return String.format("+%d", intValue);
		if (intValue < 0)
			return String.format("%d", intValue);
		return "-";
	}

	void refreshLabels() {

	}

	/**
	 * Walks the view tree depth-first, sets the text size in pixels and hooks this fragment in as
	 * a focus, click or seek-bar listener according to each view's type. EditText and Button are
	 * tested before TextView because both are TextView subclasses. In the other order they would
	 * get a text size but no listener. SeekBarCenter views only get the listener.
	 */
	public void applyTextSize(ViewGroup vg, int textSize) {
		Log.d("setupview", "-------setupview num children=" + vg.getChildCount());

		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);

			if (v instanceof EditText) {
				Log.d("setupview", "view " + i + ": EditText");
				EditText TV = (EditText) v;
				TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				TV.setOnFocusChangeListener(this);
			} else if (v instanceof Button) {
				Button TV = (Button) v;
				Log.d("setupview", "view " + i + ": Button " + TV.getText());
				TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				TV.setOnClickListener(this);
			} else if (v instanceof SeekBarCenter) {
				Log.d("setupview", "view " + i + ": SeekBarCenter");
				SeekBarCenter sb = (SeekBarCenter) v;
				sb.setOnSeekBarChangeListener(this);
			} else if (v instanceof TextView) {
				TextView TV = (TextView) v;
				Log.d("setupview", "view " + i + ": textview " + TV.getText());
				TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			// This test is separate from the chain above, so the walk descends into a container
			// whatever else it matched.
			if (v instanceof ViewGroup) {
				Log.d("setupview", "view " + i + ": ViewGroup");
				applyTextSize((ViewGroup) v, textSize);
			} else {
				Log.d("setupview", "view " + i + ": unknown");
			}

		}
	}

	/**
	 * Bars receive the value cast to int and labels get it through formatValue, which truncates
	 * the same way, so each bar and its label agree.
	 */
	void applyPositions() {
		ahrsBar.setPosition((int)EfisOptions.responsivenessAhrs);
		airspeedBar.setPosition((int)EfisOptions.responsivenessAirspeed);
		vspeedBar.setPosition((int)EfisOptions.responsivenessVerticalSpeed);
		compassBar.setPosition((int)EfisOptions.responsivenessCompass);
		ballBar.setPosition((int)EfisOptions.responsivenessBall);
		turnBar.setPosition((int)EfisOptions.responsivenessTurnCoordinator);

		ahrsPos.setText(formatValue(EfisOptions.responsivenessAhrs));
		airspeedPos.setText(formatValue(EfisOptions.responsivenessAirspeed));
		vspeedPos.setText(formatValue(EfisOptions.responsivenessVerticalSpeed));
		compassPos.setText(formatValue(EfisOptions.responsivenessCompass));
		ballPos.setText(formatValue(EfisOptions.responsivenessBall));
		turnPos.setText(formatValue(EfisOptions.responsivenessTurnCoordinator));

	}

	/**
	 * The labels are refreshed on ticks 1, 101, 201 and so on.
	 */
	public void onTick(int tickCount) {

		if (tickCount % 100 == 1)
			refreshLabels();
	}

	@Override
	public void onClick(View v) {
		Log.i("FragmentQNHOptions", "onClick");
		// Only the default button is acted on. Clicks from any other Button that applyTextSize
		// wired up are logged and then ignored.
		if (v == defaultButton) {
			ahrsBar.setPosition(0);
			airspeedBar.setPosition(0);
			vspeedBar.setPosition(0);
			compassBar.setPosition(0);
			ballBar.setPosition(0);
			turnBar.setPosition(0);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.i("FragmentStatus", "onProgressChanged");

		// The value is read from the bar's own getPosition rather than from the progress argument.
		// The label then shows the value as EfisOptions stored it after its setter ran, not the
		// raw position.
		if (seekBar == ahrsBar) {
			EfisOptions.setResponsivenessAhrs(ahrsBar.getPosition());
			ahrsPos.setText(formatValue(EfisOptions.responsivenessAhrs));
		}
		if (seekBar == airspeedBar) {
			EfisOptions.setResponsivenessAirspeed(airspeedBar.getPosition());
			airspeedPos.setText(formatValue(EfisOptions.responsivenessAirspeed));
		}
		if (seekBar == vspeedBar) {
			EfisOptions.setResponsivenessVerticalSpeed(vspeedBar.getPosition());
			vspeedPos.setText(formatValue(EfisOptions.responsivenessVerticalSpeed));
		}
		if (seekBar == compassBar) {
			EfisOptions.setResponsivenessCompass(compassBar.getPosition());
			compassPos.setText(formatValue(EfisOptions.responsivenessCompass));
		}
		if (seekBar == ballBar) {
			EfisOptions.setResponsivenessBall(ballBar.getPosition());
			ballPos.setText(formatValue(EfisOptions.responsivenessBall));
		}
		if (seekBar == turnBar) {
			EfisOptions.setResponsivenessTurnCoordinator(turnBar.getPosition());
			turnPos.setText(formatValue(EfisOptions.responsivenessTurnCoordinator));
		}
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
