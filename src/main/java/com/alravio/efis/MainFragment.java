package com.alravio.efis;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alravio.efis_sense.R;

/**
 * Manages the panels of the main display and their touch events.
 */
public class MainFragment extends android.support.v4.app.Fragment  implements View.OnTouchListener
 {

	public static AhrsSurfaceView leftPanel;
	public static SurfaceViewHSI rightPanel;
	public static HsiSurfaceView auxPanel;
	public static ActivityMain activity;
	private LinearLayout root;
	private Handler handler;

	private int tapCount = 0;
	private int downX = 0;
	private int downY = 0;
	private int upX = 0;
	private int upY = 0;
	private boolean moved = false;
	private long lastTapTime = 0;
	private boolean touchDown = false;
	private int fingerCount = 0;

	/*
	* Arranges the panels for the selected view mode
	 */
	public static void arrangeViews()
	{
		// Needs leftPanel and rightPanel created by the view setup first. Mode 0 shows both panels
		// without traffic, 1 shows both with traffic, and 2 shows the left panel only. Other
		// values leave the layout as it is.
		Log.i("FragmentMain","views_arrange");
		boolean showTraffic = false;

		switch(EfisOptions.showView2What)
		{
			case EfisOptions.SHOWVIEW2_HSI:
				leftPanel.setVisibility(View.VISIBLE);
				rightPanel.setVisibility(View.VISIBLE);
				rightPanel.setAdsbDisplay(showTraffic);
				break;
			case EfisOptions.SHOWVIEW2_ADSB:
				leftPanel.setVisibility(View.VISIBLE);
				rightPanel.setVisibility(View.VISIBLE);
				showTraffic = true;
				rightPanel.setAdsbDisplay(showTraffic);
				break;
			case EfisOptions.SHOWVIEW2_AHRS:
				leftPanel.setVisibility(View.VISIBLE);
				rightPanel.setVisibility(View.GONE);
				rightPanel.setAdsbDisplay(showTraffic);
				break;
			default:
				return;
		}
	}

	// runs after a long press; no long-press action is assigned yet
	private Runnable longPressRunnable = new Runnable()
	{
		public void run()
		{
			Log.i("FragmentMain","runOnLongTouchHandler");
			if (true == moved)
				return;
			if (false == touchDown)
				return; // no long touch if touch has stopped
			// Cleared so the ACTION_UP that ends this press is not also delivered as a tap.
			touchDown = false;
			switch (fingerCount)
			{
				case 0:
					break;

				case 1:
                    break;

				case 2:

					break;
				case 3:
					break;
				case 4:
					break;
				default:
					break;
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("FragmentMain","OnCreateView");

		// create a linear layout manager that will hold the sensor and HSI layouts
		root = (LinearLayout)inflater.inflate(R.layout.fragment_main, container, false);
        LinearLayout.LayoutParams t = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(t);

		activity = (ActivityMain) getActivity();

		// create the sensor surface view
		LinearLayout.LayoutParams p1, p2;
		if(activity.isLandscape())
		{
			root.setOrientation(LinearLayout.HORIZONTAL);
			// A zero size along the layout axis lets the weights share the space about 2:1.
			// Example: 1200 px wide in landscape gives about 804 and 396.
			p1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			p2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		else
		{
			root.setOrientation(LinearLayout.VERTICAL);
			p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		}
		p1.weight = 0.67f;
		p2.weight = 0.33f;
		// The panels are static and are replaced each time the view is created; arrangeViews then
		// uses the new ones.
		leftPanel = new AhrsSurfaceView(activity, getActivity());
		leftPanel.setLayoutParams(p1);
		root.addView(leftPanel);
		leftPanel.setOnTouchListener(this);

		// create the HSI surface view
		rightPanel = new SurfaceViewHSI(activity, getActivity());
		rightPanel.setLayoutParams(p2);
		root.addView(rightPanel);
		rightPanel.setOnTouchListener(this);

		arrangeViews();
		handler = new Handler();

		return root;
	}

	/*
	Hides the action bar when this fragment is shown.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if (!hidden)
		{
			getActivity().getActionBar().hide();
		}
	}

	/*
	* Handles touch events on both panels
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.i("FragmentMain", "onTouch");

		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		long tappedTime = 0;

		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				Log.i("FragmentMain", "ACTION_DOWN");

				// Counts only extra fingers: the first ACTION_POINTER_DOWN makes it 1, meaning two
				// fingers are down.
				fingerCount = 0; // reset finger count, counting starts on first POINTER DOWN
				tappedTime = System.currentTimeMillis();
				// Example: a second down 150 ms after the first gives tapCount 2, and one 250 ms
				// later restarts at 1.
				if ((tappedTime - lastTapTime) < 200) // taps within 200 ms are counted together
					tapCount++;
				else
					tapCount = 1;
				lastTapTime = tappedTime;
				// Fires the long press after 800 ms unless ACTION_UP, a move or ACTION_CANCEL
				// removes it first.
				handler.postDelayed(longPressRunnable, 800);
				moved = false;
				downX = x; // save down location on first ACTION_DOWN
				downY = y;
				touchDown = true;
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				handler.removeCallbacks(longPressRunnable); // even short touch may be longer than 800ms...
				Log.i("FragmentMain", "ACTION_UP");
				// False when the long press already ran, so a long press is not also delivered as
				// a tap.
				if (true == touchDown)
				{
					Log.i("FragmentMain", "ACTION_UP: was down");
					upX = x; // save location of up
					upY = y;
					if(v == leftPanel)
					{
						leftPanel.onTouchUp(upX, upY);
						touchDown = false;
					}
					else if(v == rightPanel)
						rightPanel.onTap(upX, upY);
				}
				touchDown = false;
				moved = false;
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				// A move counts only beyond 20 px on either axis from the down point.
				if ((Math.abs(x - downX) > 20) || (Math.abs(y - downY) > 20)) // sensitivity threshold for finger
				{
					Log.i("FragmentMain", "ACTION_MOVE: has moved");
					handler.removeCallbacks(longPressRunnable); // cancel the long press when the finger moves
					moved = true;
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
			{ // on remove of finger, reduce total number of fingers/pointers touching screen
				fingerCount--;
				Log.i("FragmentMain", "ACTION_POINTER_UP nfingers=" + fingerCount);
				return true;
			}

			case MotionEvent.ACTION_POINTER_DOWN:
			{ // on add of finger, increase total number of pointers touching screen
				fingerCount++;
				Log.i("FragmentMain", "ACTION_POINTER_DOWN nfingers=" + fingerCount);
				if(1 == fingerCount) // a second finger went down
				{
					if(v == leftPanel)
						leftPanel.onTwoFingerTouch();
				}
				return true;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				Log.i("FragmentMain", "ACTION_CANCEL");
				// Cleared so a cancelled gesture leaves no pending long press or stale touch
				// state.
				handler.removeCallbacks(longPressRunnable);
				touchDown = false;
				moved = false;
				break;
			}
		}
		return true;
	}

}
