/*
 * Keeps the client's share of an ECDSA key and runs multi-round exchanges with a server to create
 * it, renew it and sign with it. enroll builds a generation request, sends it to ecdsa/enroll,
 * turns the reply into the key, takes the public parameters from server info and stores both.
 * refresh chains refreshPhaseOne to refreshPhaseFour over ecdsa/refresh1..3, and sign chains
 * signPhaseOne to signPhaseFour over ecdsa/sign1..3; each ends by storing a replaced key, and sign
 * also returns a DER-encoded signature. Every flow starts on `service` and continues inside
 * response callbacks, with key and publicParams as shared state persisted through getSpecificData
 * and store(). A one-permit semaphore is taken before sign1 and released on the outcomes of each
 * sign run, so only one signature is in progress at a time.
 */
package com.evderex.mobile.tokens.sign;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.credentials.DYNonBlockingCredentials;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.ecdsa.ECDSA;
import com.evderex.mobile.crypto.ecdsa.ECDSAKey;
import com.evderex.mobile.tokens.DYContext;
import com.evderex.mobile.tokens.DYInternalToken;
import com.evderex.mobile.tokens.DYProxyRequest;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.tokens.DYUpdateResult;
import com.evderex.mobile.utils.DYLog;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class plays a role in the generation a signature using an ECDSA key 
 *
 */
public class DYECDSASignToken extends DYInternalToken implements IDYSignToken  {
    private static final String TAG = DYECDSASignToken.class.getSimpleName();

	/** The type of this token */
	public static final String ECDSA_TOKEN_TYPE = "dyecdsasigbtoken"; 
	
	/** JSON key of the ECDSA public parameters received from the server. Stored as token data */
    static final String ECDSA_PUBLIC_PARAMS = "publicParams";

    /** JSON key of the ECDSA key, hex-encoded. Stored as token data */
    static final String KEY = "key";

    // ECDSA specific parameters
    /** The name of the parameter that if set to true, auto refresh will performed on the ECDSA token during enrollment. This is the default behavior */
    public static final String DO_REFRESH = "DO_REFRESH";
    
    /** The name of the parameter that if set to true, proofs are requested during enrollment */
    public static final String DO_PROOFS = "DO_PROOFS";
    
    /** ECDSA key used in signing of messages. Stored as token data */
    private byte[] key;
    
    /** ECDSA public parameters used for signing messages */
    private byte[] publicParams = null;    
    
    /** This semaphore is use to limit the amount of simultaneously signing to one */
    private Semaphore signSemaphore = new Semaphore(1, false);
    
    /**
     * The constructor for internal use.<br>
     * @param uid
     * @param userName
     * @param label
     * @param parameters
     * @param credentialsID
     * @param tokenFactory
     */
    DYECDSASignToken(String uid, String userName, String label, Map<String, String> parameters, int credentialsID, 
            DYTokenFactory tokenFactory){
	   // The token type is always ECDSA_TOKEN_TYPE, whatever the caller passes in the other
	   // arguments.
	   super(uid, userName, label, DYECDSASignToken.ECDSA_TOKEN_TYPE, parameters, credentialsID, tokenFactory);
    }

	/**
	 * Restores key and publicParams from the hex JSON written by getSpecificData. Keys that are
	 * absent leave their field as it was, so "{}" returns true with key still null, and
	 * isTokenValid then reports the token as invalid. Null input returns false; malformed JSON, or
	 * a non-string value under either key, is logged and returns false.
	 */
	@Override
	protected boolean initWithSpecificData(String specificData) {
        if (specificData!=null){
            try {
                JSONObject json = new JSONObject(specificData);
                if (json.has(KEY)) this.key = DYMobileUtils.hexToBytes(json.getString(KEY));
                if (json.has(ECDSA_PUBLIC_PARAMS)) this.publicParams = DYMobileUtils.hexToBytes( json.getString(ECDSA_PUBLIC_PARAMS));
                
            } catch (JSONException e) {
                DYLog.e(TAG, "failed to get specific data", e);
                return false;
            }
            return true;
        }       
        return false;
	}

	/**
	 * Writes both byte fields as hex strings under KEY and ECDSA_PUBLIC_PARAMS. A null field is
	 * left out rather than written as a JSON null, so reloading leaves it untouched in
	 * initWithSpecificData. A JSONException is logged and returns null instead of a partial
	 * object.
	 */
	@Override
	protected JSONObject getSpecificData() {

        JSONObject json = new JSONObject();
        try {
            if (key != null) json.put(KEY, DYMobileUtils.bytesToHex(key));
            if (publicParams != null) json.put(ECDSA_PUBLIC_PARAMS, DYMobileUtils.bytesToHex(publicParams));
        
        } catch (JSONException e) {
            DYLog.e(TAG, "failed to get specific data", e);
            return null;
        }
        return json;
	}

	/**
	 * A token only counts as usable once a key exists, either from enroll() or from stored data,
	 * and the base token checks also pass.
	 */
	@Override
	public boolean isTokenValid() {
		return this.key != null && isBaseTokenValid();
	}

    /**
     * Parses the stored key bytes into an ECDSAKey and returns its public half. A conversion error
     * is logged and yields null, so callers must handle a null result.
     */
    @Override
    public PublicKey getPublicKey() {
        ECDSAKey ecdsaKey = new ECDSAKey();
        
        try {
            Converter.convert(ecdsaKey, this.key);
            return ecdsaKey.getPublic();
        } catch (ErrorException e) {
            DYLog.e(TAG, "failed to get public key", e);
        }
        return null;
    }
	
	/**
	 * Null credentials are rejected at once on the caller's thread. All other work runs on
	 * `service`, so the listener is called later from the worker thread or from the response
	 * callback.
	 */
	@Override
    public void enroll(final String dyDeviceThumb, final DYCredentials credentials, final Map<String, String> clientParameters, final DYTokenFactory.DYEnrollmentListener listener) throws Throwable {
	    if (credentials == null){
	        listener.enrollmentCompleted(new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "DYCredentials object cannot be null"));
	        return;
	    }	    
		
        service.submit(new Runnable() {			
			@Override
			public void run() {
                try {
    				// Create the key generation request and the initial key
    				DYLog.d(TAG, "started ecdsa sign token enroll");
                    // rv[0] is the model sent to the server. rv[1] is local key material that
                    // stays in this closure until the server's answer can be evaluated against it.
                    byte[][] rv = ECDSA.generateECDSAGenerationRequest();
    	            final byte[] ab_model = rv[0];
    	             final byte[] ab_key = rv[1];
    	             
    	             // Refresh defaults to on and proofs to off. A parameter value other than a
    	             // case-insensitive "TRUE" (for example "yes") turns the flag off.
    	             boolean with_refresh = true; // if refresh parameter has not been set, use default value "on"
    	             boolean with_proofs = false;
    	             JSONObject json = new JSONObject();

    	             if ( DYECDSASignToken.this.parameters != null){
                       if (DYECDSASignToken.this.parameters.containsKey(DYECDSASignToken.DO_REFRESH))   
                           with_refresh = DYECDSASignToken.this.parameters.get(DYECDSASignToken.DO_REFRESH).equalsIgnoreCase("TRUE");
                       if (DYECDSASignToken.this.parameters.containsKey(DYECDSASignToken.DO_PROOFS))
                           with_proofs = DYECDSASignToken.this.parameters.get(DYECDSASignToken.DO_PROOFS).equalsIgnoreCase("TRUE");
    	             }
    	             
                   json.put("with_refresh", with_refresh);
                   json.put("with_proofs", with_proofs);
                   // Only the model leaves the device, Base64-encoded under "request" next to the
                   // two flags; ab_key is never sent.
                   json.put("request", DYMobileUtils.BytesToBase64(ab_model));
    				
                   sendEnrollmentRequest("ecdsa/enroll", credentials, dyDeviceThumb, json, clientParameters, 
                           new DYComm.DYResponseListener() {				
    					@Override
    					public void completed(DYStatus coreStatus, JSONObject json) {
    					    try {
        						if (coreStatus.getCode() == DYCoreStatus.DY_SUCCEED){
        							// Success
        						    byte[] ab_response = DYMobileUtils.Base64ToBytes(json.getString("response"));
        						    // The local half ab_key and the server's decoded "response"
        						    // together produce the key this token keeps.
        						    byte[] generated_key = ECDSA.evaluateECDSAGenerationResponse(ab_key, ab_response);
        						    DYECDSASignToken.this.key = generated_key;
        						    
        						    // The public parameters come from the server-info map entry
        						    // "ecdsa" rather than from the enrollment reply, and are cast
        						    // straight to byte[].
        						    JSONObject serverInfoKeys = DYMobile.serverInfos.get(DYMobile.SERVER_INFO_KEYS);
        						    DYECDSASignToken.this.publicParams = (byte[])serverInfoKeys.get("ecdsa");

        						    // The fields already hold the new values in memory at this
        						    // point; only the result of store() decides whether the
        						    // listener sees success or DY_EFAIL.
        						    if (store()){
        	                            DYLog.d(TAG, "successfully enrolled ecdsa token");
        	                            listener.enrollmentCompleted(DYCoreStatus.constructSucceed());
        							} else{
        	                            listener.enrollmentCompleted(new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store new ECDSA token"));
        							}
        							
        						}
        						else{
        						    DYLog.e(TAG, "failed to enroll ecdsa token " + coreStatus.getDescription());
        							listener.enrollmentCompleted(coreStatus);
        						}	
    					    } catch (Throwable e) {
    					        DYLog.e(TAG, "error in ecdsa token enroll", e);
    		                    listener.enrollmentCompleted(DYCoreStatus.constructFailed(e));
    					    }
    					}
    				});	    
                } catch (Throwable e) {
                    DYLog.e(TAG, "error in enroll ecdsa deletion", e);
                    listener.enrollmentCompleted(DYCoreStatus.constructFailed(e));
                }

        	}		
		});
	}

	/**
	 * Only phase one runs on the service thread. Each later phase is started from the previous
	 * round's response callback, so the listener may be called from either place.
	 */
	@Override
	public void refresh(final DYToken.DYRefreshListener listener) {
		service.submit(new Runnable() {		
			@Override
			public void run() {
				
				refreshPhaseOne( listener);			
			}
		});
		
	}

	/**
	 * Sends an empty "request" to ecdsa/delete with no-sign credentials. Any server failure, or
	 * any exception, is reported to the listener as the same generic failure; key and publicParams
	 * are not touched.
	 */
	@Override
	public void delete(final DYTokenFactory.DYTokenDeleteListener listener) {
		service.submit(new Runnable() {					
			@Override
			public void run() {
                try {
    				
    				JSONObject json = new JSONObject();
    				json.put("request", "");
    				
    				DYCredentials credentials = new DYNoCredentials();
    				credentials.setNoSign();
    				sendRequest("ecdsa/delete",json, credentials,
    						new DYComm.DYResponseListener() {						
    					@Override
    					public void completed(DYStatus status, JSONObject json) {
    						if (status.getCode() == DYCoreStatus.DY_SUCCEED){  	
    						    DYLog.d(TAG, "successfully deleted the ecdsa sign token on the server");
    							listener.tokenDeletionCompleted(DYCoreStatus.constructSucceed());
    						}
    						else{
    	                        DYLog.e(TAG, "failed to delete token on the server");
    							listener.tokenDeletionCompleted(DYCoreStatus.constructFailed("failed to delete token on the server"));
    						}			    								    
    					}
    				});			    
    	        }catch (Throwable e) {
    		        DYLog.e(TAG, "error refresh phase four", e);
    		        
    		        listener.tokenDeletionCompleted(DYCoreStatus.constructFailed("failed to delete token on the server"));
    		    }
			
			}
		});
		
	}	
	

	
    /** ECDSA refresh - runs in several rounds with the server; values from one round are passed on to the next */
         
    private void refreshPhaseOne(final DYToken.DYRefreshListener listener){
    	// The first round carries an empty body. On success the server's reply object goes
    	// unchanged to phase two; a failing status is passed to the listener as it came.
    	JSONObject json = new JSONObject();
    	try {  
            DYCredentials credentials = new DYNoCredentials();
            credentials.setNoSign();
            sendRequest("ecdsa/refresh1", json, credentials,
    				new DYComm.DYResponseListener() {
    			@Override
    			public void completed(DYStatus status, JSONObject obj) {	
    				if (status.getCode() == DYCoreStatus.DY_SUCCEED){  
    				    refreshPhaseTwo(obj, listener);						    		
    				} 
    				else{
        				listener.completed(status);
    				}		    								    
    			}
    		});		  
        } catch (Throwable e) {
            DYLog.e(TAG, "error refresh phase one", e);
            
            listener.completed(DYCoreStatus.constructFailed(e));
        }    	
    }
    
    /**
     * Decodes the server's "request" and combines it with the current key. Element [0] is refresh
     * state kept only in memory for phase three, and element [1] is returned to ecdsa/refresh2
     * under "response".
     */
    private void refreshPhaseTwo(final JSONObject jsonObject, final DYToken.DYRefreshListener listener){	
        try {       	
        	byte[] aux = DYMobileUtils.Base64ToBytes(jsonObject.getString("request"));
        	byte[][] ecdsaByteArr = ECDSA.refreshECDSAResponse1(this.key, aux);
        	final byte[] refresh = ecdsaByteArr[0];
        	byte[] request = ecdsaByteArr[1];
        	
        	JSONObject json = new JSONObject();
        	json.put("response", DYMobileUtils.BytesToBase64(request));
        	
        	DYCredentials credentials = new DYNoCredentials();
        	credentials.setNoSign();
        	sendRequest("ecdsa/refresh2", json, credentials,				
        			new DYComm.DYResponseListener() {				
        		@Override
        		public void completed(DYStatus status, JSONObject obj) {
        		    try {
            			if (status.getCode() == DYCoreStatus.DY_SUCCEED){  		  
            			    refreshPhaseThree(refresh, obj, listener);
            			} 
            			else{
            				listener.completed(status);
            			}
        		    } catch (Throwable e) {
                        // An exception thrown while phase three is being set up is turned into a
                        // failed status here, so the listener is still called.
                        listener.completed(DYCoreStatus.constructFailed(e));
        		    }  
        		}
        	});		
        } catch (Throwable e) {
            DYLog.e(TAG, "error refresh phase two", e);
            
            listener.completed(DYCoreStatus.constructFailed(e));
        }    	
    }
    
    /**
     * Combines the current key, the refresh state from phase two and the second server request.
     * newKey is held in the closure and only adopted in phase four after refresh3 succeeds, so a
     * failure in any earlier round leaves this.key unchanged.
     */
    private void refreshPhaseThree(final byte[] ecdsa_refresh, final JSONObject jsonObject, final DYToken.DYRefreshListener listener){	

        try {
			byte[] aux = DYMobileUtils.Base64ToBytes(jsonObject.getString("request"));
			byte[][] ecdsaByteArr = ECDSA.refreshECDSAResponse2(key, ecdsa_refresh, aux);
			final byte[] newKey = ecdsaByteArr[0];
			byte[] request = ecdsaByteArr[1];
			
			JSONObject json = new JSONObject();
			json.put("response", DYMobileUtils.BytesToBase64(request));
			
			DYCredentials credentials = new DYNoCredentials();
			credentials.setNoSign();
			sendRequest("ecdsa/refresh3", json, credentials,				
					new DYComm.DYResponseListener() {				
				@Override
				public void completed(DYStatus status, JSONObject obj) {
				    try {
    					if (status.getCode() == DYCoreStatus.DY_SUCCEED){  		  
    					    refreshPhaseFour(newKey, listener);
    					}
    					else{
    						listener.completed(status);
    					}
				    } catch (Throwable t) {
                        DYLog.e(TAG, "failed in refresh phase 3", t);

                        listener.completed(DYCoreStatus.constructFailed(t));
				    }
				}
			});			    
        } catch (Throwable e) {
            DYLog.e(TAG, "error refresh phase three", e);
            
            listener.completed(DYCoreStatus.constructFailed(e));
        }    	
    }
	   
	   
    /**
     * The parameter named key hides the field, so the field has to be written through this.key.
     * The new key replaces the old one before store(); if storing fails, the listener gets
     * DY_EFAIL.
     */
    private void refreshPhaseFour(final byte[] key, final DYToken.DYRefreshListener listener){	

        try {
			this.key = key;
			if (store()){
			    DYLog.d(TAG, "phase 4 of refresh successful");
				
				listener.completed(DYCoreStatus.constructSucceed());
			}else{
				listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store refreshed ecdsa token"));
			}
        } catch (Throwable e) {
            DYLog.e(TAG, "error refresh phase four", e);
            
            listener.completed(DYCoreStatus.constructFailed(e));
        }
    }

    @Override
    public IDYSignToken.SignTokenType getSignTokenType() {
        return SignTokenType.ECDSA;
    }

    /**
     * Both credential checks run on the caller's thread. A null object or an ID different from the
     * one this token was created with gets DY_EINVALID_CRED and a null signature, and no work is
     * queued.
     */
    @Override
    public void sign(final byte[] data, final DYCredentials credentials, final HASH_ALGORITHM hashAlgorithm, final DYSignListener listener) {
        if (credentials == null)
        {
            listener.completed(new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "DYCredentials object cannot be null"), 
                    null);
            return;
        }

        if (credentials.getCredentialId() != this.getCredentialsID())
        {
            listener.completed(new DYStatus(DYCoreStatus.DY_EINVALID_CRED, "the DYCredentials received does not match the DYCredentials that were used to create this token") , null);
            return;
        }
		             
        service.submit(new Runnable() {
            @Override
            public void run() {
                if (credentials == null)
                {
                    listener.completed(new DYStatus(DYCoreStatus.DY_EINVAL, "credentials cannot be null"), null);
                    return;
                }
                
                // Null or zero-length data is refused with DY_EINVAL before any hashing or network
                // traffic.
                if(DYMobileUtils.isNullOrSizeZero(data))
                {
                    listener.completed( new DYStatus(DYCoreStatus.DY_EINVAL, "data to sign is null or has zero size") , null );
                    return;
                }
                
                final CountDownLatch latch = new CountDownLatch(1);
                
                DYLog.d(TAG, "started ECDSA sign");
                
                // Fall back to the default hash algorithm when none is given
                String hashAlg = hashAlgorithm == null
                        ? IDYSignToken.HASH_ALGORITHM.DEFAULT_HASH_ALGORITHM.toString()
                        : hashAlgorithm.toString();

                // publicParams is read at this moment and passed through every sign phase, so all
                // rounds of one signature use the same parameters.
                signPhaseOne(credentials, data, hashAlg, publicParams, listener); //creation of signature
                latch.countDown();
                
                try {
                    latch.await();
                } catch (InterruptedException e) {                  
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A null algorithm name returns before the permit is taken. After acquire() the permit is
     * released here when the algorithm is unsupported, when an exception is thrown or when sign1
     * fails; on success it stays held through sign2 and sign3 and is released in a later phase, so
     * a second sign() call waits in acquire().
     */
    private void signPhaseOne(final DYCredentials credentials, byte[] data, String hashAlg, final byte[] ecPublicParams, final DYSignListener listener) {
        if (hashAlg == null)
        {
            listener.completed(new DYStatus(DYCoreStatus.DY_EINVAL, "hash alg cannot be null"), null);
            return;
        }

        try {
            this.signSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        try{       
            // The name is checked with HashUtils before MessageDigest.getInstance, so an unknown
            // name gets a DY_EINVAL status that names the algorithm.
            if (HashUtils.isAlgorithmExits(hashAlg))
            {
                MessageDigest messageDigest = MessageDigest.getInstance(hashAlg);
                byte[] dgst = messageDigest.digest(data);
                
                if (dgst == null)
                {
                    listener.completed(DYCoreStatus.constructFailed("Error creating digest for data"), null);
                    return;
                }

                //Truncate digest
                if(dgst.length > 32){
                    dgst = Arrays.copyOf(dgst, 32);
                }
    
                JSONObject json = new JSONObject();         
                // The server receives only the Base64 digest, never the data itself.
                json.put("data", DYMobileUtils.BytesToBase64(dgst));
                
                sendRequest("ecdsa/sign1", json, credentials, new DYComm.DYResponseListener() {                
                    @Override
                    public void completed(DYStatus status, JSONObject json) {
                        try {
                            if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
                                signPhaseTwo(credentials, json, ecPublicParams, listener);
                            } else {
                                listener.completed(status, null);
                                signSemaphore.release();
                            } 
                        } catch (Throwable e) {
                            DYLog.e(TAG, "error in sign phase one", e);
                            listener.completed(DYCoreStatus.constructFailed(e), null);
                            signSemaphore.release();
                        }                                
                    }
                });     
            }else {
                listener.completed( new DYStatus(DYCoreStatus.DY_EINVAL, String.format("Hash algorithm - %s not supported", hashAlg) ), null );
                this.signSemaphore.release();
            }
        } catch (Throwable e) {
            DYLog.e(TAG, "error in sign phase one", e);
            
            listener.completed(DYCoreStatus.constructFailed(e), null);
            this.signSemaphore.release();
        }
    }
    
    /**
     * Decodes the server's "request" and runs it through signECDSAResponse1 with the public
     * parameters and the current key. Element [0] is an ephemeral key that stays local for phase
     * three, and element [1] goes to ecdsa/sign2 under "response".
     */
    private void signPhaseTwo(final DYCredentials credentials, JSONObject jsonResponse, final byte[] ecPublicParams, final DYSignListener listener) {
    	
        final byte[] ephemeralKey;
        byte[] decodedResponse;
        try {            
            decodedResponse = DYMobileUtils.Base64ToBytes(jsonResponse.getString("request"));
            byte[][] rv = ECDSA.signECDSAResponse1(ecPublicParams, this.key, decodedResponse); //creation of signature           
            ephemeralKey = rv[0];
            byte[] signResponse1 = rv[1];

            JSONObject jsonArg = new JSONObject();          
            jsonArg.put("response", DYMobileUtils.BytesToBase64(signResponse1));
            
            // sign2 and sign3 go out in no-sign mode with the caller's credential data, through a
            // no-sign object that forwards to the caller's, so theirs is left as it was.
            final DYCredentials noSignCredentials = new DYCredentials() {
                public void addCredentialsToRequestData(JSONObject request) { credentials.addCredentialsToRequestData(request); }
                public void updateCredentialsDataFromServerResponse(JSONObject response, DYToken token) { credentials.updateCredentialsDataFromServerResponse(response, token); }
                public String addCredentialsAuthData() { return credentials.addCredentialsAuthData(); }
                public DYStatus addCredentialsToEnrollmentRequestData(JSONObject request, DYToken token) throws Throwable { return credentials.addCredentialsToEnrollmentRequestData(request, token); }
                // This is the only member of the wrapper that does not forward to the caller's
                // object; it calls defaultSign instead.
                public void applyCredentialsOnRequest(JSONObject request, DYInternalToken token, String methodName, CredentialsAppliedListener appliedListener) throws Throwable { defaultSign(request, token, methodName, appliedListener); }
                public int getCredentialId() { return credentials.getCredentialId(); }
            };
            noSignCredentials.setNoSign();
            
            sendRequest("ecdsa/sign2", jsonArg, noSignCredentials, new DYComm.DYResponseListener() {
                @Override
                public void completed(DYStatus status, JSONObject json) {
                    try {
                        if (status.getCode() == DYCoreStatus.DY_SUCCEED) {                          
                            signPhaseThree(noSignCredentials, json, ecPublicParams, ephemeralKey, listener);
                        } else {
                            listener.completed(status, null);
                            DYECDSASignToken.this.signSemaphore.release();
                        }
                    } catch (Throwable e) {
                        listener.completed(DYCoreStatus.constructFailed(e), null);
                        DYECDSASignToken.this.signSemaphore.release();
                    }
                }
            });
        } catch (Throwable e) {
            DYLog.e(TAG, "error in sign phase two", e);
            
            listener.completed(DYCoreStatus.constructFailed(e), null);
            this.signSemaphore.release();
        }
    }

    /**
     * signECDSAResponse2 uses the same key and ephemeral key from phase two. It returns an updated
     * key [0], which is adopted only after sign3 succeeds, and a signature part [1], which is sent
     * under "response".
     */
    private void signPhaseThree(final DYCredentials credentials, final JSONObject jsonResponse, final byte[] ecPublicParams, final byte[] ecdsaEphemeralKey, 
            final DYSignListener listener) {
       
        final byte[] updatedKey;
    	
        byte[] signResponse1;
        try {
            signResponse1 = DYMobileUtils.Base64ToBytes(jsonResponse.getString("request"));
            byte[][] rv = ECDSA.signECDSAResponse2(ecPublicParams, this.key, ecdsaEphemeralKey, signResponse1); //creation of signature           
            updatedKey = rv[0];
            byte[] signature = rv[1];

            JSONObject jsonArg = new JSONObject();          
            jsonArg.put("response", DYMobileUtils.BytesToBase64(signature));
            
            sendRequest("ecdsa/sign3", jsonArg, credentials, new DYComm.DYResponseListener() {
    
                @Override
                public void completed(DYStatus status, JSONObject json) {
                    try {
                        if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
                            
                            signPhaseFour(json, listener, updatedKey);
                        } else {
                            listener.completed(status, null);
                            DYECDSASignToken.this.signSemaphore.release();
                        }
                    } catch (Throwable e) {
                        listener.completed(DYCoreStatus.constructFailed(e), null);
                        DYECDSASignToken.this.signSemaphore.release();
                    }
                }
            });
        } catch (Throwable e) {
            DYLog.e(TAG, "error in sign phase three", e);
            
            listener.completed(DYCoreStatus.constructFailed(e), null);
            this.signSemaphore.release();
        }
    }

    /**
     * The server's "signature" field is decoded before the key is replaced, so a missing or
     * malformed field fails without changing this.key. After that the updated key is stored; if
     * storing fails, the caller gets DY_EFAIL and no signature.
     */
    private void signPhaseFour(final JSONObject jsonResponse, final DYSignListener listener, final byte[] updatedKey) {
       
        try {
            byte[] sigRaw =  DYMobileUtils.Base64ToBytes(jsonResponse.getString("signature"));
            
            this.key = updatedKey;
            
            
            if (!this.store()){
                listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store token"), null);
                signSemaphore.release();
                return;
            }

            DYLog.d(TAG, "finished ecdsa sign");
            // The server returns r and s as raw octets, and the listener receives them converted
            // into an ASN.1 DER SEQUENCE.
            listener.completed(DYCoreStatus.constructSucceed(), toDerEncoded(sigRaw));
            signSemaphore.release();
        } catch (Throwable e) {
            DYLog.e(TAG, "error in sign phase four", e);
            
            listener.completed(DYCoreStatus.constructFailed(e), null);
            this.signSemaphore.release();
        }
    }

    /**
     * Reads a 64-octet raw signature with r followed by s, and writes SEQUENCE { INTEGER r,
     * INTEGER s }. For example, if r's first octet is 0x9A and s starts 0x00 0x41, then rLen = 32
     * with padR = 1 and sLen = 31 with padS = 0. The array is 32+6+31+1 = 70 octets, the SEQUENCE
     * length is 68, r's INTEGER length is 33 and s's is 31.
     */
    private byte[] toDerEncoded(byte[] signedData){

        // The raw signature holds r in octets 0..31 and s in octets 32..63.
        // Leading zero octets are stripped, and a 0x00 is prepended where the
        // high bit is set so both INTEGERs stay positive.
        int rOffset = 0;
        int rLen = 32;
        // The loop stops at the first nonzero octet. For example, r starting 00 00 7F ends with
        // rOffset = 2 and rLen = 30.
        while (rLen > 0 && signedData[rOffset] == 0) {
            rLen--;
            rOffset++;
        }

        int sOffset = 32;
        int sLen = 32;
        while (sLen > 0 && signedData[sOffset] == 0) {
            sLen--;
            sOffset++;
        }

        // The pad is decided by the first octet that is kept. A value of 0x80 or above would read
        // as negative in DER, so one 0x00 is added in front of it.
        int padRLen = ((signedData[rOffset] & 0x80) == 0) ? 0 : 1;
        int padSLen = ((signedData[sOffset] & 0x80) == 0) ? 0 : 1;

        // The map is simple
        //
        // 0: TAG (0x30 = SEQUENCE)
        // 1: LEN (Length of remaining octets)
        //
        // 2: TAG (0x02 = INTEGER)
        // 3: LEN (Length of remaining octets for r)
        // 4: The r value (with added padding if necessary to avoid negative values)
        //
        // then: TAG (0x02 = INTEGER), LEN for s, and the s value (with padding if necessary)
        byte[] derEncoded = new byte[rLen + 6 + sLen + padRLen + padSLen];
        derEncoded[0] = 0x30;
        // One short-form length octet is enough. The largest content is 32+32 value octets, plus 4
        // tag and length octets, plus 2 pads = 70, which is below 128.
        derEncoded[1] = (byte) (rLen + 4 + sLen + padRLen + padSLen);

        derEncoded[2] = 0x02;
        derEncoded[3] = (byte) (rLen + padRLen);
        // derOffset marks where r's value octets start: index 4, or index 5 when the 0x00 pad
        // takes index 4.
        int derOffset = 4;
        if (padRLen > 0) {
            derEncoded[4] = 0x00;
            derOffset = 5;
        }

        while (rLen > 0) {
            derEncoded[derOffset] = signedData[rOffset];
            rLen--;
            derOffset++;
            rOffset++;
        }

        // After r is copied, derOffset points at the slot for s's INTEGER tag, and s's length goes
        // directly after it.
        derEncoded[derOffset] = 0x02;
        int sValueOffset = derOffset + 2;
        derEncoded[derOffset + 1] = (byte) (sLen + padSLen);
        // With a pad, the 0x00 takes derOffset+2 and s's value starts at derOffset+3; without one,
        // the value starts at derOffset+2.
        if (padSLen > 0) {
            derEncoded[sValueOffset] = 0x00;
            sValueOffset = derOffset + 3;
        }

        while (sLen > 0) {
            derEncoded[sValueOffset] = signedData[sOffset];
            sLen--;
            sValueOffset++;
            sOffset++;
        }

        return derEncoded;
    }

    /**
     * The proxy-request methods of this token return null or false. Deletion, enrollment, refresh
     * and signing happen through the service-based methods above.
     */
    @Override
    public DYProxyRequest createDeleteRequest() {
        return null;
    }

    @Override
    public boolean finalizeDeleteRequest(DYContext context) {
        return false;
    }

    @Override
    public DYUpdateResult updateDeleteRequest(JSONObject response, DYContext context) {
        return null;
    }

    /**
     * No enrollment proxy request is built here; callers get null.
     */
    @Override
    public DYProxyRequest createEnrollmentRequest(DYNonBlockingCredentials credentials, Map<String, String> authData) {
        return null;
    }

    @Override
    public boolean finalizeEnrollmentRequest(DYContext context) {
        return false;
    }

    @Override
    public DYUpdateResult updateEnrollmentRequest(JSONObject response, DYNonBlockingCredentials credentials, DYContext context) {
        return null;
    }

    /**
     * The refresh proxy methods give null or false as well; refresh() drives the four phases
     * itself.
     */
    @Override
    public DYProxyRequest createRefreshRequest() {
        return null;
    }

    @Override
    public boolean finalizeRefreshRequest(DYContext context) {
        return false;
    }

    @Override
    public DYUpdateResult updateRefreshRequest(JSONObject response, DYContext context) {
        return null;
    }

    /**
     * Signing through a proxy request returns null; sign() does the whole exchange itself.
     */
    @Override
    public DYProxyRequest createSignRequest(byte[] data, DYNonBlockingCredentials credentials, HASH_ALGORITHM hashAlgorithm) {
        return null;
    }

    @Override
    public boolean finalizeSignRequest(DYContext context) {
        return false;
    }

    @Override
    public DYUpdateResult updateSignRequest(JSONObject response, DYNonBlockingCredentials credentials, DYContext context) {
        return null;
    }
}
