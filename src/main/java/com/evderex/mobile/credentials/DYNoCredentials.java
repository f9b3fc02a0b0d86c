package com.evderex.mobile.credentials;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYToken;

import org.json.JSONObject;

/**
  * This class manages behavior of the None credentials which uses no credentials but instead a signing key kept
  * inside the TEE if possible together with the public key shared with the server in order to later sign the requests.
  * This allows signing based on the Android Key Store without any user interaction.
  */
public class DYNoCredentials extends DYNonBlockingCredentials {

	/**
	 * ID 0 marks enrollment without user credentials.
	 */
	public static final int CREDENTIAL_ID = 0;//This is used to designate the ID this credential will get to identify itself
	@Override
	public String addCredentialsAuthData() {
		return null;
	}

	@Override
	public int getCredentialId() { return CREDENTIAL_ID; }


	@Override
	public DYStatus addCredentialsToEnrollmentRequestData(JSONObject request, DYToken token) throws Throwable {
		request.put("credentialsID", getCredentialId());
		// The signing key is all this credential adds besides its ID.
		createDefaultSignKey(request, token, enableUserAuthenticationCheck);
		return DYCoreStatus.constructSucceed();
	}

	@Override
	public void applyCredentialsOnRequest(final JSONObject request, final DYInternalToken token,
	                                      final String methodName, final CredentialsAppliedListener listener) throws Throwable{

		// Requests are signed with the device key alone, without any user interaction.
		defaultSign(request, token, methodName, listener);

	}

	@Override
	public void addCredentialsToRequestData(JSONObject request) {}

	@Override
	public void updateCredentialsDataFromServerResponse(JSONObject credentialDataResponse, DYToken token) {}

}
