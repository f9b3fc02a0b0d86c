package com.evderex.mobile.fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYStatus;

/**
 * Some helper functions.
 */
public class DYFingerprintUtils
{
  public static final String TAG = "com.evderex.mobile.fingerprint.DYFingerprintUtils";

  /**
   * returns whether hardware fingerprint is available, if secure locking mechanism is set,
   * if the user has enrolled one finger
   * @param context context used to get the system services
   */
  public static DYStatus fingerprintAvailable(Context context) {
    KeyguardManager keyguardManager = (KeyguardManager)
        context.getSystemService(Context.KEYGUARD_SERVICE);
    FingerprintManager fingerprintManager = (FingerprintManager)
        context.getSystemService(Context.FINGERPRINT_SERVICE);

    if(fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
      String err = "fingerprint hardware is not available on this device";
      Log.w(TAG, err);
      return new DYStatus(DYCoreStatus.DY_ETOUCHID_NOAVAIL, err);
    }

    if(!keyguardManager.isKeyguardSecure()) {
      String err = "Lock screen is not enabled. please enable it to use the fingerprint";
      Log.w(TAG, err);
      return new DYStatus(DYCoreStatus.DY_ETOUCHID_PASSCODE_NOT_SET, err);
    }

    if(context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) !=
        PackageManager.PERMISSION_GRANTED){
      String err = "Fingerprint authentication permission not granted";
      Log.d(TAG, err);
      return new DYStatus(DYCoreStatus.DY_EPERMISSION_NOT_GRANTED, err);
    }

    // Runs after the permission check, since hasEnrolledFingerprints requires USE_FINGERPRINT.
    if(!fingerprintManager.hasEnrolledFingerprints()) {
      String err = "user did not enroll any fingers";
      Log.d(TAG, err);
      return new DYStatus(DYCoreStatus.DY_ETOUCHID_NOT_ENROLLED, err);
    }

    return DYCoreStatus.constructSucceed();
  }

  /**
   * returns whether keyguard security mechanism (fingerprint, pin, etc) is set
   * @param context context used to get the keyguard service
   */
  public static boolean isKeyGuardEnabled(Context context)
  {
    KeyguardManager keyguardManager = (KeyguardManager)
            context.getSystemService(Context.KEYGUARD_SERVICE);
    // Same test as the lock-screen check in fingerprintAvailable, on its own.
    return keyguardManager.isKeyguardSecure();
  }

}
