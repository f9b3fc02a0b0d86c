package com.evderex.mobile.credentials;

import android.app.Activity;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.fingerprint.DYFingerprintSigner;
import com.evderex.mobile.fingerprint.DYFingerprintUtils;
import com.evderex.mobile.fingerprint.FPDialog;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.utils.DYLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * This class manages behavior of the fingerprint credentials, which uses the device's
  * ability to read the user's fingerprint as the basis for the credential's operation.
  * Here we make important decisions like when exactly to ask the user for his fingerprint but the
  * exact specifications should be decided in {@code DYFingerprintSigner}.
  *
  * For every operation that requires the use of the fingerprint an {@link Activity}
  * should be provided here. An {@link FPDialog} may be given to ask the user for his fingerprint
  * and to get feedback.
  */
public class DYFingerprintCredentials extends DYBlockingCredentials {

	private static final String logTag = DYFingerprintCredentials.class.getSimpleName();
	/**
	 * Sent to the server as "credentialsID" on enrollment.
	 */
	public static final int CREDENTIAL_ID = 4;//This is used to designate the ID this credential will get to identify itself
	/**
	 * Held weakly so the credential does not keep the Activity alive. get() returns null once the
	 * Activity has been collected.
	 */
	private final WeakReference<Activity> activityRef;
	/**
	 * We create the Credential with an {@link Activity} of this specific application.
	 * @param activity	This is the main activity of the application
	 */
	public DYFingerprintCredentials(Activity activity){
		activityRef = new WeakReference<>(activity);
		// fpDialog is final, so every constructor must assign it; null means no dialog was given.
		fpDialog = null;
	}
	/**
	 * We create the Credential with an {@link Activity} of this specific application and the fingerprint dialog we are using in it.
	 * @param activity	This is the main activity of the application
	 * @param fpDialog	The fingerprint dialog that will be used for taking the fingerprints
	 */
	public DYFingerprintCredentials(Activity activity, FPDialog fpDialog){
		activityRef = new WeakReference<>(activity);
		this.fpDialog = fpDialog;

	}
	private final FPDialog fpDialog;

	@Override
	public String addCredentialsAuthData() {
		return null;
	}

	@Override
	public int getCredentialId() { return CREDENTIAL_ID; }

	@Override
	public void addCredentialsToRequestData(JSONObject request) {}

	@Override
	public void updateCredentialsDataFromServerResponse(JSONObject credentialDataResponse, DYToken token) {}

	/**
	 * This method is responsible to create a key pair in the keystore that will be locked on the user's fingerprint.
	 * The device should support and contain fingerprint sensor and at least one fingerprint should be added to the
	 * fingerprint recognition API. If any condition is not met no fingerprint operation will work on this device.
	 */
	@Override
	public DYStatus addCredentialsToEnrollmentRequestData(JSONObject request, DYToken token) throws Throwable {
		// The Activity must still be alive here, since get() is dereferenced without a check.
		DYStatus status = DYFingerprintUtils.fingerprintAvailable(activityRef.get().getApplicationContext());
		// An unsupported device is reported by returning the nonzero status, not by throwing.
		if(status.getCode() != DYCoreStatus.DY_SUCCEED){
			//device does not support fingerprint signing (if status like: NO_FP_SENSOR, ANDROID_LOLLIPOP_MISSING, NO_FINGERPRINTS_SAVED,
			// NO_SCREEN_LOCK, no Keystore or any other exception - not supported
			DYLog.e(logTag, "failed to create token with fingerprint. "+status.getCode());
			return status;
		}
		// Unlike createDefaultSignKey, this key needs user authentication. noSign is not checked
		// here, so the key is created even when signing is off.
		byte[] pk = DYCrypto.generateSignKeypairInSecureElementWithUserAuth(token.getUID());
		if(pk == null) {
			//returns null: operation failed
			DYLog.e(logTag, "failed to create message signing key in TEE");
			// A failed key creation throws instead of returning a status, so enrollment stops.
			throw new Exception("failed to create message signing key in TEE");
		} else {
			request.put("verifyKey", DYMobileUtils.BytesToBase64(pk));
			// credentialsID is added only after the key was created.
			request.put("credentialsID", getCredentialId());
			return DYCoreStatus.constructSucceed();
		}
	}

	/**
	 * This method asks for the fingerprint reading and if successful then tries to sign with it on the relevant token.
	 */
	@Override
	public void applyCredentialsOnRequest(final JSONObject request, final DYInternalToken token,
	                                      final String methodName, final CredentialsAppliedListener listener) throws Throwable {
		signRequestWithFingerprint(request, token, methodName, listener);
	}
	/**
	 * This method signs the request using the fingerprint on the relevant token.
	 * @param request	The request that we want to we want to sign
	 * @param dyToken	The token to perform this operation on
	 * @param methodName The method that this request belongs to
	 * @param listener The interface that handles the result of this request
	 */
	private void signRequestWithFingerprint(final JSONObject request, final DYInternalToken dyToken, final String methodName, final CredentialsAppliedListener listener) throws Throwable {

		// With noSign set, no fingerprint prompt is shown and the request passes unsigned.
		if(super.noSign){
			listener.complete(DYCoreStatus.constructSucceed(), request);
			return;
		}
		// Signs the same byte layout as defaultSign, so the server verifies both the same way.
		byte[] dataForSignature = prepareRequestForSigning(methodName, dyToken, request);
		// A new signer is built for each request, using the current Activity reference and dialog.
		DYFingerprintSigner fpSigner = new DYFingerprintSigner(this.activityRef, this.fpDialog);
		fpSigner.signData(dataForSignature, dyToken.getUID(), new DYFingerprintSigner.DYSignedWithFingerprintListener() {
			@Override
			public void completed(DYStatus status, byte[] signature) {
				if(status.getCode() == DYCoreStatus.DY_SUCCEED){
					//If the fingerprint operation succeeded
					DYLog.d(logTag, "request was successfully signed with fingerprint");
					try {
						request.put("signature", DYMobileUtils.BytesToBase64(signature));
						listener.complete(DYCoreStatus.constructSucceed(), request);

					} catch (JSONException e) {
						DYLog.e(logTag, "failed to put signature inside the request in dytoken", e);
						// Status 12 still returns the request, without a signature.
						listener.complete(new DYStatus(
								12,
								"failed to put signature inside the request in dytoken"), request);
					}
				} else {
					//Signing has failed
					DYLog.e(logTag, "failed to sign the request with fingerprint");
					// The signer's failing status is forwarded unchanged, together with the
					// unsigned request.
					listener.complete(status, request);
				}
			}
		});
	}

	public WeakReference<Activity> getActivity() {
		return this.activityRef;
	}

	public FPDialog getFpDialog(){
		return this.fpDialog;
	}
}
