/*
 * Acts as a lazily built singleton facade that owns one DYSignTokenFactory and routes each
 * sign-token operation to it, after checking that the SDK has been initialized. Most methods act
 * on the first token the factory lists. Enrollment, signing, refresh and deletion each come as a
 * create step that returns a DYProxyRequest, an update step that takes a JSON message and returns
 * a DYUpdateResult, and a finalize step that returns a boolean. createSignToken and sign instead
 * run on the inherited service executor and report through listeners. The update and finalize
 * steps find a token only once createSignToken or createEnrollmentRequest has made one.
 */
package com.evderex.mobile.tokens.sign;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYSimpleBase;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.credentials.DYNonBlockingCredentials;
import com.evderex.mobile.tokens.DYContext;
import com.evderex.mobile.tokens.DYProxyRequest;
import com.evderex.mobile.tokens.DYToken;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.tokens.DYUpdateResult;
import com.evderex.mobile.utils.DYLog;

import java.security.PublicKey;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class DYSign extends DYSimpleBase implements DYMobile.Destroyable {
	
	private static final String TAG = DYSign.class.getSimpleName();
	/**
	 * Shared instance; onDestroy sets it to null so the next getInstance rebuilds it.
	 */
	private static DYSign instance;
	/**
	 * Stays null when the instance was built before init, and getInstance checks it to know it
	 * must rebuild.
	 */
	private DYSignTokenFactory signTokenFactory;
	
	/**
	 * Creates the instance lazily. After onDestroy clears it, the next call builds a new instance
	 * and factory from the current init params. One made before init has no factory, so that its
	 * methods report the missing init, and is built again once init has run.
	 */
	public static DYSign getInstance() {
		if (instance == null || instance.signTokenFactory == null) {
			instance = new DYSign();
		}
		return instance;
	}
	
	private DYSign() {
		// With no init params the constructor stops here and leaves the factory null; otherwise
		// the factory gets storage, comm, domain and certificate from init, and the Android ID of
		// the app context as its device ID.
		DYMobile.DYInitParams initParams = getInitParams();
		if (initParams == null) {
			return;
		}
		signTokenFactory = new DYSignTokenFactory(initParams.appContext.get(),
												 initParams.storage,
												 initParams.comm,
												 initParams.domain,
												 DYMobileUtils.getAndroidID(initParams.appContext.get()),
												 initParams.certificate);
	}

	@Override
	public DYSignTokenFactory getFactory(){
		return signTokenFactory;
	}
	
	/**
	 * Replaces the sign tokens on the service thread: it deletes every existing token through the
	 * factory, waits for that to finish, then creates and enrolls a new one, so the listener
	 * receives either the first delete failure or the creation result. Before init the listener
	 * gets DY_EINIT at once on the calling thread.
	 */
	public void createSignToken(final String label, final String username, final DYCredentials credentials, final Map<String, String> configParams, final DYSignTokenFactory.DYInitTokenListener listener) {
		if (!isInitialized()) {
			listener.completed(new DYStatus(DYCoreStatus.DY_EINIT,
					"the Dyadic Mobile SDK is not initialized", "please call DYMobile.init(...) before using this method"), null);
			return;
		}

		service.submit(new Runnable() {
			
			@Override
			public void run() {
				DYLog.d(TAG, "starting simplified sign token creation");
				
				// change async call to sync in order to start the sign token creation only after 
				// deleting old tokens is done
				final CountDownLatch tokenDeletedLatch = new CountDownLatch(1);
				final CountDownLatch createEncTokenLatch = new CountDownLatch(1);
				// Collects the failed delete statuses written by the callback; the latch orders
				// that write before the read after await, so no extra locking is needed.
				final List<DYStatus> list = new LinkedList();
				deleteSignToken(new DYTokenFactory.DYDeleteTokenListener() {
					
					@Override
					public void tokenDeleted(DYStatus status) {
						if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
							list.add(status);
						}
						tokenDeletedLatch.countDown();
					}
				});
				
				try {
					// Blocks the worker until the delete callback counts down, so creation never
					// starts while old tokens are still being removed.
					tokenDeletedLatch.await();
					
					// Only the first failure is passed on, and no new token is made in that case.
					if(list.size() != 0) {
						// deleting the old tokens has failed
						listener.completed(list.get(0), null);
						DYLog.e(TAG, "failed to delete otp token properly ("+ list.get(0).getDescription() +"). will not continue with new token creation");
						return;
					}
					
					// The wrapped listener forwards the result and then releases the second latch,
					// so the task ends only after creation has reported.
					signTokenFactory.createToken(label, username, credentials, configParams, new DYSignTokenFactory.DYInitTokenListener() {
						
						@Override
						public void completed(DYStatus status, IDYSignToken dySignToken) {
							listener.completed(status, dySignToken);
							createEncTokenLatch.countDown();
						}
					});
			
					createEncTokenLatch.await();
					
					DYLog.d(TAG, "finished simplified sign token creation");
				}
				catch (InterruptedException e){
					// If the worker is interrupted during either wait, only this error is logged
					// and the listener is not called.
					DYLog.e(TAG, "did not wait for either token creation or deletion");
				}
			}
		});
		
	}
	
	/**
	 * Synchronous enrollment start: removes each listed token locally, builds an unenrolled token
	 * with the factory's returning createToken, and asks it for the first enrollment request.
	 * Returns null before init; a failed creation, such as TYPE set to ECDSA in configParams,
	 * comes back as a DYProxyRequest holding DY_ESIGN_ALG_NOT_SUPPORTED.
	 */
	public DYProxyRequest createEnrollmentRequest(String label, String username, DYNonBlockingCredentials credentials, Map<String, String> configParams) {
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return null;
		}
		
		for(DYToken token : getFactory().listTokens()){
			getFactory().deleteTokenLocal(token.getUID());
		}

		DYTokenFactory.DYCreateTokenResult<IDYSignToken> createTokenRes = signTokenFactory.createToken(label, username, credentials, configParams);
		if (createTokenRes.getStatus().getCode() != DYCoreStatus.DY_SUCCEED) {
			return new DYProxyRequest(null, null, createTokenRes.getStatus());
		}

		IDYSignToken signToken = createTokenRes.getToken();
		return signToken.createEnrollmentRequest(credentials, configParams);
	}

	public DYUpdateResult updateEnrollmentRequest(JSONObject updateMsg, DYNonBlockingCredentials credentials, DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return null;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return new DYUpdateResult(new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"), null);
		}

		// Uses the first listed token through the DYToken base type, so no cast is needed here.
		DYToken signToken = tokens.get(0);
		return signToken.updateEnrollmentRequest(updateMsg, credentials, context);
	}

	public boolean finalizeEnrollmentRequest(DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return false;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return false;
		}

		DYToken signToken = tokens.get(0);
		return signToken.finalizeEnrollmentRequest(context);
	}

	/**
	 * Unlike the enrollment steps, this returns a request carrying DY_EINIT before init rather
	 * than null. The cast relies on the factory listing IDYSignToken instances, which are what its
	 * createToken and loadToken build.
	 */
	public DYProxyRequest createSignRequest(byte[] message, DYNonBlockingCredentials credentials, IDYSignToken.HASH_ALGORITHM hashAlg){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_EINIT, "not initialized"));
		}

		if (signTokenFactory.listTokens().isEmpty()) {
			return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"));
		}

		IDYSignToken signToken = (IDYSignToken)signTokenFactory.listTokens().get(0);
		return signToken.createSignRequest(message, credentials, hashAlg) ;
	}

	public DYUpdateResult updateSignRequest(JSONObject msg, DYNonBlockingCredentials credentials, DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return new DYUpdateResult(new DYStatus(DYCoreStatus.DY_EINIT, "not initialized"), null);
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return new DYUpdateResult(new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"), null);
		}

		IDYSignToken signToken = (IDYSignToken)tokens.get(0);
		return signToken.updateSignRequest(msg, credentials, context);
	}

	public boolean finalizeSignRequest(DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return false;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return false;
		}

		IDYSignToken signToken = (IDYSignToken)tokens.get(0);
		return signToken.finalizeSignRequest(context);
	}

	/**
	 * The refresh and delete steps below call only DYToken base methods on the first token: create
	 * and update return null before init, an empty list gives a DY_ENOENT result, and finalize
	 * gives false in both cases.
	 */
	public DYProxyRequest createRefreshRequest(){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return null;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"));
		}

		return tokens.get(0).createRefreshRequest();
	}

	public DYUpdateResult updateRefreshRequest(JSONObject msg, DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return null;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return new DYUpdateResult(new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"), null);
		}

		return tokens.get(0).updateRefreshRequest(msg, context);
	}

	public boolean finalizeRefreshRequest(DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return false;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return false;
		}

		return tokens.get(0).finalizeRefreshRequest(context);
	}

	public DYProxyRequest createDeleteRequest(){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return null;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return new DYProxyRequest(null, null, new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"));
		}

		return tokens.get(0).createDeleteRequest();
	}

	public DYUpdateResult updateDeleteRequest(JSONObject msg, DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return null;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return new DYUpdateResult(new DYStatus(DYCoreStatus.DY_ENOENT, "create a token before updating"), null);
		}

		return tokens.get(0).updateDeleteRequest(msg, context);
	}

	public boolean finalizeDeleteRequest(DYContext context){
		if (!isInitialized()){
			DYLog.e(TAG, "the Dyadic Mobile SDK is not initialized, please call DYMobile.init(...) before using this method");
			return false;
		}

		List<DYToken> tokens = getFactory().listTokens();
		if (tokens.isEmpty()) {
			return false;
		}

		return tokens.get(0).finalizeDeleteRequest(context);
	}
	
	/**
	 * Two failures are reported at once on the calling thread: DY_EINIT before init, and DY_ENOENT
	 * when signTokenExists is false. Inside the task the list is read again because tokens can be
	 * removed between submit and run. A null hashAlgorithm becomes DEFAULT_HASH_ALGORITHM.
	 */
	public void sign(final byte[] dataToSign, final DYCredentials credentials, final IDYSignToken.HASH_ALGORITHM hashAlgorithm, final IDYSignToken.DYSignListener listener){
		if (!isInitialized()) {
			listener.completed(new DYStatus(DYCoreStatus.DY_EINIT, "the Dyadic Mobile SDK is not initialized", "please call DYMobile.init(...) before using this method"), null);
			return;
		}
		
		if(!signTokenExists()){
			listener.completed(new DYStatus(DYCoreStatus.DY_ENOENT, "The token does not exist or is in an invalid state", "enroll a new one"), null);
			return;
		}
				
		service.submit(new Runnable() {
			
			@Override
			public void run() {

				List<DYToken> tokens = signTokenFactory.listTokens();
				
				if(tokens.size() == 0) {
					listener.completed(new DYStatus(DYCoreStatus.DY_ENOENT, "there are no sign tokens in the system.", 
							"use DYSign.createSignToken(...) to create a sign token first"), null);
					return;
				}
				
				((IDYSignToken) tokens.get(0)).sign(dataToSign, credentials, hashAlgorithm == null ? IDYSignToken.HASH_ALGORITHM.DEFAULT_HASH_ALGORITHM : hashAlgorithm, listener);
			}
		});
	}
	
	/**
	 * Returns null before init or when no token is listed; otherwise it returns the first token's
	 * key without checking that the token is valid.
	 */
	public PublicKey getPublicKey() {
		if (!isInitialized()) {
			return null;
		}
		
		List<DYToken> tokens = signTokenFactory.listTokens();
		
		if(tokens == null || tokens.size() == 0){
			return null;
		}
		
		return ((IDYSignToken) tokens.get(0)).getPublicKey();	
	}
	
	/**
	 * True only when the first listed token reports itself valid; later tokens are not checked, so
	 * a valid second token behind an invalid first one still gives false.
	 */
	public boolean signTokenExists() {
		if (!isInitialized()) {
			return false;
		}
		
		List<DYToken> tokens = signTokenFactory.listTokens();
		
		if(tokens.isEmpty() || !tokens.get(0).isTokenValid()){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Before init this returns without calling the listener, so a caller waiting on it gets no
	 * status; otherwise the factory deletes all tokens and reports through the listener.
	 */
	public void deleteSignToken(DYTokenFactory.DYDeleteTokenListener listener) {
		if (!isInitialized()) {
			return;
		}
		
		signTokenFactory.deleteAllTokens(listener);
	}

	/**
	 * Removes each listed token with deleteTokenLocal and reports nothing; it goes straight to the
	 * factory with no init check.
	 */
	public void deleteLocalToken(){
		for(DYToken token : getFactory().listTokens()){
			getFactory().deleteTokenLocal(token.getUID());
		}
	}

	/**
	 * Clears the static instance and this object's factory, so the next getInstance builds a fresh
	 * facade from the current init params.
	 */
	@Override
	public void onDestroy() {
		instance = null;
		signTokenFactory = null;
	}
}
