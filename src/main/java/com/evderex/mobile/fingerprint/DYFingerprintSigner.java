package com.evderex.mobile.fingerprint;

import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.utils.DYLog;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.Signature;
import java.security.UnrecoverableKeyException;

/**
 * A simple class to allow signature using fingerprint authentication.
 */
public class DYFingerprintSigner extends FingerprintManager.AuthenticationCallback
{
  private static final String TAG = "com.evderex.mobile.fingerprint.DYFingerprintSigner";
  /**
   * A listener which allows the user to know the resulting status and signature
   */
  public static interface DYSignedWithFingerprintListener
  {
    public void completed(DYStatus result, byte[] signedData);
  }

  private final WeakReference<Activity> activityRef;
  private KeyStore keyStore;
  private CancellationSignal cancelSignal;
  private FingerprintManager fingerprintManager;
  private DYSignedWithFingerprintListener listener;
  private byte[] dataToSign;
  private Signature signature;
  private FingerprintManager.CryptoObject cryptoObject;
  private FPDialog dialog;

  /**
   * Initializes the signer with the given dialog, or with a {@link DYFPAuthDialogFragment}
   * if it is null.
   */
  public DYFingerprintSigner(WeakReference<Activity> activityRef, FPDialog dialog)
  {
    // activityRef.get() must be non-null here and in signData. These callbacks only log, until that
    // activity is destroyed.
    activityRef.get().getApplication().registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
              @Override
              public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

              }

              @Override
              public void onActivityStarted(Activity activity) {

              }

              @Override
              public void onActivityResumed(Activity activity) {
                DYLog.d(TAG , "resumed");
              }

              @Override
              public void onActivityPaused(Activity activity) {

              }

              @Override
              public void onActivityStopped(Activity activity) {
                DYLog.d(TAG, "goingToBackground");

              }

              @Override
              public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                DYLog.d(TAG, "goingToBackground");

              }

              @Override
              public void onActivityDestroyed(Activity activity) {
                DYLog.d(TAG, "goingToBackground");
                // Released with the signer's activity, so the signer is no longer held.
                if(activity == activityRef.get()) {
                  activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }

              }
            });
    this.activityRef = activityRef;
    fingerprintManager = (FingerprintManager) activityRef.get().getApplicationContext()
            .getSystemService(Activity.FINGERPRINT_SERVICE);
    // A signal shared with the dialog, replaced by signData for each signing. A cancel from the
    // dialog stops the authentication this signer started.
    cancelSignal = new CancellationSignal();
    if(dialog == null) {
      this.dialog = new DYFPAuthDialogFragment();
    }
    else {
      this.dialog = dialog;
    }

    this.dialog.setCancelSignal(cancelSignal);
  }

  @Override
  public void onAuthenticationError(int errMsgId, CharSequence errString)
  {
    // The dialog is updated first, then the listener. listener must have been set by signData.
    dialog.onAuthError(errString);

    String errMsg;
    // Cases match by value, so LOCKOUT still reaches its own branch even though it sits after
    // default. Codes: canceled 10, permanent lockout 24, lockout 12, anything else 1.
    switch(errMsgId) {
      case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
        errMsg = "user aborted fingerprint authentication";
        errMsg += ". original message: " + errString;
        DYLog.d(TAG, errMsg);
        listener.completed(new DYStatus(DYCoreStatus.DY_EUSERABORT, errMsg), null);
        break;
      case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT:
        errMsg = "Fingerprint sensor is locked because of too many failed authentication attempts";
        errMsg += ". original message: " + errString;
        DYLog.d(TAG, errMsg);
        listener.completed(new DYStatus(DYCoreStatus.DY_ETOUCHID_LOCKED, errMsg,
                "Fingerprint authentication is disabled until the user unlocks with strong authentication (PIN/Pattern/Password) "),
                null);
        break;
      case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
      case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
      case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
      default:
        errMsg = "authentication error " + errString;
        errMsg += ". error id: " + errMsgId;
        DYLog.d(TAG, errMsg);

        listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL, errMsg), null);
        break;
      case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
        errMsg = "user was not identified / fingerprint not matched";
        errMsg += ". original message: " + errString;
        DYLog.d(TAG, errMsg);
        listener.completed(new DYStatus(DYCoreStatus.DY_EINCORRECT_PIN, errMsg), null);
        break;
    }
  }

  @Override
  public void onAuthenticationFailed()
  {
    DYLog.d(TAG, "Authentication failed");
    // Not terminal: the sensor keeps listening and the listener is not called.
    dialog.onShowError("Fingerprint not recognized. Try again");
  }

  @Override
  public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
  {
    DYLog.d(TAG, "Authentication help: " + helpString);
    dialog.onShowError(helpString);
  }

  @Override
  public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
  {
    DYLog.d(TAG, "fingerprint authentication succeeded");

    try {
      // The framework unlocks this Signature only after a successful authentication, which is why
      // signing happens here rather than in signData.
      Signature sign = result.getCryptoObject().getSignature();

      sign.update(dataToSign);

      byte[] signedData = sign.sign();

      // The listener is told before the dialog.
      listener.completed(DYCoreStatus.constructSucceed(), signedData);
      dialog.onAuthSuccessful();
    }
    catch(Exception e) {
      // An exception from update or sign is reported as code 1, as in signData.
      DYLog.e(DYFingerprintSigner.TAG, "general failure in fingerprint sign operation", e);
      listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL,
              "general failure in fingerprint sign operation"), null);
      dialog.onAuthError("general failure in fingerprint sign operation");
    }
  }

  /**
   * initiates authentication and signs {@code data} with key: {@code keyAlias} according
   * to the algorithm: {@code SHA256withECDSA}. The listener's completed method will be called
   * with the {@link DYStatus} of the operation and, on success, with the signed data.
   *
   * @param data data to sign
   * @param keyAlias alias of the private key in the Android key store
   * @param listener receives the result of the operation
   */
  public void signData(byte[] data, String keyAlias, DYSignedWithFingerprintListener listener)
  {
    DYLog.d(TAG, "entering sign");
    this.listener = listener;
    this.dataToSign = data;

    DYStatus isFingerprintAvailable = DYFingerprintUtils.fingerprintAvailable(
            activityRef.get().getApplicationContext());

    // Any failed availability check is reported as code 14, keeping that check's description and
    // suggestion.
    if(isFingerprintAvailable.getCode() != DYCoreStatus.DY_SUCCEED) {
      DYLog.e(TAG, "fingerprint authentication will not start");
      listener.completed(new DYStatus(DYCoreStatus.DY_ESTATE_CHANGED,
              isFingerprintAvailable.getDescription(), isFingerprintAvailable.getSuggestion()), null);
      return;
    }

    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore needs load(null) before use.
      keyStore.load(null);
      KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);

      signature = Signature.getInstance("SHA256withECDSA");
      // A missing alias or a non-private-key entry fails the cast or dereference. That lands in
      // the general catch as code 1.
      signature.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());

      cryptoObject = new FingerprintManager.CryptoObject(signature);

      // A cancelled signal can't start another authentication, so each signing has a fresh one.
      cancelSignal = new CancellationSignal();
      dialog.setCancelSignal(cancelSignal);

      // Shown before authentication starts. show throws IllegalStateException once the
      // activity has saved its state, which is reported as code 10 with no authentication running.
      dialog.show(activityRef.get().getFragmentManager(), TAG);

      // Flags 0 and a null handler. Results come back through this object's callbacks.
      fingerprintManager.authenticate(
              cryptoObject, cancelSignal, 0, this, null);
    }
    catch(KeyPermanentlyInvalidatedException e) {
      DYLog.e(DYFingerprintSigner.TAG, "Key permanently invalidated", e);
      listener.completed(new DYStatus(DYCoreStatus.DY_ESTATE_CHANGED,
              "Key permanently invalidated", "re-enroll token"), null);
      return;
    }
    catch(UnrecoverableKeyException e) {
      String errMsg = "UnrecoverableKeyException. " + e.getMessage();
      DYLog.e(DYFingerprintSigner.TAG, errMsg, e);
      listener.completed(new DYStatus(DYCoreStatus.DY_ESTATE_CHANGED,
              errMsg, "re-enroll token"), null);
      return;
    }
    catch(IllegalStateException e) {
      listener.completed(new DYStatus(DYCoreStatus.DY_EUSERABORT,
              "activity not in foreground. aborting user authentication"), null);
      return;
    }
    catch(Exception e) {
      DYLog.e(DYFingerprintSigner.TAG,
              "general failure in fingerprint sign operation", e);
      listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL,
              "general failure in fingerprint sign operation"), null);
      return;
    }

    DYLog.d(TAG, "fingerprint authentication successfully started");
  }
}
