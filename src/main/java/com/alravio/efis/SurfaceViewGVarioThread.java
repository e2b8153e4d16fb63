/*
 * Draws a vario-style instrument onto a SurfaceView canvas from its own thread. The instrument has
 * a semicircular dial with a vertical-speed needle and a total-velocity arc, a turn-rate bar
 * across the dial centre, and potential and kinetic energy bars around a centre scale. run loops
 * while running is set and polls every 100 ms until setSize has supplied dimensions and a Paint.
 * After that, each pass posts dataUpdater to the UI thread, locks the canvas, clears it to black
 * and calls drawFrame. dataUpdater copies SensorMaster values into this object's fields on the UI
 * thread, and drawFrame reads those fields on this thread.
 */
package com.alravio.efis;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.SurfaceHolder;

public class SurfaceViewGVarioThread extends Thread{

  private static float maxAltitude = 20000;
  /**
   * Vertical-speed limit: totalVelocity is clamped to it for the dial arc, and potentialVelocity
   * and kineticVelocity are divided by it for the velocity bar lengths.
   */
  private static float maxVerticalSpeed = 50;
  /**
   * Turn-rate limit: the rate is clamped to plus or minus this value and split into seven hash
   * steps.
   */
  private static float maxTurnRate = (float)0.3;
  /**
   * Clamp applied to verticalSpeed before it turns the needle.
   */
  private static float maxNeedleSpeed = 7;

  Paint          paint;  // Define a Paint object for reuse in drawing.
  int            frameCount = 0;
  private boolean initialized = false;
  /**
   * Volatile so that a setRunning call from another thread is seen by the loop in run, which
   * checks it on each pass.
   */
  private volatile boolean running = false;
  private int width = 0;
  private int height = 0;
  private float centerX = 0;
  private float centerY = 0;
  private float scale = 0;

  /**
   * The sensor snapshot below is assigned only by dataUpdater and read by drawFrame.
   */
  private float verticalSpeed = 0;
  private float[] accel = {0,0,0};
  private float[] magnetic = {0,0,0};
  private float potentialEnergy = 0;
  private float kineticEnergy = 0;
  private float totalEnergy = 0;
  private float potentialVelocity = 0;
  private float kineticVelocity = 0;
  private float totalVelocity = 0;

  HsiSurfaceView view = null;
  SurfaceHolder holder = null;
  Activity activity;


  /**
   * Posted to the UI thread by run on every frame pass; it copies SensorMaster readings and forms
   * totalEnergy and totalVelocity as sums of their potential and kinetic parts.
   */
  public Runnable dataUpdater = new Runnable() {
    @Override
    public void run() {

      verticalSpeed = SensorMaster.getVerticalSource();
      accel[0] = SensorMaster.magnetoField[0];
      accel[1] = SensorMaster.magnetoField[1];
      accel[2] = SensorMaster.magnetoField[2];
      magnetic[0] = SensorMaster.magnetoOffset[0];
      magnetic[1] = SensorMaster.magnetoOffset[1];
      magnetic[2] = SensorMaster.magnetoOffset[2];
      potentialEnergy = SensorMaster.potentialEnergy;
      kineticEnergy = SensorMaster.kineticEnergy;
      totalEnergy = potentialEnergy + kineticEnergy;
      potentialVelocity = SensorMaster.potentialVelocity;
      kineticVelocity = SensorMaster.kineticVelocity;
      totalVelocity = potentialVelocity + kineticVelocity;
    }
  };

  /**
   * Only stores the collaborators. Nothing is drawn until setSize and setRunning(true) have been
   * called and the thread has been started.
   */
  public SurfaceViewGVarioThread(HsiSurfaceView aView, SurfaceHolder aSurfaceHolder,Activity aActivity) {
    activity = aActivity;
    this.view = aView;
    this.holder = aSurfaceHolder;
    this.initialized=false;
    this.running=false;
    Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.SurfaceViewHSIThread(SurfaceViewHSI aView) ");
  }

  /**
   * Every size comes from scale through g2 (6 x scale) and g3 (0.8 x g2), so scale 2 gives g2 12
   * and g3 9.6. The method relies on paint from setSize and on the fields last copied by
   * dataUpdater.
   */
  private void drawFrame(Canvas aCanvas) {
    float codeHeight = 0;
    float boxHeight=0;
    float boxWidth = 0;
    float dgaugeCenterX=0;
    float dgaugeCenterY=0;
    float dgaugeRadius=0;

    float g2 = scale*6;
    float g3 = g2*0.8f;
    codeHeight = scale*20;

    float outerRadius = g2*4;
    float rollBoxWidth = (width/2f)-(g2*12);
    float rollBoxHeight = (height/2)-(codeHeight+1.0f)*2;
    float textY = height-codeHeight;
    float scaleX = width/2;
    float barWidth,barHeight,barRightX;
    // Portrait places the dial in the top quarter with the boxes below it. Landscape places the
    // dial on the left at half the height and moves scaleX right to centre the energy boxes in the
    // remaining width. For example, a 1000 by 600 landscape surface at scale 2 gives outerRadius
    // 48, radius 252 and dial centre (288, 300).
    if (width<height) {
      dgaugeRadius = height / 4 - outerRadius;
      dgaugeCenterX = (width + dgaugeRadius) / 2;
      dgaugeCenterY = dgaugeRadius + g2*3;
      boxWidth = rollBoxWidth/2;
      boxHeight =  rollBoxHeight;
    } else {
      dgaugeRadius = height / 2 - outerRadius;
      dgaugeCenterX = dgaugeRadius + g2*3;
      dgaugeCenterY = (height) / 2;
      boxWidth = (((width-dgaugeRadius+(g2*6))/2)-(g2*12))/4;
      boxHeight = height-(codeHeight+1.0f)*2;
      scaleX = (width+((boxWidth/2)+dgaugeCenterX))/2;
    }
    float scaleY = textY-(boxHeight/2);
    barWidth = boxWidth;
    barRightX = dgaugeCenterX+(barWidth / 2);

    float needleAngle;            // in degrees
    float needlePath[] = {0,0}; // used for needle

    // dial backdrop

    if (dgaugeRadius>width-(g2*30)) {
      // Keeps the dial at least 30 g2 narrower than the surface; the centre chosen above is not
      // recomputed.
      dgaugeRadius=width-(g2*30);
    }
    EfisCanvasUtils.drawArc(aCanvas, paint, dgaugeCenterX, dgaugeCenterY, dgaugeRadius,75,210,g2*6,Color.LTGRAY,255);
    paint.setColor(Color.BLACK);
    paint.setStrokeWidth(2);
    double tickX, tickY;
    // Fifteen ticks, one every 15 degrees from -105 to +105. Subtracting the cosine puts angle 0
    // at the left of the dial, positive angles move down, and 0.0174 converts degrees to radians.
    for (float angle=-7; angle<=7; angle++) {
      tickX = dgaugeCenterX - (dgaugeRadius - (g2 * 3)) * Math.cos(angle * 15 * 0.0174f);
      tickY = dgaugeCenterY + (dgaugeRadius - (g2 * 3)) * Math.sin(angle * 15 * 0.0174f);
      aCanvas.drawLine((float) tickX, (float) tickY, (float) (dgaugeCenterX - (dgaugeRadius + (g2 * 3)) * Math.cos(angle * 15 * 0.0174f)), (float) (dgaugeCenterY + (dgaugeRadius + (g2 * 3)) * Math.sin(angle * 15 * 0.0174f)), paint);
    }
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(codeHeight);
    // Labels 1 to 7 go on both sides of the left-hand zero, at 7.5, 22.5 up to 97.5 degrees,
    // halfway between ticks; the -7 and +10 offsets are fixed pixels, not scaled.
    for (float angle=1; angle<=7; angle++) {
      aCanvas.drawText(Integer.toString((int)angle), (float) (dgaugeCenterX - (dgaugeRadius) * Math.cos((15*angle-7.5f) * 0.0174f) - 7), (float) (dgaugeCenterY + (dgaugeRadius) * Math.sin((15 * angle - 7.5f) * 0.0174f) + 10), paint);
      aCanvas.drawText(Integer.toString((int)angle), (float) (dgaugeCenterX - (dgaugeRadius) * Math.cos((7.5f-(15*angle)) * 0.0174f) - 7), (float) (dgaugeCenterY + (dgaugeRadius) * Math.sin((7.5f-(15*angle)) * 0.0174f) + 10), paint);
    }

    // VS

    float velocity = totalVelocity;
    // Clamping to plus or minus 50 keeps the sweep passed below within 105 degrees; for example,
    // 25 gives 52.5.
    if (velocity>maxVerticalSpeed) {
      velocity = maxVerticalSpeed;
    }
    if (velocity<-maxVerticalSpeed) {
      velocity = -maxVerticalSpeed;
    }
    EfisCanvasUtils.drawArc(aCanvas,paint,dgaugeCenterX,dgaugeCenterY,dgaugeRadius,180,velocity*105/maxVerticalSpeed,g2*4,Color.BLUE,100);

    float verticalSpeedLimited = verticalSpeed;
    if (verticalSpeedLimited>maxNeedleSpeed) {
      verticalSpeedLimited = maxNeedleSpeed;
    }
    if (verticalSpeedLimited<-maxNeedleSpeed) {
      verticalSpeedLimited = -maxNeedleSpeed;
    }
    // Plus or minus maxNeedleSpeed (7) maps to plus or minus 105 degrees, or 15 degrees per unit, so
    // one unit lines up with one labelled tick. For example, 3.5 gives 52.5 degrees.
    needleAngle = verticalSpeedLimited*(105/maxNeedleSpeed);

    // vertical speed needle

    Path needle = new Path();
    paint.setColor(Color.YELLOW);
    paint.setStyle(Paint.Style.FILL);
    // A triangle pointing at the left edge, with its tip 3.5 g2 inside the dial rim and its base
    // 6.5 g2 inside and 5 g2 tall; it is built pointing at zero and then rotated.
    needlePath[0] = dgaugeCenterX - dgaugeRadius + (g2 * 3.5f);
    needlePath[1] = dgaugeCenterY;
    needle.moveTo(needlePath[0], needlePath[1]);
    needlePath[0] = dgaugeCenterX - dgaugeRadius + (g2 * 6.5f);
    needlePath[1] = dgaugeCenterY - (g2 * 2.5f);
    needle.lineTo(needlePath[0], needlePath[1]);
    needlePath[0] = dgaugeCenterX - dgaugeRadius + (g2 * 6.5f);
    needlePath[1] = dgaugeCenterY + (g2 * 2.5f);
    needle.lineTo(needlePath[0], needlePath[1]);
    needlePath[0] = dgaugeCenterX - dgaugeRadius + (g2 * 3.5f);
    needlePath[1] = dgaugeCenterY;
    needle.lineTo(needlePath[0], needlePath[1]);
    // The rotation is about the dial centre and restore undoes it, so later drawing is not turned.
    // A positive angle turns clockwise, swinging the tip from the left upward.
    aCanvas.save();
    aCanvas.rotate(needleAngle,dgaugeCenterX,dgaugeCenterY);
    aCanvas.drawPath(needle,paint);
    aCanvas.restore();

    // --- turn rate bar ---

    float rate = magnetic[2];

    if (rate > maxTurnRate) {
      rate = maxTurnRate;
    }
    if (rate < -maxTurnRate) {
      rate = -maxTurnRate;
    }

    // Number of hashes, 0 to 7, one per seventh of maxTurnRate. For example, 0.1 / (0.3 / 7) is
    // about 2.33, which rounds to 2, so hashes 0, 1 and 2 are drawn.
    int barHashCount = Math.abs(Math.round(rate / (maxTurnRate / 7)));
    int barHashDirection = 1;
    if ( rate < 0 )
      barHashDirection = -1;

    paint.setStrokeWidth(g3/2);
    paint.setColor(Color.LTGRAY);
    // Grey baseline through the dial centre, g2 longer on each side than the hashes.
    aCanvas.drawLine(dgaugeCenterX-g2-(barWidth / 2),dgaugeCenterY,barRightX+g2,dgaugeCenterY,paint);

    paint.setColor(Color.MAGENTA);
    paint.setStrokeWidth(g3);
    // The loop is inclusive, so hash 0 on the centre line is always drawn. Hashes step 2 g3 upward
    // for a positive rate and downward for a negative one; hash 5 is blue, and the others are
    // green when positive and magenta when negative.
    for (int barHash=0; barHash<=barHashCount; barHash++) {
      if (barHash%5==0 && barHash!=0) {
        paint.setColor(Color.BLUE);
      }
      else {
        if (barHashDirection<0) {
          paint.setColor(Color.MAGENTA);
        }
        else {
          paint.setColor(Color.GREEN);
        }
      }
      float turnRate_y = (-barHash*barHashDirection*(g3*2))+dgaugeCenterY;
      aCanvas.drawLine(dgaugeCenterX-(barWidth / 2),turnRate_y,barRightX,turnRate_y,paint);
    }

    // energy bars are scaled against at least 1000
    float energyScale = totalEnergy;
    // Below a total of 1000 the bars stay short instead of filling the box. For example, PE 300
    // and KE 200 with boxHeight 200 give bars of 60 and 40 rather than 120 and 80.
    if (energyScale<1000)
    {
      energyScale=1000;
    }
    // --- PE ---
    float barPeTotalWidth = potentialEnergy * boxHeight / energyScale;
    // Velocity bars use half the box height as full scale, so with boxHeight 200 a
    // potentialVelocity of 25 gives 100 x 25 / 50 = 50.
    barHeight = boxHeight/2;
    float barPeVelocityWidth = barHeight * potentialVelocity / maxVerticalSpeed;
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(codeHeight);
    aCanvas.drawText("PE", scaleX - (g2*4) - boxWidth * 0.75f - codeHeight * 2 / 3f, textY + codeHeight, paint);
    paint.setStrokeWidth(g3/2);
    paint.setColor(Color.LTGRAY);
    // The PE column is laid out right to left from 3 g2 left of scaleX: the total bar 1.5 barWidth
    // wide, a g2 gap to the box edge, then the velocity bar further left.
    float peBarRightX = scaleX-(3*g2)-g2;
    float peBarLeftX = peBarRightX-((barWidth*1.5f));
    float peBoxX = peBarLeftX-g2;
    float peVelRightX = peBoxX-g2;
    float peVelLeftX = peVelRightX-barWidth;
    /* draw boundary of box */
    aCanvas.drawLine(scaleX-(3*g2), textY,peBoxX, textY, paint);
    aCanvas.drawLine(peBoxX, textY,peBoxX, scaleY,paint);
    aCanvas.drawLine(peBoxX, scaleY,peVelLeftX-g2, scaleY,paint);
    // Velocity ticks sit on the upper line scaleY and total-energy ticks sit on textY, each given
    // the length computed above and two colours.
    EfisCanvasUtils.drawTickMarks(aCanvas,paint,peVelLeftX,peVelRightX,scaleY,barPeVelocityWidth,g3,g3,Color.GREEN,Color.MAGENTA);
    EfisCanvasUtils.drawTickMarks(aCanvas,paint,peBarLeftX,peBarRightX,textY,barPeTotalWidth,g3,g3,Color.YELLOW,Color.YELLOW);

    // --- KE ---
    float barKeTotalWidth = kineticEnergy * boxHeight / energyScale;
    barHeight = boxHeight / 2;
    float barKeVelocityWidth = barHeight * kineticVelocity / maxVerticalSpeed;
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(codeHeight);
    aCanvas.drawText("KE", scaleX + (g2*4) + boxWidth*0.75f-codeHeight*2/3f, textY+codeHeight, paint);
    paint.setStrokeWidth(g3/2);
    paint.setColor(Color.LTGRAY);
    // The KE column mirrors PE on the right of scaleX and is laid out left to right.
    float keVelRightX = 3*g2+scaleX;
    float keBarLeftX = keVelRightX+g2;
    float keBarRightX = keBarLeftX+((barWidth*1.5f));
    float keVelBarLeftX = keBarRightX+g2+g2;
    float keVelBarRightX = keVelBarLeftX+barWidth;
    aCanvas.drawLine(keVelRightX, textY, keBarRightX+g2, textY,paint);
    aCanvas.drawLine(keBarRightX+g2, textY, keBarRightX+g2, scaleY,paint);
    aCanvas.drawLine(keBarRightX+g2, scaleY, keVelBarRightX+g2, scaleY, paint);
    EfisCanvasUtils.drawTickMarks(aCanvas,paint,keVelBarLeftX,keVelBarRightX,scaleY,barKeVelocityWidth,g3,g3,Color.GREEN,Color.MAGENTA);
    EfisCanvasUtils.drawTickMarks(aCanvas,paint,keBarLeftX,keBarRightX,textY,barKeTotalWidth,g3,g3,Color.CYAN,Color.CYAN);

    /* center scale */
    paint.setStrokeWidth(g3/2);
    paint.setColor(Color.LTGRAY);
    aCanvas.drawLine(scaleX,textY,scaleX,textY-boxHeight,paint);
    // 21 hashes spaced boxHeight/20 up from textY: long at 0, 10 and 20, medium at 5 and 15, short
    // otherwise.
    for (int hashIndex=0; hashIndex<=20; hashIndex++) {
      float lineY=0;
      float lineLength=0;
      if (hashIndex%10 == 0) {
        lineLength = g3*1.5f;
        lineY = textY-hashIndex*boxHeight/20;
      }
      else {
        if (hashIndex%5 == 0) {
          lineLength = g3;
          lineY = textY-hashIndex*boxHeight/20;
        }
        else {
          lineLength = g3*0.5f;
          lineY = textY-hashIndex*boxHeight/20;
        }
      }
      aCanvas.drawLine(scaleX-lineLength,lineY,scaleX+lineLength,lineY,paint);
    }

  }

  /**
   * Called with new surface dimensions. It replaces the Paint and sets initialized, which is what
   * lets run start drawing; centerX and centerY are the surface midpoint.
   */
  public void setSize(SurfaceHolder aSurfaceHolder, int format,int aWidth, int aHeight, float aScale) {
    Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.surfaceChanged");
    this.holder=aSurfaceHolder;
    this.width=aWidth;
    this.height=aHeight;
    this.scale=aScale;
    this.centerX=this.width/2f;
    this.centerY=this.height/2f;
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    EfisCanvasUtils.computeScale(paint);
    this.initialized=true;
  }

  public void setRunning(boolean r) {
    this.running=r;
    Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.setRunning "+r);
  }

  public void setInitialized(boolean i) {
    this.initialized=i;
    Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.setInitialized "+i);
  }

  @Override
  public void run() {
    long   nanoSeconds;
    long   elapsedTimeMs;

    Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.run in");
    // Milliseconds from the monotonic nanoTime clock, used to time each frame.
    long startTimeMs  = System.nanoTime()/1000000;
    final int FBSIZE = 200;
    float [] elapsedBuf  = new float[FBSIZE];

    while (this.running) {
      // Until setSize runs, the loop polls every 100 ms without drawing.
      if (!this.initialized) {
        Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.run - isInitialized=false ");
        try { Thread.sleep(100); } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
      else
      {
        frameCount = frameCount + 1;
        activity.runOnUiThread(dataUpdater);

        nanoSeconds = System.nanoTime();

        // milliSeconds per frame:
        elapsedTimeMs = (nanoSeconds / 1000000) - startTimeMs;
        // Clamped so that no frame is recorded as 0 ms; the slot index wraps every 200 frames.
        if (elapsedTimeMs < 1)
          elapsedTimeMs = 1;
        elapsedBuf[(frameCount % FBSIZE)] = elapsedTimeMs;
        startTimeMs = nanoSeconds / 1000000;

        activity.runOnUiThread(dataUpdater);

        Canvas canvas = null;
        // only a drawn frame is followed by a pause
        boolean drawn = false;
        try {
          // lockCanvas can return null, and drawing is skipped then. The finally block posts any
          // locked canvas, including when continue skips drawing because paint is still null.
          if (holder.getSurface().isValid()) {
            canvas = holder.lockCanvas(null);
            if (canvas != null) {
              if (paint == null) {
                continue;
              }
              canvas.drawColor(Color.BLACK);
              this.drawFrame(canvas);
              drawn = true;
            }
          }
        } finally {
          if (canvas != null) {
            holder.unlockCanvasAndPost(canvas);
          }
        }
        if (drawn) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    Log.i("SurfaceViewGVarioThread", "SurfaceViewGVarioThread.run out");
  }
}
