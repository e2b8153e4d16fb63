/*
 * Records sensor readings to timestamped CSV files in the app's private files directory and lists
 * the files recorded so far. loadPreferences() fills an interval and one flag per column from the
 * record_data_prefs store. The first toggleRecording() call queues a header in the shared
 * recordBuffer, opens the output file and posts a repeating runnable on a static Handler; the next
 * call cancels the runnable, closes the file and rebuilds the list. Each tick appends one row of
 * SensorMaster values to recordBuffer, writes the buffer to the file and empties it. The recording
 * state lives in static fields, so it outlives the fragment's views and a new view can show
 * whether a recording is running.
 */
package com.alravio.efis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FragmentRecordData extends android.support.v4.app.Fragment implements View.OnClickListener {
	/**
	 * Static so onCreateView() of a new view or fragment instance can tell whether a recording is
	 * running.
	 */
	public static boolean isRecording = false;
	private static Handler handler = new Handler();
	private static Runnable recordTask;
	/**
	 * Opened by toggleRecording() at start and closed at stop; the runnable writes to it on each
	 * tick.
	 */
	private static FileOutputStream outputStream;
	/**
	 * Holds text not yet written: the header waits here until the first tick writes it together
	 * with the first row, and each tick empties the buffer after writing.
	 */
	static final StringBuilder recordBuffer = new StringBuilder();
	
	/** UI elements */
	TextView recordLabel;
	Button recButton;
	LinearLayout recordList;

	/** Preference elements */
	SharedPreferences prefs;
	/**
	 * Milliseconds between rows, set from the timeStepSpinner index in loadPreferences().
	 */
	private int timeStepMs;
	private boolean staticPressureEnabled;
	private boolean baroAltitudeEnabled;
	private boolean baroVerticalSpeedEnabled;
	private boolean temperatureEnabled;
	private boolean gpsLatEnabled;
	private boolean gpsLongEnabled;
	private boolean gpsAltitudeEnabled;
	private boolean gpsGroundSpeedEnabled;
	private boolean gpsVerticalSpeedEnabled;
	private boolean gpsBearingEnabled;
	private boolean compassHeadingEnabled;
	private boolean rollEnabled;
	private boolean pitchEnabled;
	private boolean yawEnabled;
	private boolean ballEnabled;
	private boolean turnCoordinatorEnabled;
	private boolean tasEnabled;
	private boolean iasEnabled;
	private boolean aoaAngleEnabled;

    /**
     * Adds one RecordFileView per file in filePath to recordList, in descending name order; a
     * caller refilling an existing list must clear it first.
     */
    private void populateRecordingList(File filePath) {
        File[] recording_list = filePath.listFiles();
        // Sorting is skipped for zero or one file, where the order cannot change.
        if (recording_list != null && recording_list.length > 1) {
            // Newest file names first
            Arrays.sort(recording_list, new Comparator<File>() {
                public int compareFiles(File f1, File f2) {
                    return f2.getName().compareTo(f1.getName());
                }

                // Reversing the arguments of String.compareTo gives descending order, so
                // Skyward-Data names with a later embedded timestamp come first.
                public int compare(File f1, File f2) {
                    return compareFiles(f1, f2);
                }
            });
        }
        for (File f: recording_list) {
            RecordFileView fileView = new RecordFileView(getContext(), f.getName());
            recordList.addView(fileView);
        }
    }

	private void loadPreferences() {
		// Spinner index 0 to 4 selects 200, 500, 1000, 2000 or 5000 ms, with 0 (200 ms) when
		// nothing is stored; any other index leaves timeStepMs at its previous value.
		switch (prefs.getInt("timeStepSpinner", 0)) {
		case 0:
			timeStepMs = 200;
			break;
		case 1:
			timeStepMs = 500;
			break;
		case 2:
			timeStepMs = 1000;
			break;
		case 3:
			timeStepMs = 2000;
			break;
		case 4:
			timeStepMs = 5000;
			break;
		}
		// Each column is recorded unless its switch is stored as false; a missing key counts as
		// true.
		staticPressureEnabled = prefs.getBoolean("staticPressureSwitch", true);
		baroAltitudeEnabled = prefs.getBoolean("baroAltitudeSwitch", true);
		baroVerticalSpeedEnabled = prefs.getBoolean("baroVerticalSpeedSwitch", true);
		temperatureEnabled = prefs.getBoolean("temperatureSwitch", true);
		gpsLatEnabled = prefs.getBoolean("GPSLatSwitch", true);
		gpsLongEnabled = prefs.getBoolean("GPSLongSwitch", true);
		gpsAltitudeEnabled = prefs.getBoolean("GPSAltitudeSwitch", true);
		gpsGroundSpeedEnabled = prefs.getBoolean("GPSGroundSpeedSwitch", true);
		gpsVerticalSpeedEnabled = prefs.getBoolean("GPSVerticalSpeedSwitch", true);
		gpsBearingEnabled = prefs.getBoolean("GPSBearingSwitch", true);
		compassHeadingEnabled = prefs.getBoolean("compassHeadingSwitch", true);
		rollEnabled = prefs.getBoolean("rollSwitch", true);
		pitchEnabled = prefs.getBoolean("pitchSwitch", true);
		yawEnabled = prefs.getBoolean("yawSwitch", true);
		ballEnabled = prefs.getBoolean("ballSwitch", true);
		turnCoordinatorEnabled = prefs.getBoolean("turnCoordinatorSwitch", true);
		tasEnabled = prefs.getBoolean("TASSwitch", true);
		iasEnabled = prefs.getBoolean("IASSwitch", true);
		aoaAngleEnabled = prefs.getBoolean("AoAangleSwitch", true);
	}
	
	/**
	 * The first call starts a recording and the next stops it; isRecording chooses the branch.
	 */
	public void toggleRecording() {
		if (! isRecording) {
			isRecording = true;
			recordLabel.setText("Recording...");
			recButton.setText("Stop");
			// The header lists only enabled columns, in the same order the runnable writes its
			// values, so each row lines up with it.
			recordBuffer.append("Timestamp, "
					+ (staticPressureEnabled ? "Static Pressure, " : "")
					+ (baroAltitudeEnabled ? "BaroAltitude, " : "")
					+ (baroVerticalSpeedEnabled ? "BaroVerticalSpeed, " : "") 
					+ (temperatureEnabled ? "Temperature, " : "")
					+ (gpsLatEnabled ? "GPSLat, " : "")
					+ (gpsLongEnabled ? "GPSLong, " : "")
					+ (gpsAltitudeEnabled ? "GPSAltitude, " : "")
					+ (gpsGroundSpeedEnabled ? "GPSGroundSpeed, " : "") 
					+ (gpsVerticalSpeedEnabled ? "GPSVerticalSpeed, " : "")
					+ (gpsBearingEnabled ? "GPSBearing, " : "")
					+ (compassHeadingEnabled ? "CompassHeading, " : "")
					+ (rollEnabled ? "Roll, " : "") 
					+ (pitchEnabled ? "Pitch, " : "")
					+ (yawEnabled ? "Yaw, " : "") 
					+ (ballEnabled ? "Ball, " : "")
					+ (turnCoordinatorEnabled ? "TurnCoordinator, " : "") 
					+ (tasEnabled ? "TAS, " : "") 
					+ (iasEnabled ? "IAS, " : "")
					+ (aoaAngleEnabled ? "AoAangle" : "")
			);
			try {
				// MODE_APPEND adds to an existing file, so two starts within the same second write
				// into one file.
				outputStream = getActivity().openFileOutput(
						"Skyward-Data " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".csv",
						Context.MODE_APPEND);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The runnable reads the fragment's fields on every tick, so a loadPreferences() call
			// from onResume() during a recording changes the interval and the columns of later
			// rows.
			recordTask = new Runnable() {
				int frameCount = 0;
				@Override
				public void run() {
					// Reposting first schedules the next tick before this tick's file write;
					// removeCallbacks() in the stop branch cancels that pending post.
					handler.postDelayed(this, timeStepMs);
					frameCount++;
					// The timestamp is quoted so it stays one CSV field. Roll and pitch are logged
					// with the sign of SensorMaster inverted.
					recordBuffer.append("\n"
							+ "\""
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
									.format(new Date()) + "\","
							+ (staticPressureEnabled ? SensorMaster.pressureFiltered + ", " : "")
							+ (baroAltitudeEnabled ? SensorMaster.pressureAltitude + "," : "")
							+ (baroVerticalSpeedEnabled ? SensorMaster.pressureVerticalSpeed + "," : "")
							+ (temperatureEnabled ? SensorMaster.airTemperature + "," : "")
							+ (gpsLatEnabled ? SensorMaster.fixLatitude + "," : "")
							+ (gpsLongEnabled ? SensorMaster.fixLongitude + "," : "")
							+ (gpsAltitudeEnabled ? SensorMaster.fixAltitude + "," : "")
							+ (gpsGroundSpeedEnabled ? SensorMaster.groundSpeed + "," : "")
							+ (gpsVerticalSpeedEnabled ? SensorMaster.verticalSpeed + "," : "")
							+ (gpsBearingEnabled ? SensorMaster.groundTrack + "," : "")
							+ (compassHeadingEnabled ? SensorMaster.compassHeading + "," : "")
							+ (rollEnabled ? -SensorMaster.rollAngle + "," : "")
							+ (pitchEnabled ? -SensorMaster.pitchAngle + "," : "")
							+ (yawEnabled ? SensorMaster.headingAngle + "," : "")
							+ (ballEnabled ? SensorMaster.slipBall + "," : "")
							+ (turnCoordinatorEnabled ? SensorMaster.turnRate + "," : "")
							+ (tasEnabled ? SensorMaster.computeTrueAirspeed() + "," : "")
							+ (iasEnabled ? SensorMaster.airspeed + "," : "")
							+ (aoaAngleEnabled ? SensorMaster.angleOfAttack : "")
					);
					try {
						// Writes everything queued, which on the first tick is the header plus the
						// first row.
						outputStream.write(recordBuffer.toString().getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Emptying and shrinking the buffer keeps the static StringBuilder from
					// growing across ticks.
					recordBuffer.setLength(0);
					recordBuffer.trimToSize();
				}

			};
			// The first tick comes after a fixed 200 ms, whatever timeStepMs is.
			handler.postDelayed(recordTask, 200);
		} else {
			recordLabel.setText("\"REC\" to start");
			recButton.setText("REC");
			// Removes the pending tick so the runnable stops reposting itself.
			handler.removeCallbacks(recordTask);
			isRecording = false;
            // The list is cleared before rebuilding so the file just recorded shows up without
            // duplicating older entries.
            recordList.removeAllViews();
            populateRecordingList(getActivity().getFilesDir());
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Builds the fragment's view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int screenWidth = metrics.widthPixels;
	    int screenHeight = metrics.heightPixels;
		
		/** Inflating the layout for this fragment */
        View v = inflater.inflate(R.layout.fragment_record_data, container, false);

        recordLabel = (TextView) v.findViewById(R.id.RecordLabel);

        /**
         * Making the REC button clickable and have this fragment listen for
         * those events.
         */
        recButton = (Button) v.findViewById(R.id.recButton);
        recButton.setOnClickListener(this);
		// Texts follow the static isRecording, so a view rebuilt during a recording shows
		// "Recording..." and Stop.
		if (isRecording) {
			recordLabel.setText("Recording...");
			recButton.setText("Stop");
		} else {
			recordLabel.setText("\"REC\" to start");
			recButton.setText("REC");			
		}
		return v;
    }

	// Fills the list of recorded files once the view exists
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

        // recordList is only assigned here, so populateRecordingList() and the stop branch of
        // toggleRecording() need the view to exist.
        recordList = (LinearLayout) view.findViewById(R.id.record_data_list);
        populateRecordingList(getActivity().getFilesDir());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Opens the record_data_prefs store and reads the interval and column settings; onResume() reads
		// them again.
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences("record_data_prefs", Context.MODE_PRIVATE);
		loadPreferences();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Picks up settings changed while the fragment was paused.
		loadPreferences();
	}

	@Override
	public void onClick(View b) {
		// Only the REC button registers this fragment as its listener, in onCreateView().
		if (b == recButton) {
			toggleRecording();
		}
	}
}
