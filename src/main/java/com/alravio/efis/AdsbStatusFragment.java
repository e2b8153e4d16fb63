/*
 * Shows three ADS-B link indicators (heartbeat, traffic reports, UAT uplink), each as an icon plus
 * "Data OK" or "No Data", driven by the static flags in EfisOptions. onCreateView sizes the layout
 * from the screen, scales all text in it, sets each indicator once, then starts statusRefresher.
 * statusRefresher re-reads the same three flags and re-posts itself on the handler every 100 ms
 * until onDestroyView removes it. The views that onCreateView stores in the fields are the ones
 * the refresher updates.
 */
package com.alravio.efis;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alravio.efis_sense.R;

public class AdsbStatusFragment extends android.support.v4.app.Fragment
{
	/**
	 * Made when the fragment object is built, so its callbacks run on that thread's looper; both
	 * the first refresh and every re-post go through it.
	 */
	private Handler handler = new Handler();
	private ImageView heartbeatIcon;
	private ImageView trafficIcon;
	private ImageView uatIcon;
	private TextView heartbeatText;
	private TextView trafficText;
	private TextView uatText;

	/*
	*	Sets text layouts to proportionally fill the the width of the window
	*/
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int scrWidth = size.x, scrHeight = size.y;
		// Using the smaller side gives the same layout width in portrait and landscape.
		int smallestDim = (scrWidth < scrHeight ? scrWidth : scrHeight);

		int layout_width;
		layout_width = (int)(smallestDim * 0.95);
		double text_size;
		// layout_width is an int, so this is integer division and text_size is already whole: a
		// 1080-pixel smallest side gives 1080*0.95 = 1026, and 1026/16 = 64.
		text_size = layout_width/16;

		View rootview = inflater.inflate(R.layout.fragment_adsb, container, false);

		LinearLayout ll = (LinearLayout) rootview.findViewById(R.id.ll_adsb);
		// Changes the width on the inflated params, then requests a layout pass so the new width
		// takes effect.
		ll.getLayoutParams().width = layout_width;
		ll.requestLayout();
		// In the example above this gives 64 pixels, which applyTextSize sets on every text view
		// under ll.
		int ts = (int) (text_size + 0.5);
		applyTextSize(ll, ts);

		heartbeatIcon = (ImageView)rootview.findViewById(R.id.iv_heartbeat_status);
		heartbeatText = (TextView)rootview.findViewById(R.id.tv_heartbeat_status);
		// Sets the indicators here so they are right on first draw, before the first refresher
		// run.
		if(!EfisOptions.adsbHeartbeatReceived)
		{
			heartbeatIcon.setImageResource(R.mipmap.ic_adsb_failed_round);
			heartbeatText.setText("No Data");
		}
		else
		{
			heartbeatIcon.setImageResource(R.mipmap.ic_adsb_success_round);
			heartbeatText.setText("Data OK");
		}
		trafficIcon = (ImageView)rootview.findViewById(R.id.iv_traffic_report_status);
		trafficText = (TextView)rootview.findViewById(R.id.tv_traffic_report_status);
		if(!EfisOptions.adsbTrafficReceived)
		{
			trafficIcon.setImageResource(R.mipmap.ic_adsb_failed_round);
			trafficText.setText("No Data");
		}
		else
		{
			trafficIcon.setImageResource(R.mipmap.ic_adsb_success_round);
			trafficText.setText("Data OK");
		}
		uatIcon = (ImageView)rootview.findViewById(R.id.iv_uat_uplink_status);
		uatText = (TextView)rootview.findViewById(R.id.tv_uat_uplink_status);
		if(!EfisOptions.adsbUplinkReceived)
		{
			uatIcon.setImageResource(R.mipmap.ic_adsb_failed_round);
			uatText.setText("No Data");
		}
		else
		{
			uatIcon.setImageResource(R.mipmap.ic_adsb_success_round);
			uatText.setText("Data OK");
		}

		// A zero delay queues the first refresh right after this method returns; each run posts
		// the next one, so this single post starts the loop.
		handler.postDelayed(statusRefresher, 0);

		return rootview;
	}


	/*
	* Sets the text size, in pixels, of every text view in the tree.
	*/
	public void applyTextSize(ViewGroup viewTree, int text_size_px)
	{
		int i;
		// Recurses into every ViewGroup child, so text views nested at any depth get the size.
		for(i=0; i < viewTree.getChildCount(); ++i)
		{
			View child = viewTree.getChildAt(i);
			// Subclass branches come before the final TextView test, and a SeekBarCenter keeps its
			// own size; any other TextView gets the pixel size.
			if (child instanceof EditText)
			{
				((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
			}
			else if (child instanceof Button)
			{
				((Button) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
			}
			else if (child instanceof RadioButton)
			{
				((RadioButton) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
			}
			else if (child instanceof CheckBox)
			{
				((CheckBox) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
			}
			else if (child instanceof SeekBarCenter)
			{
				//leave unchanged
			}
			else if (child instanceof TextView)
			{
				((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_px);
			}
			if (child instanceof ViewGroup)
			{
				applyTextSize((ViewGroup)child, text_size_px);
			}
			else
			{
				Log.d("setupview", "view "+i+": unknown");
			}
		}
	}


	@Override
	public void onDestroyView()
	{
		// Removing the pending callback ends the self-reposting loop, which would otherwise keep
		// updating the views of the discarded layout.
		handler.removeCallbacks(statusRefresher);
		super.onDestroyView();
	}

	/*
	*	Refreshes the status icons and text periodically
	*/
	Runnable statusRefresher = new Runnable()
	{
		@Override
		public void run()
		{
			if(!EfisOptions.adsbHeartbeatReceived)
			{
				heartbeatIcon.setImageResource(R.mipmap.ic_adsb_failed_round);
				heartbeatText.setText("No Data");
			}
			else
			{
				heartbeatIcon.setImageResource(R.mipmap.ic_adsb_success_round);
				heartbeatText.setText("Data OK");
			}
			if(!EfisOptions.adsbTrafficReceived)
			{
				trafficIcon.setImageResource(R.mipmap.ic_adsb_failed_round);
				trafficText.setText("No Data");
			}
			else
			{
				trafficIcon.setImageResource(R.mipmap.ic_adsb_success_round);
				trafficText.setText("Data OK");
			}
			if(!EfisOptions.adsbUplinkReceived)
			{
				uatIcon.setImageResource(R.mipmap.ic_adsb_failed_round);
				uatText.setText("No Data");
			}
			else
			{
				uatIcon.setImageResource(R.mipmap.ic_adsb_success_round);
				uatText.setText("Data OK");
			}

			// The next run is queued 100 ms after this one finishes, so flag changes show within
			// about a tenth of a second.
			handler.postDelayed(statusRefresher, 100);  // 10 times per second
		}
	};
}
