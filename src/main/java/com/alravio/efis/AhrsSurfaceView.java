package com.alravio.efis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

//object for surface to draw on - creates the render thread and handles taps
public class AhrsSurfaceView extends android.view.SurfaceView implements SurfaceHolder.Callback {

    //references to other activities and components
    private Activity activity;

    //the thread that actually draws the animation
	private AhrsRenderThread renderThread;
	
	// we need to implement SurfaceHolder.Callback so we receive information
	// about changes to the surface.
	private SurfaceHolder holder;

    //rects for detecting taps
    public Rect altitudeUnitRect = new Rect();
    /**
     * Every tap rect is rebuilt in surfaceChanged. Before that they are empty, so contains() is
     * false and taps match nothing.
     */
    public Rect gpsAltRect = new Rect();
    
    public Rect spareRect = new Rect();

    public Rect speedUnitRect = new Rect();
    public Rect gpsSpeedRect = new Rect();

    public Rect rollRightRect = new Rect();
    public Rect rollLeftRect = new Rect();
    public Rect pitchUpRect = new Rect();
    public Rect pitchDownRect = new Rect();
    public Rect yawRightRect = new Rect();
    public Rect yawLeftRect = new Rect();
    public Rect rpyAutoRect = new Rect();
    /**
     * Shares its bounds with calibWindowRect. Which one acts depends on the mode branch taken in
     * onTouchUp.
     */
    public Rect compassCalibStopRect = new Rect();

    public Rect gpsHeadingRect = new Rect();

    public Rect turnCoordinatorRect = new Rect();

    public Rect setpointUpRect = new Rect();
    public Rect setpointDownRect = new Rect();

    public Rect calibFlapsRect = new Rect();

    public Rect aoaFlapsDownRect = new Rect();

    public Rect calibWindowRect = new Rect();


    //constructor
	public AhrsSurfaceView(Context aContext,Activity aActivity) {
		super(aContext);
        activity = aActivity;
		Log.i("SurfaceViewAHRS","SurfaceViewAHRS.SurfaceViewAHRS(Context aContext,SensorMaster aSensorMaster) ");
        init();
	}
	
	private void init(){
		Log.i("SurfaceViewAHRS","SurfaceViewAHRS.init ");
		// register for surface callbacks
		holder = getHolder();
		holder.addCallback(this);
	}
	
	/**
	 * Toggles manual attitude calibration mode. It is ignored while any calibration, gyro
	 * calibration or levelling phase is non-zero, and unless compassCalMode is exactly 1.
	 */
	public void onTwoFingerTouch(){
		Log.i("SurfaceViewAHRS","onTouch2Fingers");

        //undergoing any kind of calibration
        if(SensorMaster.gyroCalPhase!=0)return;
        if(SensorMaster.accelCalPhase!=0)return;
        if(SensorMaster.levellingPhase!=0)return;

        //no calibration of anything while the compass calibrates
        if(SensorMaster.compassCalMode!=1)return;

        EfisOptions.calibrating=!EfisOptions.calibrating;

	}

	/**
	 * Dispatches a tap by mode, in priority order: compass calibration, then calibration mode, then
	 * the VSI/AoA panel, then the normal display. Only the first matching mode acts. The GRAM block at
	 * the end is checked on every tap, whatever the mode branches did.
	 */
	public void onTouchUp(int x, int y) {
        Log.i("SurfaceViewAHRS","OnTouchUp");

        //undergoing any kind of calibration
        if(SensorMaster.gyroCalPhase!=0)return;
        if(SensorMaster.accelCalPhase!=0)return;
        if(SensorMaster.levellingPhase!=0)return;


        // While the compass calibrates only its stop target responds.
        if(SensorMaster.compassCalMode!=1){
            //compass calibrating

            //stop compass calibration in progress
            if(compassCalibStopRect.contains(x,y)){
                SensorMaster.stopCompassCalibration();
                Log.i("SurfaceViewAHRS","onTap compass calibration stop");
            }

        } else if(EfisOptions.calibrating){
            //manual rpy calibration, steps are half a degree in radians

            //top
            if (rollRightRect.contains(x, y)) {
                //attitude state 10: aeolus
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs r+");
                    // The same command goes out on both the UDP and the USB sender.
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs r+");

                    Log.i("SurfaceViewAHRS","onTap roll right (aeolus)");

                } else {
                    // Step by half a degree (pi/360 rad) and snap to that grid, so an offset that
                    // is off the grid is realigned. E.g. 0.0100 + 0.008727 = 0.018727, divided by
                    // 0.008727 is about 2.15, which rounds to 2, giving 0.017453 rad (1.0 degree).
                    double fRoll=EfisOptions.rpyOffsetRoll;
                    fRoll+=0.008726646F;
                    fRoll/=0.008726646F;
                    fRoll=Math.round(fRoll)*0.008726646F;

                    EfisOptions.setRpyOffsetRoll((float)fRoll);
                    //wait 2 sec
                    SensorMaster.setResetDelay(2000);

                    // 57.2957 converts radians to degrees, for the log only.
                    Log.i("SurfaceViewAHRS","onTap roll="+fRoll*57.2957);
                }
            }
            // These are separate ifs rather than else-ifs. The calibration rects set in
            // surfaceChanged don't overlap, so at most one of them fires per tap.
            if (rollLeftRect.contains(x, y)) {
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs r-");
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs r-");

                    Log.i("SurfaceViewAHRS","onTap roll left (aeolus)");

                } else {
                    // Same snap as roll right but one step down; the result is always a whole
                    // multiple of the step.
                    double fRoll=EfisOptions.rpyOffsetRoll;
                    fRoll-=0.008726646F;
                    fRoll/=0.008726646F;
                    fRoll=Math.round(fRoll)*0.008726646F;

                    EfisOptions.setRpyOffsetRoll((float)fRoll);
                    //wait 2 sec
                    SensorMaster.setResetDelay(2000);

                    Log.i("SurfaceViewAHRS","onTap roll="+fRoll*57.2957);
                }
            }
            if (pitchUpRect.contains(x, y)) {
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs p+");
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs p+");

                    Log.i("SurfaceViewAHRS","onTap pitch up (aeolus)");

                } else {
                    double fPitch=EfisOptions.rpyOffsetPitch;
                    fPitch+=0.008726646F;
                    fPitch/=0.008726646F;
                    fPitch=Math.round(fPitch)*0.008726646F;

                    EfisOptions.setRpyOffsetPitch((float)fPitch);
                    //wait 2 sec
                    SensorMaster.setResetDelay(2000);

                    Log.i("SurfaceViewAHRS","onTap pitch="+fPitch*57.2957);
                }
            }
            if (pitchDownRect.contains(x, y)) {
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs p-");
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs p-");

                    Log.i("SurfaceViewAHRS","onTap pitch down (aeolus)");

                } else {
                    double fPitch=EfisOptions.rpyOffsetPitch;
                    fPitch-=0.008726646F;
                    fPitch/=0.008726646F;
                    fPitch=Math.round(fPitch)*0.008726646F;

                    EfisOptions.setRpyOffsetPitch((float)fPitch);
                    //wait 2 sec
                    SensorMaster.setResetDelay(2000);

                    Log.i("SurfaceViewAHRS","onTap pitch="+fPitch*57.2957);
                }
            }
            if (yawRightRect.contains(x, y)) {
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs y-");
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs y-");

                    Log.i("SurfaceViewAHRS","onTap yaw right (aeolus)");

                } else {
                    double fYaw=EfisOptions.rpyOffsetYaw;
                    // Yaw right lowers the stored offset and sends y-, the reverse sign of roll
                    // right.
                    fYaw-=0.008726646F;
                    fYaw/=0.008726646F;
                    fYaw=Math.round(fYaw)*0.008726646F;

                    EfisOptions.setRpyOffsetYaw((float)fYaw);
                    //wait 2 sec
                    SensorMaster.setResetDelay(2000);

                    Log.i("SurfaceViewAHRS","onTap yaw="+fYaw*57.2957);
                }
            }
            if (yawLeftRect.contains(x, y)) {
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs y+");
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs y+");

                    Log.i("SurfaceViewAHRS","onTap yaw left (aeolus)");

                } else {
                    double fYaw=EfisOptions.rpyOffsetYaw;
                    // Yaw left raises the stored offset, matching the y+ command.
                    fYaw+=0.008726646F;
                    fYaw/=0.008726646F;
                    fYaw=Math.round(fYaw)*0.008726646F;

                    EfisOptions.setRpyOffsetYaw((float)fYaw);
                    //wait 2 sec
                    SensorMaster.setResetDelay(2000);

                    Log.i("SurfaceViewAHRS","onTap yaw="+fYaw*57.2957);
                }
            }
            if (rpyAutoRect.contains(x, y)) {
                if(SensorMaster.attitudeState==10){
                    //send command to aeolus
                    new UdpFrameSender().sendCommand("a c ahrs");
                    new UsbPacketThread.CommandBuffer().sendCommand("a c ahrs");

                    Log.i("SurfaceViewAHRS","onTap rpy auto (aeolus)");

                }
                else {

                    // Here the auto target starts a local calibration instead of stepping the
                    // offsets.
                    SensorMaster.startAhrsCalibration();
                    Log.i("SurfaceViewAHRS","onTap rpy Auto");

                }


            }
            //stop this mode
            if(compassCalibStopRect.contains(x,y)){
                // Leaves calibration mode, so the next tap is dispatched by the later branches.
                EfisOptions.calibrating=false;
            }

        } else if (EfisOptions.showAoaCalibration) {
            //display VSI/AoA

            if(aoaFlapsDownRect.contains(x,y)){
                //flaps down AoA calib
                Log.i("onTouchUp","rectAoAFlapsDown");
                // The flaps-down AoA sample is refused when angleOfAttack is 5 or below.
                // Otherwise it is sent to two decimal places on both links.
                if(SensorMaster.angleOfAttack <=5){
                    App.toast("AoA Warning too low! Try again.");

                } else {
                    new UdpFrameSender().sendCommand("a c dirty aoa " + String.format("%.2f", SensorMaster.angleOfAttack));
                    new UsbPacketThread.CommandBuffer().sendCommand("a c dirty aoa " + String.format("%.2f", SensorMaster.angleOfAttack));
                    Log.i("FlapsDown", String.format("%.2f", SensorMaster.angleOfAttack));
                }
            }

            //bring back main window
            else if (calibWindowRect.contains(x,y)){
                // Clearing the flag hands the next tap to the normal display branch.
                EfisOptions.showAoaCalibration=false;
                Log.i("Calib Window",EfisOptions.showAoaCalibration+"");
            }

        } else {

            //top bar
            if (altitudeUnitRect.contains(x, y)) {
                //inc preference
                EfisOptions.setUnitsAltitude((EfisOptions.altitudeUnits + 1) % 2, false);
                Log.i("SurfaceViewAHRS", "onTap units altitude=" + EfisOptions.altitudeUnits);

            } else if (gpsAltRect.contains(x, y)) {
                //inc preference
                EfisOptions.setUseGpsAltitude((EfisOptions.useGpsAltitude + 1) % 2, false);
                Log.i("SurfaceViewAHRS", "onTap pref_use_gps_alt=" + EfisOptions.useGpsAltitude);

            } else if (speedUnitRect.contains(x, y)) {
                //inc preference
                EfisOptions.setUnitsSpeed((EfisOptions.unitsSpeed + 1) % 3, false);
                // Speed units cycle through three values, 0, 1, 2, then back to 0. The other
                // toggles here alternate between 0 and 1.
                Log.i("SurfaceViewAHRS", "onTap units speed=" + EfisOptions.unitsSpeed);

            } else if (gpsSpeedRect.contains(x, y)) {
                //inc preference
                EfisOptions.setUseGpsSpeed((EfisOptions.useGpsSpeed + 1) % 2, false);
                Log.i("SurfaceViewAHRS", "onTap pref_use_gps_speed=" + EfisOptions.useGpsSpeed);

            } else if (gpsHeadingRect.contains(x, y)) {
                //inc preference
                EfisOptions.setUseGpsHeading((EfisOptions.useGpsHeading + 1) % 2, false);
                Log.i("SurfaceViewAHRS", "onTap pref_use_gps_heading=" + EfisOptions.useGpsHeading);

            } else if (turnCoordinatorRect.contains(x, y)) {
                //change preference
                EfisOptions.setShowTurnCoordinator(!EfisOptions.showTurnCoordinator);
                Log.i("SurfaceViewAHRS", "onTap show turn coordinator");

            } else if (setpointUpRect.contains(x, y)&&EfisOptions.useGpsAltitude==0) {
                //inc setpoint

                if(SensorMaster.aeolusConnected||SensorMaster.pressureState==1){
                    // qnh is held in mbar. In inHg mode the step is done in inHg and converted
                    // back, so one tap moves about 0.34 mbar instead of 1. It is only adjustable
                    // with a pressure source (aeolus connected or pressureState 1) and while GPS
                    // altitude is off.
                    float altSetpoint=EfisOptions.qnh;
                    if(EfisOptions.pressureUnits==0){
                        //mbar: step by 1
                        altSetpoint+=1;
                    }else{
                        //step by 0.01 in
                        altSetpoint=EfisOptions.toInHg(altSetpoint, 1);
                        altSetpoint+=0.01;
                        altSetpoint= EfisOptions.toMbar(altSetpoint, 1);
                    }
                    EfisOptions.setQnh(altSetpoint, 0);
                }

            } else if (setpointDownRect.contains(x, y)&&EfisOptions.useGpsAltitude==0) {
                //dec setpoint

                if(SensorMaster.aeolusConnected||SensorMaster.pressureState==1){
                    // Mirror of the increase: 1 mbar, or 0.01 inHg, per tap.
                    float altSetpoint=EfisOptions.qnh;
                    if(EfisOptions.pressureUnits==0){
                        //mbar: step by 1
                        altSetpoint-=1;
                    }else{
                        //step by 0.01 in
                        altSetpoint=EfisOptions.toInHg(altSetpoint, 1);
                        altSetpoint-=0.01;
                        altSetpoint= EfisOptions.toMbar(altSetpoint, 1);
                    }
                    EfisOptions.setQnh(altSetpoint, 0);
                }

            }
        }


        //GRAM
        if(EfisOptions.showView2What==EfisOptions.SHOWVIEW2_AHRS){
            // The menu and title targets only act while the second view shows GRAM (value 2).
            if(AhrsRenderThread.menuRect.contains(x,y)){
                //show main menu
                Intent intent = new Intent(getContext(),ActivityMainMenu.class);
                getContext().startActivity(intent);

            }
            if(AhrsRenderThread.titleRect.contains(x,y)){
                //change view

                if(EfisOptions.showView2What==EfisOptions.SHOWVIEW2_HSI){
                    //was satelite, now ADSB
                    EfisOptions.setShowView2What(EfisOptions.showView2What+1);
                    MainFragment.rightPanel.setAdsbDisplay(true);

                } else if(EfisOptions.showView2What==EfisOptions.SHOWVIEW2_ADSB){
                    //was adsb, now gram
                    EfisOptions.setShowView2What(EfisOptions.showView2What+1);
                    MainFragment.rightPanel.setAdsbDisplay(false);

                }else if(EfisOptions.showView2What==EfisOptions.SHOWVIEW2_AHRS){
                    //was gram, now menu
                    EfisOptions.setShowView2What(EfisOptions.SHOWVIEW2_HSI);
                    // Leaving GRAM also turns the ADS-B display off before the views are
                    // rearranged.
                    MainFragment.rightPanel.setAdsbDisplay(false);

                }

                //rearrange views on screen
                MainFragment.arrangeViews();

            }

        }


    }



	/**
	 * Android calls this after surfaceCreated, so renderThread exists here. Layouts are laid out
	 * on a 300-unit square scaled by sizeNorm.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("SurfaceViewAHRS","SurfaceViewAHRS.surfaceHolder.addCallback.surfaceChanged ");
		
		// E.g. a 1080x1920 surface gives sizeNorm 3.6, so 30 units is 108 px.
		float sizeNorm=Math.min(width,height)/300.0F;
		// The render thread is resized first because the rect copies below read its box rects.
		renderThread.onSurfaceChanged(holder,format,width,height,sizeNorm);

        //rectangles for touchscreen calibration

        float w=width/2.0F;
        float h=height/2.0F;


        // Calibration targets sit around the centre (w, h): roll left and right in the upper
        // corners, pitch above and below, yaw to either side, and auto and stop in the bottom row.
        rollRightRect.set((int) (w + 30 * sizeNorm), (int) (h - 90 * sizeNorm), (int) (w + 90 * sizeNorm), (int) (h - 30 * sizeNorm));
        rollLeftRect.set((int) (w - 90 * sizeNorm), (int) (h - 90 * sizeNorm), (int) (w - 30 * sizeNorm), (int) (h - 30 * sizeNorm));
        pitchUpRect.set((int) (w - 20 * sizeNorm), (int) (h - 90 * sizeNorm), (int) (w + 20 * sizeNorm), (int) (h - 30 * sizeNorm));
        pitchDownRect.set((int) (w - 20 * sizeNorm), (int) (h + 30 * sizeNorm), (int) (w + 20 * sizeNorm), (int) (h + 90 * sizeNorm));
        yawRightRect.set((int) (w + 30 * sizeNorm), (int) (h - 20 * sizeNorm), (int) (w + 90 * sizeNorm), (int) (h + 20 * sizeNorm));
        yawLeftRect.set((int) (w - 90 * sizeNorm), (int) (h - 20 * sizeNorm), (int) (w - 30 * sizeNorm), (int) (h + 20 * sizeNorm));
        rpyAutoRect.set((int) (w - 90 * sizeNorm), (int) (h + 80 * sizeNorm), (int) (w - 30 * sizeNorm), (int) (h + 110 * sizeNorm));

        compassCalibStopRect.set((int) (w + 30 * sizeNorm), (int) (h + 80 * sizeNorm), (int) (w + 90 * sizeNorm), (int) (h + 110 * sizeNorm));



        // Rect.set copies the values, so later changes to the render thread's boxes are not seen
        // until the next surfaceChanged.
        altitudeUnitRect.set(renderThread.altitudeUnitBoxRect.left,renderThread.altitudeUnitBoxRect.top,renderThread.altitudeUnitBoxRect.right,renderThread.altitudeUnitBoxRect.bottom);
        gpsAltRect.set(renderThread.altitudeBoxRect.left,renderThread.altitudeBoxRect.top,renderThread.altitudeBoxRect.right,renderThread.altitudeBoxRect.bottom);
        speedUnitRect.set(renderThread.airspeedUnitBoxRect.left,renderThread.airspeedUnitBoxRect.top,renderThread.airspeedUnitBoxRect.right,renderThread.airspeedUnitBoxRect.bottom);
        gpsSpeedRect.set(renderThread.airspeedBoxRect.left,renderThread.airspeedBoxRect.top,renderThread.airspeedBoxRect.right,renderThread.airspeedBoxRect.bottom);
        // Top-centre strip, 70 units wide and 32 tall.
        gpsHeadingRect.set((int)(w-35*sizeNorm),(int)(1*sizeNorm),(int)(w+35*sizeNorm),(int)(33*sizeNorm));

        turnCoordinatorRect.set((int) (w - 78 * sizeNorm), (int) (h + 43 * sizeNorm), (int) (w + 78 * sizeNorm),(int)(h + 93 * sizeNorm));

        //split vertically for touching up/down
        setpointUpRect.set(renderThread.altitudeTapeRect.left,renderThread.altitudeTapeRect.top,renderThread.altitudeTapeRect.right,renderThread.altitudeTapeRect.bottom/2);
        // The split is at y = bottom/2. E.g. top 100 and bottom 800 give an up target of 100 to
        // 400 and a down target of 400 to 800.
        setpointDownRect.set(renderThread.altitudeTapeRect.left,renderThread.altitudeTapeRect.bottom/2,renderThread.altitudeTapeRect.right,renderThread.altitudeTapeRect.bottom);

        //display VSI/AoA

        //cal flaps down
        calibFlapsRect.set(renderThread.standbyRect.left, renderThread.standbyRect.top, renderThread.standbyRect.right, renderThread.standbyRect.bottom);
        //flaps down AoA calib
        aoaFlapsDownRect.set(renderThread.aoaPanelRect.left, renderThread.aoaPanelRect.top, renderThread.aoaPanelRect.right, renderThread.aoaPanelRect.bottom);
        //bring back main window
        calibWindowRect.set((int) (w + 30 * sizeNorm), (int) (h + 80 * sizeNorm), (int) (w + 90 * sizeNorm), (int) (h + 110 * sizeNorm));

    }

	/**
	 * A new thread is made for every surface because a finished Thread can't be restarted.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("SurfaceViewAHRS","SurfaceViewAHRS.surfaceHolder.addCallback.surfaceCreated ");
		
		// create and start the thread
		renderThread = new AhrsRenderThread(this,holder,activity);
		renderThread.setRunning(true);
		renderThread.start();

	}
	
	// cleanup any resources allocated for thread
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("SurfaceViewAHRS","SurfaceViewAHRS.surfaceHolder.addCallback.surfaceDestroyed ");
		// end the thread
		// we want to shutdown thread in a synchronised manner, so we set
		// running to false, then allow thread to die so it resolves to the
		// synchronisation lock
		renderThread.setRunning(false);
		// join is retried until it succeeds, so this method never returns while the render thread
		// may still be drawing. Android expects no drawing to the surface after surfaceDestroyed
		// returns. The calling thread blocks meanwhile, and interrupts are swallowed.
		boolean retry = true;
		// shutdown and wait for thread to finish
		while (retry) {
			try {
				renderThread.join();
				retry = false;

			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}

		// Cleared only after join, once the thread has ended.
		renderThread.setInitialized(false);
	}
	
	
	
	
}
