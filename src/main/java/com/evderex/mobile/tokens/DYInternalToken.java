/*
 * Keeps a token's secure-messaging state (a key, a random value r, a key version and a counter)
 * and uses it to build, encrypt, send and decrypt enrollment and regular requests for a server.
 * getData saves this state and initWithData restores it, both using one flat JSON string that also
 * holds the token-specific fields. Enrollment runs buildEnrollmentData, which draws fresh key
 * material, optionally encrypts a payload under it, adds a proof-of-work solution when the cached
 * settings ask for one, and wraps the request in encryptRequest before sending. Regular requests
 * skip proof of work and the outer wrapping: they encrypt the payload with the session state and
 * let the credentials object add its fields. Every server reply goes through handleServerResponse,
 * which maps error codes to statuses, or decrypts the payload with the refresh data from the
 * request and rolls the key forward.
 */
package com.evderex.mobile.tokens;

import android.util.Pair;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobile;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYSettings;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.communication.DYRestComm;
import com.evderex.mobile.credentials.DYCredentials;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.aesgcm.AESGCM;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.crypto.misc.RingLWEKey;
import com.evderex.mobile.utils.DYLog;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DYInternalToken extends DYBaseToken {
    private static final String TAG = DYInternalToken.class.getSimpleName();
    /**
     * Public and mutable, and changed by most request paths. buildEnrollmentData replaces km and
     * r, buildSecuredRequestData advances the counter, and handleServerResponse bumps the key
     * version and replaces km. SecureMessagingDataToJson serializes all four fields.
     */
    public DYSecureMessagingData secureMessagingData = new DYSecureMessagingData();


    /*******************************************************/
    public DYInternalToken(String uid, String userName, String label, String tokenType, Map<String, String> parameters, int credentialsID, DYTokenFactory tokenFactory) {
        super(uid, userName, label, tokenType, parameters, credentialsID, tokenFactory);
    }

    /**
     * Binary fields are written as Base64 strings under km and r, and the numbers are written as
     * they are. loadSecureMessagingData reads the same four keys back from the string getData
     * produces.
     */
    protected JSONObject SecureMessagingDataToJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("km", DYMobileUtils.BytesToBase64(secureMessagingData.getKm()));
            jsonObject.put("r", DYMobileUtils.BytesToBase64(secureMessagingData.getR()));
            jsonObject.put("keyVersion", secureMessagingData.getKeyVersion());
            jsonObject.put("counter", secureMessagingData.getCounter());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }

    /**
     * Parses the same string initWithData receives. Each setter runs as soon as its key is read,
     * so a missing or malformed key after km leaves the earlier fields already changed when this
     * returns false.
     */
    private boolean loadSecureMessagingData(String tokenData) {
        try {
            JSONObject jsonObject = new JSONObject(tokenData);
            byte[] km = DYMobileUtils.Base64ToBytes(jsonObject.getString("km"));
            secureMessagingData.setKm(km);
            secureMessagingData.setR(DYMobileUtils.Base64ToBytes(jsonObject.getString("r")));
            secureMessagingData.setKeyVersion(jsonObject.getInt("keyVersion"));
            secureMessagingData.setCounter(jsonObject.getInt("counter"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /*******************************************************/
    @Override
    public String getData() throws JSONException {
        // The token-specific fields from getSpecificData are copied into the session object, so
        // the result is one flat JSON object. initWithData expects this same shape.
        JSONObject secureMessagingJson = SecureMessagingDataToJson();
        JSONObject specificJson = getSpecificData();
        DYMobileUtils.copyJson(specificJson, secureMessagingJson);
        return secureMessagingJson.toString();
    }

    @Override
    public boolean initWithData(String tokenData) {
        // A null string fails at once. Otherwise the specific fields load first, and because of &&
        // the session fields are read only when that succeeds.
        if (tokenData != null) {
            return initWithSpecificData(tokenData) && loadSecureMessagingData(tokenData);
        } else {
            return false;
        }
    }

    protected boolean isBaseTokenValid() {
        // All three conditions must hold: a key is present, and neither the counter nor the key
        // version is zero.
        return secureMessagingData.getKm() != null && secureMessagingData.getCounter() != 0 && secureMessagingData.getKeyVersion() != 0;
    }


    /*******************************************************/
    class EnrollmentRequestCreationResult {
        public JSONObject enrollmentRequest;
        public byte[] refreshData;
        public DYStatus status;

        public EnrollmentRequestCreationResult(JSONObject eReq, byte[] refreshData, DYStatus status) {
            this.enrollmentRequest = eReq;
            this.refreshData = refreshData;
            this.status = status;
        }
    }

    /*******************************************************/
    protected Pair<JSONObject, byte[]> makeEnrollmentRequest(DYCredentials credentials, String deviceId, JSONObject payload, Map<String, String> headers) throws Throwable {

        // Builds the enrollment request without sending it. It needs cached server keys up front,
        // and it returns null, with no status, when they are missing, when building fails or when
        // the challenge cannot be solved.
        if (!DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_KEYS)) {
            return null;
        }

        EnrollmentRequestCreationResult enrollmentRequestCreationResult = prepareAndEncryptEnrollmentRequest(credentials, deviceId, payload);
        if (enrollmentRequestCreationResult.enrollmentRequest == null) {
            return null;
        }
        if (enrollmentRequestCreationResult.status.getCode() != DYCoreStatus.DY_SUCCEED) {
            return null;
        }
        JSONObject enrollmentRequest = enrollmentRequestCreationResult.enrollmentRequest;
        byte[] refreshData = enrollmentRequestCreationResult.refreshData;

        // challenge solving
        if (headers.containsKey("challenge") && headers.containsKey("complexity")) {
            // Here the challenge comes from the caller's headers, not from a separate server call
            // as in attachProofOfWork. Complexity must be a decimal integer; otherwise
            // Integer.parseInt throws NumberFormatException, which this method lets propagate.
            byte[] challenge = DYMobileUtils.Base64ToBytes(headers.get("challenge"));
            int complexity = Integer.parseInt(headers.get("complexity"));

            // solveChallenge fills this 16-byte buffer. The request then carries the caller's
            // Base64 challenge string unchanged, next to the Base64-encoded solution.
            byte[] solution = new byte[16];
            if (DYMobileUtils.solveChallenge(challenge, solution, complexity)) {
                enrollmentRequest.put("challenge", headers.get("challenge"));
                enrollmentRequest.put("solution", DYMobileUtils.BytesToBase64(solution));
            } else {
                DYLog.e(TAG, "failed to solve PoW");
                return null;
            }
        }


        // The refresh data is returned with the request because handleServerResponse needs it
        // later to decrypt the reply.
        JSONObject encryptedRequest = encryptRequest(enrollmentRequest);
        return new Pair<JSONObject, byte[]>(encryptedRequest, refreshData);
    }

    public EnrollmentRequestCreationResult prepareAndEncryptEnrollmentRequest(DYCredentials credentials, String deviceId, JSONObject payload) throws Throwable {

        // This must run first. buildEnrollmentData replaces km and r with fresh random values and
        // initializes secureMessagingData, so the payload below is encrypted under the new
        // session, not under any earlier one.
        Pair<JSONObject, DYStatus> enrollmentPair = buildEnrollmentData(deviceId,  credentials);
        JSONObject enrollmentData = enrollmentPair.first;
        DYStatus status = enrollmentPair.second;
        if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
            return new EnrollmentRequestCreationResult(null, null, status);
        }

        JSONObject encryptedEnrollmentRequest = null;
        byte[] refreshData;

        if (payload != null) { // special payload for create token request
            encryptedEnrollmentRequest = new JSONObject();
            // This call increments and saves the counter before anything is encrypted. A null
            // result means store() failed, hence the disk message.
            byte[] data = buildSecuredRequestData(payload, deviceId,credentials, false);
            if (data == null) {
                return new EnrollmentRequestCreationResult(null, null, new DYStatus(DYCoreStatus.DY_EFAIL, "failed to store token to disk"));
            }

            // The token UID bytes go in as the second argument, the same value
            // handleServerResponse passes when decrypting. Slot 0 is the ciphertext, and slot 1 is
            // the refresh data to keep for the reply.
            byte[][] encryptRes = secureMessagingData.encryptWithAutoRefresh(data, getUID().getBytes());
            byte[] encrypted = encryptRes[0];
            refreshData = encryptRes[1];
            encryptedEnrollmentRequest.put("encryptedData", DYMobileUtils.BytesToBase64(encrypted));
            encryptedEnrollmentRequest.put("uid", getUID());
            encryptedEnrollmentRequest.put("keyVersion", secureMessagingData.getKeyVersion());
        } else {
            // With no payload nothing is encrypted, so the refresh data is an empty array rather
            // than null. A reply that carries a payload is then decrypted with this empty value.
            refreshData = new byte[0];
        }

        // Final shape: encryptedData, uid and keyVersion at the top level when a payload was
        // given, plus enrollmentSecurityData holding username, h, km and the credential fields.
        JSONObject enrollmentRequest = new JSONObject();
        if (encryptedEnrollmentRequest != null) {
            DYMobileUtils.copyJson(encryptedEnrollmentRequest, enrollmentRequest);
        }
        enrollmentRequest.put("enrollmentSecurityData", enrollmentData);
        return new EnrollmentRequestCreationResult(enrollmentRequest, refreshData, DYCoreStatus.constructSucceed());
    }

    /*******************************************************/
    protected void sendEnrollmentRequest(String action, DYCredentials credentials, String deviceId, JSONObject payload, Map<String, String> headers, DYComm.DYResponseListener listener) throws Throwable {

        // A missing DYComm is reported through the listener rather than thrown, so the caller
        // learns of it through the callback.
        if (getTokenFactory().getComm() == null) {
            listener.completed(new DYStatus(DYCoreStatus.DY_ECOMM, "DYComm not initialized", "make sure DYMobile.getInstance().init() is called properly"), null);
            return;
        }

        // Unlike makeEnrollmentRequest, a build failure is passed to the listener with its own
        // status.
        EnrollmentRequestCreationResult enrollmentRequestCreationResult = prepareAndEncryptEnrollmentRequest(credentials, deviceId, payload);
        if (enrollmentRequestCreationResult.status.getCode() != DYCoreStatus.DY_SUCCEED) {
            listener.completed(enrollmentRequestCreationResult.status, null);
            return;
        }
        JSONObject enrollmentRequest = enrollmentRequestCreationResult.enrollmentRequest;
        byte[] refreshData = enrollmentRequestCreationResult.refreshData;

        // With cached server keys, the request goes straight to proof of work and sending, and one
        // resend is allowed. Without them, the server info is fetched first and only one attempt
        // is made.
        if (DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_KEYS)) { // we have keys
            // proceed, proof of work when needed
            attachProofOfWork(enrollmentRequest, new DYComm.DYResponseListener() {
                @Override
                public void completed(DYStatus status, JSONObject response) {
                    // A failed or unsolvable challenge ends the flow here. On success, response is
                    // the same enrollmentRequest object, with challenge and solution added when
                    // they were required.
                    if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                        listener.completed(status, null);
                        return;
                    }
                    // EncRequest: Encryption
                    JSONObject encryptedRequest = encryptRequest(response);

                    // Premitive request
                    DYComm dyComm = getTokenFactory().getComm();
                    // The caller's headers go with the request. The reply, together with this
                    // enrollment's refresh data, goes to handleServerResponse.
                    dyComm.sendRequest(action, getTokenFactory().getDomain(), encryptedRequest, headers, new DYComm.DYResponseListener() {
                        @Override
                        public void completed(DYStatus status, JSONObject response) {
                            handleServerResponse(status, response, refreshData, credentials, new DYComm.DYResponseListener() {
                                @Override
                                public void completed(DYStatus status, JSONObject response) {
                                    // handleServerResponse returns these two codes only after the
                                    // server info in the reply has passed verification. That makes
                                    // one retry worthwhile, with proof of work redone against the
                                    // new settings.
                                    if (status.getCode() != DYCoreStatus.DY_ESERVER_KEY_MISMATCH && status.getCode() != DYCoreStatus.DY_ESETTING_MISMATCH) {
                                        listener.completed(status, response);
                                    } else {
                                        // cached server info was outdated and has been refreshed: send the request once more
                                        attachProofOfWork(enrollmentRequest, new DYComm.DYResponseListener() {
                                            @Override
                                            public void completed(DYStatus status, JSONObject response) {
                                                if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                                                    listener.completed(status, null);
                                                    return;
                                                }
                                                // The same enrollmentRequest object is reused, so a
                                                // new solution, when one is needed, replaces the
                                                // earlier one through put. The inner encrypted
                                                // payload is unchanged, so the first refreshData
                                                // still matches it, while the outer wrapping is
                                                // redone with the current server key.
                                                JSONObject encryptedRequest = encryptRequest(response);

                                                DYComm dyComm = getTokenFactory().getComm();
                                                dyComm.sendRequest(action, getTokenFactory().getDomain(), encryptedRequest, headers, new DYComm.DYResponseListener() {
                                                    @Override
                                                    public void completed(DYStatus status, JSONObject response) {
                                                        // The final listener is passed straight through, so
                                                        // a second mismatch reaches the caller instead of
                                                        // causing another resend.
                                                        handleServerResponse(status, response, refreshData, credentials, listener);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // fetch and verify the server info, then continue
            DYTokenFactory.loadAndVerifyServerInfoByDomain(getTokenFactory().getComm(), getTokenFactory().getCertificate(), getTokenFactory().getDomain(), new DYTokenFactory.DYLoadInfoListener() {
                        @Override
                        public void completed(DYStatus status, JSONObject sInfo,JSONObject sSettings) {
                            // A failed load or verification of server info ends the enrollment
                            // with that status. On success the flow matches the cached-keys
                            // branch, but the listener goes directly into handleServerResponse, so
                            // a mismatch is not retried.
                            if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                                listener.completed(status, null);
                            } else {
                                // proceed, proof of work when needed
                                attachProofOfWork(enrollmentRequest, new DYComm.DYResponseListener() {
                                    @Override
                                    public void completed(DYStatus status, JSONObject response) {
                                        if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                                            listener.completed(status, null);
                                            return;
                                        }
                                        // EncRequest: Encryption
                                        JSONObject encryptedRequest = encryptRequest(response);

                                        // Premitive request
                                        DYComm dyComm = getTokenFactory().getComm();
                                        dyComm.sendRequest(action, getTokenFactory().getDomain(), encryptedRequest, headers, new DYComm.DYResponseListener() {

                                            @Override
                                            public void completed(DYStatus status, JSONObject response) {
                                                handleServerResponse(status, response, refreshData, credentials, listener);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }

    /**
     * Turns a reply into one listener call. A transport failure passes through unchanged, a server
     * error code becomes a client status, and a success either carries no payload or has its
     * payload decrypted with the refresh data produced when the request was encrypted.
     */
    protected void handleServerResponse(DYStatus status, JSONObject response, byte[] refreshData, DYCredentials credentials, DYComm.DYResponseListener listener) {
        try {
            if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                DYLog.e(TAG, "general server error: " + status.getCode() + " description : " + status.getDescription());
                listener.completed(status, response);
                return;
            }

            // first check status code and message
            JSONObject generalStatus = response.getJSONObject("status");
            int code = generalStatus.getInt("code");
            String message = generalStatus.getString("message");

            // A reply counts as a failure when the code is not OK or the message is exactly
            // "error". Example: code OK with message "error" matches no case below and falls to
            // default, which gives DY_EFAIL with the reply text.
            if (code != DYRestComm.DY_COMM_STATUS_OK || message.equals("error")) { // General Failure/Warning
                switch (code) {
                    case DYRestComm.DY_COMM_STATUS_MISSING_DATA_ERROR:
                        listener.completed(new DYStatus(DYCoreStatus.DY_ESERVER_MISSING_DATA, "Enroll a new token"), response);
                        break;
                    case DYRestComm.DY_COMM_STATUS_TOKEN_LOCKED_ERROR:
                        listener.completed(new DYStatus(DYCoreStatus.DY_ELOCKED, "the token is locked"), response);
                        break;
                    case DYRestComm.DY_COMM_STATUS_INVALID_CREDENTIALS_ERROR:
                        listener.completed(new DYStatus(DYCoreStatus.DY_EINCORRECT_PIN, "invalid credentials"), response);
                        break;
                    case DYRestComm.DY_COMM_STATUS_SECURITY_ERROR:
                        listener.completed(new DYStatus(DYCoreStatus.DY_EPROTOCOL, "security error"), response);
                        break;
                    case DYRestComm.DY_COMM_STATUS_TOKEN_DISABLED_ERROR:
                        listener.completed(new DYStatus(DYCoreStatus.DY_EDISABLED, "The token is disabled"), response);
                        break;
                    case DYRestComm.DY_COMM_STATUS_SERVER_KEY_MISMATCH: {
                        // try to verify the server info before using it
                        try {
                            // The server reports that its keys changed. The server info in the
                            // reply is first checked against the factory certificate, and only a
                            // verified reply yields DY_ESERVER_KEY_MISMATCH, which
                            // sendEnrollmentRequest answers with one resend.
                            DYStatus verifyStatus = DYTokenFactory.verifyServerInfoAndClientSettings(response, getTokenFactory().getCertificate());
                            if (verifyStatus.getCode() != DYCoreStatus.DY_SUCCEED) {
                                listener.completed(verifyStatus, null);
                                return;
                            }
                        } catch (Exception e) {
                            DYLog.e(TAG, "error in server info verify", e);
                            listener.completed(DYCoreStatus.constructFailed(e), null);
                            return;
                        }
                        listener.completed(new DYStatus(DYCoreStatus.DY_ESERVER_KEY_MISMATCH, "server info cache is outdated, re enroll token"), response);
                    }
                    break;
                    case DYRestComm.DY_COMM_STATUS_POW_MISSING: {
                        // try to verify the server info before using it
                        try {
                            // The server wants a proof of work that the cached settings did not
                            // ask for. After the same verification this yields
                            // DY_ESETTING_MISMATCH, the second code that triggers the enrollment
                            // resend.
                            DYStatus verifyStatus = DYTokenFactory.verifyServerInfoAndClientSettings(response, getTokenFactory().getCertificate());
                            if (verifyStatus.getCode() != DYCoreStatus.DY_SUCCEED) {
                                listener.completed(verifyStatus, null);
                                return;
                            }

                            listener.completed(new DYStatus(DYCoreStatus.DY_ESETTING_MISMATCH, "client settings cache is outdated, re enroll token"), response);
                        } catch (Exception e) {
                            DYLog.e(TAG, "error in server info verify", e);
                            listener.completed(DYCoreStatus.constructFailed(e), null);
                        }
                    }
                    break;
                    default:
                        // Any other code, including OK with an "error" message, is reported as
                        // DY_EFAIL with the whole reply as the description.
                        DYLog.e(TAG, "error in response message: " + response.toString());
                        listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL, response.toString()), response);
                        break;
                }
            } else { // Status Success
                // handle payload
                JSONObject value = response.getJSONObject("values");
                // A reply without a payload ends here with the transport status and a null result.
                // Nothing is decrypted, and the session key stays as it was.
                if (!value.has("payload")) { // no payload - meaning there is nothing for the client
                    DYLog.d(TAG, "arrived response with nothing in no payload, this is ok for delete");
                    listener.completed(status, null);
                } else { // decrypt response
                    // decrypt the data
                    byte[] encPayload = DYMobileUtils.Base64ToBytes(value.getString("payload"));

                    // decrypt the payload
                    byte[][] decryptRes = secureMessagingData.decryptWithAutoRefresh(refreshData, encPayload, getUID().getBytes());
                    // Runs only after decryption succeeded, because a decryption failure throws
                    // ErrorException before this line. On success the key version is incremented
                    // and slot 1 of the result becomes the new km, so the next request is
                    // encrypted under the rolled key.
                    secureMessagingData.incrementKeyVersion();
                    secureMessagingData.setKm(decryptRes[1]);

                    // Slot 0 holds the decrypted JSON text. A result that is not valid JSON throws
                    // JSONException, which is reported below as DY_EPROTOCOL.
                    JSONObject res = new JSONObject(new String(decryptRes[0]));

                    // With null credentials the decrypted result is passed on without a credential
                    // update.
                    if (credentials != null) {
                        // Credentials Operation on received data
                        credentials.updateCredentialsDataFromServerResponse(res, this);
                    }
                    listener.completed(status, res);
                }
            }
        } catch (JSONException e) {
            // Missing status, code, message, values or payload fields, or malformed JSON, end up
            // here as DY_EPROTOCOL along with the original reply.
            DYLog.e(TAG, "JSONException in handleServerResponse " + response, e);
            listener.completed(new DYStatus(DYCoreStatus.DY_EPROTOCOL, e.getMessage()), response);
        } catch (ErrorException e) {
            DYLog.e(TAG, "ErrorException in handleServerResponse " + e.getMessage(), e);
            // Cryptographic failures raised while decrypting the payload are reported as
            // DY_ECRYPT.
            listener.completed(new DYStatus(DYCoreStatus.DY_ECRYPT, e.getMessage()), response);
        }
    }

    /*******************************************************/
    public interface DYMessagePreparedListener {
        /**
         * Indicates the message was prepared or failed
         */
        void messageReady(DYStatus status, JSONObject payload, byte[] refresh);
    }

    public interface ProxyDataReady {
        void dataReady(DYStatus status, JSONObject payload, DYContext context_origin, JSONObject request);
    }

    /**
     * Builds a regular request without sending it. The payload is encrypted under the current
     * session and wrapped with uid and keyVersion, then the credentials object adds its fields
     * asynchronously. The result arrives through messageReady together with the refresh data
     * needed to decrypt the reply. credentials must not be null, since it is dereferenced here and
     * in buildSecuredRequestData.
     */
    public void prepareRequest(String action, JSONObject request, DYCredentials credentials, final DYMessagePreparedListener listener) throws Throwable {
        // Uses the device ID from the token factory, not a value from the caller. The counter is
        // incremented and saved inside this call before anything is sent.
        final byte[] data = buildSecuredRequestData(request, getTokenFactory().getDeviceID(),credentials, true);

        if (data == null) {
            listener.messageReady(new DYStatus(DYCoreStatus.DY_EFAIL, "prepareSecuredMessageDataWithPayload failed"), null, null);
            return;
        }

        // Same encryption call as for enrollment payloads, with the UID bytes as the second
        // argument. refreshData is kept final so the callback can use it.
        byte[][] encryptRes = secureMessagingData.encryptWithAutoRefresh(data, getUID().getBytes());
        byte[] encrypted = encryptRes[0];
        final byte[] refreshData = encryptRes[1];

        JSONObject encRequest = new JSONObject();
        encRequest.put("encryptedData", DYMobileUtils.BytesToBase64(encrypted));
        encRequest.put("uid", getUID());
        encRequest.put("keyVersion", secureMessagingData.getKeyVersion());

        // On success the listener gets addedCredentials as the request body. On failure both the
        // body and the refresh data are null, so callers must check the status first.
        credentials.applyCredentialsOnRequest(encRequest, this, action, new DYCredentials.CredentialsAppliedListener() {
            @Override
            public void complete(DYStatus status, JSONObject addedCredentials) {
                if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
                    listener.messageReady(status, addedCredentials, refreshData);
                } else {
                    listener.messageReady(status, null, null);
                }
            }
        });
    }

    /**
     * Sends a regular request. Unlike enrollment there is no proof of work, no encryptRequest
     * wrapping with the server key and no headers. The body is what the credentials produced.
     */
    public void sendRequest(String action, JSONObject request, DYCredentials credentials, final DYComm.DYResponseListener listener) throws Throwable {

        if (getTokenFactory().getComm() == null) {
            listener.completed(new DYStatus(DYCoreStatus.DY_ECOMM, "DYComm not initialized", "make sure DYMobile.getInstance().init() is called properly"), null);
            return;
        }


        // all credentials preparations are in this method
        prepareRequest(action, request, credentials, new DYMessagePreparedListener() {
            @Override
            public void messageReady(final DYStatus status, JSONObject addedCredentials, final byte[] refreshData) {
                if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                    listener.completed(status, null);
                } else {

                    // Primitive request
                    DYComm dyComm = getTokenFactory().getComm();
                    dyComm.sendRequest(action, getTokenFactory().getDomain(), addedCredentials, null, new DYComm.DYResponseListener() {
                        @Override
                        public void completed(DYStatus status, JSONObject response) {
                            // Every reply, including a transport failure, goes through
                            // handleServerResponse with this request's refresh data, which also
                            // rolls the session key when a payload is decrypted.
                            handleServerResponse(status, response, refreshData, credentials, listener);
                        }
                    });
                }
            }
        });
    }

    /*******************************************************/
    private void attachProofOfWork(final JSONObject enrollmentRequest, final DYComm.DYResponseListener listener) {
        // Adds a proof-of-work solution to enrollmentRequest in place when the cached client
        // settings require one, and hands the same object to the listener on success.
        if (getTokenFactory().getComm() == null) {
            listener.completed(new DYStatus(DYCoreStatus.DY_ECOMM, "DYComm not initialized", "make sure DYMobile.getInstance().init() is called properly"), null);
            return;
        }

        JSONObject serverSettings = DYMobile.serverInfos.get(DYMobile.SERVER_INFO_CLIENT_SETTINGS);
        // Only the presence of the POW_REQUIRED key is checked, not its value. With no settings
        // cached or no such key, the request passes through unchanged and no server call is made.
        if (serverSettings == null || !serverSettings.has(DYSettings.POW_REQUIRED)) {
            // proof of work is not required
            listener.completed(DYCoreStatus.constructSucceed(), enrollmentRequest);
            return;
        }

        DYLog.d(TAG, "proof of work is required. fetching PoW details from server");
        final JSONObject emptyJson = new JSONObject();

        // Fetches a fresh challenge using the "challenge" action and an empty body.
        // values.challenge is Base64 and values.complexity is an integer; both go to
        // solveChallenge along with a 16-byte solution buffer.
        getTokenFactory().getComm().sendRequest("challenge", getTokenFactory().getDomain(), emptyJson, null, new DYComm.DYResponseListener() {
            @Override
            public void completed(DYStatus status, JSONObject response) {
                if (status.getCode() == DYCoreStatus.DY_SUCCEED) {
                    try {
                        JSONObject generalStatus = response.getJSONObject("status");
                        int code = generalStatus.getInt("code");

                        if (code == DYRestComm.DY_COMM_STATUS_OK) {
                            DYLog.d(TAG, "challenge details:" + response.getJSONObject("values").toString());
                            // solve the challenge
                            byte[] solution = new byte[16];
                            byte[] challenge = DYMobileUtils.Base64ToBytes(response.getJSONObject("values").getString("challenge"));
                            int complexity = response.getJSONObject("values").getInt("complexity");

                            if (DYMobileUtils.solveChallenge(challenge, solution, complexity)) {
                                // success
                                DYLog.d(TAG, "successfully solved the challenge");
                                enrollmentRequest.put("challenge", response.getJSONObject("values").getString("challenge"));
                                enrollmentRequest.put("solution", DYMobileUtils.BytesToBase64(solution));
                                listener.completed(DYCoreStatus.constructSucceed(), enrollmentRequest);
                            } else {
                                listener.completed(DYCoreStatus.constructFailed("failed to solve server challenge"), null);
                            }
                        } else if (code == DYRestComm.DY_COMM_STATUS_POW_DISABLED) {
                            // proof of work is not required
                            DYLog.w(TAG, "PoW was disabled, updating info and settings cache");
                            // The server has turned proof of work off. The reply is passed to
                            // verifyServerInfoAndClientSettings, and the request continues without
                            // a solution.
                            DYTokenFactory.verifyServerInfoAndClientSettings(response, getTokenFactory().getCertificate());
                            listener.completed(DYCoreStatus.constructSucceed(), enrollmentRequest);
                        } else {
                            // Any other code fails this step with a generic message, without the
                            // code mapping that handleServerResponse does.
                            listener.completed(DYCoreStatus.constructFailed("failed to get challenge from server"), null);
                        }
                    } catch (JSONException e) {
                        DYLog.e(TAG, "JSON exception in solving challenge");
                        // Missing fields in the challenge reply end the step here with a failed
                        // status and no request.
                        listener.completed(DYCoreStatus.constructFailed(e), null);
                    }
                } else {
                    DYLog.e(TAG, "failed to get challenge from server");
                    listener.completed(DYCoreStatus.constructFailed(), null);
                }
            }
        });
    }

    /**
     * Wraps the JSON request for transport. With no cached key set, it is sent as Base64 text
     * under request; otherwise it is encrypted to the server key and marked encrypted. Any
     * exception makes it return null.
     */
    private JSONObject encryptRequest(JSONObject request) {

        try {

            JSONObject jsonRequest = new JSONObject();
            // Used only in the plaintext fallback; the encrypted paths encrypt the bytes of
            // request.toString() directly.
            String b64Payload = DYMobileUtils.jsonToBase64(request);

            // Encryption
            byte[] payloadPubKey = null;
            if (DYMobile.serverInfos.containsKey(DYMobile.SERVER_INFO_KEYS)) {
                JSONObject serverInfoKeysJS = DYMobile.serverInfos.get(DYMobile.SERVER_INFO_KEYS);
                // isPqc() decides which key entry is used, and the cast requires the entry to be a
                // byte array. The plaintext fallback happens only when no key set is cached at
                // all: if the chosen entry is missing, get throws and the method returns null.
                if (isPqc()) {
                    payloadPubKey = (byte[])serverInfoKeysJS.get("pqc-key");
                } else {
                    payloadPubKey = (byte[])serverInfoKeysJS.get("key1");
                }
            }
            if (payloadPubKey == null) {
                jsonRequest.put("request", b64Payload);
            }
            else {
                byte[] encResultBytes = null;
                if (isPqc()) {
                    // PQC path: a Ring-LWE encapsulation against the server key yields a shared
                    // secret and a ciphertext. The shared secret is used as the AES-GCM key, and
                    // the ciphertext is sent as keyOut.
                    RingLWEKey ringLWEKey = new RingLWEKey();
                    ringLWEKey.setPubKey(payloadPubKey);
                    RingLWEKey.Encapsulated ringLWEEncapsulated = ringLWEKey.encapsulate();
                    // A new random 12-byte IV is drawn for each request. The output buffer is
                    // sized to the plaintext because GCM ciphertext has the same length; the tag
                    // is returned separately and sent as tag.
                    byte[] iv = DYCrypto.generateRandomBytes(12);
                    encResultBytes = new byte[request.toString().getBytes().length];
                    byte[] tag = AESGCM.encryptAesGcm(ringLWEEncapsulated.sharedSecret, request.toString().getBytes(), iv, encResultBytes);

                    jsonRequest.put("iv", DYMobileUtils.BytesToBase64(iv));
                    jsonRequest.put("tag", DYMobileUtils.BytesToBase64(tag));
                    jsonRequest.put("keyOut", DYMobileUtils.BytesToBase64(ringLWEEncapsulated.cipherText));
                    jsonRequest.put("pqc", true);
                }
                else {
                    // Classic path: the server key is parsed as a DER-encoded point on P-256, and
                    // the request bytes are encrypted with ECIES, passing null as the second
                    // argument.
                    NativeCrypto.ECPoint pubKey = NativeCrypto.ECPoint.fromDer(NativeCrypto.getP256(),payloadPubKey);
                    encResultBytes = AESGCM.ECIESEncrypt(pubKey, null, request.toString().getBytes());
                }
                // Both paths put the Base64 ciphertext under request. The PQC path also adds the
                // IV, tag and encapsulation fields needed to decrypt it.
                jsonRequest.put("request", DYMobileUtils.BytesToBase64(encResultBytes));

                jsonRequest.put("encrypted", true);

            }

            return jsonRequest;

        } catch (Exception e) {
            return null;
        }
    }

    private Pair<JSONObject, DYStatus> buildEnrollmentData(String deviceId, DYCredentials credentials) throws Throwable {
        // Starts a new session. 32 random key bytes and 16 random r bytes from SecureRandom
        // replace the current state through init before any server reply arrives.
        SecureRandom srand = new SecureRandom();
        byte[] km = new byte[32];
        byte[] r = new byte[16];

        srand.nextBytes(km);
        srand.nextBytes(r);
        secureMessagingData.init(km, r);

        // h combines the credentials' auth data, r and the device ID. buildSecuredRequestData
        // computes it the same way for each later message.
        String authData = credentials.addCredentialsAuthData();
        byte[] h = secureMessagingData.calcH(authData, r, deviceId);

        JSONObject enrollmentData = new JSONObject();

        // A null userName is sent as an empty string; otherwise the name is sent in Base64.
        if (userName != null) {
            enrollmentData.put("username", DYMobileUtils.StringToBase64(userName));
        } else {
            enrollmentData.put("username", "");
        }
        enrollmentData.put("h", DYMobileUtils.BytesToBase64(h));
        // The new key is part of the enrollment data, so the server receives the same km the
        // client now holds.
        enrollmentData.put("km", DYMobileUtils.BytesToBase64(km));

        // The credentials status travels back with the data. prepareAndEncryptEnrollmentRequest
        // stops on anything but success, while the data object is returned either way.
        DYStatus credentialsStatus =  credentials.addCredentialsToEnrollmentRequestData(enrollmentData, this);
        return new Pair<JSONObject, DYStatus>(enrollmentData, credentialsStatus);
    }

    /**
     * Builds the plaintext of one secured message: the payload under payload, the credential
     * fields, the new counter and h, all serialized to bytes.
     */
    private byte[] buildSecuredRequestData(JSONObject payload, String deviceId, DYCredentials credentials, boolean cleanData) throws Throwable {

        JSONObject data = new JSONObject();
        data.put("payload", payload);

        credentials.addCredentialsToRequestData(data);

        // The counter is incremented and saved before use, so a message that is never sent, or
        // fails later, still consumes its counter value. A failed store returns null and nothing
        // is encrypted.
        secureMessagingData.incrementCounter();
        if (!store()) {
            return null;
        }

        byte[] r = secureMessagingData.getR();
        String authData = credentials.addCredentialsAuthData();
        byte[] h = secureMessagingData.calcH(authData, r, deviceId);

        // counter and h are added after the credential fields, so put replaces any same-named keys
        // the credentials added.
        data.put("counter", secureMessagingData.getCounter());
        data.put("h", DYMobileUtils.BytesToBase64(h));

        return DYMobileUtils.jsonToBytes(data);
    }
}
