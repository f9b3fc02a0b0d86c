package com.evderex.mobile.credentials;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.utils.DYLog;

import org.json.JSONObject;

/**
  * This class manages behavior of the PIN credentials which uses the device pin as the basic Credentials.
  * It needs to be sent with the PIN parameter in order for it to function properly.
  */
public class DYPinCredentials extends DYNonBlockingCredentials{

	private static final String logTag = DYPinCredentials.class.getSimpleName();
	/**
	 * Sent to the server as "credentialsID" on enrollment.
	 */
	public static final int CREDENTIAL_ID = 2;//This is used to designate the ID this credential will get to identify itself
	private final String pin;

	public DYPinCredentials (String pin){
		this.pin = pin;
	}

	@Override
	public String addCredentialsAuthData() {
		// Returns the raw PIN; changePIN hashes it and never sends it as is.
		return this.pin;
	}

	@Override
	public int getCredentialId() { return CREDENTIAL_ID; }

	/**
	 * Changes the pin of a token using an older pin to authorize this operation and a newPin that will replace the old
	 * pin.
	 * @param oldCreds	old pin credential
	 * @param newCreds	new pin credential
	 * @param token		token
	 * @param listener	changePin interface
	 */
	public static void changePIN(DYPinCredentials oldCreds, DYPinCredentials newCreds, DYInternalToken token, final DYTokenFactory.DYChangePinListener listener) {
		try {
			// The request carries the new PIN's hash, but it is sent with oldCreds, so the old PIN
			// authorizes the change.
			JSONObject jsonData = newCreds.buildChangePinRequest(newCreds, token.getTokenFactory().getDeviceID(), token);
			token.sendRequest("changeauth", jsonData, oldCreds, new DYComm.DYResponseListener() {
				@Override
				public void completed(DYStatus status, JSONObject response) {
					// Only the status is reported; the response body is ignored.
					listener.changePasswordCompleted(status);
				}
			});
		} catch (Throwable e) {
			DYLog.e(logTag, "exception in change pin", e);
			// Any failure while building or sending gives status 1, and the listener is called on
			// the calling thread.
			listener.changePasswordCompleted(new DYStatus(DYCoreStatus.DY_EFAIL, "exception in change pin. "+e.getMessage()));
		}
	}

	/**
	 * This method is responsible create the JSON request that has a value that needs to be sent to the server
	 * as the newPin of the token.
	 */
	private JSONObject buildChangePinRequest(DYCredentials credentials, String deviceID, DYInternalToken token)
			throws Throwable {


		//Hash of the credential's auth data with the token's R value and the device ID
		byte[] hNewPin = token.secureMessagingData.calcH(credentials.addCredentialsAuthData(), token.secureMessagingData.getR(),
				deviceID);
		JSONObject request = new JSONObject();
		// Only the base64 hash is sent as "newValue"; the PIN itself never leaves the device here.
		request.put("newValue", DYMobileUtils.BytesToBase64(hNewPin));
		return request;
	}

	/**
	 * Adds the credential ID and the default signing key to the enrollment request.
	 */
	@Override
	public DYStatus addCredentialsToEnrollmentRequestData(JSONObject request, DYToken token) throws Throwable {
		// Same enrollment data as DYNoCredentials: the ID plus the default signing key.
		request.put("credentialsID", getCredentialId());
		createDefaultSignKey(request, token, enableUserAuthenticationCheck);
		return DYCoreStatus.constructSucceed();
	}

	@Override
	public void applyCredentialsOnRequest(final JSONObject request, final DYInternalToken token,
	                                      final String methodName, final CredentialsAppliedListener listener) throws Throwable{
		defaultSign(request,token,methodName,listener);
	}

	@Override
	public void addCredentialsToRequestData(JSONObject request) {}

	@Override
	public void updateCredentialsDataFromServerResponse(JSONObject credentialDataResponse, DYToken token) {}

}
