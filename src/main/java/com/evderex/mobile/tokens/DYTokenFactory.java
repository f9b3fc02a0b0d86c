/*
 * Manages a set of tokens for one factory. Each token is stored encrypted with AES-GCM under a
 * storage key that starts with the factory name. Static helpers fetch, verify and cache server
 * info and client settings in the shared DYMobile.serverInfos map. storeToken writes tokens.
 * loadToken reads them back: it serves the memory cache when the entropy matches, and otherwise
 * decrypts the stored record through loadTokenFromStorage and the abstract loadToken that
 * subclasses implement. Both directions derive the key from deviceID and the token entropy, so the
 * same pair must be in effect for a stored token to open. Bulk delete and refresh walk listTokens,
 * block on a latch per token and report the first failure.
 */
package com.evderex.mobile.tokens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYSettings;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.communication.DYRestComm;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.aesgcm.AESGCM;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.crypto.ecdsa.ECDSA;
import com.evderex.mobile.crypto.rsa.RSA;
import com.evderex.mobile.storage.DYStorage;
import com.evderex.mobile.utils.DYLog;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DYTokenFactory
{
	private static final String logTag = DYTokenFactory.class.getSimpleName();
	
	public static final String ACTIVATION_CODE = "activation_code";
	public static final String AUTHORIZATION = "Authorization";
	public static final String ON_EXTERNAL = "on_external";
	public static final String IS_PQC = "is_pqc";
	public static final String SCOPE = "scope";
	
	public interface DYEnrollmentListener
	{
		void enrollmentCompleted(DYStatus st);
	}

	/**
	 * Reports the combined outcome of deleteAllTokens: success only if every listed token was
	 * deleted, otherwise the first failure status.
	 */
	public interface DYDeleteTokenListener
	{
		void tokenDeleted(DYStatus st);
	}
	
	/**
	 * Reports the outcome of deleting one token through deleteToken, where success follows the
	 * local storage removal rather than the server call.
	 */
	public interface DYTokenDeleteListener
	{
		void tokenDeletionCompleted(DYStatus st);
	}
	
	/**
	 * Receives the combined result of refreshAllTokens, which is either success or the first
	 * failure seen.
	 */
	public interface DYRefreshTokenListener
	{
		void tokenRefreshed(DYStatus st);
	}
	
	public interface DYChangePinListener
	{
		void changePasswordCompleted(DYStatus st);
	}
	
	/**
	 * On any failure both JSON arguments are null; on success serverInfos holds the collected keys
	 * and clientSettings is null when none were cached.
	 */
	public interface DYLoadInfoListener
	{
		void completed(
				DYStatus st,
				JSONObject serverInfos,
				JSONObject clientSettings);
	}
	
	/**
	 * Held weakly so the factory does not keep the Context alive; getContext returns null once it
	 * has been collected.
	 */
	protected WeakReference<Context> context;
	/**
	 * Cache of loaded tokens keyed by token ID, filled by loadTokenFromStorage and cleared per ID
	 * by removeToken, while storage keeps the durable encrypted copy.
	 */
	protected Map<String, DYToken> tokens;
	protected DYStorage storage;
	protected DYComm comm;
	protected String domain;
	/**
	 * Part of the key derivation in deriveEntropyKey, so changing it through setDeviceID leaves
	 * tokens stored under the earlier value unreadable.
	 */
	protected String deviceID;
	private X509Certificate certificate;

	public DYTokenFactory(
			Context context,
			DYStorage storage,
			DYComm comm,
			String domain,
			String deviceID,
			X509Certificate certificate)
	{
		this.context = new WeakReference<Context> (context);
		this.storage = storage;
		this.comm = comm;
		this.domain = domain;
		this.deviceID = deviceID;
		this.certificate = certificate;
		this.tokens = new HashMap<>();
		
		// A null deviceID falls back to the Android ID when a Context is available, else to an
		// empty string, so this constructor never leaves it null.
		if (deviceID == null && context != null) {
			this.deviceID = DYMobileUtils.getAndroidID(context);
		} else if (deviceID == null)
			this.deviceID = "";
	}
	
	/**
	 * Removes the token's signing key, its cache entry and its stored record in that order; the
	 * returned value reflects only the storage removal.
	 */
	private boolean removeToken(String tokenID) {
		DYCrypto.deleteTokenSignKey(tokenID);
		tokens.remove(tokenID);
		return storage.remove(getFactoryName() + tokenID);
	}
	
	/**
	 * Only logs when the boot-completed broadcast arrives and touches no token state.
	 */
	public static class SampleBootReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
			{
				DYLog.e(
						DYTokenFactory.SampleBootReceiver.class.getSimpleName(),
						"STARTED ON BOOT!!!");
			}
		}
	}
	
	/**
	 * Copies the optional hex fields key1, pqc-key, ecdsa and clientSettingsKey into a new object
	 * as decoded byte arrays. Absent fields are left out, so info with none of them yields an
	 * empty object, and a JSONException yields null.
	 */
	public static JSONObject collectKeysFromServerInfo(JSONObject serverInfo)
	{
		try
		{
			JSONObject serverInfoKeys = new JSONObject();
			if (serverInfo.has("key1"))
				serverInfoKeys.put(
						"key1",
						DYMobileUtils.hexToBytes(
								serverInfo.getString("key1")));
			
			if (serverInfo.has("pqc-key")) {
				serverInfoKeys.put(
						"pqc-key",
						DYMobileUtils.hexToBytes(
								serverInfo.getString("pqc-key")));
			}
			
			if (serverInfo.has("ecdsa")) {
				serverInfoKeys.put(
						"ecdsa",
						DYMobileUtils.hexToBytes(
								serverInfo.getString("ecdsa")));
			}

			if (serverInfo.has("clientSettingsKey"))
				serverInfoKeys.put(
						"clientSettingsKey",
						DYMobileUtils.hexToBytes(
								serverInfo.getString("clientSettingsKey")));
			
			return serverInfoKeys;
		}
		catch (JSONException ex)
		{
			DYLog.e(logTag, "failed to parse keys from server info", ex);
			return null;
		}
	}
	
	/**
	 * Caches server info with no signature check: keys go into serverInfos first, then client
	 * settings only when both the clientsettings value and the clientSettingsKey field exist. A
	 * JSON failure after the keys step returns failure but leaves the keys cached.
	 */
	public static DYStatus gatherAndCacheServerInfoAndClientSettingsFromServerResponse(JSONObject jsonRes)
	{
		try
		{
			JSONObject values = jsonRes.getJSONObject("values");
			
			String serverInfoStr = values.getString("info");
			JSONObject serverInfo = new JSONObject(serverInfoStr);
			
			JSONObject keys = DYTokenFactory.collectKeysFromServerInfo(serverInfo);
			DYMobile.serverInfos.put(DYMobile.SERVER_INFO_KEYS, keys);
			
			if (values.has("clientsettings") && serverInfo.has("clientSettingsKey"))
			{
				JSONObject clientSettings = new JSONObject(values.getString("clientsettings"));
				// The cached value is the inner settings string of the clientsettings object,
				// parsed into its own JSONObject.
				DYMobile.serverInfos.put(DYMobile.SERVER_INFO_CLIENT_SETTINGS, new JSONObject(clientSettings.getString("settings")));
			}
			
			return DYCoreStatus.constructSucceed();
		}
		catch (JSONException ex)
		{
			return DYCoreStatus.constructFailed();
		}
	}
	
	public static void loadAndVerifyServerInfoByDomain(
			DYComm comm,
			X509Certificate certificate,
			String domain,
			DYLoadInfoListener listener)
	{
		// Once keys are cached no request is made and the listener is called synchronously on the
		// caller's thread.
		if (DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_KEYS))
		{
			listener.completed(
					DYCoreStatus.constructSucceed(),
					DYMobile.serverInfos.get(DYMobile.SERVER_INFO_KEYS),
					DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_CLIENT_SETTINGS) ? DYMobile.serverInfos.get(DYMobile.SERVER_INFO_CLIENT_SETTINGS) : null);
		}
		else
		{
			comm.loadServerInfo(
					domain, 
					new DYComm.DYResponseListener()
					{
						@Override
						public void completed(
								DYStatus status,
								JSONObject jsonRes)
						{
							// Transport or server failures go straight to the listener with null
							// payloads.
							if (status.getCode() != DYCoreStatus.DY_SUCCEED)
							{
								listener.completed(status, null, null);
								return;
							}
							
							try
							{
								// Without a certificate the server info is cached unverified; otherwise it is signature-checked.
								if ((certificate != null) ||
									(DYTokenFactory.gatherAndCacheServerInfoAndClientSettingsFromServerResponse(jsonRes).getCode() != DYCoreStatus.DY_SUCCEED))
								{
									DYStatus verifyServerInfoStatus = DYTokenFactory.verifyServerInfoAndClientSettings(
											jsonRes,
											certificate);
									if (verifyServerInfoStatus.getCode() != DYCoreStatus.DY_SUCCEED)
									{
										listener.completed(verifyServerInfoStatus, null, null);
										return;
									}
									else
									{
										listener.completed(
												DYCoreStatus.constructSucceed(),
												DYMobile.serverInfos.get(DYMobile.SERVER_INFO_KEYS),
												DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_CLIENT_SETTINGS) ? DYMobile.serverInfos.get(DYMobile.SERVER_INFO_CLIENT_SETTINGS) : null);
									}
								}
								else
								{
									listener.completed(
											DYCoreStatus.constructSucceed(),
											DYMobile.serverInfos.get(DYMobile.SERVER_INFO_KEYS),
											DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_CLIENT_SETTINGS) ? DYMobile.serverInfos.get(DYMobile.SERVER_INFO_CLIENT_SETTINGS) : null);
									
									return;
								}
							}
							catch (Throwable th) {
								listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL, th.getMessage()), null, null);
							}
						}
					});
		}
	}
	
	/**
	 * Signature and expiry are checked only when a certificate is given. Client settings are
	 * checked next unless that server info check failed, and any exception turns into a failed
	 * status.
	 */
	public static DYStatus verifyServerInfoAndClientSettings(JSONObject jsonRes, X509Certificate certificate)
	{
		try {
			if (certificate != null) {
				DYStatus verifyServerInfoStatus = verifyServerInfo(jsonRes, certificate);
				if (verifyServerInfoStatus.getCode() != DYCoreStatus.DY_SUCCEED) {
					return verifyServerInfoStatus;
				}
			}
			
			return verifyClientSettings(jsonRes);
		} catch (Exception ex) {
			return DYCoreStatus.constructFailed(ex);
		}
	}
	
	/**
	 * Validates the clientsettings object against the hex clientSettingsKey from info before
	 * caching its inner settings. When either value is missing nothing is cached and the result is
	 * still success; a bad signature or any exception is a failure.
	 */
	static DYStatus verifyClientSettings(JSONObject jsonRes)
	{
		try 
		{
			JSONObject values = jsonRes.getJSONObject("values");
			String serverInfoStr = values.getString("info");
			JSONObject serverInfo = new JSONObject(serverInfoStr);
			
			if (values.has("clientsettings") && serverInfo.has("clientSettingsKey"))
			{
				JSONObject clientSettings = new JSONObject(values.getString("clientsettings"));
				String clientSettingsKey = serverInfo.getString("clientSettingsKey");
				if (DYSettings.getInstance().validateSettingsSignature(clientSettingsKey, clientSettings))
				{
					DYLog.d(logTag, "successfully verified client settings and added into cache");
					DYMobile.serverInfos.put(DYMobile.SERVER_INFO_CLIENT_SETTINGS, new JSONObject(clientSettings.getString("settings")));
					return DYCoreStatus.constructSucceed();
				}
				else
				{
					return DYCoreStatus.constructFailed("failed to verify client settings signature");
				}
			}
			else
			{
				return DYCoreStatus.constructSucceed();
			}
		} catch (Exception ex) {
			DYLog.e(logTag, "exception in verifying client settings", ex);
			return DYCoreStatus.constructFailed(ex);
		}
	}
	
	/**
	 * Leaves storage, comm and domain null, so callers must supply storage and comm through
	 * setStorage and setComm before storing, loading or deleting tokens, and domain stays null.
	 */
	protected DYTokenFactory(X509Certificate certificate, Context context)
	{
		this.tokens = new HashMap<>();
		this.context = new WeakReference<Context> (context);
		this.certificate = certificate;
		
		if (context != null) {
			this.deviceID = DYMobileUtils.getAndroidID(context);
		} else
			this.deviceID = "";
	}
	
	/**
	 * Subclasses build a concrete token from the decrypted record. loadTokenFromStorage passes an
	 * empty label and user name, credentialsID -1 and null parameters when those fields were
	 * absent.
	 */
	abstract protected DYToken loadToken(
			String type,
			String tokenID,
			String userName,
			String label,
			Map<String, String> parameters,
			int credentialsID,
			String data);
	
	
	/**
	 * Missing JSON fields throw out of this method; both callers here catch the exception and turn
	 * it into a failed status.
	 */
	static DYStatus verifyServerInfo(
			JSONObject jsonRes,
			X509Certificate certificate) throws Exception
	{
		JSONObject statusJson = jsonRes.getJSONObject("status");
		int statusCode = statusJson.getInt("code");
		
		// Besides OK, three other codes are still accepted and the signature check proceeds; any
		// other code fails with the server's message.
		if ((statusCode != DYRestComm.DY_COMM_STATUS_OK) && (statusCode != DYRestComm.DY_COMM_STATUS_SERVER_KEY_MISMATCH) && (statusCode != DYRestComm.DY_COMM_STATUS_POW_DISABLED) && (statusCode != DYRestComm.DY_COMM_STATUS_POW_MISSING))
		{
			DYLog.e(logTag, "unknown server return code: " + statusCode + ". message: " + statusJson.getString("message"));
			return DYCoreStatus.constructFailed(statusJson.getString("message"));
		}
		
		JSONObject values = jsonRes.getJSONObject("values");
		String serverInfoStr = values.getString("info");
		String signature = values.getString("signature");
		
		// The signature covers the UTF-8 bytes of the info string exactly as received, so it is
		// checked before the string is parsed.
		byte[] serverInfoBytes = serverInfoStr.getBytes("UTF-8");
		// The three schemes are tried in turn and the first that validates accepts the info;
		// DY_EINVALIDSIG is returned only when all three reject it.
		if (!RSA.validateSHA256withRSA(certificate, serverInfoBytes, DYMobileUtils.hexToBytes(signature)) &&
			!RSA.validateSHA1withRSA(certificate, serverInfoBytes, DYMobileUtils.hexToBytes(signature)) &&
			!ECDSA.validateSHA256withECDSA(certificate, serverInfoBytes, DYMobileUtils.hexToBytes(signature)))
		{
			String message = "failed to verify the servers signature";
			DYLog.e(logTag, message);
			return new DYStatus(
					DYCoreStatus.DY_EINVALIDSIG,
					message);
		}
		
		JSONObject serverInfo = new JSONObject(serverInfoStr);
		// expiry is compared with System.currentTimeMillis, so it is read as milliseconds since
		// the epoch; for example an expiry of 0 counts as already expired.
		long expiry = serverInfo.getLong("expiry");
		
		if (System.currentTimeMillis() > expiry)
		{
			String message = "the server certificate has expired";
			DYLog.e(logTag, message);
			return new DYStatus(
					DYCoreStatus.DY_EEXPIRED,
					message);
		}
		
		DYLog.d(logTag, "successfully verified server info and added to cache");
		// Keys are cached only after both the signature and the expiry checks have passed.
		JSONObject keys = DYTokenFactory.collectKeysFromServerInfo(serverInfo); 
		DYMobile.serverInfos.put(DYMobile.SERVER_INFO_KEYS, keys);
		
		return DYCoreStatus.constructSucceed();
	}
	
	/**
	 * Deletes tokens one at a time, blocking the calling thread on a latch until each token's
	 * callback fires, so a callback that needs this thread to run would block it forever.
	 */
	public void deleteAllTokens(final DYDeleteTokenListener listener)
	{
		try 
		{
			// listTokens loads with empty entropy, so tokens stored under other entropy fail to
			// decrypt and are neither listed nor deleted here.
			List<DYToken> tokens = listTokens();
			if (tokens == null) return;
			
			DYLog.d(logTag, String.format(Locale.US, "deleting %d tokens", tokens.size()));
			final List<DYStatus> failStatuses = new LinkedList<> ();
			for (final DYToken t: tokens) 
			{
				final CountDownLatch latch = new CountDownLatch(1);
				deleteToken(t.getUID(), "",
						new DYTokenDeleteListener()
						{
							@Override
							public void tokenDeletionCompleted(
									DYStatus st)
							{
								if (st.getCode() != DYCoreStatus.DY_SUCCEED)
								{
									failStatuses.add(st);
									DYLog.e(logTag, "failed to delete token. " + st.getDescription());
								}
								
								latch.countDown();
							}
						});
				latch.await();
			}
			
			// Only the first failure is reported; later ones are just logged.
			if (failStatuses.size() == 0)
				listener.tokenDeleted(new DYStatus(DYCoreStatus.DY_SUCCEED, ""));
			else
				listener.tokenDeleted(failStatuses.get(0));
		} catch (InterruptedException e) {
			DYLog.e(logTag, "interrupted during deletion of tokens", e);
			listener.tokenDeleted(new DYStatus(DYCoreStatus.DY_EFAIL, "interrupted during deletion of tokens"));
		}
	}

	/**
	 * The server delete outcome is only logged, local removal runs either way, and the listener's
	 * status follows the storage removal. A token that cannot be loaded with this entropy yields
	 * DY_ENOENT without touching storage.
	 */
	public void deleteToken(
			final String tokenID,
			String entropy,
			final DYTokenDeleteListener listener)
	{
		DYToken token = loadToken(tokenID, entropy);
		if (token != null) {
			token.delete(new DYTokenDeleteListener()
			{
				@Override
				public void tokenDeletionCompleted(
						DYStatus st)
				{
					if (st.getCode() == DYCoreStatus.DY_SUCCEED) {
						DYLog.d(logTag, "successfully deleted the token " + tokenID + " on the server");
					} else {
						DYLog.e(logTag, "failed to deleted token on server. continuing with local delete");
					}
					
					if (removeToken(tokenID)) {
						listener.tokenDeletionCompleted(DYCoreStatus.constructSucceed());
					} else {
						DYLog.e(logTag, "failed to delete token from storage");
						listener.tokenDeletionCompleted(new DYStatus(DYCoreStatus.DY_EFAIL, "failed to delete token from storage"));
					}
				}
			});
		} else {
			DYLog.e(logTag, "error deleting token. token not found");
			listener.tokenDeletionCompleted(new DYStatus(
					DYCoreStatus.DY_ENOENT,
					"error deleting token. token not found"));
		}
	}
	
	/**
	 * Removes the token locally without contacting the server.
	 */
	public boolean deleteTokenLocal(final String tokenID)
	{
		DYLog.e(logTag, "deleting token " + tokenID + " locally");
		boolean removed = removeToken(tokenID);
		if (removed)
			DYLog.d(logTag, "successfully deleted locally token " + tokenID);
		else
			DYLog.w(logTag, "failed to locally delete token " + tokenID);
		
		return removed;
	}

	public abstract String getFactoryName();
	
	protected String generateTokenID()
	{
		return DYCrypto.generateGUID();
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public DYComm getComm()
	{
		return comm;
	}

	public Context getContext()
	{
		return context.get();
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public String getDomain()
	{
		return domain;
	}

	public DYStorage getStorage()
	{
		return storage;
	}

	/**
	 * Scans storage keys for this factory's prefix and loads the one whose suffix equals tokenID.
	 * The loop stops at the first match, so a wrong entropy returns null without trying further.
	 */
	public DYToken getTokenWithEntropy(
			String tokenID,
			String entropy)
	{
		List<String> keys = storage.getKeys();
		for (String keyName: keys)
		{
			if (keyName.startsWith(getFactoryName()))
			{
				String id = keyName.substring(getFactoryName().length());
				if (!id.equals(tokenID)) continue;
				
				DYToken token = loadToken(id, entropy);
				if (token != null)
				{
					return token;
				}
				
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * Each key starting with the factory name is loaded with empty entropy. Records that fail to
	 * load are skipped with a log entry, so the list may be shorter than the number of stored
	 * keys.
	 */
	public List<DYToken> listTokens() 
	{
		List<DYToken> list = new ArrayList<> ();
		List<String> keys = storage.getKeys();
		for (String keyName: keys)
		{
			if (keyName.startsWith(getFactoryName()))
			{
				String id = keyName.substring(getFactoryName().length());
				DYToken token = loadToken(id, "");
				
				if (token == null) {
					DYLog.e(logTag, "failed to load token");
					continue;
				}
				
				list.add(token);
			}
		}
		
		return list;
	}

	/**
	 * Example: a token cached after loading with entropy "AB" is returned for "AB". A call with
	 * null goes to storage instead, and because the record was encrypted under "AB" it fails to
	 * decrypt and returns null.
	 */
	public DYToken loadToken(String tokenID, String entropy)
	{
		DYToken token = tokens.get(tokenID);
		
		// A cached token is handed out only for the entropy it carries (null and "" derive the same
		// key); any other entropy has to open the stored copy.
		if (token != null && (entropy == null ? "" : entropy).equals(token.getTokenEntropy() == null ? "" : token.getTokenEntropy())) {
			DYLog.d(logTag, "token successfully found in token cache");
		} else {
			DYLog.d(logTag, "token was not found in cache, returning new instance");
			token = loadTokenFromStorage(tokenID, entropy);
		}

		return token;
	}
	
	/**
	 * Uses the same blocking pattern as deleteAllTokens: each refresh must call back before the
	 * next starts, and only the first failure is reported.
	 */
	public void refreshAllTokens(final DYRefreshTokenListener listener)
	{
		try 
		{
			List<DYToken> tokens = listTokens();
			if (tokens == null) return;
			
			DYLog.d(logTag, String.format(Locale.US, "refreshing %d tokens", tokens.size()));
			final List<DYStatus> failStatuses = new LinkedList<> ();
			for (final DYToken t: tokens) 
			{
				final CountDownLatch latch = new CountDownLatch(1);
				t.refresh(
						new DYToken.DYRefreshListener()
						{
							@Override
							public void completed(DYStatus st) {
								if (st.getCode() != DYCoreStatus.DY_SUCCEED) {
									failStatuses.add(st);
									DYLog.e(logTag, "failed to delete token. " + st.getDescription());
								}
								
								latch.countDown();
							}							
						});
				latch.await();
			}
			
			if (failStatuses.size() == 0)
				listener.tokenRefreshed(new DYStatus(DYCoreStatus.DY_SUCCEED, ""));
			else
				listener.tokenRefreshed(failStatuses.get(0));
		} catch (InterruptedException e) {
			DYLog.e(logTag, "interrupted during deletion of tokens", e);
			listener.tokenRefreshed(new DYStatus(DYCoreStatus.DY_EFAIL, "interrupted during deletion of tokens"));
		}
	}
	
	public void setComm(DYComm comm)
	{
		this.comm = comm;
	}

	public void setDeviceID(String deviceID)
	{
		this.deviceID = deviceID;
	}

	public void setStorage(DYStorage storage)
	{
		this.storage = storage;
	}

	/**
	 * Serializes the token's fields to JSON and encrypts them with AES-GCM under a key from
	 * deviceID and the token's own entropy. It stores the base64 ciphertext, IV and tag under the
	 * factory name plus UID, and any exception yields false.
	 */
	public boolean storeToken(DYToken token)
	{
		if (token == null) return false;
		boolean succeeded = false;
		JSONObject encTokenJson = null;
		
		try
		{
			JSONObject json = new JSONObject();
			json.put("LABEL", token.getLabel());
			json.put("TYPE", token.getTokenType());
			json.put("USER_NAME", token.getUserName());
			json.put("CRED_ID", token.getCredentialsID());
			// PARAMETERS is stored as a JSON string, which loadTokenFromStorage parses back into a
			// string map.
			if (token.getParameters() != null)
				json.put("PARAMETERS",  new JSONObject(token.getParameters()).toString());
			
			String data = token.getData();
			if (data != null)
				json.put("DATA", data);
			
			json.put("TEMPLATE", token.getTemplate());
			byte[] dataBytes = json.toString().getBytes();
			
			// A fresh random 12-byte IV is drawn on every store, so each rewrite of a token gets
			// its own IV.
			byte[] iv = DYCrypto.generateRandomBytes(12);
			// The GCM ciphertext is as long as the input; the tag is returned separately and
			// stored beside it.
			byte[] encData = new byte[dataBytes.length];
			byte[] tag = AESGCM.encryptAesGcm(
					deriveEntropyKey(token.getTokenEntropy()),
					dataBytes,
					iv,
					encData);
			
			encTokenJson = new JSONObject();
			encTokenJson.put("ENC_DATA", DYMobileUtils.BytesToBase64(encData));
			encTokenJson.put("IV", DYMobileUtils.BytesToBase64(iv));
			encTokenJson.put("TAG", DYMobileUtils.BytesToBase64(tag));
			
			succeeded = storage.store(
					getFactoryName() + token.getUID(),
					encTokenJson.toString());
		}
		catch (Throwable th)
		{
			DYLog.e(logTag, "Fail to store token", th);
			succeeded = false;
		}
		
		return succeeded;
	}

	/**
	 * This is a non-static inner class, so an instance can only be created through an enclosing
	 * factory instance.
	 */
	public class DYCreateTokenResult <T extends DYToken>
	{
		private final T token;
		private final DYStatus status;
		
		public DYCreateTokenResult(T token, DYStatus status)
		{
			this.token = token;
			this.status = status;
		}

		public DYStatus getStatus()
		{
			return status;
		}

		public T getToken()
		{
			return token;
		}
	}
	
	/**
	 * Decrypts the stored record with a key derived from the given entropy; a missing record,
	 * wrong entropy or altered data returns null. On success the token is cached and tagged with
	 * that entropy, which loadToken compares on later lookups.
	 */
	private DYToken loadTokenFromStorage(
			String tokenID,
			String entropy)
	{
		String encData = storage.load(getFactoryName() + tokenID);
		
		if (encData != null)
		{
			try
			{
				JSONObject encTokenJson = new JSONObject(encData);
				byte[] encDataWithUID = DYMobileUtils.Base64ToBytes(encTokenJson.getString("ENC_DATA"));
				byte[] iv = DYMobileUtils.Base64ToBytes(encTokenJson.getString("IV"));
				byte[] tag = DYMobileUtils.Base64ToBytes(encTokenJson.getString("TAG"));
				// In GCM the plaintext is as long as the ciphertext, so the output buffer matches
				// the stored data length.
				byte[] decryptedBytes = new byte[encDataWithUID.length];
				
				boolean aesGcmSucceeded = false;
				try {
					aesGcmSucceeded = AESGCM.decryptAesGcm(
							deriveEntropyKey(entropy),
							encDataWithUID,
							iv,
							tag,
							decryptedBytes);
				}
				catch (Exception ex) {
					DYLog.e(logTag, "exception in aes gcm encrypt", ex);
					return null;
				}
				if (!aesGcmSucceeded)
				{
					DYLog.e(logTag, "AESGCM Failed");
					return null;
				}

				// Absent optional fields fall back to defaults, while TYPE and DATA are read
				// unconditionally, so a record lacking either raises JSONException and yields
				// null.
				JSONObject tokenInfo = new JSONObject(new String(decryptedBytes));
				String label = "";
				if (tokenInfo.has("LABEL"))
					label = tokenInfo.getString("LABEL");
				
				String userName = "";
				if (tokenInfo.has("USER_NAME"))
					userName = tokenInfo.getString("USER_NAME");
				
				int credentialsID = -1;
				if (tokenInfo.has("CRED_ID"))
					credentialsID = tokenInfo.getInt("CRED_ID");
				
				Map<String, String> parameters = null;
				if (tokenInfo.has("PARAMETERS"))
					parameters = DYMobileUtils.toStringMap(
							new JSONObject(tokenInfo.getString("PARAMETERS")));
				
				DYToken token = loadToken(
						tokenInfo.getString("TYPE"),
						tokenID,
						userName,
						label,
						parameters,
						credentialsID,
						tokenInfo.getString("DATA"));

				if (tokenInfo.has("TEMPLATE"))
					token.setTemplate(tokenInfo.getString("TEMPLATE"));
				
				// Records the entropy used so loadToken can tell whether a later request may be
				// served from the cache.
				token.setTokenEntropy(entropy);
				tokens.put(tokenID, token);
				return token;
			}
			catch (JSONException ex)
			{
				DYLog.e(logTag, "Load token failed", ex);
			}
		}
		
		return null;
	}
			
	// The storage key is SHA-256 over a fixed prefix, the device ID and the optional token entropy.
	private byte[] deriveEntropyKey(String entropy)
	{
		// deviceID is appended to the hex prefix before decoding, so it is taken as hex digits.
		String prefix = "4884CD83D164436F9FB453F901A4EF9AD623700B12B64B60B93FA0A273DD9831";
		byte[] baseKey = DYMobileUtils.hexToBytes(prefix + deviceID);

		if (entropy == null)
		{
			return HashUtils.calcSHA256(baseKey);
		}

		// Otherwise the entropy is also decoded from hex and appended to the base key before
		// hashing; for example, entropy "AB" hashes the base key followed by the single byte 0xAB.
		byte[] userEntropy = DYMobileUtils.hexToBytes(entropy);
		byte[] ent = new byte[baseKey.length + userEntropy.length];
		System.arraycopy(baseKey, 0, ent, 0, baseKey.length);
		System.arraycopy(userEntropy, 0, ent, baseKey.length, userEntropy.length);

		return HashUtils.calcSHA256(ent);
	}
}
