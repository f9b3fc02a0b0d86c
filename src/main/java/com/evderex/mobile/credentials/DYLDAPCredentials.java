package com.evderex.mobile.credentials;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.utils.DYLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * This class manages behavior of the LDAP credentials which uses the username and password as the basic Credentials.
  * It needs to be sent with both the parameters to the constructor to function properly.
  */
public class DYLDAPCredentials extends DYNonBlockingCredentials {

	/**
	 * Sent to the server as "credentialsID" on enrollment.
	 */
	public static final int CREDENTIAL_ID = 8;//This is used to designate the ID this credential will get to identify itself
	private static final String logTag = DYLDAPCredentials.class.getSimpleName();
	private final String username;
	private final String password;
	public DYLDAPCredentials (String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}
	@Override
	public String addCredentialsAuthData() {
		return null;
	}

	@Override
	public int getCredentialId() { return CREDENTIAL_ID; }


	@Override
	public DYStatus addCredentialsToEnrollmentRequestData(JSONObject request, DYToken token) throws Throwable {
		request.put("credentialsID", getCredentialId());
		JSONObject jsonObject;
		// Existing credentialsData is kept and extended; only username and password are
		// overwritten.
		if(request.has("credentialsData")){
			jsonObject = request.getJSONObject("credentialsData");
		} else {
			jsonObject = new JSONObject();
		}
		jsonObject.put("username", this.username);
		jsonObject.put("password", this.password);
		request.put("credentialsData", jsonObject);
		// The signing key is created after the credential data is added. The flag is inherited,
		// and noSign skips this step.
		createDefaultSignKey(request, token, enableUserAuthenticationCheck);
		return DYCoreStatus.constructSucceed();
	}
	@Override
	public void applyCredentialsOnRequest(final JSONObject request, final DYInternalToken token,
	                                      final String methodName, final CredentialsAppliedListener listener) throws Throwable{
		defaultSign(request, token, methodName, listener);

	}

	/**
	 * Here we add the username and password to the outer JSON directly.
	 */
	@Override
	public void addCredentialsToRequestData(JSONObject request) {
		// Username and password go at the top level of the request. A failure is only logged, and
		// the request is sent without them.
		try {
			request.put("username", this.username);
			request.put("password", this.password);
		} catch (JSONException e) {
			DYLog.e(logTag, "failed to add username and password to dy encrypted request");
		}
	}

	@Override
	public void updateCredentialsDataFromServerResponse(JSONObject credentialDataResponse, DYToken token) {}
}
