package com.evderex.mobile.credentials;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.fingerprint.DYFingerprintUtils;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.utils.DYLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * DYCredentials is an abstract class that defines what it means for a class to behave like a credential.
 * Every credential in D.Five should extend {@link DYCredentials} in order for it to function.
 */
public abstract class DYCredentials {

	private static final String logTag = DYCredentials.class.getSimpleName();
	/**
	 * Once set through setNoSign, this flag is never cleared here. It skips both signing-key
	 * creation and request signing.
	 */
	boolean noSign = false;

	/**
	 * Adds the credential's own data to a request that will be sent to the server.
	 */
	public abstract void addCredentialsToRequestData(JSONObject request);

	/**
	 * Method is called with the response when a response is received from the server. This is where the credential
	 * will receive the update from it.
	 */
	public abstract void updateCredentialsDataFromServerResponse(JSONObject credentialDataResponse, DYToken token);

	/**
	 * Returns the authentication data of this credential, or null if it has none.
	 */
	public abstract String addCredentialsAuthData();

	/**
	 * This method's purpose is to have the credential add its own data to the root of the enroll
	 * request before the "dyencrypted_request" is sent to the server.
	 */
	public abstract DYStatus addCredentialsToEnrollmentRequestData(JSONObject request, DYToken token) throws Throwable;

	/**
	 * Applies this credential on the request of the given operation (e.g. signs it) and reports the
	 * resulting request to the listener.
	 */
	public abstract void applyCredentialsOnRequest(final JSONObject originalRequest, final DYInternalToken token,
	                                               final String methodName, final CredentialsAppliedListener listener) throws Throwable;


	/**
	 * This method is used for getting the credential ID the represnts the specific credential.
	 *
	 */
	public abstract int getCredentialId();
	/**
	 * A Default way of creating a key pair in the Android Key Store that will end up
	 * inside the TEE (if possible). The public key of the {@code KeyPair} will
	 * be added base 64 encoded to the json request under the "verifyKey" key.
	 * @param request               The json request that will contain the public key
	 * @param token                 D.Five token
	 * @param userAuthRequired	    Whether to apply user authentication requirement on usage of key
	 * @throws Throwable            Any error
	 */
	protected void createDefaultSignKey(JSONObject request, DYToken token, boolean userAuthRequired) throws Throwable {

		// With noSign set, the enrollment request gets no verifyKey.
		if(this.noSign){
			return;
		}

		// The key pair is stored under the token UID; defaultSign signs with the key under that
		// same UID.
		byte[] pk = DYCrypto.generateSignKeypairInSecureElement(token.getUID(),
				DYFingerprintUtils.isKeyGuardEnabled(token.getTokenFactory().getContext()), token.getTokenFactory().getContext(), userAuthRequired);
		// A failed key creation throws, so enrollment stops instead of going on without a verifyKey.
		if(pk == null){
			DYLog.e(logTag, "failed to create message signing key in TEE");
			throw new Exception("failed to create message signing key in TEE");
		} else {
			request.put("verifyKey", DYMobileUtils.BytesToBase64(pk));
		}
	}


	/**
	 * The method used for the default action to be applied on a request that relies on the relevant
	 * signing key.
	 * @param requestForSigning         The HTTP request to be signed
	 * @param token                     D.Five token
	 * @param methodName                The method that is invoked using this request
	 * @param listener                  Listener for a {@link CredentialsAppliedListener}
	 * @throws Throwable                Any error
	 */
	protected void defaultSign(final JSONObject requestForSigning, final DYInternalToken token,
	                           final String methodName, final CredentialsAppliedListener listener) throws Throwable {
		try {

			// The request is passed on unsigned but with a success status.
			if( this.noSign){
				DYLog.d(logTag, "this request will not be signed");
				listener.complete(DYCoreStatus.constructSucceed(), requestForSigning);
				return;
			}
			byte[] dataForSignature = prepareRequestForSigning(methodName, token, requestForSigning);
			byte[] signature = DYCrypto.signWithAndroidKeyStore(token.getUID(), dataForSignature);
			if (signature == null) {
				// A null signature gives status 14, and the request is still handed back,
				// unsigned.
				listener.complete(new DYStatus(DYCoreStatus.DY_ESTATE_CHANGED,
						"failed to sign the request. this might happen because screen lock was disabled"), requestForSigning);
			} else {
				requestForSigning.put("signature", DYMobileUtils.BytesToBase64(signature));
				listener.complete(DYCoreStatus.constructSucceed(), requestForSigning);
			}
		} catch (Throwable e){
			DYLog.e(logTag, e.getMessage(),e);
			listener.complete(new DYStatus(DYCoreStatus.DY_EUSER_NOT_AUTHENTICATED, e.getMessage()), null);
		}
	}


	/**
	 * Builds the bytes to be signed for a request: the method name, the token UID, the key version
	 * and the encrypted data of the request.
	 *
	 */
	protected byte[] prepareRequestForSigning(final String methodName, final DYInternalToken token, final JSONObject request) throws Throwable{
		// Layout: method name bytes, then UID bytes, then the key version as 4 big-endian bytes,
		// then the decoded encryptedData. Key version 3, for example, adds 00 00 00 03. Returns
		// null only if UTF-8 encoding is rejected.
		byte[] data = null;

		try {
			byte[] methodBytes = methodName.getBytes("UTF-8");
			byte[] sessionIdBytes = token.getUID().getBytes("UTF-8");
			// The request must already hold base64 "encryptedData". If it is missing, getString
			// throws and the exception reaches the caller.
			byte[] encryptedData = DYMobileUtils.Base64ToBytes(request.getString("encryptedData"));
			byte[] keyVersion = ByteBuffer.allocate(4).putInt(token.secureMessagingData.keyVersion).array();
			data = DYMobileUtils.concatByteArrays(methodBytes, sessionIdBytes, keyVersion, encryptedData);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DYLog.d(logTag, "failed to encode calculateSignature" + e.getMessage());
		}
		return data;
	}

	/**
	 * Receives the status and the request to send. Per the code above, that request can be null or
	 * unsigned.
	 */
	public interface CredentialsAppliedListener {
		void complete(DYStatus status, JSONObject requestToSend);
	}


	/**
	 * Makes this credential skip signing from now on; there is no way to undo it here.
	 */
	public void setNoSign(){
		this.noSign = true;
	}

}
