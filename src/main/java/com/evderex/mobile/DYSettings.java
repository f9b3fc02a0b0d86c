/*
 * Keeps the comm, certificate and domain from the latest DYMobile init in a replaceable singleton,
 * and uses them to fetch server info, verify it against the certificate and return the client
 * settings cached in DYMobile.serverInfos. A separate helper checks an ECDSA signature over a
 * settings string.
 */
package com.evderex.mobile;

import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.crypto.ecdsa.ECDSA;
import com.evderex.mobile.storage.DYStorage;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.utils.DYLog;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class DYSettings {
    /**
     * Null until DYMobile.init runs, so getInstance returns null before that.
     */
    private static DYSettings instance;

    private static final String logTag = "DYSettings";
    public static final String POW_REQUIRED = "pow_required";
    public static final String REFRESH_INTERVAL = "refresh_interval";
    private DYComm comm;
    private X509Certificate certificate;
    private String domain;

    private DYSettings(DYStorage storage, DYComm comm, X509Certificate certificate, String domain) {
        this.comm = comm;
        this.certificate = certificate;
        this.domain = domain;
    }

    public static DYSettings getInstance() {
        return instance;
    }

    /**
     * Each call replaces the singleton; the comm-taking DYMobile overloads call it twice, so the
     * values from the last call win. The storage argument is not kept.
     */
    public static void init(DYStorage storage, DYComm comm, X509Certificate certificate, String domain) {
        DYSettings.instance = new DYSettings(storage, comm, certificate, domain);
    }

    public boolean validateSettingsSignature(String publicKey, JSONObject jObj) {
        try {
            byte[] publicKeyBytes = DYMobileUtils.hexToBytes(publicKey);
            String strSettings = jObj.getString("settings");
            // The signature is checked over the settings string encoded with the platform default
            // charset, so it must match the exact characters that were signed; only a JSON error
            // is caught and turned into false.
            byte[] signedBytes = strSettings.getBytes();
            byte[] signatureBytes = DYMobileUtils.hexToBytes(jObj.getString("signature"));

            return ECDSA.validateSHA256withECDSA(publicKeyBytes, signedBytes, signatureBytes);
        } catch (JSONException e) {
            DYLog.e(logTag, "failed to parse settings JSON");
            return false;
        }
    }

    public void reloadSettings(final SettingsReloadedListener listener) {
        this.comm.loadServerInfo(this.domain, new DYComm.DYResponseListener() {
            @Override
            public void completed(DYStatus status, JSONObject jObj) {
                if (status.getCode() != DYCoreStatus.DY_SUCCEED) {
                    listener.onReloaded(status, null);
                    return;
                }

                DYStatus ret = DYTokenFactory.verifyServerInfoAndClientSettings(jObj, certificate);
                if (ret.getCode() != DYCoreStatus.DY_SUCCEED) {
                    listener.onReloaded(ret, null);
                    return;
                }

                // Settings are read back from the shared DYMobile.serverInfos map rather than from
                // jObj, and HashMap.get yields null if no entry exists under that key.
                listener.onReloaded(DYCoreStatus.constructSucceed(), DYMobile.serverInfos.get(DYMobile.SERVER_INFO_CLIENT_SETTINGS));
            }
        });

    }

    public interface SettingsReloadedListener {
        public void onReloaded(DYStatus status, JSONObject settings);
    }
}
