/*
 * Fills a status panel with one row for each of nine sensor feeds, each row showing a source label
 * coloured by its state and the feed's update interval, plus details of the link to the external
 * device. onCreateView sizes the panel to 95% of the display's shorter side, caches every label
 * and calls updateStatus(2) so the panel is filled straight away. After that, updateStatus acts
 * only on every tenth tick. It maps each SensorMaster state and interval to a row through
 * setStatusRow, and reads the model, firmware and current Wi-Fi SSID while App reports the device
 * found.
 */
package com.alravio.efis;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alravio.efis_sense.R;

/**
 * Shows the source and update interval of each sensor feed and the link state of the external
 * device, redrawn from SensorMaster and App on ticks.
 */
public class StatusFragment extends android.support.v4.app.Fragment {

	/**
	 * Each Source label pairs with the Dt label of the same feed, and setStatusRow writes both
	 * together.
	 */
	TextView gyroSource;
	TextView accelSource;
	TextView magnetSource;
	TextView spSource;
	TextView gpsSource;
	TextView airspeedSource;
	TextView temperatureSource;
	TextView kalmanSource;
	TextView compassSource;

	TextView gyroDt;
	TextView accelDt;
	TextView magnetDt;
	TextView spDt;
	TextView gpsDt;
	TextView airspeedDt;
	TextView temperatureDt;
	TextView kalmanDt;
	TextView compassDt;

	/**
	 * These device labels are filled only while the device is found and are cleared to empty text
	 * otherwise.
	 */
	TextView aeolusStatus;
	TextView aeolusModel;
	TextView aeolusFirmware;
	TextView aeolusSsid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("FragmentStatus", "OnCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int smallest = size.x < size.y ? size.x : size.y;
		int panelWidth = (int) (smallest * .95);
		// text size is a sixteenth of the panel width, rounded
		int textSize = (int) ((panelWidth / 16) + .5);

		View root = inflater.inflate(R.layout.fragment_status, container, false);

		LinearLayout ll_status = (LinearLayout) root.findViewById(R.id.ll_status);
		ll_status.getLayoutParams().width = panelWidth;
		ll_status.requestLayout();
		applyTextSize(ll_status, textSize);

		gyroSource = (TextView) root.findViewById(R.id.tv_status_gyro_source);
		accelSource = (TextView) root.findViewById(R.id.tv_status_accel_source);
		magnetSource = (TextView) root.findViewById(R.id.tv_status_magnet_source);
		spSource = (TextView) root.findViewById(R.id.tv_status_sp_source);
		gpsSource = (TextView) root.findViewById(R.id.tv_status_gps_source);
		airspeedSource = (TextView) root.findViewById(R.id.tv_status_airspeed_source);
		temperatureSource = (TextView) root.findViewById(R.id.tv_status_temperature_source);
		kalmanSource = (TextView) root.findViewById(R.id.tv_status_kalman_source);
		compassSource = (TextView) root.findViewById(R.id.tv_status_compass_source);

		gyroDt = (TextView) root.findViewById(R.id.tv_status_gyro_dt);
		accelDt = (TextView) root.findViewById(R.id.tv_status_accel_dt);
		magnetDt = (TextView) root.findViewById(R.id.tv_status_magnet_dt);
		spDt = (TextView) root.findViewById(R.id.tv_status_sp_dt);
		gpsDt = (TextView) root.findViewById(R.id.tv_status_gps_dt);
		airspeedDt = (TextView) root.findViewById(R.id.tv_status_airspeed_dt);
		temperatureDt = (TextView) root.findViewById(R.id.tv_status_temperature_dt);
		kalmanDt = (TextView) root.findViewById(R.id.tv_status_kalman_dt);
		compassDt = (TextView) root.findViewById(R.id.tv_status_compass_dt);
		
		aeolusStatus = (TextView) root.findViewById(R.id.tv_aeolus_status);
		aeolusModel = (TextView) root.findViewById(R.id.tv_aeolus_model);
		aeolusFirmware = (TextView) root.findViewById(R.id.tv_aeolus_firmware);
		aeolusSsid = (TextView) root.findViewById(R.id.tv_aeolus_ssid);

		// The tick value 2 passes the tick filter in updateStatus, so the rows are filled before
		// the panel is first shown instead of waiting for a tick.
		updateStatus(2);
		return root;
	}

	/**
	 * Sets the text size in pixels on every TextView, including subclasses such as buttons, at any
	 * depth. It attaches no listeners.
	 */
	public void applyTextSize(ViewGroup vg, int textSize) {
		Log.d("setupview", "-------setupview num children=" + vg.getChildCount());

		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);

			if (v instanceof TextView) {
				TextView TV = (TextView) v;
				TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			if (v instanceof ViewGroup)
				applyTextSize((ViewGroup) v, textSize);
		}
	}

	/**
	 * An unknown id returns before any setText, so that row keeps its previous text and colour. Id
	 * 0 always shows "-" whatever the interval. For the other ids, an interval under 10000 is
	 * truncated, so 20.6 shows "20 msec", and 10000 or more shows "-".
	 */
	void setStatusRow(TextView source, TextView dt, int id, double dtValue) {

		String sourceStr = null;
		int sourceColor = Color.WHITE;
		String dtStr = null;

		// source ids: 0 = no data, 1 = internal, 2 = EFIS TA, 10 = external device
		switch (id) {
		case 10:
			// Model 77 is the value that updateStatus also labels FlySense. Every other model
			// value shows "Aeolus" in this row.
			sourceStr =  App.aeolusModel == 77 ? "FlySense" : "Aeolus";
			sourceColor = Color.BLUE;
			if (dtValue < 10000)
				dtStr = String.format("%d msec", (int) dtValue);
			else
				dtStr = "-";
			break;
		case 1:
			sourceStr = "Internal";
			sourceColor = Color.GREEN;
			if (dtValue < 10000)
				dtStr = String.format("%d msec", (int) dtValue);
			else
				dtStr = "-";
			break;
		case 2:
			sourceStr = "EFIS TA";
			sourceColor = Color.GREEN;
			if (dtValue < 10000)
				dtStr = String.format("%d msec", (int) dtValue);
			else
				dtStr = "-";
			break;
		case 0:
			sourceStr = "no data";
			sourceColor = Color.RED;
			dtStr = "-";
			break;
		default:
			return;
		}
		source.setText(sourceStr);
		source.setTextColor(sourceColor);
		dt.setText(dtStr);
	}

	public void updateStatus(int tickCount) {
		// Work is done on ticks 2, 12, 22 and so on. A negative count gives a negative remainder
		// in Java, so it never passes.
		if (tickCount % 10 != 2)
			return;

		setStatusRow(gyroSource, gyroDt, SensorMaster.gyroState, SensorMaster.gyroDt);
		setStatusRow(accelSource, accelDt, SensorMaster.accelState, SensorMaster.accelDt);
		setStatusRow(magnetSource, magnetDt, SensorMaster.magnetState, SensorMaster.magnetDt);
		// The gps row takes the fix state and interval, and the sp row takes pressureState with
		// pressureSensorDt.
		setStatusRow(gpsSource, gpsDt, SensorMaster.fixState, SensorMaster.fixDt);
		setStatusRow(spSource, spDt, SensorMaster.pressureState, SensorMaster.pressureSensorDt);
		setStatusRow(airspeedSource, airspeedDt, SensorMaster.airspeedState, SensorMaster.airspeedDt);
		setStatusRow(temperatureSource, temperatureDt, SensorMaster.tempState, SensorMaster.tempDt);
		setStatusRow(kalmanSource, kalmanDt, SensorMaster.attitudeState, SensorMaster.attitudeDt);
		setStatusRow(compassSource, compassDt, SensorMaster.compassState, SensorMaster.compassDt);

		if (App.isAeolusFound()) {
			aeolusStatus.setText("Connected");
			aeolusStatus.setTextColor(Color.GREEN);
			switch (App.aeolusModel) {
			case 65:
				aeolusModel.setText("Aeolus");
				break;
			case 77:
				aeolusModel.setText("FlySense");
				break;
			case 83:
				aeolusModel.setText("Aeolus-Sense");
				break;
			default:
				aeolusModel.setText("Unknown");
				break;
			}
			// version is packed as major * 10000 + minor * 100 + sub
			int fw = App.aeolusFirmware;
			// For example, 10203 gives a major of 1, a minor of (10203 - 10000) / 100 = 2 and a
			// sub of 3, shown as "1.2.3".
			int fwMajor = fw / 10000;
			int fwMinor = (fw - (fwMajor * 10000)) / 100;
			int fwSub = fw % 100;
			aeolusFirmware.setText(String.format("%d.%d.%d", fwMajor, fwMinor, fwSub));

			// Any exception here, such as getActivity returning null once the fragment is
			// detached, is logged and the SSID label shows "-", so the rest of the update is not
			// lost.
			try {
				WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				aeolusSsid.setText(wifiInfo.getSSID());
			} catch (Exception e) {
				Log.d("EXCEPTION  ", "wifiManager.getConnectionInfo:" + e.toString());
				aeolusSsid.setText("-");
			}

		} else {
			// All detail labels are blanked so that no model, firmware or SSID from an earlier
			// connection stays on screen.
			aeolusStatus.setText("Disconnected");
			aeolusStatus.setTextColor(Color.RED);
			aeolusModel.setText("");
			aeolusFirmware.setText("");
			aeolusSsid.setText("");
		}

	}
}
