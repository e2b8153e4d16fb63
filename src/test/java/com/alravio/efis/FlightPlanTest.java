/*
 * Exercises the flight-plan features end to end on an AppHost, reaching each screen by real
 * clicks, touches and swipes. Each test then checks WaypointManager's static state, the stored
 * SharedPreferences, the latest dialog or toast, or drawn pixels. storePlan seeds a plan in the
 * preferences before the app starts, and fix feeds GPS locations through the shadowed
 * LocationManager until WaypointManager has them. open, answer, press and swipe move the UI on and
 * pump the host's clock after each step. The app keeps its state in static fields of
 * WaypointManager and SensorMaster, so tests reset what they rely on before starting, and close
 * calls host.close after each test.
 */
package com.alravio.efis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alravio.efis_sense.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The flight plan's jobs, each from the app's start through the HSI's MENU and the flight-plan menu. */
@RunWith(RobolectricTestRunner.class)
public class FlightPlanTest {

	/**
	 * JUnit makes a new instance for each test, so the host and fix counter start fresh, while the
	 * app's static fields do not.
	 */
	private final AppHost host = new AppHost();
	/**
	 * Counts the fixes sent so far; each new fix is stamped that many seconds ahead on the
	 * elapsed-realtime clock, so no two fixes share a timestamp.
	 */
	private int fixes;
	private final SharedPreferences prefs = Steps.prefs();

	@After
	public void close() {
		host.close();
	}

	/** Stores a plan as an earlier run of the app left it: name, lat, lon, name, lat, lon... */
	private void storePlan(Object... plan) {
		// Stores waypoints_n as plan.length / 3, so a trailing group of fewer than three values is
		// dropped; for example, 7 values store 2 waypoints.
		SharedPreferences.Editor editor = prefs.edit().putInt("waypoints_n", plan.length / 3);
		for (int i = 0; i < plan.length / 3; i++) {
			// Waypoint i's name goes under the bare key i and its coordinates under
			// waypoints_lat_i and waypoints_lon_i as floats; ints and doubles are both accepted
			// through Number.floatValue.
			editor.putString("" + i, (String) plan[3 * i]).putFloat("waypoints_lat_" + i, ((Number) plan[3 * i + 1]).floatValue())
					.putFloat("waypoints_lon_" + i, ((Number) plan[3 * i + 2]).floatValue());
		}
		// commit writes synchronously, so the plan is in place before the app reads it on start.
		editor.commit();
	}

	/** Starts the app (no GPS fix yet) and taps MENU on the HSI panel, then the flight plan button. */
	private WaypointsFragment openFlightPlan() {
		// Clears fix flags that a previous test may have left set, so the app starts as if it
		// never had a fix; the "No GPS signal" checks rely on this.
		SensorMaster.fixState = 0;
		WaypointManager.ever_had_fix = false;
		host.startMain();
		open(Steps.menu(host).findViewById(R.id.flight_plan), ActivityWaypoints.class);
		// The screen must hold exactly one fragment after host.rotate, and that fragment is the
		// menu whose buttons the tests click.
		List<android.support.v4.app.Fragment> fragments = host.rotate();
		assertEquals(1, fragments.size());
		return (WaypointsFragment) fragments.get(0);
	}

	/** A touch on the middle of a view, sent to its window, held for ms. */
	private void press(View view, long ms) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Takes the view's centre in window coordinates, because the events go to the root view
		// and not to the view itself.
		int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The host's clock runs between down and up, so the hold really lasts ms: 50 acts as a tap
		// and 1000 as a long press in the editor test.
		host.run(ms);
		// The up event keeps the down event's time and takes the current uptime, so the gesture
		// spans the run above.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Lets the app handle the click before the caller checks the result.
		host.run(200);
	}

	/** A swipe to the left across a row of the list, which opens its menu. */
	private void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		int y = row.getTop() + row.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		// Starts at x = 600 and moves 40 px left every 20 ms in ten steps, reaching x = 200 at 200
		// ms, then lifts there at 220 ms: a 400 px swipe to the left.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, 600 - 40 * i, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, 200, y, 0));
		// Gives the list time to open the row's menu before its buttons are read.
		host.run(500);
	}

	/** Swipes a row of the flight-plan editor open and taps one of its menu buttons (0 Edit, 1 Top, 2 Up, 3 Down). */
	private void menuButton(int position, int button) {
		ListView list = host.top().findViewById(R.id.favorites_listview);
		swipe(list, position);
		// The opened row holds its menu buttons as the children of its second child.
		TextView item = (TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getChildAt(button);
		// Checks the label, so a changed layout fails here and no other button gets tapped.
		assertEquals(Arrays.asList("Edit", "Top", "Up", "Down").get(button), item.getText().toString());
		press(item, 50);
	}

	/** A GPS fix from the location service, a second after the one before, until the app's ticker has passed it on to WaypointManager. */
	private void fix(double lat, double lon, float track) {
		fixes++;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setBearing(track);
		location.setTime(System.currentTimeMillis());
		// Each fix is pushed fixes seconds ahead, so the app sees fixes a second apart even though
		// the host's clock barely moves between them.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixes * 1000000000L);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// Waits up to 100 × 50 ms = 5 s for WaypointManager to report a fix within 1e-4 degrees of
		// the sent position.
		for (int i = 0; i < 100 && !(WaypointManager.has_fix && Math.abs(WaypointManager.current_lat - lat) < 1e-4
				&& Math.abs(WaypointManager.current_lon - lon) < 1e-4); i++) {
			host.run(50);
		}
		// The loop ends without failing on timeout, so this assertion is the check that a fix got
		// through.
		assertTrue(SensorMaster.hasFix());
	}

	/** Clicks a button that starts a screen, and returns that screen once the host has opened it. */
	private <T extends android.app.Activity> T open(View button, Class<T> screen) {
		// Counts the open screens before the click, waits up to 40 × 50 ms for a new one, then
		// lets waitFor return the one of the wanted class.
		int opened = host.activities.size();
		button.performClick();
		for (int i = 0; i < 40 && host.activities.size() == opened; i++) {
			host.run(50);
		}
		return host.waitFor(screen, 1000);
	}

	private AlertDialog dialog() {
		// Returns the latest dialog from any screen, so it must be read right after the action
		// that showed it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE...) of the latest dialog, and lets the app answer. */
	private void answer(int button) {
		// Pumps the host afterwards so the app has acted on the button, storing, toasting or
		// showing a new dialog, before any assertion.
		Steps.answer(button);
		host.run(200);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// Lists the names in plan order as WaypointManager holds them, where a space shows as ^;
		// for example, "Cur. Position" becomes "Cur.^Position".
		for (Waypoint waypoint : WaypointManager.waypoints) {
			names.add(waypoint.name);
		}
		return names;
	}

	@Test
	public void saveCurrentPositionNeedsAFixAndANewName() {
		WaypointsFragment menu = openFlightPlan();
		// The first save comes before any fix, so confirming must bring the no-GPS message and
		// leave the plan empty.
		menu.saveCurrentButton.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().startsWith("No GPS signal!"));
		assertTrue(WaypointManager.waypoints.isEmpty());

		// With a fix at 37.9, 23.7, the same save adds the default name at those coordinates.
		fix(37.9, 23.7, 90);
		menu.saveCurrentButton.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("\"Cur. Position\" was added in current Flight Plan successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Cur.^Position"), names());
		assertEquals(37.9, WaypointManager.waypoints.get(0).lat, 1e-5);
		assertEquals(23.7, WaypointManager.waypoints.get(0).lon, 1e-5);

		// A second save under the same default name is refused as a duplicate.
		menu.saveCurrentButton.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("already exists"));
		assertEquals(1, WaypointManager.waypoints.size());

		// with a destination, the position goes before it, and the destination stays the same waypoint
		WaypointManager.setDestination(0);
		// Renamed to Home, the save is accepted. Home goes in at index 0, dest_index goes from 0
		// to 1, and the preferences are rewritten with Home under key 0 and a count of 2.
		menu.saveCurrentButton.performClick();
		((EditText) dialog().findViewById(R.id.save_current_edittext)).setText("Home");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Home", "Cur.^Position"), names());
		assertEquals(1, WaypointManager.dest_index);
		assertEquals("Home", prefs.getString("0", null));
		assertEquals(2, prefs.getInt("waypoints_n", 0));
	}

	@Test
	public void searchAirportOffersNameAndIdentAfterTwoLetters() {
		ActivitySearchAirport search = open(openFlightPlan().searchButton, ActivitySearchAirport.class);
		AutoCompleteTextView field = search.findViewById(R.id.autoCompleteTextView1);
		// A real touch focuses the field before text is typed, so its suggestion popup can open.
		press(field, 50);
		field.setText("Z");
		host.run(200);
		// One letter shows no suggestions, while two letters, "Zu", must offer exactly the Zurich
		// entry.
		assertFalse(field.isPopupShowing());
		// Picks the same airport twice: the first pick adds it and the second brings the duplicate
		// message checked after the loop.
		for (int round = 0; round < 2; round++) {
			field.setText("Zu");
			host.run(200);
			assertTrue(field.isPopupShowing());
			List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
			// The suggestion popup is its own window, so the newest window's views are searched
			// for its list.
			ListView suggestions = findList(windows.get(windows.size() - 1));
			assertEquals(1, suggestions.getCount());
			assertEquals("Zurich Airport - LSZH", ((TextView) suggestions.getChildAt(0)).getText().toString());
			press(suggestions.getChildAt(0), 50);
			answer(AlertDialog.BUTTON_POSITIVE);
		}
		assertTrue(message().contains("\"Zurich Airport - LSZH\" already exists"));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Once the duplicate is answered, the field is cleared for the next search.
		assertEquals("", field.getText().toString());
		assertEquals(Arrays.asList("Zurich Airport - LSZH"), names());
		assertEquals(47.458056, WaypointManager.waypoints.get(0).lat, 1e-5);
	}

	private ListView findList(View view) {
		// Searches depth-first for the first ListView in the tree and returns null when there is
		// none.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void nearMeListsAirportsWithin250KmNearestFirst() {
		// Sets pref_units_distance to 2, the unit whose labels the test expects to end in nm.
		prefs.edit().putInt("pref_units_distance", 2).commit();
		WaypointsFragment menu = openFlightPlan();
		ActivityNearMe nearMe = open(menu.nearMeButton, ActivityNearMe.class);
		// Without a fix, Near me shows the no-GPS message, and confirming finishes the screen.
		assertTrue(message().startsWith("No GPS signal."));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(nearMe.isFinishing());

		fix(37.98, 23.37, 0); // at Megara
		ListView list = open(menu.nearMeButton, ActivityNearMe.class).findViewById(R.id.nearme_listview);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Replaces each distance such as 10.13 with #, so the nearest-first order is checked
			// apart from the exact numbers; only Elefsis's exact distance is checked next.
			labels.add(((String) list.getItemAtPosition(i)).replaceAll("[0-9]+\\.[0-9]{2}", "#"));
		}
		assertEquals(Arrays.asList("Megara Airport - LGMG\nDistance: # nm", "Elefsis Air Base - LGEL\nDistance: # nm",
				"Tanagra Air Base - LGTG\nDistance: # nm", "Athens International Airport Eleftherios Venizelos - LGAV\nDistance: # nm"), labels);
		assertEquals("Elefsis Air Base - LGEL\nDistance: 10.13 nm", list.getItemAtPosition(1));
		// Tapping Elefsis twice adds it on the first tap and brings the duplicate message on the
		// second.
		press(list.getChildAt(1), 50);
		answer(AlertDialog.BUTTON_POSITIVE);
		press(list.getChildAt(1), 50);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("already exists"));
		assertEquals(Arrays.asList("Elefsis Air Base - LGEL"), names());
	}

	@Test
	public void customWaypointInDecimalDdmOrDms() {
		WaypointsFragment menu = openFlightPlan();
		ActivityCustomWaypoint custom = open(menu.addCustomButton, ActivityCustomWaypoint.class);
		// Each radio shows its own fields: DMS shows degrees, minutes and seconds, DDM hides the
		// seconds, and decimal hides the minutes too.
		press(custom.dmsRadio, 50);
		assertEquals(View.VISIBLE, custom.latDmsEdit.getVisibility());
		assertEquals(View.VISIBLE, custom.lonDdmEdit.getVisibility());
		press(custom.ddmRadio, 50);
		assertEquals(View.GONE, custom.latDmsEdit.getVisibility());
		assertEquals(View.VISIBLE, custom.latDdmEdit.getVisibility());
		press(custom.decimalRadio, 50);
		assertEquals(View.GONE, custom.latDdmEdit.getVisibility());

		// The name holds a space and a %, so it is stored as Field^7% but shown as typed in the
		// toast.
		custom.waypointNameEdit.setText("Field 7%");
		custom.latEdit.setText("37.5");
		custom.addWaypointButton.performClick();
		// Only the latitude is filled in, so the add is refused with the empty-values message.
		assertTrue(message().contains("empty values"));
		answer(AlertDialog.BUTTON_POSITIVE);
		// A comma as decimal separator is refused as a bad format.
		custom.lonEdit.setText("23,5");
		custom.addWaypointButton.performClick();
		assertTrue(message().contains("not in a proper input format"));
		answer(AlertDialog.BUTTON_POSITIVE);

		// DMS 37° 58' 9" gives 37 + 58/60 + 9/3600 = 37.969167; the minus in -23° 43' 27" applies
		// to the whole value, giving -23.724167.
		press(custom.dmsRadio, 50);
		custom.latEdit.setText("37");
		custom.latDdmEdit.setText("58");
		custom.latDmsEdit.setText("9");
		custom.lonEdit.setText("-23");
		custom.lonDdmEdit.setText("43");
		custom.lonDmsEdit.setText("27");
		custom.addWaypointButton.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("\"Field 7%\" was added in current Flight Plan successfully!", ShadowToast.getTextOfLatestToast());
		// After a successful add, the name field is emptied for the next waypoint.
		assertEquals("", custom.waypointNameEdit.getText().toString());
		assertEquals(Arrays.asList("Field^7%"), names());
		assertEquals(37.969167, WaypointManager.waypoints.get(0).lat, 1e-6);
		assertEquals(-23.724167, WaypointManager.waypoints.get(0).lon, 1e-6);

		// In DDM, -37° 30' gives -37.5 and 23° 15' gives 23.25.
		press(custom.ddmRadio, 50);
		custom.waypointNameEdit.setText("Field 8");
		custom.latEdit.setText("-37");
		custom.latDdmEdit.setText("30");
		custom.lonEdit.setText("23");
		custom.lonDdmEdit.setText("15");
		custom.addWaypointButton.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-37.5, WaypointManager.waypoints.get(1).lat, 1e-6);
		assertEquals(23.25, WaypointManager.waypoints.get(1).lon, 1e-6);

		press(custom.decimalRadio, 50);
		// Reusing the first name with other coordinates is refused, and the plan keeps its two
		// waypoints.
		custom.waypointNameEdit.setText("Field 7%");
		custom.latEdit.setText("38");
		custom.lonEdit.setText("24");
		custom.addWaypointButton.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("\"Field 7%\" already exists"));
		assertEquals(2, WaypointManager.waypoints.size());
	}

	@Test
	public void editFlightPlanIsStoredAndSurvivesARestart() {
		// Three waypoints are stored before the app starts, one with a % in its name.
		storePlan("W0", 0, 0, "W1", 1, 1, "W2%", 2, 2);
		WaypointsFragment menu = openFlightPlan();
		open(menu.favoritesButton, ActivityFavorites.class);
		// Top on row 1 moves W1 to the front, Up on row 2 swaps W2% with W0, and Down on row 0
		// swaps W1 with W2%.
		menuButton(1, 1); // Top
		assertEquals(Arrays.asList("W1", "W0", "W2%"), names());
		menuButton(2, 2); // Up
		assertEquals(Arrays.asList("W1", "W2%", "W0"), names());
		menuButton(0, 3); // Down
		assertEquals(Arrays.asList("W2%", "W1", "W0"), names());
		// Every move is written back to the preferences at once, with W1 now under key 1.
		assertEquals("W1", prefs.getString("1", null));

		menuButton(0, 0); // Edit
		((EditText) dialog().findViewById(R.id.edit_name_edittext)).setText("W2%");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("\"W2%\" already exists"));
		menuButton(0, 0);
		((EditText) dialog().findViewById(R.id.edit_name_edittext)).setText("Home base");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Home^base", "W1", "W0"), names());

		// a tap sets the destination
		ActivityFavorites favorites = host.waitFor(ActivityFavorites.class, 1000);
		ListView list = favorites.findViewById(R.id.favorites_listview);
		// Tapping row 2 (W0) asks for confirmation; confirming makes W0 the destination and closes
		// the editor.
		press(list.getChildAt(2), 50);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, WaypointManager.dest_index);
		assertEquals("W0", WaypointManager.dest_name);
		assertTrue(favorites.isFinishing());

		// a long press deletes, and the destination index follows its waypoint
		list = open(menu.favoritesButton, ActivityFavorites.class).findViewById(R.id.favorites_listview);
		// A 1000 ms hold counts as a long press and deletes row 0 once confirmed; W0 moves to
		// index 1 and dest_index follows it.
		press(list.getChildAt(0), 1000);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("W1", "W0"), names());
		assertEquals(1, WaypointManager.dest_index);
		assertEquals("W0", WaypointManager.dest_name);

		// moving another waypoint, or reversing the plan, keeps the destination on its waypoint
		menuButton(0, 3); // Down
		assertEquals(Arrays.asList("W0", "W1"), names());
		assertEquals(0, WaypointManager.dest_index);
		host.top().findViewById(R.id.reverse_flight_plan_btn).performClick();
		host.run(200);
		assertEquals(Arrays.asList("W1", "W0"), names());
		assertEquals(1, WaypointManager.dest_index);

		// After the restart the plan is read back from the preferences in the same order, with W1
		// at latitude 1.
		host.close();
		host.startMain();
		assertEquals(Arrays.asList("W1", "W0"), names());
		assertEquals(1, WaypointManager.waypoints.get(0).lat, 1e-6);
	}

	@Test
	public void flightPlanViewDrawsLegsDestinationAndPosition() {
		// A, B and C make a right angle at B, and C is the destination, so the leg B to C is drawn
		// apart from the leg A to B.
		storePlan("A", 0, 0, "B", 0, 1, "C", 1, 1);
		WaypointsFragment menu = openFlightPlan();
		WaypointManager.setDestination(2);
		open(menu.flightPlanButton, ActivityWaypointsView.class);
		assertEquals(1, host.rotate().size());
		ViewWaypoints view = host.top().findViewById(R.id.v_waypoints);
		// the plan's middle (0.5, 0.5) at the view's centre, the plan 80 % of the shorter side
		int cx = view.getWidth() / 2, cy = view.getHeight() / 2, half = (int) (0.4 * Math.min(cx * 2, cy * 2));
		Bitmap map = draw(view);
		// A corner pixel checks the white background.
		assertEquals(0xFFFFFFFF, map.getPixel(5, 5));
		assertEquals(0xFF800000, map.getPixel(cx, cy + half)); // A to B
		assertEquals(0xFF008000, map.getPixel(cx + half, cy)); // B to the destination C
		// With no fix, nothing is drawn at the centre, the plan's middle.
		assertEquals(0xFFFFFFFF, map.getPixel(cx, cy));

		// A fix at the plan's middle with track 45 must be drawn at the centre, with its arrow
		// pointing up and to the right.
		fix(0.5, 0.5, 45);
		map = draw(view);
		assertEquals(0xFF008000, map.getPixel(cx, cy)); // position
		assertEquals(0xFF008000, map.getPixel(cx + 5, cy - 5)); // track arrow toward north-east
		assertEquals(0xFFFFFFFF, map.getPixel(cx - 5, cy - 5));
	}

	private Bitmap draw(View view) {
		// Draws the view into an ARGB_8888 bitmap of its own size, so that single pixels can be
		// read.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void hsiSteersToTheDestination() {
		// Two waypoints on the same latitude, one degree of longitude apart.
		storePlan("A", 37.9, 23.0, "B", 37.9, 24.0);
		SensorMaster.fixState = 0;
		host.startMain();
		SurfaceViewHSI hsi = MainFragment.rightPanel;
		// The first tap selects A and the second selects B as the destination.
		Steps.tap(hsi, hsi.nextWaypointBounds);
		Steps.tap(hsi, hsi.nextWaypointBounds);
		assertEquals("B", WaypointManager.dest_name);
		// A great circle heading east from 37.9° N starts slightly north of east, at about 89.7°.
		assertEquals(89.7, WaypointManager.leg_bearing, 0.05); // the leg's course A to B

		fix(37.9, 23.5, 90); // on the leg
		// Halfway, the distance left is 0.5° × 111.32 km × cos 37.9° ≈ 43.9 km, and the bearing
		// has turned to 89.85°.
		assertEquals(89.85, WaypointManager.bearing_to_dest, 0.05);
		assertEquals(43.9, WaypointManager.distance_to_dest / 1000, 0.1);
		// The cross-track distance is 43.9 × sin(89.85° − 89.7°) ≈ 0.1 km, about zero.
		assertEquals(0.1, crossTrackKm(), 0.05);

		fix(38.0, 23.5, 90); // 11 km north of it
		assertEquals(104.0, WaypointManager.bearing_to_dest, 0.5);
		// 0.1° of latitude is about 11.1 km; at a distance of about 45.3 km and bearing 104°, 45.3
		// × sin(104° − 89.7°) ≈ 11.1 km.
		assertEquals(11.1, crossTrackKm(), 0.2);

		fix(37.9, 23.9, 90);
		// The distance left is 0.1° × 111.32 km × cos 37.9° ≈ 8.8 km.
		assertEquals(8.8, WaypointManager.distance_to_dest / 1000, 0.1);
	}

	/** The cross-track distance the HSI draws from WaypointManager's bearings and distance. */
	private double crossTrackKm() {
		// The result is positive when the bearing to the destination lies right of the leg's
		// course, as north of an eastbound leg does.
		return WaypointManager.distance_to_dest / 1000 * Math.sin(Math.toRadians(WaypointManager.bearing_to_dest - WaypointManager.leg_bearing));
	}

	@Test
	public void gpxImportListsTheTrackPoints() throws Exception {
		File gpx = new File(Environment.getExternalStorageDirectory(), "test.gpx");
		try (FileWriter out = new FileWriter(gpx)) {
			// Two track points, the second with an elevation, plus a separate wpt; only the track
			// points must be listed.
			out.write("<gpx><trk><trkseg><trkpt lat=\"37.9\" lon=\"23.7\"/><trkpt lat=\"38.1\" lon=\"23.5\"><ele>10</ele></trkpt>"
					+ "</trkseg></trk><wpt lat=\"1\" lon=\"2\"/></gpx>");
		}
		// The activity is started from the application context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), ActivityImportAirport.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.run(50);
		TextView info = host.waitFor(ActivityImportAirport.class, 1000).findViewById(R.id.info);
		// The expected text is the file's path, a blank line, then one "lat : lon" line for each
		// trkpt; the wpt at 1, 2 is not shown.
		assertEquals(gpx.getPath() + "\n\n37.9 : 23.7\n38.1 : 23.5\n", info.getText().toString());
	}
}
