/*
 * Drives the app under Robolectric as a device's system and user would. The constructor prepares
 * preferences, battery, media, permission and sensors; launch or startMain open the first screen;
 * run advances real and looper time together while opening each activity the app starts and
 * removing finished ones. Live screens sit in controllers with the top last, and show, hide and
 * destroy move them through their lifecycle while making or dropping the BitmapHolder surfaces
 * that frame and screenshot read. The static clock carries device time across tests, and close
 * destroys every screen and saves it.
 */
package com.alravio.efis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part of a device under Robolectric, and no more: it sends the launcher intent, lets time pass, opens
 * each activity the app starts (with the window focus), has the device's sensors and GPS, gives the SurfaceViews the bitmap surface and callbacks that Robolectric's holder
 * doesn't, posts the sticky battery broadcast, tells the media player about the raw sounds and, as the user,
 * allows the location request. It writes PNGs of the screens.
 */
public class AppHost {

	/** Every activity opened, in order. */
	public final List<Activity> activities = new ArrayList<>();
	/** The live activities, the top last. */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	private final List<BitmapHolder> surfaces = new ArrayList<>();
	/** The device's clock at the last close: it runs on from one test to the next, as the app's statics live on. */
	private static long clock;

	public AppHost() {
		// Moves the clock forward to where the last close left it and never back: a saved 120000
		// ms with the clock at 5000 ms advances it 115000 ms, and Math.max makes a clock already
		// past that point advance 0.
		ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(Math.max(0, clock - SystemClock.elapsedRealtime())));
		Application app = RuntimeEnvironment.getApplication();
		// the Aeolus device's address: this machine, where the stand-in device runs
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_aeolus_address", "127.0.0.1").commit();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Every media source reports a 300 ms duration and no preparation delay, so the app's
		// sounds can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering the four sensors makes getDefaultSensor return them, which sensor relies on
		// to address its events.
		for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE}) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
	}

	/** Sends the launcher intent to ActivitySplashscreen. */
	public ActivitySplashscreen launch() {
		return (ActivitySplashscreen) open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ActivitySplashscreen.class.getName()));
	}

	/**
	 * Launches and returns ActivityMain (the EULA accepted at an earlier start). The splash's own call ends its 3 s
	 * early; StartTest and AppStart let them pass.
	 */
	public ActivityMain startMain() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("eulaAlreadyAccepted", true).commit();
		launch().startMainActivity();
		return waitFor(ActivityMain.class, 5000);
	}

	/** The device's sensor of this type measures these values, in its own units and axes. */
	public void sensor(int type, float... values) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Events carry the current elapsedRealtimeNanos, which follows the advanced clock.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values)
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** The device's GPS receiver gives this NMEA GGA sentence, then a fix at lat, lon. */
	public void gps(String gga, double lat, double lon) {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateNmeaMessage(gga, System.currentTimeMillis());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(locations).simulateLocation(fix);
	}

	/** The activity on top. */
	public Activity top() {
		return controllers.get(controllers.size() - 1).get();
	}

	/** Lets ms of real and looper time pass, opening each activity that the app starts meanwhile. */
	public void run(long ms) {
		long end = SystemClock.uptimeMillis() + ms;
		// Each pass sleeps 10 ms of real time and idles the main looper 10 ms of its clock, which
		// also advances uptimeMillis. So run(50) makes about five passes, background threads and
		// looper tasks stay roughly in step, and even run(0) makes one pass.
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			Intent next;
			// Started intents are drained in each pass, so a screen started while another is being
			// set up is opened in the same pass.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					open(next);
				} // else an activity of another app (a chooser, mail): nothing to open here
			}
			// a finished screen goes, and the one below comes back; when the last goes, the app has left
			while (!controllers.isEmpty() && top().isFinishing()) {
				destroy(controllers.remove(controllers.size() - 1));
				if (!controllers.isEmpty()) {
					// The screen below is restarted and resumed, then gets focus and new surfaces
					// through show.
					show(controllers.get(controllers.size() - 1).restart().resume());
				}
			}
		} while (SystemClock.uptimeMillis() < end);
	}

	/** The device turns: the system recreates the top screen from its saved state. Returns the fragments it then holds. */
	public List<android.support.v4.app.Fragment> rotate() {
		ActivityController<? extends Activity> controller = controllers.get(controllers.size() - 1);
		// Surfaces go first because recreate replaces the views their holders point to; the new
		// instance is also recorded in activities.
		destroySurfaces(controller.get());
		show(controller.recreate());
		activities.add(controller.get());
		return ((android.support.v4.app.FragmentActivity) controller.get()).getSupportFragmentManager().getFragments();
	}

	/** Runs until an activity of the given class is on top, at most ms. */
	public <T extends Activity> T waitFor(Class<T> type, long ms) {
		// Each step runs 50 ms; if the class is still not on top after ms, the cast throws.
		for (long t = 0; t < ms && !type.isInstance(top()); t += 50) {
			run(50);
		}
		return type.cast(top());
	}

	/** Opens the activity an intent names on top of the others, as the system does, CLEAR_TOP and SINGLE_TOP too. */
	private Activity open(Intent intent) {
		// With CLEAR_TOP the first live screen of the target class is found and everything above
		// it destroyed. With SINGLE_TOP as well, that screen receives the intent and is restarted
		// and resumed. Otherwise it is destroyed too and a new instance is opened below; e.g. A,
		// B, C with CLEAR_TOP for A leaves only a new A.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < controllers.size(); i++) {
				if (controllers.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					while (controllers.size() > i + 1) {
						destroy(controllers.remove(controllers.size() - 1));
					}
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						show(controllers.get(i).newIntent(intent).restart().resume());
						return top();
					}
					destroy(controllers.remove(i));
					break;
				}
			}
		}
		if (!controllers.isEmpty()) {
			ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
			if (noHistory(below.get())) {
				// android:noHistory: the screen is finished when another opens on top of it
				below.get().finish();
				destroy(controllers.remove(controllers.size() - 1));
			} else {
				// Otherwise the screen below only loses its surfaces and is paused and stopped, so
				// it can return through restart.
				hide(below);
			}
		}
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		controllers.add(controller);
		activities.add(controller.get());
		// setup runs create, start, post-create, resume and visible; show then gives focus and
		// surfaces.
		show(controller.setup());
		return controller.get();
	}

	private static boolean noHistory(Activity activity) {
		try {
			return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A screen comes to the front: it gets the window focus, and the system creates its surfaces. */
	private void show(ActivityController<? extends Activity> controller) {
		controller.windowFocusChanged(true);
		// Idling lets work posted by the focus change run before the view tree is searched for
		// SurfaceViews.
		shadowOf(Looper.getMainLooper()).idle();
		createSurfaces(controller.get().getWindow().getDecorView());
	}

	/** A screen goes behind another: its surfaces go, and it stops. */
	private void hide(ActivityController<? extends Activity> controller) {
		destroySurfaces(controller.get());
		controller.pause().stop();
	}

	private void destroy(ActivityController<? extends Activity> controller) {
		destroySurfaces(controller.get());
		// A screen already destroyed by the app is not driven through pause, stop and destroy
		// again, but its surfaces are still dropped.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void destroySurfaces(Activity activity) {
		// Iterates over a copy, since matching holders are removed from surfaces inside the loop.
		for (BitmapHolder holder : new ArrayList<>(surfaces)) {
			// A holder belongs to the activity that is its view's context; surfaceDestroyed is
			// called before the reader closes.
			if (holder.view.getContext() == activity) {
				((SurfaceHolder.Callback) holder.view).surfaceDestroyed(holder);
				holder.reader.close();
				surfaces.remove(holder);
			}
		}
	}

	/** Does what a device's system does for each SurfaceView of a new screen: creates its surface. */
	private void createSurfaces(View view) {
		if (view instanceof SurfaceView && view instanceof SurfaceHolder.Callback) {
			// Bitmap.createBitmap rejects a zero size, so a view not yet laid out gets a 1 by 1
			// surface.
			int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
			BitmapHolder holder = new BitmapHolder((SurfaceView) view, width, height);
			surfaces.add(holder);
			((SurfaceHolder.Callback) view).surfaceCreated(holder);
			((SurfaceHolder.Callback) view).surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
		// Recurses through every child, so SurfaceViews nested inside fragments are found too.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Closes the app as the system does: the surfaces go, then every activity is destroyed, the top first. */
	public void close() {
		while (!controllers.isEmpty()) {
			destroy(controllers.remove(controllers.size() - 1));
		}
		// Idling runs the work the destroyed screens posted before the clock is saved for the next
		// AppHost.
		shadowOf(Looper.getMainLooper()).idle();
		clock = SystemClock.elapsedRealtime();
	}

	/** The last frame drawn on the surface of this view. */
	public Bitmap frame(SurfaceView view) {
		for (BitmapHolder holder : surfaces) {
			if (holder.view == view) {
				// Locked as unlockCanvasAndPost is, so a frame being posted is never copied half
				// done; the method returns null when the view has no surface.
				synchronized (holder) {
					return holder.posted.copy(Bitmap.Config.ARGB_8888, false);
				}
			}
		}
		return null;
	}

	/** Writes the top screen, with its surfaces' last frames, to target/&lt;name&gt;.png. */
	public File screenshot(String name) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		// SurfaceView content is not part of the view tree's draw, so each shown surface of the
		// top screen is drawn over it at its window position.
		for (BitmapHolder holder : surfaces) {
			if (holder.view.getContext() == top() && holder.view.isShown()) {
				int[] at = new int[2];
				holder.view.getLocationInWindow(at);
				synchronized (holder) {
					canvas.drawBitmap(holder.posted, at[0], at[1], null);
				}
			}
		}
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A surface that draws into a bitmap, as a device's compositor would show it, one frame per 16 ms vsync. */
	static class BitmapHolder implements SurfaceHolder {
		final SurfaceView view;
		/**
		 * drawing is the bitmap behind the canvas each lock hands out; posted keeps the last
		 * finished frame, copied from drawing on every unlock.
		 */
		final Bitmap drawing, posted;
		final ImageReader reader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1); // a valid Surface
		long lastPost;

		BitmapHolder(SurfaceView view, int width, int height) {
			this.view = view;
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			posted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override public Canvas lockCanvas() {
			try {
				// Waits until 16 ms after the last post: a post at 1000 ms and a lock at 1005 ms
				// sleeps 11 ms, and a later lock does not wait.
				Thread.sleep(Math.max(0, lastPost + 16 - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the drawing thread can still see it.
				Thread.currentThread().interrupt();
			}
			return new Canvas(drawing);
		}
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public synchronized void unlockCanvasAndPost(Canvas canvas) {
			new Canvas(posted).drawBitmap(drawing, 0, 0, null);
			lastPost = System.currentTimeMillis();
		}
		@Override public Surface getSurface() { return reader.getSurface(); }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, drawing.getWidth(), drawing.getHeight()); }
		@Override public boolean isCreating() { return false; }
		/**
		 * The host calls the callbacks itself, so these requests are ignored.
		 */
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}
}
