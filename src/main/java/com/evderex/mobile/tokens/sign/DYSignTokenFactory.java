/*
 * Builds, enrolls and reloads sign tokens on top of DYTokenFactory, choosing RSA or ECDSA from the
 * TYPE entry of configParams and defaulting to RSA. The listener form of createToken enrolls the
 * new token and, on success, registers it in the inherited tokens map. The returning form only
 * constructs an RSA token for the caller to enroll step by step. loadToken rebuilds stored tokens
 * through the same type choice.
 */
package com.evderex.mobile.tokens.sign;

import android.content.Context;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.storage.DYStorage;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.utils.DYLog;

import java.security.cert.X509Certificate;
import java.util.Map;

public class DYSignTokenFactory extends DYTokenFactory {
	
	/**
	 * Returned by getFactoryName to name this factory.
	 */
	public static final String NAME = "dysigntoken";
	public static final String TYPE = "SIGN_TOKEN_TYPE";
	
	private static final String TAG = DYSignTokenFactory.class.getSimpleName();

	public interface DYInitTokenListener {
		void completed(DYStatus status, IDYSignToken createdToken);
	}

	/**
	 * A null map or a missing key gives RSA. Otherwise Enum.valueOf needs the exact constant name,
	 * so a value such as "rsa" or "DSA" throws IllegalArgumentException, which both createToken
	 * forms turn into DY_ESIGN_ALG_NOT_SUPPORTED.
	 */
	private IDYSignToken.SignTokenType getTokenType(Map<String, String> configParams) {
		if ((configParams == null) || (!configParams.containsKey(TYPE))) {
			return IDYSignToken.SignTokenType.RSA;
		}

		return IDYSignToken.SignTokenType.valueOf(configParams.get(TYPE));
	}

	public DYSignTokenFactory(Context context, DYStorage storage, DYComm comm, String domainName, String deviceID, X509Certificate certificate) {
		super(context, storage, comm, domainName, deviceID, certificate);
	}
	
	public DYSignTokenFactory(X509Certificate certificate, Context context) {
		super(certificate, context);
	}

	@Override
	public String getFactoryName(){
		return NAME;
	}

	/**
	 * Checks run in order, first the token type and then null credentials (DY_EINVAL), each
	 * reported to the listener at once. Any Throwable that enroll throws synchronously is reported
	 * as a constructed failure status.
	 */
	public void createToken(final String label, final String username, final DYCredentials credentials, final Map<String, String> configParams, final DYInitTokenListener listener) {
		IDYSignToken.SignTokenType require_type;

		try {
			require_type = getTokenType(configParams);
		} catch (IllegalArgumentException e) {
			DYLog.e(TAG, "The requested signing algorithm is not supported");
			listener.completed(new DYStatus(DYSignStatus.DY_ESIGN_ALG_NOT_SUPPORTED, "The requested signing algorithm is not supported"), null);
			return;		
		}

		if(credentials == null) {
			listener.completed(new DYStatus(DYCoreStatus.DY_EINVAL, "credentials cannot be null"), null);
			return;
		}
		
		final IDYSignToken token;
		
		switch (require_type) {
			case RSA: 
				// The token keeps the credentials' id rather than the credentials object, and its
				// ID comes from the base generateTokenID.
				token = new DYRSASignToken(generateTokenID(), username, label, configParams, credentials.getCredentialId(), this);
				break;
			case ECDSA:
				token = new DYECDSASignToken(generateTokenID(), username, label, configParams, credentials.getCredentialId(), this);
				break;
			default:
				DYLog.e(TAG, "Unsupported token type");
				listener.completed(DYCoreStatus.constructFailed(), null);
				return;
		}
		
		try {
			token.enroll(deviceID, credentials, configParams, new DYEnrollmentListener() {
				
				@Override
				public void enrollmentCompleted(DYStatus status) {
					if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
						// Registered under its UID before the listener runs; a failed enrollment
						// is never registered.
						tokens.put(token.getUID(), token);
						listener.completed(status, token);
					} else {
						listener.completed(status, null);
					}
				}
			});
		} catch (Throwable e) {
			DYLog.e(TAG, "failed create sign token with pin", e);
			listener.completed(DYCoreStatus.constructFailed(e), null);
		}
	}
	
	/**
	 * Neither enrolls nor registers the token, so success only means an RSA token object was
	 * built. ECDSA is refused with DY_ESIGN_ALG_NOT_SUPPORTED.
	 */
	public DYTokenFactory.DYCreateTokenResult<IDYSignToken> createToken(final String label, final String username, final DYCredentials credential, final Map<String, String> configParams) {
		IDYSignToken.SignTokenType require_type;

		try {
			require_type = getTokenType(configParams);
		} catch (IllegalArgumentException e) {
			DYLog.e(TAG, "The requested signing algorithm is not supported");
			return new DYTokenFactory.DYCreateTokenResult<>(null, new DYStatus(DYSignStatus.DY_ESIGN_ALG_NOT_SUPPORTED, "The requested signing algorithm is not supported"));		
		}

		final IDYSignToken token;

		switch (require_type) {
			case RSA:
				token = new DYRSASignToken(generateTokenID(), username, label, configParams, credential.getCredentialId(), this);
				break;
			case ECDSA:
				DYLog.e(TAG, "The requested ECDSA token is not supported at the moment");
				return new DYTokenFactory.DYCreateTokenResult<>(null, new DYStatus(DYSignStatus.DY_ESIGN_ALG_NOT_SUPPORTED, "The requested ECDSA token is not supported at the moment"));		
			default:
				token = null;
		}

		return new DYTokenFactory.DYCreateTokenResult<>(token, DYCoreStatus.constructSucceed());
	}
	
	@Override
	protected DYToken loadToken(String tokenType, String tokenID, String username, String label, Map<String, String> configParams, int credentialsID, String tokenData) {
		// The class is chosen from the stored configParams and the tokenType argument is not used;
		// an unknown TYPE value throws here because nothing catches it.
		IDYSignToken.SignTokenType require_type = getTokenType(configParams);

		IDYSignToken token = null;
		switch (require_type) {
			case RSA:
				token = new DYRSASignToken(tokenID, username, label, configParams, credentialsID, this);
				break;
			case ECDSA:
				token = new DYECDSASignToken(tokenID, username, label, configParams, credentialsID, this);
				break;
			default:
				token = null;
		}
		
		// Stored data that initWithData rejects makes this return null instead of a token.
		if(!token.initWithData(tokenData)) {
			DYLog.e(TAG, "failed to load sign toke");
			return null;
		}
		
		return token;
	}	
}
