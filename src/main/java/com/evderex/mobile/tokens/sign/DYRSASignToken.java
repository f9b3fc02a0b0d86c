/*
 * Holds an RSA key as three byte arrays (modulus, public exponent, private exponent) and runs the
 * operations that need a server round trip: enrollment, signing, key refresh and deletion. Each
 * operation has a direct form, which submits work to the inherited executor and reports through a
 * listener. Most also have a proxy form split into create, update and finalize steps, which share
 * state through a DYContext map under "state", "refresh_data" and "operation_status". Each
 * operation reads the key into a fresh RSAKey through getRSAKey and writes it back only through
 * setRSAKey, which stores the token when the private exponent changed. Server callbacks are turned
 * into synchronous results with a one-count latch and a single-slot list.
 */
package com.evderex.mobile.tokens.sign;

import android.util.Pair;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYSettings;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.credentials.DYNonBlockingCredentials;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.crypto.rsa.RSA;
import com.evderex.mobile.crypto.rsa.RSAKey;
import com.evderex.mobile.crypto.rsa.RSAKeyRefresh;
import com.evderex.mobile.crypto.rsa.RSASignPKCS1ProxyWithAutoRefresh;
import com.evderex.mobile.crypto.rsa.RSASignPKCS1WithAutoRefresh;
import com.evderex.mobile.tokens.DYContext;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYProxyRequest;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.tokens.DYUpdateResult;
import com.evderex.mobile.utils.DYLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of RSA signing capabilities.
 */
public class DYRSASignToken extends DYInternalToken implements IDYSignToken {

	/**
	 * Keys of the token-specific JSON written by getSpecificData and read by initWithSpecificData;
	 * N and E are also the field names read from enrollment replies, where the private part
	 * arrives under "d1" instead of D.
	 */
	static final String N = "n";
	static final String D = "d";
	static final String E = "e";
	public static final String RSA_TOKEN_TYPE = "dyrsasigntoken";
	/**
	 * Key under which createSignRequest puts the hash algorithm name inside "requestPayload", so
	 * the proxied sign request carries the algorithm the caller chose.
	 */
	public static final String PROXY_HASH_ALG = "hashAlg";
	
	private static final String TAG = "DYRSASignToken";
	
	/**
	 * Raw key parts, null until loaded or enrolled. isTokenValid and finalizeEnrollmentRequest
	 * need all three non-null; outside loading and enrollment only privateExponent is replaced, by
	 * setRSAKey.
	 */
	private byte[] modulus;
	private byte[] privateExponent;
	private byte[] publicExponent;
	
	/**
	 * Package-private; the base class receives RSA_TOKEN_TYPE as the type, and the key fields stay
	 * null until initWithSpecificData or an enrollment fills them.
	 */
	DYRSASignToken(String uid, String userName, String label, Map<String, String> parameters, int credentialsID, DYTokenFactory factory) {
		
		super(uid, userName, label, RSA_TOKEN_TYPE, parameters, credentialsID, factory);
	}

	/**
	 * Loads the key from the JSON written by getSpecificData, decoding each hex string that is
	 * present. A missing key leaves that field untouched, so a partial record loads but then fails
	 * isTokenValid. Returns false for null input or unparsable JSON.
	 */
	@Override
	protected boolean initWithSpecificData(String data) {
		
		if (data == null) {
			
			return false;
		}
		
		try {
			
			JSONObject json = new JSONObject(data);
			
			if (json.has(D)) {
				privateExponent = DYMobileUtils.hexToBytes(json.getString(D));
			}
			
			if (json.has(N)) {
				modulus = DYMobileUtils.hexToBytes(json.getString(N));
			}
			
			if (json.has(E)) {
				publicExponent = DYMobileUtils.hexToBytes(json.getString(E));
			}	
		}
		
		catch (JSONException exception) { 
			
			DYLog.e(TAG, "error in getSpecificData", exception);
			return false;
		}
		
		return true;
	}

	/**
	 * Mirrors initWithSpecificData: each non-null array is written as hex under its one-letter key
	 * and null fields are omitted. Null is returned only if a put throws.
	 */
	@Override
	protected JSONObject getSpecificData() {
		
		JSONObject jsonObject = new JSONObject();
			
		try {
			
			if (privateExponent != null) {
				jsonObject.put(D, DYMobileUtils.bytesToHex(privateExponent));
			}
			
			if (modulus != null) {
				jsonObject.put(N, DYMobileUtils.bytesToHex(modulus));
			}
 
			if (publicExponent != null) {
				jsonObject.put(E, DYMobileUtils.bytesToHex(publicExponent));
			}
			
		} catch (JSONException exception) {
			DYLog.e(TAG, "error in getSpecificData", exception);
			return null;
		}

		return jsonObject;
	}


	/**
	 * Requires all three key parts plus the base-class check; for example, a token restored from
	 * JSON lacking "e" is reported invalid even when the base data is fine.
	 */
	@Override
	public boolean isTokenValid() {
		
		// token is valid when it has a valid key and also
		// the base token is correct.
		
		return ((modulus != null) && (privateExponent != null) && (publicExponent != null) && isBaseTokenValid());
	}
	
	/**
	 * Builds a java.security RSA public key from the modulus and public exponent via
	 * RSAPublicKeySpec and the platform KeyFactory. Any conversion or key-spec failure is logged
	 * and yields null, so callers must handle a null key.
	 */
	@Override
	public PublicKey getPublicKey() {
		
		try {		
			
			DYCrypto.BigIntConverter bigIntConverter = new DYCrypto.BigIntConverter();
			
			BigInteger modulusNumer = bigIntConverter.convert(modulus);
			BigInteger publicExponentNum = bigIntConverter.convert(publicExponent);
			
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulusNumer, publicExponentNum);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			// create the key
			return keyFactory.generatePublic(keySpec);
		} 
		catch (NoSuchAlgorithmException | ErrorException | InvalidKeySpecException exception){
			
			DYLog.e(TAG, "failed to get public key", exception);
			return null;
		}
	}
	
	/**
	 * Enrolls asynchronously. A null credentials object is reported at once on the calling thread;
	 * everything else runs on the executor with an empty request body. On success the reply's
	 * Base64 fields "d1", "n" and "e" replace all three key parts before store() is called, and
	 * the listener gets DY_EFAIL if store() returns false. Exceptions thrown while sending reach
	 * the listener through the outer catch, and reply parse errors through the inner one.
	 */
	@Override
	public void enroll(final String deviceID, final DYCredentials dyCredentials, final Map<String, String> authData, final DYTokenFactory.DYEnrollmentListener enrollmentListener) throws Throwable {
		
		if (dyCredentials == null) {
			enrollmentListener.enrollmentCompleted(new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "DYCredentials object cannot be null"));
			return;
		}
		
		service.submit(new Runnable() {
			
			public void run() {
				
				 try {
					 
					 DYLog.d(TAG, "started enrolling RSA sign token");
					 
					 JSONObject requestData = new JSONObject();
					 
					 sendEnrollmentRequest("rsa/enroll", dyCredentials, deviceID, requestData, authData, new DYComm.DYResponseListener() {
						
						@Override
						public void completed(DYStatus status, JSONObject replyData) {
							
							try {
								
								if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
									
									// The fields are set before store() is called and stay set in
									// memory even when store() returns false.
									privateExponent  = DYMobileUtils.Base64ToBytes(replyData.getString("d1"));
									modulus  = DYMobileUtils.Base64ToBytes(replyData.getString(N));					
									publicExponent  = DYMobileUtils.Base64ToBytes(replyData.getString(E));
									
									
									if (store()) {
										
										DYLog.d(TAG, "successfully enrolled RSA token");
										enrollmentListener.enrollmentCompleted(DYCoreStatus.constructSucceed());
									}
									
									else {
										
										enrollmentListener.enrollmentCompleted(new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store token"));
									}
								}
		
								else {
									
									DYLog.e(TAG, "failed to enroll the rsa sign token " + status.getDescription());
									enrollmentListener.enrollmentCompleted(status);
								}	
							} 
							
							catch (JSONException exception)
							{
								DYLog.e(TAG, "JSONException in enroll RSA token", exception);
								enrollmentListener.enrollmentCompleted(DYCoreStatus.constructFailed(exception));
							}
						}
					 });
					
				} catch (Throwable thr) {

					DYLog.e(TAG, "failed to enroll rsa sign token", thr);
					enrollmentListener.enrollmentCompleted(DYCoreStatus.constructFailed(thr));
				}
			}
		});		 	 
	}

	/**
	 * First step of proxy enrollment: builds the request JSON for a caller that forwards it to the
	 * server itself. The refresh bytes from makeEnrollmentRequest go into the context under
	 * "refresh_data", which updateEnrollmentRequest needs to process the reply; the prepared JSON
	 * goes under "requestData". Every failure returns a DYProxyRequest with null data and context
	 * and a failed status.
	 */
	@Override
	public DYProxyRequest createEnrollmentRequest(DYNonBlockingCredentials dyCredentials, Map<String, String> authData) {
		
        try {

            if (dyCredentials == null) {

                return new DYProxyRequest(null, null, DYCoreStatus.constructFailed());
            }

            // verify the complexity is provided
            JSONObject lastConnectJSONObject = DYMobile.serverInfos.get(DYMobile.SERVER_INFO_CLIENT_SETTINGS);
            // When the last client settings contain POW_REQUIRED, authData must carry both
            // "challenge" and "complexity"; for example, authData holding only "challenge" yields
            // DY_EPOW_REQUIRED before any request is built. Without those settings the check is
            // skipped.
            if (lastConnectJSONObject != null) {
                if (lastConnectJSONObject.has(DYSettings.POW_REQUIRED)) {

                    if (authData == null || !authData.containsKey("challenge") || !authData.containsKey("complexity")) {
                        return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EPOW_REQUIRED, "please provide PoW challenge and complexity"));
                    }
                }
            }
            /// end verify the complexity is provided

            DYLog.d(TAG, "started enrolling RSA sign token for smart proxy");

            JSONObject requestData = new JSONObject();

            // The device ID comes from the token factory here, whereas enroll takes it as a
            // parameter.
            Pair<JSONObject, byte[]> prepareForMessageResult = makeEnrollmentRequest(dyCredentials, getTokenFactory().getDeviceID(), requestData, authData);
            // A null pair means the enrollment message could not be prepared, and it is reported
            // as DY_EFAIL.
            if (prepareForMessageResult == null) {
                return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store new token"));
            }

            Map<String, Object> contextData = new HashMap<String, Object>();
            contextData.put("refresh_data", prepareForMessageResult.second);

            DYContext enrollmentContext = new DYContext(contextData);

            JSONObject replyRequestData = new JSONObject();
            replyRequestData.put("requestData", prepareForMessageResult.first);

            return new DYProxyRequest(replyRequestData, enrollmentContext, DYCoreStatus.constructSucceed());

        } catch (Throwable thr) {

            DYLog.d(TAG, "failed to create enrollment request", thr);
            return new DYProxyRequest(null, null, DYCoreStatus.constructFailed(thr));
        }
	}

	/**
	 * Second step of proxy enrollment: hands the server reply and the saved "refresh_data" to
	 * handleServerResponse, then blocks on a one-count latch until its callback has run. The
	 * callback mirrors enroll's reply handling, decoding "d1", "n" and "e" from Base64 and calling
	 * store(). A context without "refresh_data" fails immediately.
	 */
	@Override
	public DYUpdateResult updateEnrollmentRequest(JSONObject responseJSONObject, DYNonBlockingCredentials credentials, DYContext context) {
		
		DYLog.d(TAG, "updating proxy RSA enroll token");
		
		if (!context.getContext().containsKey("refresh_data")) {
			
			DYLog.d(TAG, "enrollment context does contain refresh data");
			return new DYUpdateResult(DYCoreStatus.constructFailed("enrollment context does contain refresh data"), null);
		}
		
		// Result holder that the callback fills from whatever thread runs it. The callback adds
		// one status for each outcome it handles, and get(0) below returns it.
		final List<DYStatus> operationResult = new LinkedList<DYStatus>();
		
		// wait for a signal that the update is completed.
		final CountDownLatch updateReady = new CountDownLatch(1);
		
		// createEnrollmentRequest stored the byte-array half of its prepared pair under
		// "refresh_data", hence the cast.
		handleServerResponse(DYCoreStatus.constructSucceed(), responseJSONObject, (byte[]) context.getContext().get("refresh_data"), credentials, new DYComm.DYResponseListener() {
			
			
			@Override
			public void completed(DYStatus status, JSONObject replyData) {
				
				try {	
		
					if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
		
						privateExponent  = DYMobileUtils.Base64ToBytes(replyData.getString("d1"));
						modulus  = DYMobileUtils.Base64ToBytes(replyData.getString(N));					
						publicExponent  = DYMobileUtils.Base64ToBytes(replyData.getString(E));
						
						
						if (store()) {
							
							DYLog.d(TAG, "successfully enrolled RSA token with proxy");
							operationResult.add(DYCoreStatus.constructSucceed());
						}
						
						else {
							
							DYLog.e(TAG, "failed to store updated token");
							operationResult.add(
									new DYStatus(DYCoreStatus.DY_EFAIL, "failed to update token after proxy RSA sign operation"));
						}
					}

					else {

						DYLog.e(TAG, "failed to proxy enroll the rsa sign token " + status.getDescription());
						operationResult.add(status);
					}	
				} 
				
				catch (JSONException exception) {
					
					DYLog.e(TAG, "JSONException in enroll RSA token", exception);
					operationResult.add(DYCoreStatus.constructFailed(exception));
					
				} finally {
					
					// release the lock
					updateReady.countDown();
				}
			}
		 });
		
		
		// If the wait is interrupted, any partial result is cleared and replaced by one failure,
		// so get(0) returns that failure.
		try {
			// wait for the operation to complete
			updateReady.await();
		} catch (InterruptedException exception) {

			DYLog.d(TAG, "InterruptedException", exception);
			operationResult.clear();
			operationResult.add(DYCoreStatus.constructFailed(exception));
		}
		
		// assumes one entry only in list of operationResult
        return new DYUpdateResult(operationResult.get(0), null);
	}

	/**
	 * Proxy enrollment counts as finished when all three key parts are set. The context is not
	 * consulted, so the result reflects whatever the fields hold after updateEnrollmentRequest.
	 */
	@Override
	public boolean finalizeEnrollmentRequest(DYContext context) {
		
		return (privateExponent != null)  && (modulus != null) && (publicExponent != null);
	}
	
	/**
	 * Refreshes the key through the server on the executor. The request from
	 * RSA.generateRefreshRequest is sent unsigned to "rsa/refresh", and the reply's "response" is
	 * evaluated against the same RSAKeyRefresh. setRSAKey then compares the resulting d with the
	 * stored exponent, and an unchanged exponent or a failed store is reported as DY_EKEYSYNC. The
	 * worker thread waits on the latch, so it stays busy until the callback has reported.
	 */
	@Override
	public void refresh(final DYToken.DYRefreshListener listener) {

		service.submit(new Runnable() {

			public void run() {

				// wait for the refresh to complete
				final CountDownLatch updateReady = new CountDownLatch(1);
				
				try {
					DYLog.d(TAG, "started rsa sign token refresh");

					RSAKey rKey = getRSAKey();
					// rsaRefresh is built on rKey, and the callback passes this same rKey to
					// setRSAKey, so the value written back is the d that rKey holds after
					// evaluateRefreshRequest.
					final RSAKeyRefresh rsaRefresh = new RSAKeyRefresh(rKey);

					// generate the request
					byte[] refreshRequest = RSA.generateRefreshRequest(rsaRefresh);

					// package the refresh request
					JSONObject requestData = new JSONObject();
					requestData.put("request", DYMobileUtils.BytesToBase64(refreshRequest));

					// send the refresh request without a signature
					DYNoCredentials noCreds = new DYNoCredentials();
					noCreds.setNoSign();
					sendRequest("rsa/refresh", requestData, noCreds, new DYComm.DYResponseListener() {
						
						@Override
						public void completed(DYStatus status, JSONObject data) {
							
							try {

								if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
									
									byte[] refreshResponse = DYMobileUtils.Base64ToBytes(data.getString("response"));
									RSA.evaluateRefreshRequest(rsaRefresh, refreshResponse);
									
									if (setRSAKey(rKey)) {
										
										DYLog.d(TAG, "successfully refreshed the RSA token");
										listener.completed(DYCoreStatus.constructSucceed());
									}
									
									else {
										
										DYLog.e(TAG, "failed in refresh: " + status.getDescription());
										listener.completed(new DYStatus(DYCoreStatus.DY_EKEYSYNC, "Key sync error"));
									}
								}

								else {

									DYLog.e(TAG, "failed in refresh: " + status.getDescription());
									listener.completed(status);
								}


							} catch (Throwable thr) {

								DYLog.e(TAG, "failed in sign", thr);
								listener.completed(DYCoreStatus.constructFailed(thr));
							}		
							
							// release the lock
							updateReady.countDown();
						}
					});
					
					// wait for the update to complete...
					updateReady.await();

				} catch (Throwable thr) {

					DYLog.e(TAG, "failed toe refresh rsa sign token", thr);
					listener.completed(DYCoreStatus.constructFailed(thr));
				}
			}
		});

		

	}

	
	/**
	 * Asks the server to delete the token with an unsigned "rsa/delete" request whose "request"
	 * field is empty. Only the server result is reported: any failure status becomes one generic
	 * failure. The local token is left as it is, unlike finalizeDeleteRequest, which also removes
	 * it through the factory.
	 */
	@Override
	public void delete(final DYTokenFactory.DYTokenDeleteListener listener) {
		
		service.submit(new Runnable() {

			public void run() {

								
				try {
					
					DYLog.d(TAG, "started rsa sign token delete");
										
					JSONObject requestData = new JSONObject();
					requestData.put("request", "");
					
					DYNoCredentials noCreds = new DYNoCredentials();
					noCreds.setNoSign();
					sendRequest("rsa/delete", requestData, noCreds, new DYComm.DYResponseListener() {
						
						@Override
						public void completed(DYStatus status, JSONObject data) {
							
							// check the status
							if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
																
								DYLog.d(TAG, "successfully deleted the rsa sign token on the server");							
								listener.tokenDeletionCompleted(DYCoreStatus.constructSucceed());
							}
							
							else {
								
								DYLog.e(TAG, "failed to delete token on the server");							
								listener.tokenDeletionCompleted(DYCoreStatus.constructFailed("failed to delete token on the server"));
							}
						}
					});

				} catch (Throwable thr) {

					DYLog.e(TAG, "failed to delete tsa token", thr);
					listener.tokenDeletionCompleted(DYCoreStatus.constructFailed(thr));
				}
			}
		});
	}
	
	/**
	 * First step of a proxy signature. Checks run in order: null credentials, credentials other
	 * than those the token was created with, empty data, null hash algorithm, then an algorithm
	 * HashUtils does not know; each failure returns a failed DYProxyRequest. The sign request from
	 * RSA.signRSARProxyRequest is wrapped by prepareRequest, whose callback is awaited on a latch.
	 * The context keeps the serialized proxy under "state" and the refresh bytes under
	 * "refresh_data" for updateSignRequest.
	 */
	@Override
    public DYProxyRequest createSignRequest(byte[] data, DYNonBlockingCredentials dyCredentials, HASH_ALGORITHM hashAlg) {

        DYLog.d(TAG, "creating proxy RSA sign request");

        // make sure credential is valid
        if (dyCredentials == null) {

            return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "DYCredentials object cannot be null"));
        }

        if (dyCredentials.getCredentialId() != getCredentialsID()) {

            return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "the DYCredentials received does not match the DYCredentials that were used to create this token"));
        }

        // verify the data is not null
        if (DYMobileUtils.isNullOrSizeZero(data)) {

            return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EINVAL, "data to sign is null or has zero size"));
        }

        if (hashAlg == null) {

            DYLog.e(TAG, "hash alg cannot be null");
            return new DYProxyRequest(null, null, DYCoreStatus.constructFailed());
        }

        if (!HashUtils.isAlgorithmExits(hashAlg.toString())) {
            String errorMsg = String.format("Hash algorithm - %s not supported", hashAlg);
            DYLog.e(TAG, errorMsg);
            return new DYProxyRequest(null, null, DYCoreStatus.constructFailed(errorMsg));
        }

        try {

            RSAKey rKey = getRSAKey();
            RSASignPKCS1ProxyWithAutoRefresh rsaSignProxy = new RSASignPKCS1ProxyWithAutoRefresh(rKey);

            // get the sign request
            byte[] signRequest = RSA.signRSARProxyRequest(data, hashAlg.toString(), rsaSignProxy);

            // package the sign request
            JSONObject requestData = new JSONObject();
            requestData.put("request", DYMobileUtils.BytesToBase64(signRequest));

            // prepare the message
            final CountDownLatch updateReady = new CountDownLatch(1);

            // Filled only on a successful messageReady, so an empty list after the wait means
            // preparation failed.
            final List<Pair<JSONObject, byte[]>> prepareForMessageResult = new LinkedList<Pair<JSONObject, byte[]>>();

            // send the request
            prepareRequest("rsa/proxysign", requestData, dyCredentials, new DYMessagePreparedListener() {

                @Override
                public void messageReady(DYStatus status, JSONObject jsonObject, byte[] refreshData) {

                    if (status.getCode() == DYCoreStatus.DY_SUCCEED) {

                        prepareForMessageResult.add(new Pair<JSONObject, byte[]>(jsonObject, refreshData));
                    }

                    // release the lock
                    updateReady.countDown();
                }
            });

            // wait for the update to complete...
            updateReady.await();

            if (prepareForMessageResult.isEmpty()) {

                return new DYProxyRequest(null, null, DYCoreStatus.constructFailed("failed to create sign request"));
            }

            //fetch pair
            Pair<JSONObject, byte[]> messagePair = prepareForMessageResult.get(0);
            if (messagePair == null) {

                return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store new token"));
            }

            Map<String, Object> contextData = new HashMap<String, Object>();
            // updateSignRequest rebuilds the proxy on a fresh RSAKey and restores this serialized
            // state into it before evaluating the server response.
            contextData.put("state", Converter.convert(rsaSignProxy));
            contextData.put("refresh_data", messagePair.second);

            DYContext signContext = new DYContext(contextData);

            JSONObject replyRequestData = new JSONObject();
            JSONObject tokenSpecificData = new JSONObject();
            // set hash alg
            tokenSpecificData.put(PROXY_HASH_ALG, hashAlg.toString());

            // The reply carries the hash algorithm under "requestPayload" and the prepared message
            // under "requestData".
            replyRequestData.put("requestPayload", tokenSpecificData);
            replyRequestData.put("requestData", messagePair.first);

            DYLog.d(TAG, "successfully created proxy rsa sign request");
            return new DYProxyRequest(replyRequestData, signContext, DYCoreStatus.constructSucceed());

        } catch (Throwable thr) {

            DYLog.e(TAG, "failed to generate proxy sign data", thr);
            return new DYProxyRequest(null, null, DYCoreStatus.constructFailed(thr));
        }
    }

	/**
	 * Second step of a proxy signature. It requires both "state" and "refresh_data" in the
	 * context, passes the reply through handleServerResponse and waits for its callback. The
	 * callback decodes "response", rebuilds the proxy on a new RSAKey, restores the saved state,
	 * evaluates the signature and writes the key back with setRSAKey; only when that succeeds is
	 * "operation_status" set to true for finalizeSignRequest. No signature bytes are returned: the
	 * DYUpdateResult carries only a status.
	 */
	@Override
	public DYUpdateResult updateSignRequest(JSONObject responseJSONObject, DYNonBlockingCredentials dyCredentials, DYContext context) {
		
		DYLog.d(TAG, "updating proxy RSA sign request");
		
		// make sure there are refresh and state
		if ((!context.getContext().containsKey("state")) || (!context.getContext().containsKey("refresh_data"))) {
		
			DYLog.e(TAG, "DYContext is missing needed data. make sure the correct instance on DYContext is provided");
			return new DYUpdateResult(new DYStatus(DYCoreStatus.DY_EFAIL, "DYContext is missing needed data. make sure the correct instance on DYContext is provided"), null);
		}
		
		final CountDownLatch updateReady = new CountDownLatch(1);
		
		final List<DYStatus> operationResult = new LinkedList<DYStatus>();
		
		try {
				
			handleServerResponse(DYCoreStatus.constructSucceed(), responseJSONObject, (byte[]) context.getContext().get("refresh_data"), dyCredentials, new DYComm.DYResponseListener() {
				
				
				@Override
				public void completed(DYStatus status, JSONObject replyData) {
					
					try {
						
						// A failed status from handleServerResponse is recorded as it is; the
						// return still runs the finally block, so the latch is released.
						if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
							
							operationResult.add(status);
							return;
						}
						
						// get the response
						byte[] signResponse = DYMobileUtils.Base64ToBytes(replyData.getString("response"));


						RSAKey rKey = getRSAKey();
						RSASignPKCS1ProxyWithAutoRefresh rsaSignProxy = new RSASignPKCS1ProxyWithAutoRefresh(rKey);
						// Restores the state that createSignRequest captured with
						// Converter.convert(rsaSignProxy) into the newly built proxy.
						Converter.convert(rsaSignProxy , (byte[]) context.getContext().get("state"));
						
						
						// evaluate the signature
						RSA.signRSAProxyEvaluate(rsaSignProxy, signResponse);
						
						// setRSAKey returns false when d is unchanged or the store fails; either
						// case is reported here as DY_EFAIL without setting "operation_status".
						if (setRSAKey(rKey)) {
							
							DYLog.d(TAG, "successfully updated proxy RSA sign request");
							operationResult.add(DYCoreStatus.constructSucceed());
							context.getContext().put("operation_status", true);
						}
						
						else {
							
							DYLog.e(TAG, "failed to update token after proxy RSA sign operation");
							operationResult.add(
									new DYStatus(DYCoreStatus.DY_EFAIL, "failed to update token after proxy RSA sign operation"));
						}
						
					} catch (Throwable thr) {

						DYLog.e(TAG, "could not finalize smart proxy RSA sign", thr);
						operationResult.add(DYCoreStatus.constructFailed("could not finalize smart proxy RSA sign"));
					
					} finally {
						
						// release the lock
						updateReady.countDown();
					}
						
				}
			 });
			
			
			// wait for the response
			updateReady.await();
			
		} catch (Exception exception) {
			
			// Catches Exception rather than only InterruptedException, so an exception thrown by
			// handleServerResponse itself also becomes the single failed status.
			DYLog.e(TAG, "InterruptedException in RSA sign updateSignRequest", exception);
			operationResult.clear();
			operationResult.add(DYCoreStatus.constructFailed(exception));
		}
		
		return new DYUpdateResult(operationResult.get(0), null);		
	}

	/**
	 * Reports the flag that updateSignRequest leaves in the context: true only after a successful
	 * evaluation and key store, false when the flag is absent.
	 */
	@Override
	public boolean finalizeSignRequest(DYContext context) {
		
		if (context.getContext().containsKey("operation_status")) {
			
			return (Boolean) context.getContext().get("operation_status");
		}
		
		return false;
	}

	/**
	 * First step of a proxy key refresh, built like createSignRequest but unsigned and without
	 * credential or data checks. The RSAKeyRefresh state is serialized under "state" and the
	 * refresh bytes under "refresh_data" so updateRefreshRequest can resume it; the reply JSON
	 * holds only "requestData".
	 */
	@Override
	public DYProxyRequest createRefreshRequest() {
		
		try {

			DYLog.d(TAG, "creating proxy rsa refresh request");
			
			RSAKey rKey = getRSAKey();
			final RSAKeyRefresh rsaRefresh = new RSAKeyRefresh(rKey);
			
			// generate the request
			byte[] refreshRequest = RSA.generateRefreshRequest(rsaRefresh);
			
			// package the refresh request
			JSONObject requestData = new JSONObject();
			requestData.put("request", DYMobileUtils.BytesToBase64(refreshRequest));
			
			DYNoCredentials noCreds = new DYNoCredentials();
			noCreds.setNoSign();
			
			final CountDownLatch updateReady = new CountDownLatch(1);
            final List<Pair<JSONObject, byte[]>> prepareForMessageResult = new LinkedList<Pair<JSONObject, byte[]>>();
            prepareRequest("rsa/proxyrefresh", requestData, noCreds, new DYMessagePreparedListener() {

                @Override
                public void messageReady(DYStatus status, JSONObject jsonObject, byte[] refreshData) {

                    if (status.getCode() == DYCoreStatus.DY_SUCCEED) {

                        prepareForMessageResult.add(new Pair<JSONObject, byte[]>(jsonObject, refreshData));
                    }

                    // release the lock
                    updateReady.countDown();
                }
            });

            // wait for the update to complete...
            updateReady.await();

            if (prepareForMessageResult.isEmpty()) {

                return new DYProxyRequest(null, null, DYCoreStatus.constructFailed("failed to create sign request"));
            }

            //fetch pair
            Pair<JSONObject, byte[]> messagePair = prepareForMessageResult.get(0);
            if (messagePair == null) {

                return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store new token"));
            }

			Map<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("state", Converter.convert(rsaRefresh));
			contextData.put("refresh_data", messagePair.second);
			
			DYContext signContext = new DYContext(contextData);
			
			JSONObject replyRequestData = new JSONObject();
			replyRequestData.put("requestData", messagePair.first);
			
			DYLog.d(TAG, "successfully created proxy rsa refresh request");
			return new DYProxyRequest(replyRequestData, signContext, DYCoreStatus.constructSucceed());
			
		}
		
		catch (Throwable thr) {

			DYLog.e(TAG, "Exception in create rsa token delete request", thr);
			return new DYProxyRequest(null, null, DYCoreStatus.constructFailed(thr));
		}
	}

	/**
	 * Second step of a proxy refresh. It handles the reply without credentials, rebuilds an
	 * RSAKeyRefresh from a fresh RSAKey and the saved "state", evaluates "response" and writes the
	 * key back. A d that does not change, or a failed store, is reported as DY_EKEYSYNC; success
	 * sets "operation_status" to true.
	 */
	@Override
	public DYUpdateResult updateRefreshRequest(JSONObject responseJSONObject, DYContext context) {
		
		DYLog.d(TAG, "updating RSA proxy refresh request");
		
		final CountDownLatch updateReady = new CountDownLatch(1);
		
		final List<DYStatus> operationResult = new LinkedList<DYStatus>();
		
		try {
		
			handleServerResponse(DYCoreStatus.constructSucceed(), responseJSONObject, (byte[]) context.getContext().get("refresh_data"), null, new DYComm.DYResponseListener() {
				
				@Override
				public void completed(DYStatus status, JSONObject replyData) {
					
					try {
						
						if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
														
							// get the response
							byte[] refreshResponse = DYMobileUtils.Base64ToBytes(replyData.getString("response"));
							
							RSAKey rKey = getRSAKey();
							RSAKeyRefresh rsaRefresh = new RSAKeyRefresh(rKey);
							Converter.convert(rsaRefresh, (byte[]) context.getContext().get("state"));
							
							RSA.evaluateRefreshRequest(rsaRefresh, refreshResponse);
							
							if (setRSAKey(rKey)) {
								
								DYLog.d(TAG, "successfully updated proxy RSA refresh request");
								operationResult.add(DYCoreStatus.constructSucceed());
								context.getContext().put("operation_status", true);
							}
							
							else {
								
								DYLog.e(TAG, "failed in refresh: " + status.getDescription());
								operationResult.add(new DYStatus(DYCoreStatus.DY_EKEYSYNC, "Key sync error"));
							}
						}

						else {

							DYLog.e(TAG, "failed in rsa proxy refresh refresh: " + status.getDescription());
							operationResult.add(status);
						}
					
				
					} catch (Throwable thr) {

						DYLog.e(TAG, "could not finalize smart proxy RSA sign", thr);
						operationResult.add(DYCoreStatus.constructFailed("could not finalize smart proxy RSA sign"));
					} finally {
						
						// release the lock
						updateReady.countDown();
					}
						
				}
			});
			
			updateReady.await();
		
		} catch (Exception exception) {
			
			// As in updateSignRequest, any exception before or during the wait, not only an
			// interrupt, is turned into the one failed status that get(0) returns.
			DYLog.e(TAG, "InterruptedException in RSA sign updateSignRequest", exception);
			operationResult.clear();
			operationResult.add(DYCoreStatus.constructFailed(exception));
		}
			
		// there is only one entry to the list
		return new DYUpdateResult(operationResult.get(0), null);
	}

	/**
	 * True only when "operation_status" is present and true; for example, a context from a refresh
	 * whose key did not change has no flag and yields false.
	 */
	@Override
	public boolean finalizeRefreshRequest(DYContext context) {
		
		boolean status = false;
		if (context.getContext().containsKey("operation_status") && (Boolean) context.getContext().get("operation_status")) {
			
			status = (Boolean) context.getContext().get("operation_status");
		}
		
		return status;
	}

	/**
	 * First step of a proxy delete: prepares an unsigned "rsa/proxydelete" message with an empty
	 * "request" field and keeps only "refresh_data" in the context, because updateDeleteRequest
	 * reads nothing else from it.
	 */
	@Override
	public DYProxyRequest createDeleteRequest() {

		DYLog.d(TAG, "creating proxy rsa sign token delete request");
		
		try {	
   
			JSONObject requestData = new JSONObject();
			requestData.put("request", "");
			
			DYNoCredentials noCreds = new DYNoCredentials();
			noCreds.setNoSign();
			
			final CountDownLatch updateReady = new CountDownLatch(1);
            final List<Pair<JSONObject, byte[]>> prepareForMessageResult = new LinkedList<Pair<JSONObject, byte[]>>();
            prepareRequest("rsa/proxydelete", requestData, noCreds, new DYMessagePreparedListener() {

                @Override
                public void messageReady(DYStatus status, JSONObject jsonObject, byte[] refreshData) {

                    if (status.getCode() == DYCoreStatus.DY_SUCCEED) {

                        prepareForMessageResult.add(new Pair<JSONObject, byte[]>(jsonObject, refreshData));
                    }

                    // release the lock
                    updateReady.countDown();
                }
            });

            // wait for the update to complete...
            updateReady.await();

            if (prepareForMessageResult.isEmpty()) {

                return new DYProxyRequest(null, null, DYCoreStatus.constructFailed("failed to create sign request"));
            }

            //fetch pair
            Pair<JSONObject, byte[]> messagePair = prepareForMessageResult.get(0);
            if (messagePair == null) {

                return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store new token"));
            }

			Map<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("refresh_data", messagePair.second);
			
			DYContext deleteContext = new DYContext(contextData);
			
			JSONObject replyJSONObj = new JSONObject();
			replyJSONObj.put("requestData", messagePair.first);
			
			DYLog.d(TAG, "successfully created proxy delete request");
			return new DYProxyRequest(replyJSONObj, deleteContext, DYCoreStatus.constructSucceed());	
		}
		catch (Throwable thr) {

			DYLog.e(TAG, "Exception in create rsa token delete request", thr);
			return new DYProxyRequest(null, null, DYCoreStatus.constructFailed(thr));
		}
	}

	/**
	 * Second step of a proxy delete: any successful reply sets "operation_status" to true. The
	 * local token is not touched here; finalizeDeleteRequest removes it.
	 */
	@Override
	public DYUpdateResult updateDeleteRequest(JSONObject responseJSONObject, DYContext context) {
		
		DYLog.d(TAG, "updating proxy RSA delete request");
		
		final CountDownLatch updateReady = new CountDownLatch(1);
		
		final List<DYStatus> operationResult = new LinkedList<DYStatus>();
		
		try {
		
			handleServerResponse(DYCoreStatus.constructSucceed(), responseJSONObject, (byte[]) context.getContext().get("refresh_data"), null, new DYComm.DYResponseListener() {
				
				@Override
				public void completed(DYStatus status, JSONObject replyData) {
					
					try {
						
						if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
							
							DYLog.d(TAG, "successfully updated proxy RSA delete request");
							operationResult.add(DYCoreStatus.constructSucceed());
							context.getContext().put("operation_status", true);
						}

						else {
						
							DYLog.d(TAG, "failed to delete token on server ");
							operationResult.add(status);
						}
					
				
					} catch (Throwable thr) {

						DYLog.e(TAG, "could not finalize smart proxy RSA sign", thr);
						operationResult.add(DYCoreStatus.constructFailed("could not finalize smart proxy RSA sign"));
					
					} finally {
						
						// release the lock
						updateReady.countDown();
					}
						
				}
			});
			
			updateReady.await();
		
		} catch (Exception exception) {
			
			DYLog.e(TAG, "InterruptedException in RSA sign updateSignRequest", exception);
			operationResult.clear();
			operationResult.add(DYCoreStatus.constructFailed(exception));
		}
		
		// there is only one entry to the list
		return new DYUpdateResult(operationResult.get(0), null);		
		
	}



	/**
	 * Removes the local token through the factory only after updateDeleteRequest has recorded
	 * success, and returns the factory's result; otherwise the token is kept and false is
	 * returned. Call it after updateDeleteRequest with the same context.
	 */
	@Override
	public boolean finalizeDeleteRequest(DYContext context) {
		
		if (context.getContext().containsKey("operation_status") && (Boolean) context.getContext().get("operation_status")) {
		
			return getTokenFactory().deleteTokenLocal(getUID());	
		}
		
		return false;
	}
	

	/**
	 * Validates input on the caller's thread and reports each failure to the listener
	 * synchronously with a null signature. It then signs on the executor: RSA.signRSARequest
	 * builds the request, which is sent to "rsa/sign" with the caller's credentials, and
	 * RSA.signRSAEvaluate turns the reply's "response" into the signature. The signature reaches
	 * the listener only if setRSAKey also succeeds; otherwise DY_EKEYSYNC is reported with no
	 * signature.
	 */
	private void doSign(final byte[] data, final DYCredentials dyCredentials, final HASH_ALGORITHM hashAlg, final DYSignListener listener) {
		
		// create a DYCredentials object before you call an operation
		if (dyCredentials == null) {
			listener.completed(new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "DYCredentials object cannot be null"), null);
			return;
		}
		
		// make sure it is matching
		if (dyCredentials.getCredentialId() != getCredentialsID()) {
			
			listener.completed(new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "the DYCredentials received does not match the DYCredentials that were used to create this token"), null);
			return;
		}
		
		// verify the data is not null
		if (DYMobileUtils.isNullOrSizeZero(data)) {
			
			listener.completed(new DYStatus(DYCoreStatus.DY_EINVAL, "data to sign is null or has zero size"), null);
			return;
		}
		
		// A null algorithm gives a generic failure, unlike an unknown one below, which gives
		// DY_EINVAL with the algorithm name.
		if (hashAlg == null) {
			
			listener.completed(DYCoreStatus.constructFailed(), null);
			return;
		}

        if (!HashUtils.isAlgorithmExits(hashAlg.toString())) {
            String errorMsg = String.format("Hash algorithm - %s not supported", hashAlg);
            DYLog.e(TAG, errorMsg);
            listener.completed(new DYStatus(DYCoreStatus.DY_EINVAL, errorMsg), null);
            return;
        }

		service.submit(new Runnable() {
			
			public void run() {
				
				
				try {
					
					final CountDownLatch updateReady = new CountDownLatch(1);
					
					DYLog.d(TAG, "started rsa sign");

					// rKey is final so the callback can pass the same object that rsaSign was
					// built on to setRSAKey.
					final RSAKey rKey = getRSAKey();
					final RSASignPKCS1WithAutoRefresh rsaSign = new RSASignPKCS1WithAutoRefresh(rKey);

					byte[] signRequest = RSA.signRSARequest(data, hashAlg.toString(), rsaSign);

					// package the sign request
					JSONObject requestData = new JSONObject();
					requestData.put("request", DYMobileUtils.BytesToBase64(signRequest));

					sendRequest("rsa/sign", requestData, dyCredentials, new DYComm.DYResponseListener() {
						
						@Override
						public void completed(DYStatus status, JSONObject data) {
							
							try {

								if (status.getCode() == DYCoreStatus.DY_SUCCEED) {

									// get the response
									byte[] signResponse = DYMobileUtils.Base64ToBytes(data.getString("response"));

									
									// get the signature
									byte[] signResult = RSA.signRSAEvaluate(rsaSign, signResponse);
									
									// Success needs both the evaluated signature and the
									// written-back key; a signature whose key update fails is
									// dropped and the listener gets null.
									if (signResult != null) {
										
										if (setRSAKey(rKey)) {
											
											DYLog.d(TAG, "successfully signed data with RSA token");
											listener.completed(DYCoreStatus.constructSucceed(), signResult);	
										}
										
										else {
											
											listener.completed(new DYStatus(DYCoreStatus.DY_EKEYSYNC, ""), null);
										}
									}
									
									else {
										
										listener.completed(DYCoreStatus.constructFailed("Failed to evaluate signature"), null);
									}
								}

								else {

									listener.completed(status, null);
								}

							} catch (Throwable thr) {

								DYLog.e(TAG, "exception in rsa sign", thr);
								listener.completed(DYCoreStatus.constructFailed(thr), null);
							}	
							
							// release the lock
							updateReady.countDown();
						}
					});
					
					// wait for the update to be completed
					updateReady.await();

				} catch (Throwable thr) {

					DYLog.e(TAG, "failed to issue sign request", thr);
					listener.completed(DYCoreStatus.constructFailed(thr), null);
				}
				
			}
		});
	}

	/**
	 * Public entry point; all checking and the asynchronous work happen in doSign.
	 */
	@Override
	public void sign(final byte[] data, final DYCredentials dyCredentials, final HASH_ALGORITHM hashAlg, final DYSignListener listener) {

		doSign(data, dyCredentials, hashAlg, listener);
	}
	
	/**
	 * Builds a new RSAKey from the stored byte arrays on every call, converting each one to a
	 * BigInteger. Operations change this copy, and the token's fields change only through
	 * setRSAKey. A conversion error reaches the caller as ErrorException.
	 */
	private RSAKey getRSAKey() throws ErrorException{
		
		RSAKey rkey = new RSAKey();
		
		DYCrypto.BigIntConverter bigIntConverter = new DYCrypto.BigIntConverter();
		BigInteger d = bigIntConverter.convert(privateExponent);
		
		rkey.setKey(bigIntConverter.convert(modulus), bigIntConverter.convert(publicExponent), d);
		
		return rkey;
	}

	/**
	 * Writes d back from an evaluated key. If its byte form differs from the stored private
	 * exponent, the field is replaced and the token is stored through the factory, whose result is
	 * returned. An unchanged d returns false, which every caller treats as a failed key update;
	 * for example, a refresh that leaves d as it was ends in DY_EKEYSYNC.
	 */
	private boolean setRSAKey(RSAKey rkey) throws ErrorException{
		
		BigInteger d = rkey.getD();
		
		DYCrypto.BigIntConverter bigIntConverter = new DYCrypto.BigIntConverter();
		
		byte[] pKey = bigIntConverter.convert(d);
		
		// The field is replaced before storing, so a failed store still leaves the new exponent in
		// memory.
		if (!Arrays.equals(privateExponent, pKey)){
			privateExponent = pKey;
			return tokenFactory.storeToken(this);
		} else {
			System.err.println("Key did not changed");
			
		}
		
		return false;
			
	}
	

	/**
	 * Identifies this sign token as the RSA kind for callers that handle several sign token types.
	 */
	@Override
	public SignTokenType getSignTokenType() {
		return SignTokenType.RSA;
	}
}
