package com.alravio.efis;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

//object for surface to draw on - creates the render thread
public class HsiSurfaceView extends android.view.SurfaceView implements SurfaceHolder.Callback {

    //references to other activities and components
    //the Surface View is part of this activity
    private Activity activity;

    //the thread that actually draws the animation
	private SurfaceViewGVarioThread renderThread;

    /**
     * Both rects are written with set() in surfaceChanged, so they must be non-null before it
     * runs.
     */
    public Rect headingBugRect;
    public Rect dialRect;


    //constructor
	protected HsiSurfaceView() {
		super(null);
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("SurfaceViewHSI","SurfaceViewHSI.surfaceHolder.addCallback.surfaceChanged ");
		
		// Same 300-unit scaling as the attitude view.
		float sizeNorm=Math.min(width,height)/300.0F;
		renderThread.setSize(holder,format,width,height,sizeNorm);


        // Dial: 140 units wide, reaching from 140 units above the centre to 70 below it.
        dialRect.set((int)(width/2.0F-70*sizeNorm), (int)(height/2.0F-140*sizeNorm), (int)(width/2.0F+70*sizeNorm), (int)(height/2.0F+70*sizeNorm));


        // Heading bug: top-right corner, 100 units wide and 118 tall, flush with the right edge.
        headingBugRect.set((int)(width-100*sizeNorm),0,width,(int)(118*sizeNorm));

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("SurfaceViewHSI","SurfaceViewHSI.surfaceHolder.addCallback.surfaceCreated ");
		
		// create and start the thread
		renderThread = new SurfaceViewGVarioThread(this,holder,activity);
		renderThread.setRunning(true);
		renderThread.start();

	}
	
	// cleanup any resources allocated for thread
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("SurfaceViewHSI","SurfaceViewHSI.surfaceHolder.addCallback.surfaceDestroyed ");
		// end the thread
		// we want to shutdown thread in a synchronised manner, so we set
		// running to false, then allow thread to die so it resolves to the
		// synchronisation lock
		renderThread.setRunning(false);
		// Same blocking shutdown as the attitude view: join is retried until the thread has ended.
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

		renderThread.setInitialized(false);
	}
	
	
	
	
}
