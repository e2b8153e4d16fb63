/*
 * Holds process-wide static state for the app and an attached device called Aeolus: the context, a
 * weak reference to the current activity, identity strings, version data and an integer status
 * code. init must run first from an activity; until it does, toast does nothing, and uploads and
 * dialogs have no activity to use. onAeolusVersion receives device version reports, adjusts the
 * status and may offer a firmware update. The update pauses the device, starts several upload
 * tasks whose results come back to onUploadResult, and reboots the device once all of them have
 * reported. The status keeps a mode of 0, 10 or 20 in its remainder modulo 100 and adds 100 while
 * the device is connected.
 */
package com.alravio.efis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.alravio.efis_sense.BuildConfig;
import com.alravio.efis_sense.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class App extends Application implements AeolusUploadTask.UploadListener {
	// load the native library
	static {
		System.loadLibrary("J2Kalman");
	}

	public static boolean initialized;
	/**
	 * Call this before anything relies on appContext or currentActivity; it also resets busy, the
	 * update flag and the timers, and sets initialized last so toast works only once everything
	 * else is in place.
	 */
	static public void init(Activity activity) {
		Log.i("App", "App.init(activitymain)");
		Locale.setDefault(new Locale("en", "US"));

		appContext = activity.getApplicationContext();
		// A weak reference keeps this static field from holding a finished activity alive, so
		// every get() may return null.
		currentActivity = new WeakReference<Activity>(activity);

		androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A single space keeps androidId non-null for the code derivation in checkKey.
		if(androidId == null)
			androidId = " ";

		AccountManager accountManager = AccountManager.get(appContext);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		// Only the first account found is used; with none, googleAccount keeps its previous value.
		if(accounts.length > 0) {
			googleAccount = accounts[0].name;
			if (googleAccount == null)
				googleAccount = " ";
		}
		
		Log.i("About", "init");
		ApplicationInfo applicationInfo = activity.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		appLabel = activity.getString(stringId);
		String packageName = activity.getPackageName();
		PackageManager packageManager = activity.getPackageManager();
		PackageInfo info;
		try {
			info = packageManager.getPackageInfo(packageName, 0);
			App.versionName = info.versionName;
			App.versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Both flavors mark the device ready and set licenseLevel to zero; they differ only in the
		// starting status, 0 (suffix F) for free and 10 (suffix P) otherwise.
		if(BuildConfig.FLAVOR.equals("free")) {
			Log.i("App init", "license=free");
			aeolusReadyFlag = 1;
			licenseLevel = 0;
			aeolusStatus = 0;
		} else {
			Log.i("App init", "license=full");
			aeolusReadyFlag = 1;
			licenseLevel = 0;
			aeolusStatus = 10;
		}
		busy = false;
		Log.i("App init", "release built");
		startTime = SystemClock.elapsedRealtime(); 
		// Expiry is 20000 ms after start, on the elapsed-time clock, which also counts time spent
		// in deep sleep.
		expiryTime = startTime + 20000;
		updateRequested = false;
		initialized = true;
	}

	/**
	 * A negative version means the device is gone and a non-negative one means it is present. The
	 * 100 offset is added or removed only when that state changes, so repeated reports do not
	 * stack it.
	 */
	public static void onAeolusVersion(int version, int model) {
		aeolusModel = model;
		aeolusFirmware = version;
		if(aeolusFirmware >= 0) {
			licenseLevel = 0;
			if(aeolusStatus < 100) {
				toast("Aeolus found...");
				aeolusReadyFlag = 1;
				aeolusStatus += 100;
			}
			// Firmware and app versions are compared by hundreds only: with versionCode 1234 the
			// target is 1200, firmware 1250 rounds to 1200 and matches, while 1180 rounds to 1100
			// and brings up the dialog.
			int newRaspberryPiFirmwareVer = (versionCode / 100) * 100;
			// The flag is set before the comparison and is not cleared here, so the check and the
			// dialog happen at most once per process, on the first positive version.
			if((aeolusFirmware > 0) && (!updateDialogShown)) {
				updateDialogShown = true;
				if((aeolusFirmware / 100) * 100 != newRaspberryPiFirmwareVer) {
					new AlertDialog.Builder(App.currentActivity.get())
							.setTitle("Update")
							.setMessage(String.format("The Instrument firmware needs to be updated! The current version is: %d, the new version will be: %d. Please, allow 5 minutes for the update to be completed. During this time period do not turn off your device or close the EFIS TA application!", aeolusFirmware, versionCode))
							.setPositiveButton("Update", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									App.startFirmwareUpload();
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
				}
			}
		} else {
			if (aeolusStatus >= 100) {
				toast("Aeolus lost...");
				aeolusStatus -= 100;
				if (aeolusStatus == 0)
					aeolusReadyFlag = 1;
			}
		}
	}
	
	/**
	 * Maps the value modulo 100 to a letter and appends A while the device is connected; for
	 * example 110 gives "PA" and 20 gives "R", while a remainder other than 0, 10 or 20 gives no
	 * letter.
	 */
	public static  String getStatusSuffix() {
		int temp = aeolusStatus%100;
		String statusSuffix = "";
		switch (temp) {
			case 0:
				statusSuffix = "F";
				break;
			case 10:
				statusSuffix = "P";
				break;
			case 20:
				statusSuffix = "R";
				break;
		}
		if (aeolusStatus >= 100) {
			statusSuffix = statusSuffix + "A";
		}
		return statusSuffix;
	}
	
	public static boolean isAeolusFound() {
		return aeolusStatus >= 100;
	}

	public static boolean isAeolusOperational() {
		return (aeolusStatus >= 100 && aeolusModel != 65);
	}

	/**
	 * Compares the lowercased key with codes derived from androidId and from googleAccount. Either
	 * match replaces the status with 20, the R suffix, which also drops any 100 offset held at
	 * that moment. The ready flag is set whatever the outcome.
	 */
	public static boolean checkKey(String keyString) {
		boolean res = false;
		keyString = keyString.toLowerCase();
		Log.i("App", " keycheck");

		String encoded;

		encoded = StringEncoder.generateCode(androidId,"SALT_PLACEHOLDER").toLowerCase();
		Log.i("App", " keycheck s2a (" + androidId + ")");
		if(keyString.equals(encoded))
			res = true;

		encoded = StringEncoder.generateCode(googleAccount,"SALT_PLACEHOLDER").toLowerCase();
		Log.i("App", " keycheck s2c (" + googleAccount + ")");
		if(keyString.equals(encoded))
			res = true;

		if(res) {
			aeolusStatus = 20;
			licenseLevel = 0;
		}

		aeolusReadyFlag = 1;
		return res;
	}

	static public void toast(String message) {
		// Before init, appContext may be unset, so the message is dropped; the latest toast is
		// kept in lastToast.
		if(!initialized)
			return;
		Log.i("App.toast ", message);
		lastToast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
		lastToast.show();
	}
	
	/**
	 * Returns null without starting anything when the activity is gone. The task runs on the
	 * shared thread pool, so several uploads run in parallel, and the App instance receives each
	 * result through onUploadResult. The same "aeolus/" path is passed as both task arguments.
	 */
	static public AeolusUploadTask uploadFile(String fileName) {
		Log.i("FragmentMisc", "fileUpload. " + fileName);
		Activity activity = App.currentActivity.get();
		if(activity == null)
			return null;
		App app = (App)activity.getApplication();
		AeolusUploadTask uploadTask = new AeolusUploadTask(app);
		uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "aeolus/" + fileName, "aeolus/" + fileName);
		return uploadTask;
	}

	public static void rebootAeolus() {
		App.toast("Trying to reboot Aeolus...");
		Log.i("FragmentMisc", "aeolusReboot. Trying to reboot Aeolus...");

		// The command goes out both over UDP and through the USB command buffer, so it reaches the
		// device over whichever link is in use.
		new UdpFrameSender().sendCommand("a reboot");
		new UsbPacketThread.CommandBuffer().sendCommand("a reboot");
	}

	static public void cleanupFirmwareUpload() {
		App.toast("Uploading Firmware (Cleaning up)...");
		Log.i("FragmentMisc", "firmwareUploadClean. Uploading Firmware (Cleaning up)...");

		new UdpFrameSender().sendCommand("a pause");
		new UsbPacketThread.CommandBuffer().sendCommand("a pause");

		// The one-second sleep gives the device time to act on the pause before the upload starts;
		// it blocks the calling thread.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Set before the upload starts, so its single result brings the counter to zero and
		// triggers the reboot.
		uploadsRemaining = 1;
		tempUpload = uploadFile("uploads/aeolus_temp");
	}

	static public void startFirmwareUpload() {
		// While USB data is flowing, the update is refused with a dialog and no command is sent.
		if (UsbPacketThread.dataAvailable) {
			new AlertDialog.Builder(App.currentActivity.get())
					.setTitle("Aeolus-Sense Firmware Update Warning")
					.setMessage("Aeolus-Sense Firmware Update is performed currently only via Wifi. Please unplug the USB cable from your smartphone/tablet and connect to the Wifi network of your Aeolus-Sense device.")
					.setIcon(R.drawable.error_icon)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
			return;
		}
		App.toast("Uploading Firmware...");
		Log.i("FragmentMisc", "firmwareUpload. Uploading Firmware...");

		new UdpFrameSender().sendCommand("a pause");
		new UsbPacketThread.CommandBuffer().sendCommand("a pause");

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Must equal the number of uploadFile calls below and be set before they start, because
		// each result decrements it and the reboot fires at zero.
		uploadsRemaining = 6;
		gpsUpload =        uploadFile("uploads/aeolus_gps");
		serverUpload =     uploadFile("uploads/aeolus_server");
		imuPressUpload =   uploadFile("uploads/aeolus_imu_press_comp");
		tempUpload =       uploadFile("uploads/aeolus_temp");
		chargeUpload =     uploadFile("uploads/ipad_charge");
		dump1090Upload =   uploadFile("uploads/dump1090");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("App", "App.oncreate");
	}

	public static Context appContext;
	public static AeolusUploadTask gpsUpload, imuPressUpload, tempUpload, serverUpload, chargeUpload, dump1090Upload;
	
	private static int licenseLevel = 1;
	public static int aeolusStatus = 0;
	public static int aeolusReadyFlag = 1;
	public static boolean busy = false;
	public static String appLabel = " ";
	public static String versionName = " ";
	public static int versionCode = 0;
	public static long startTime = 0;
	public static long expiryTime = 0;
	public static boolean updateRequested = false;
	public static Toast lastToast = null; 
	public static String lastMessage = " ";
	public static long lastTimestamp = 0;

	public static String androidId = " ";
	public static String googleAccount = " ";
	
	public static WeakReference<Activity> currentActivity = null;
	
	public static boolean updateDialogShown = false;
	public static int uploadsRemaining = 0;

	public static int aeolusModel = 0;
	public static int aeolusFirmware = 0;
	private static long lastSecondId = 0;

	@Override
	public void onUploadResult(String result, int errorCount) {
		Log.d("AeolusFTPClient", "astr");
		App.toast(result);
		// Each finished upload decrements the counter set by the upload starters, and the one that
		// brings it to zero reboots the device, e.g. the sixth of six.
		uploadsRemaining--;
		if(uploadsRemaining == 0) {
			App.toast("Rebooting aeolus...");
			App.rebootAeolus();
		}
	}
}
