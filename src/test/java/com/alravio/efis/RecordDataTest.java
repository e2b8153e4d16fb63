/*
 * Opens Record data from a fresh start of the main activity and checks three things. The settings
 * screen stores its time-step spinner and column switches in the record_data_prefs file and cannot
 * be opened while recording. A short recording of fed pressure and GPS values is written as a CSV
 * file in the app's files directory and listed on the screen. A listed file row can be shared and
 * deleted. Settings are reached through the toolbar's menu item, and the recording is driven by
 * the record button and host time.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.alravio.efis_sense.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Record data: its settings, a recording of the fed sensor and GPS values, and each file's share and delete. */
@RunWith(RobolectricTestRunner.class)
public class RecordDataTest {

	private final AppHost host = new AppHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void close() {
		host.close();
	}

	/** From the app's start: the HSI panel's MENU button, then the menu's record data button. */
	private ActivityRecordData openRecordData() {
		host.startMain();
		Steps.menu(host).findViewById(R.id.record_data).performClick();
		return host.waitFor(ActivityRecordData.class, 1000);
	}

	private void openSettings(ActivityRecordData record) {
		((Toolbar) record.findViewById(R.id.record_data_toolbar)).getMenu().performIdentifierAction(R.id.action_record_data_settings, 0);
	}

	@Test
	public void settingsStoreTheStepAndColumnsButWaitWhileRecording() {
		ActivityRecordData record = openRecordData();
		openSettings(record);
		ActivityRecordDataSettings settings = host.waitFor(ActivityRecordDataSettings.class, 1000);
		Spinner steps = settings.findViewById(R.id.spinner);
		// Five steps from 200 ms to 5 s; position 3 is chosen and must be stored as 3.
		assertEquals(5, steps.getCount());
		assertEquals("200 ms", steps.getItemAtPosition(0));
		assertEquals("5 s", steps.getItemAtPosition(4));
		steps.setSelection(3);
		// The switches are siblings of the spinner, so walking the spinner's parent finds them
		// all; each must start checked and is clicked off.
		ViewGroup columns = (ViewGroup) settings.findViewById(R.id.spinner).getParent();
		for (int i = 0; i < columns.getChildCount(); i++) {
			if (columns.getChildAt(i) instanceof Switch) {
				assertTrue(((Switch) columns.getChildAt(i)).isChecked());
				columns.getChildAt(i).performClick();
			}
		}
		host.run(100);
		Map<String, ?> prefs = settings.getSharedPreferences("record_data_prefs", Context.MODE_PRIVATE).getAll();
		assertEquals(3, prefs.remove("timeStepSpinner"));
		// Once the spinner's entry is removed, 19 switch entries remain and none of them is true.
		assertEquals(19, prefs.size());
		assertFalse(prefs.containsValue(true));

		// While recording, the settings item only shows a refusal dialog, so the settings screen
		// opened earlier is still on top; the second press stops the recording.
		record.findViewById(R.id.recButton).performClick();
		openSettings(record);
		host.run(100);
		assertTrue(host.top() == settings);
		assertEquals("Settings are unavailable while recording.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		record.findViewById(R.id.recButton).performClick();
		assertFalse(FragmentRecordData.isRecording);
	}

	@Test
	public void recordingHoldsTheChosenColumnsOfTheFedValuesAtTheChosenStep() throws Exception {
		// Step position 1 and fourteen columns off, which leaves static pressure, baro altitude
		// and the GPS latitude, longitude and altitude, as the header check shows.
		SharedPreferences.Editor prefs = app.getSharedPreferences("record_data_prefs", Context.MODE_PRIVATE).edit().putInt("timeStepSpinner", 1);
		for (String column : new String[] {"baroVerticalSpeedSwitch", "temperatureSwitch", "GPSGroundSpeedSwitch", "GPSVerticalSpeedSwitch",
				"GPSBearingSwitch", "compassHeadingSwitch", "rollSwitch", "pitchSwitch", "yawSwitch", "ballSwitch", "turnCoordinatorSwitch",
				"TASSwitch", "IASSwitch", "AoAangleSwitch"}) {
			prefs.putBoolean(column, false);
		}
		prefs.commit();
		// as at a first start of the app: no pressure yet, and the NMEA listener not yet made
		SensorMaster.pressureFiltered = 0F;
		SensorMaster.nmeaListener = null;
		ActivityRecordData record = openRecordData();

		host.sensor(Sensor.TYPE_PRESSURE, 1000F);
		host.gps("$GPGGA,120000,4715.000,N,00830.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 47.25, 8.5);
		// 100 ms lets the pressure and the fix reach the app before recording starts.
		host.run(100);

		record.findViewById(R.id.recButton).performClick();
		// 1300 ms at this step gives rows at 200, 700 and 1200 ms after the start, so three rows
		// follow the header.
		host.run(1300);
		record.findViewById(R.id.recButton).performClick();

		String[] files = app.getFilesDir().list();
		assertEquals(1, files.length);
		// Exactly one file, named with its start time to the second.
		assertTrue(files[0], files[0].matches("Skyward-Data \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.csv"));
		LinearLayout list = record.findViewById(R.id.record_data_list);
		assertEquals(files[0], ((RecordFileView) list.getChildAt(0)).fileName);
		List<String> lines = Files.readAllLines(new File(app.getFilesDir(), files[0]).toPath());
		assertEquals("Timestamp, Static Pressure, BaroAltitude, GPSLat, GPSLong, GPSAltitude, ", lines.get(0));
		assertEquals(4, lines.size()); // rows at 200, 700 and 1200 ms
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		long last = 0;
		for (String row : lines.subList(1, 4)) {
			// Each row starts with a quoted timestamp, so splitting at a closing quote and comma
			// leaves the time in cells[0] after its opening quote and the values in cells[1].
			String[] cells = row.split("\",");
			long at = time.parse(cells[0].substring(1)).getTime();
			assertTrue(row, last == 0 || at - last >= 500);
			last = at;
			// The baro altitude depends on the current QNH, so the expected text is made with the
			// same GeoMath call for 1000.
			assertEquals("1000.0, " + GeoMath.altitudeFromPressure(EfisOptions.qnh, 1000F) + ",47.25,8.5,545.4,", cells[1]);
		}
	}

	@Test
	public void aFileRowSharesItsFileAndDeletesItOnlyWhenConfirmed() throws Exception {
		// A file written before the screen opens appears as the list's first row.
		String name = "Skyward-Data 2024-05-01 10:20:30.csv";
		try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write("Timestamp, ".getBytes(StandardCharsets.UTF_8));
		}
		ActivityRecordData record = openRecordData();
		LinearLayout list = record.findViewById(R.id.record_data_list);
		RecordFileView row = (RecordFileView) list.getChildAt(0);

		row.findViewById(R.id.share_record_file).performClick();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.alravio.efis.fileprovider", uri.getAuthority());
		// The share intent carries a file-provider URI with read permission granted, and reading
		// through that URI returns the file's bytes.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("Timestamp, ", new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));

		row.findViewById(R.id.delete_record_file).performClick();
		// A negative answer keeps the file; a positive one deletes it, removes its row and shows a
		// toast with its name.
		Steps.answer(AlertDialog.BUTTON_NEGATIVE);
		host.run(50);
		assertTrue(new File(app.getFilesDir(), name).exists());
		row.findViewById(R.id.delete_record_file).performClick();
		Steps.answer(AlertDialog.BUTTON_POSITIVE);
		host.run(50);
		assertFalse(new File(app.getFilesDir(), name).exists());
		assertEquals(0, list.getChildCount());
		assertEquals("File Deleted :" + name, ShadowToast.getTextOfLatestToast());
	}
}
