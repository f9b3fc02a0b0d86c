/*
 * Adds signing to the token contract: enroll and sign report through listeners, while
 * createEnrollmentRequest and createSignRequest open the proxy-mode versions, whose replies go to
 * updateEnrollmentRequest and updateSignRequest with the request's DYContext before the matching
 * finalize call.
 */
package com.evderex.mobile.tokens.sign;

import com.evderex.mobile.DYStatus;
import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.credentials.DYNonBlockingCredentials;
import com.evderex.mobile.tokens.DYContext;
import com.evderex.mobile.tokens.DYProxyRequest;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.tokens.DYUpdateResult;

import java.security.PublicKey;
import java.util.Map;

import org.json.JSONObject;

/**
 * A two-party sign token: the private key is shared between the device and the server.
 */
public interface IDYSignToken extends DYToken {

	enum SignTokenType {
		RSA,
		ECDSA
	}

	/**
	 * The digest applied to the data before signing; toString() gives its JCA name.
	 */
	enum HASH_ALGORITHM {
		/**
		 * The only digest on offer; callers pass it to sign and createSignRequest.
		 */
		DEFAULT_HASH_ALGORITHM("SHA-256");

		private final String name;

		HASH_ALGORITHM(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	interface DYSignListener {
		void completed(DYStatus status, byte[] signature);
	}

	PublicKey getPublicKey();

	/**
	 * Reports RSA or ECDSA, the two SignTokenType values.
	 */
	SignTokenType getSignTokenType();

	void enroll(String deviceID, DYCredentials credentials, Map<String, String> authData, DYTokenFactory.DYEnrollmentListener listener) throws Throwable;

	void sign(byte[] data, DYCredentials credentials, HASH_ALGORITHM hashAlgorithm, DYSignListener listener);

	DYProxyRequest createEnrollmentRequest(DYNonBlockingCredentials credentials, Map<String, String> authData);

	DYProxyRequest createSignRequest(byte[] data, DYNonBlockingCredentials credentials, HASH_ALGORITHM hashAlgorithm);

	/**
	 * Like updateEnrollmentRequest, it takes the credentials again, which the refresh and delete
	 * updates do not.
	 */
	DYUpdateResult updateSignRequest(JSONObject response, DYNonBlockingCredentials credentials, DYContext context);

	boolean finalizeSignRequest(DYContext context);
}
