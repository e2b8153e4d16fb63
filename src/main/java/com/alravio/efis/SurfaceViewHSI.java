/*
 * Hosts the HSI display. It registers for surface callbacks, starts an HsiDrawThread when the
 * surface is created, passes it the size and a scale on each change, and stops and joins it when
 * the surface is destroyed. surfaceChanged also sizes hsiBounds and nextWaypointBounds, which
 * onTap tests together with the thread's static menu, source and zoom rectangles. Taps change
 * shared display options, the destination or the map range, or open the main menu activity.
 */
package com.alravio.efis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceViewHSI extends SurfaceView implements SurfaceHolder.Callback {

  private HsiDrawThread thread;
  private SurfaceHolder holder;
  public Rect hsiBounds = new Rect();
  public Rect nextWaypointBounds = new Rect();;
  private Activity activity;

  public SurfaceViewHSI(Context context,Activity activity) {
    super(context);
    this.activity = activity;
    Log.i("SurfaceViewHSI", "SurfaceViewHSI.SurfaceViewHSI(Context aContext,SensorMaster aSensorMaster) ");
    init();
  }

  private void init() {
    Log.i("SurfaceViewHSI","SurfaceViewHSI.init ");
        holder = getHolder();
        holder.addCallback(this);
  }

  /**
   * Regions are tested in order and the first hit wins, so overlapping areas go to the earlier
   * test. Only the compass and waypoint branches reach invalidate; every other branch returns.
   */
  public void onTap(int x, int y) {

    if (hsiBounds.contains(x, y)) {
      EfisOptions.setShowHsiCompassWhat((EfisOptions.showHsiCompassWhat + 1)%2);
    }
    else if (nextWaypointBounds.contains(x, y)) {
      if (WaypointManager.waypoints.size() > 0) {

        // Moves to the next waypoint and wraps to 0 after the last; with 3 waypoints, index 2
        // becomes 0.
        int newIndex = WaypointManager.dest_index+1;
        if (newIndex >= WaypointManager.waypoints.size() ) {
          newIndex = 0;
        }
        WaypointManager.setDestination(newIndex);
        Log.i("ViewHSI","HSI.onTap: WP "+newIndex);
      } else {
        Log.i("ViewHSI","HSI.onTap: no waypoints");
      }
    }
    else if (HsiDrawThread.menuRect.contains(x,y)) {
      Intent intent = new Intent(getContext(), ActivityMainMenu.class);
      getContext().startActivity(intent);
      return;
    }
    else if (HsiDrawThread.sourceRect.contains(x,y)) {
      // Cycles the second view from HSI to ADS-B to AHRS and back to HSI, switching the right
      // panel's map mode and the label to match, then has MainFragment rearrange the views.
      if (EfisOptions.showView2What==EfisOptions.SHOWVIEW2_HSI) {
        EfisOptions.setShowView2What(EfisOptions.showView2What+1);
        MainFragment.rightPanel.setAdsbDisplay(true);
        HsiDrawThread.sourceLabel="ADS-B";
      }
      else if (EfisOptions.showView2What==EfisOptions.SHOWVIEW2_ADSB) {
        EfisOptions.setShowView2What(EfisOptions.showView2What+1);
        MainFragment.rightPanel.setAdsbDisplay(false);
        HsiDrawThread.sourceLabel="AHRS";
      }
      else if (EfisOptions.showView2What==EfisOptions.SHOWVIEW2_AHRS) {
        EfisOptions.setShowView2What(EfisOptions.SHOWVIEW2_HSI);
        MainFragment.rightPanel.setAdsbDisplay(false);
        HsiDrawThread.sourceLabel="HSI";
      }
      MainFragment.arrangeViews();
      return;
    }
    else if (this.thread.mapMode) {
      // map-mode
      if (HsiDrawThread.zoomOutRect.contains(x,y)) {
        // zoom out -- extend range
        if (HsiDrawThread.labelLevel==0) {
          // Each zoom-out step moves one level up the range table for levels 0 to 4: 5/10, 10/25,
          // 25/50, 50/100 and 100/200 nm. Level 4 is left unchanged.
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel + 1;
          HsiDrawThread.innerRangeNm = 10f; // smallest
          HsiDrawThread.outerRangeNm = 25f;
        } else if (HsiDrawThread.labelLevel==1) {
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel + 1;
          HsiDrawThread.innerRangeNm = 25f; // smallest
          HsiDrawThread.outerRangeNm = 50f;
        } else if (HsiDrawThread.labelLevel==2) {
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel + 1;
          HsiDrawThread.innerRangeNm = 50f; // smallest
          HsiDrawThread.outerRangeNm = 100f;
        }
        else if (HsiDrawThread.labelLevel == 3) {
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel + 1;
          HsiDrawThread.innerRangeNm = 100f; // smallest
          HsiDrawThread.outerRangeNm = 200f;
        }
        else {
          // labelLevel==4 -- can't go larger.
        }
      }
      else if (HsiDrawThread.zoomInRect.contains(x,y)) {
        // Zoom-in walks the same table downward; level 0 is left unchanged.
        if (HsiDrawThread.labelLevel == 4){
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel - 1;
          HsiDrawThread.innerRangeNm = 50f; // smallest
          HsiDrawThread.outerRangeNm = 100f;
        }
        else if (HsiDrawThread.labelLevel == 3){
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel - 1;
          HsiDrawThread.innerRangeNm = 25f; // smallest
          HsiDrawThread.outerRangeNm = 50f;
        }
        else if (HsiDrawThread.labelLevel == 2){
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel - 1;
          HsiDrawThread.innerRangeNm = 10f; // smallest
          HsiDrawThread.outerRangeNm = 25f;
        }
        else if (HsiDrawThread.labelLevel == 1){
          HsiDrawThread.labelLevel = HsiDrawThread.labelLevel - 1;
          HsiDrawThread.innerRangeNm = 5f; // smallest
          HsiDrawThread.outerRangeNm = 10f;
        }
        else {
          // labelLevel==0
          // can't go smaller than 0
        }
      }
      else {
        // tap on map doesn't zoom or change destination
      }
      return;
    }
    else {
      // not a waypoint-tap or compass tap
      return;
    }
    invalidate();
  }

  public void setAdsbDisplay(boolean aAdsbDisplay) {
    // Sets the thread's mapMode, which onTap checks before treating taps as zoom controls; it
    // needs the thread created in surfaceCreated.
    this.thread.mapMode = aAdsbDisplay;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.i("SurfaceViewHSI","SurfaceViewHSI.surfaceHolder.addCallback.surfaceCreated ");
    // A new draw thread is made for each created surface, since a Java thread that has finished
    // cannot be started again.
    thread = new HsiDrawThread(this,holder,activity);
    thread.setRunning(true);
    thread.start();
  }

  @Override
  public void surfaceChanged(SurfaceHolder aSurfaceHolder, int format,int aWidth, int aHeight) {
    Log.i("SurfaceViewHSI","SurfaceViewHSI.surfaceHolder.addCallback.surfaceChanged ");
    // Scale is the shorter side over 300, for example 3.6 for 1080 by 1920. hsiBounds is then 504
    // px wide around the centre, from 504 px above it to 252 px below it, and nextWaypointBounds
    // is the top-right 360 by 424 px.
    float localScale = Math.min(aWidth, aHeight)/300f;
    thread.setSurface(aSurfaceHolder, format, aWidth, aHeight, localScale);
    hsiBounds.set((int) (aWidth / 2f - (70f * localScale)), (int) (aHeight / 2f - (140f * localScale)), (int) (aWidth / 2f + (70f * localScale)), (int) (aHeight / 2f + (70f * localScale)));
    nextWaypointBounds.set((int)(aWidth-100*localScale),0,aWidth,(int)(118*localScale));
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.i("SurfaceViewHSI","SurfaceViewHSI.surfaceHolder.addCallback.surfaceDestroyed ");
    boolean retry = true;
    // Clears running first so the loop exits, then joins, retrying if interrupted, so the thread
    // has stopped drawing before this callback returns and the surface goes away.
    thread.setRunning(false);
    while (retry) {
      try {
        thread.join();
        retry = false;
      } catch (InterruptedException e) {
        // we will try it again and again...
      }
    }
    thread.setInitialized(false);
  }
}
