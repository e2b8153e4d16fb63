/*
 * Declares static native entry points for two estimators, a tracker and a compass, plus
 * initialize(), which sets both up. The tracker takes gyro rates through CtrackerPredict and
 * accelerometer, position, speed and heading inputs through CtrackerUpdate, and returns its state
 * as a float array. The compass steps on magnetometer and gravity vectors and exposes a
 * twelve-value parameter set.
 */
package com.alravio.coremath;

public class J2Kalman {

  // --- TRACKER ---

  public static void initialize()
  {
    // The tracker starts with a 0.02f time step, and the int returned by CcompassInit is dropped.
    CtrackerInit(0.02f);
    CcompassInit();
  }

  public static native void CtrackerInit(float dt);

  public static native void CtrackerPredict(float dt, float gyroX, float gyroY, float gyroZ);

  public static native void CtrackerUpdate(
          float dt, int reset,
          float accelX, float accelY, float accelZ,
          int fixValid, float lat, float lon,
          float height, float groundSpeed,
          int airspeedValid,
          float speed, int headingValid,
          float heading
  );

  public static native float[] CtrackerGetState();




  // --- COMPASS ---


  public static native int CcompassInit();


  public static native float[] CcompassStep(float magX, float magY, float magZ, float gravityX, float gravityY, float gravityZ, int mode);


  public static native void CcompassCalibrateStart();

  public static native void CcompassCalibrateStop();

  public static native void CcompassResetParams();

  public static native float[] CcompassGetParams();

  /**
   * Three soft values come first, then nine hard values named by row and column.
   */
  public static native void CcompassSetParams(float soft0,
                                              float soft1,
                                              float soft2,
                                              float hard00,
                                              float hard01,
                                              float hard02,
                                              float hard10,
                                              float hard11,
                                              float hard12,
                                              float hard20,
                                              float hard21,
                                              float hard22);
}
