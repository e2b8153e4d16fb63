/*
 * Holds a ViewWaypoints view in a layout whose root is narrowed to 90% of the shorter screen side,
 * skipping the resize when that root or its layout params are absent. onUpdate is driven from
 * outside with a frame counter and must not be called before onCreateView has set waypointsView.
 */
package com.alravio.efis;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alravio.efis_sense.R;

public class WaypointsViewFragment extends Fragment implements View.OnClickListener {

	ViewWaypoints waypointsView;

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
		width = (int) (width * 0.9);

		View view = inflater.inflate(R.layout.fragment_waypoints_view, container, false);

		LinearLayout vg = (LinearLayout) view.findViewById(R.id.ll_waypoints);
		if (vg != null) {
			if (vg.getLayoutParams() != null) {
				vg.getLayoutParams().width = width;
			}
			vg.requestLayout();
		}

		waypointsView = (ViewWaypoints) view.findViewById(R.id.v_waypoints);

		return view;
	}

	// redraws the waypoints view on every tenth frame
	public void onUpdate(int frame) {
		// Invalidates only when the remainder is 2, so frames 2, 12, 22 and so on redraw and the
		// rest do not.
		if (frame%10 == 2) { waypointsView.invalidate(); }
	}

	@Override
	public void onClick(View v) {
	}
}
