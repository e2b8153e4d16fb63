package com.alravio.coremath;

/**
 * Native entry points are found by JNI through package, class and method name, so renaming or
 * moving this class or a native method breaks the binding.
 */
public class J2Kalman {

  // --- TRACKER ---

  public static void initialize()
  {
    // Sets up both native filters, the tracker with dt 0.02 (50 steps per unit of time); the int
    // returned by CcompassInit is dropped.
    CtrackerInit(0.02f);
    CcompassInit();
  }

  public static native void CtrackerInit(float dt);

  public static native void CtrackerPredict(float dt, float qw, float ql, float qalt);

  public static native void CtrackerUpdate(
          float dt, int gpsUpdated,
          float lat, float lon, float alt,
          int gpsValid, float hAcc, float sAcc,
          float gpsTrack, float gpsSpeed,
          int useNormalQ,
          float rHoriz, int useNormalR,
          float rAlt
  );

  public static native float[] CtrackerGetState();




  // --- COMPASS ---


  public static native int CcompassInit();


  public static native float[] CcompassStep(float dt, float sx, float sy, float sz, float yawRate, float speed, int calibMode);


  public static native void CcompassCalibrateStart();

  public static native void CcompassCalibrateStop();

  public static native void CcompassResetParams();

  public static native float[] CcompassGetParams();

  public static native void CcompassSetParams(float a,
                                              float b,
                                              float c,
                                              float d,
                                              float e,
                                              float f,
                                              float g,
                                              float h,
                                              float i,
                                              float j,
                                              float k,
                                              float l);
}
