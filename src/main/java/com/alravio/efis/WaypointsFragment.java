/*
 * Shows a menu of waypoint buttons on a root layout sized to 80% of the shorter screen side. Most
 * buttons build an Intent for another activity, and a single startActivity at the end of onClick
 * launches it; Search and Near Me first show a modal progress dialog kept in a static field. Save
 * Current Position instead asks for a name and, when SensorMaster reports a fix, adds a Waypoint
 * at the current WaypointManager coordinates to the shared flight plan list and saves it, or else
 * shows an error dialog.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alravio.efis_sense.R;

public class WaypointsFragment extends Fragment implements View.OnClickListener {

	Button flightPlanButton, searchButton, favoritesButton, nearMeButton, addCustomButton, saveCurrentButton;

	boolean searchPending= false;
	boolean nearMePending= false;

	/**
	 * Public and static, so each press replaces the previous reference and code outside this
	 * fragment can reach the dialog shown last.
	 */
	public static ProgressDialog searchDialog = null;
	public static ProgressDialog nearMeDialog = null;

	@Override
	public View onCreateView(	LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {
		Log.i("FragmentWaypoints", "OnCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width;
		if (size.x < size.y) {
			width = size.x;
		} else {
			width = size.y;
		}
		// For example, a 1080 by 1920 display gives 1080, scaled to 864 pixels, and a text size of
		// 864 / 16 = 54 pixels.
		width = (int) (width * 0.8);
		int textSize = (int)(width / 16 + 0.5);

		View view = inflater.inflate(R.layout.fragment_waypoints, container, false);

		LinearLayout vg = (LinearLayout) view.findViewById(R.id.ll_waypoints);
		vg.getLayoutParams().width = width;
		vg.requestLayout();

		// Each button gets the same pixel text size and this fragment as click listener, and is
		// kept in a field so onClick can tell it apart by reference.
		Button button = (Button) view.findViewById(R.id.button_flight_plan_view);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		flightPlanButton = button;

		button = (Button) view.findViewById(R.id.button_search);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		searchButton = button;

		button = (Button) view.findViewById(R.id.button_favorites);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		favoritesButton = button;

		button = (Button) view.findViewById(R.id.button_near_me);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		nearMeButton = button;

		button = (Button) view.findViewById(R.id.button_add_custom);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		addCustomButton = button;

		button = (Button) view.findViewById(R.id.button_save_current);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setOnClickListener(this);
		saveCurrentButton = button;

		// Both flags are reset each time the view is built.
		searchPending = false;
		nearMePending = false;
		return view;
	}

	@Override
	public void onClick(View v) {
		// Stays null for the save button and for any view not matched, so no activity starts in
		// those cases.
		Intent intent = null;
		if (v == flightPlanButton) {
			intent =
					new Intent(getActivity(), ActivityWaypointsView.class);
		} else if (v == searchButton) { // ActivitySearchAirport
			// The indeterminate progress dialog is shown before the search activity starts.
			searchDialog = ProgressDialog.show(getActivity(), "Search Airport", "Please wait while loading airport database....", true);
			intent =
					new Intent(getActivity(), ActivitySearchAirport.class);
		} else if (v == favoritesButton) {
			intent =
					new Intent(getActivity(), ActivityFavorites.class);
		} else if (v == addCustomButton) {
			intent =
					new Intent(getActivity(), ActivityCustomWaypoint.class);
		} else if (v == nearMeButton) {
			nearMeDialog = ProgressDialog.show(getActivity(), "Near Me Airports", "Please wait while loading airports....", true);
			intent =
					new Intent(getActivity(), ActivityNearMe.class);
		} else if (v == saveCurrentButton) {
			LayoutInflater li = LayoutInflater.from(getActivity());
			// Inflated with no parent because the dialog supplies its own container once setView
			// is called.
			final View inputDialogView = li.inflate(R.layout.input_dialog, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

			alertDialogBuilder.setView(inputDialogView);

			final EditText userInput = (EditText) inputDialogView
					.findViewById(R.id.save_current_edittext);
			// Prefills the name field with a default the user can keep or edit.
			userInput.setText("");
			userInput.append("Cur. Position");

			// set dialog message
			alertDialogBuilder
					.setCancelable(false)
					.setTitle("Save Current Position")
					.setIcon(R.drawable.marker)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									AlertDialog.Builder alertbox;
									// Without a fix nothing is added; an info dialog explains why
									// and the name typed is discarded.
									if (!SensorMaster.hasFix()) { // there is no GPS
										alertbox = new AlertDialog.Builder(getActivity())
										.setTitle("Save Current Position")
										.setMessage(String.format("No GPS signal! It is impossible to save your current position without GPS signal, please try to open your GPS location from Settings."))
										.setIcon(R.drawable.marker).setCancelable(false)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// cancel the dialog box
												dialog.cancel();
											}
										});
										alertbox.create().show();
									} else {
										// Spaces are stored as '^', so the duplicate check and the
										// stored name use the encoded form; e.g. "Cur. Position"
										// becomes "Cur.^Position", and messages shown to the user
										// turn '^' back into spaces.
										final String contents = userInput.getText().toString().replace(' ', '^');
										boolean alreadyExists = WaypointManager.contains_waypoint(contents);

										if (!alreadyExists) { // waypoint is distinct so add it to the flight plan
											// The success toast is shown before the waypoint is
											// actually inserted and saved.
											App.toast("\"" + new String(userInput.getText().toString()).replace('^', ' ') +
													"\" was added in current Flight Plan successfully!");
											Waypoint newWaypoint = new Waypoint(contents, WaypointManager.current_lat, WaypointManager.current_lon);

											// A dest_index of -1 means there is no destination, so
											// the new waypoint is appended. Otherwise it is
											// inserted just before the destination, and the index
											// moves up by one to keep the same target. For
											// example, with dest_index 3 the new point goes to 3
											// and the destination moves to 4.
											if (WaypointManager.dest_index == -1) {
												WaypointManager.waypoints.add(newWaypoint);
											} else {
												WaypointManager.waypoints.add(WaypointManager.dest_index, newWaypoint);
												WaypointManager.setDestination(WaypointManager.dest_index + 1);
											}

											// Called after the list and destination index have
											// been updated.
											WaypointManager.saveWaypoints();
										} else { // the waypoint is not distinct and already exists in the list
											alertbox = new AlertDialog.Builder(getActivity())
											.setTitle("Add to Flight Plan")
											.setMessage("\"" + contents.replace('^', ' ') + "\" already exists in your current Flight Plan! Please try again to add a different waypoint name.")
											.setIcon(R.drawable.error_icon).setCancelable(false)
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// cancel the dialog box
													dialog.cancel();
												}
											});
											alertbox.create().show();
										}
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// Asks for the soft keyboard to show with the dialog so the name can be typed at once;
			// this is set on the dialog's window before show.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			// show it
			alertDialog.show();

		}
		// Navigation happens here, once, for whichever branch set an intent.
		if (intent != null) {
			startActivity(intent);
		}
	}

}
