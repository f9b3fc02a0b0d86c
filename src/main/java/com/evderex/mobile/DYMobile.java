/*
 * Holds a process-wide singleton that keeps the SDK setup. The public init overloads all end in
 * one of two protected init methods, which build a DYInitParams record (weakly held context,
 * storage, comm, domain, certificate, optional map), re-create the DYSettings singleton with the
 * same values and set the initialized flag. A certificate can be passed as an object or as an
 * asset path that is parsed as X.509. Objects given to register are notified when destroy runs or
 * when the internal path initializes again. init must succeed before getDYInitParams returns data
 * and before updateServerInfo or destroy, which read initParams.
 */
package com.evderex.mobile;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evderex.mobile.communication.DYComm;
import com.evderex.mobile.communication.DYRestComm;
import com.evderex.mobile.storage.DYEncryptedStorage;
import com.evderex.mobile.storage.DYStorage;
import com.evderex.mobile.tokens.DYProxyRequest;
import com.evderex.mobile.tokens.DYTokenFactory;
import com.evderex.mobile.tokens.DYUpdateResult;
import com.evderex.mobile.utils.DYLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This class contains an instance of the Mobile SDK and its initial parameters.
 * <p>
 * You need to initialize the Mobile SDK using DYMobile.init(...) to make use of it:
 * You can call init(...) with all available parameters,
 * for example - DYMobile.init(Context, DYComm, String, String),
 * or with the custom parameters you need like DYMobile.init(Context, String, Map<String, String>, Map<String, Object>).
 */
public class DYMobile {
    private static final String logTag = "DYMobile";
    /**
     * Created eagerly at class load, so getInstance never returns null and all its callers share
     * this one object.
     */
    private static DYMobile instance = new DYMobile();
    public static final String SERVER_INFO_KEYS = "SERVER_INFO_KEYS";
    public static final String SERVER_INFO_CLIENT_SETTINGS = "SERVER_INFO_CLIENT_SETTINGS";

    static {
        Executors.newSingleThreadExecutor();
    }

    /***
     * Cache of the server info
     */
    public static Map<String, JSONObject> serverInfos = new HashMap<>();
    private DYInitParams initParams;
    private boolean initialized = false;
    /**
     * Strong references to every object passed to register, in registration order; duplicates are
     * kept, so an object registered twice is notified twice.
     */
    private LinkedList<Destroyable> destroyables = new LinkedList<>();

    protected DYMobile() {

    }

    /**
     * Notifies each registered object in order, skipping null entries, then empties the list, so
     * each registration is notified at most once.
     */
    private void destroyAll() {
        for (int i = 0; i < this.destroyables.size(); i++) {
            if (this.destroyables.get(i) != null) {
                this.destroyables.get(i).onDestroy();
            }
        }
        this.destroyables.clear();
    }

    public static DYMobile getInstance() {
        return instance;
    }

    /**
     * Release all Dyadic data which was initialized; always call it when the application ends.
     */
    public void destroy() {
        // Clearing the flag first makes getDYInitParams return null from here on; the fields are
        // nulled on the existing DYInitParams object, so anyone still holding it sees the nulls
        // too. initParams is dereferenced, so init must have run.
        this.initialized = false;
        this.initParams.appContext.clear();
        this.initParams.appContext = null;
        this.initParams.comm = null;
        this.initParams.storage = null;
        this.initParams.certificate = null;
        destroyAll();
    }

    public DYInitParams getDYInitParams() {
        // Returns null rather than a stale record before init or after destroy, so callers must
        // check for null.
        if (!isInitialized()) {
            DYLog.e(logTag, "please run init correctly");
            return null;
        }
        return initParams;
    }

    /**
     * Loads the certificate from the app's assets when a path is given; a missing or unreadable
     * asset returns DY_ENOENT and a non-X.509 file returns DY_EINVAL, both before the current
     * setup changes. The caller's storage and comm are kept as given.
     */
    public DYStatus init(Context appContext, DYStorage storage, DYComm comm, String domain, String certificatePath) {
        X509Certificate certificate = null;
        if (certificatePath != null) {
            // resolve the certificate if such exists
            String errMsg = null;
            try {
                AssetManager assetManager = appContext.getResources().getAssets();
                try (InputStream inStream = assetManager.open(certificatePath)) {
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    certificate = (X509Certificate) certificateFactory.generateCertificate(inStream);
                }
                // certificate is typed X509Certificate, so this call, and the one in the else
                // branch even with a null value, resolves to the protected init taking a
                // certificate object rather than back to this method.
                return init(appContext, storage, comm, domain, certificate);
            } catch (IOException e) {
                errMsg = String.format("IOException in reading the certificate - %s", certificatePath);
                DYLog.e(logTag, errMsg, e);
                return new DYStatus(DYCoreStatus.DY_ENOENT, errMsg);
            } catch (CertificateException e) {
                errMsg = "the certificate is in an invalid format";
                DYLog.e(logTag, errMsg, e);
                return new DYStatus(DYCoreStatus.DY_EINVAL, errMsg);
            }
        } else {
            return init(appContext, storage, comm, domain, certificate);
        }
    }

    /**
     * Check if the Mobile is initialized.
     *
     * @return true if initialized else false
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Updates the Server Info. It's the caller's responsibility to synchronize this method.
     *
     * @param serverInfo server Keys and Settings received from the server.
     */
    public DYStatus updateServerInfo(@NonNull JSONObject serverInfo) {
        // The branch depends only on whether init received a certificate: without one the server
        // response is accepted unverified, with one it must pass signature verification against
        // that certificate.
        if (this.initParams.certificate == null) {
            //Create and store server info without signature verification.
            return DYTokenFactory.gatherAndCacheServerInfoAndClientSettingsFromServerResponse(serverInfo);
        } else {
            // Verify signature and store server info.
            return DYTokenFactory.verifyServerInfoAndClientSettings(serverInfo, this.initParams.certificate);
        }
    }

    /**
     * Register an object which inherits Destroyable to be notified when destroyAll is called.
     */
    void register(Destroyable destroyable) {
        // DYSimpleBase calls this from its constructor, so each SDK component is notified on
        // destroy.
        this.destroyables.add(destroyable);
    }

    /**
     * Used by the storage-and-comm overload: it sets the flag but does not call destroyAll when
     * already initialized, so registered objects are not notified on a re-init through here.
     */
    protected DYStatus init(Context context, DYStorage storage, DYComm comm, String domain, X509Certificate certificate) {
        if (storage instanceof DYEncryptedStorage) {
            DYEncryptedStorage.convertFromDefaultToEncrypted(context);
        }
        this.initParams = new DYInitParams(
                context,
                storage,
                comm,
                domain,
                certificate,
                null
        );
        DYSettings.init(
                storage,
                comm,
                certificate,
                domain
        );
        this.initialized = true;
        return DYCoreStatus.constructSucceed();
    }

    /**
     * For internal use.
     */
    protected DYStatus init(Context appContext, String baseUrl, Map<String, String> headers, String domain, String certificatePath, X509Certificate certificate, Map<String, Object> initParams) {
        //initialize default storage and comm only
        DYEncryptedStorage storage = new DYEncryptedStorage(appContext);
        // baseUrl and headers may be null here, as several public overloads pass null for both.
        DYRestComm comm = new DYRestComm(baseUrl, headers);
        // Requests through this default comm get a one-minute timeout; the comm-taking overloads
        // replace this comm afterwards.
        comm.setTimeout(1L, TimeUnit.MINUTES);

        // An object certificate wins over a path: the asset is read only when no object was
        // passed. For example init(ctx, url, headers, "server.crt") arrives with certificate null
        // and parses that asset. A read or parse failure returns before initParams or DYSettings
        // change, so an earlier setup stays in place.
        if (certificate == null && certificatePath != null) {
            // resolve the certificate if such exists
            String errMsg = null;
            try {
                AssetManager assetManager = appContext.getResources().getAssets();
                try (InputStream inStream = assetManager.open(certificatePath)) {
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    certificate = (X509Certificate) certificateFactory.generateCertificate(inStream);
                }
            } catch (IOException e) {
                errMsg = String.format("IOException in reading the certificate - %s", certificatePath);
                DYLog.e(logTag, errMsg, e);
                return new DYStatus(DYCoreStatus.DY_ENOENT, errMsg);
            } catch (CertificateException e) {
                errMsg = "the certificate is in an invalid format";
                DYLog.e(logTag, errMsg, e);
                return new DYStatus(DYCoreStatus.DY_EINVAL, errMsg);
            }
        }

        // storage was just created as DYEncryptedStorage, so this conversion runs on every call
        // through this path.
        if (storage instanceof DYEncryptedStorage) {
            DYEncryptedStorage.convertFromDefaultToEncrypted(appContext);
        }
        // The caller's optional map is stored only here; the other init paths store null in its
        // place.
        this.initParams = new DYInitParams(
                appContext,
                storage,
                comm,
                domain,
                certificate,
                initParams
        );
        DYSettings.init(
                storage,
                comm,
                certificate,
                domain
        );
        // On a repeated init the registered components are notified and the list emptied while the
        // flag stays true; the new initParams and DYSettings are already in place when they are
        // notified. On the first init only the flag is set.
        if (this.initialized) {
            destroyAll();
        } else {
            this.initialized = true;
        }
        return DYCoreStatus.constructSucceed();
    }

    public DYStatus init(@NonNull Context appContext, @NonNull DYComm comm, String domain, String certificatePath) {
        // Builds the default encrypted storage and loads the certificate through the internal path
        // with no base URL, then replaces the record and DYSettings with copies using the caller's
        // comm; a certificate error returns before that swap, and the map ends up null.
        DYStatus ret = init(appContext, null, null, domain, certificatePath, null, null);
        if (ret.getCode() != DYCoreStatus.DY_SUCCEED) {
            return ret;
        }
        DYInitParams initParams = this.initParams;
        this.initParams = new DYInitParams(
                appContext,
                initParams.storage,
                comm,
                domain,
                initParams.certificate,
                null
        );
        DYSettings.init(
                this.initParams.storage,
                comm,
                this.initParams.certificate,
                domain
        );
        return ret;
    }

    public DYStatus init(Context appContext, DYComm comm, String domain, X509Certificate certificate) {
        // No path is passed, so the internal init skips the asset read and its error returns; the
        // record is then rebuilt around the caller's comm as in the overload above.
        DYStatus ret = init(appContext, null, null, domain, null, certificate, null);
        DYInitParams initParams = this.initParams;
        this.initParams = new DYInitParams(
                appContext,
                initParams.storage,
                comm,
                domain,
                initParams.certificate,
                null
        );
        DYSettings.init(
                this.initParams.storage,
                comm,
                this.initParams.certificate,
                domain
        );
        return ret;
    }

    /**
     * These overloads only fill in nulls for the internal init and are told apart by argument
     * types and order: a String after the headers map is a certificate path, as in init(ctx, url,
     * headers, "server.crt"), while a String before it is a domain, as in init(ctx, url, "dom",
     * headers). Bare null for both the third and fourth arguments matches several four-argument
     * overloads and does not compile.
     */
    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, String domain, X509Certificate certificate) {
        return init(appContext, baseUrl, headers, domain, null, certificate, null);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, X509Certificate certificate, @Nullable Map<String, Object> initParams) {
        return init(appContext, baseUrl, headers, null, null, certificate, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, String domain, String certificatePath, @Nullable Map<String, Object> initParams) {
        return init(appContext, baseUrl, headers, domain, certificatePath, null, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, String certificatePath, @Nullable Map<String, Object> initParams) {
        return init(appContext, baseUrl, headers, null, certificatePath, null, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, String domain, @Nullable Map<String, String> headers, @Nullable Map<String, Object> initParams) {
        return init(appContext, baseUrl, headers, domain, null, null, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, @Nullable Map<String, Object> initParams) {
        return init(appContext, baseUrl, headers, null, null, null, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, String domain, X509Certificate certificate, @Nullable Map<String, Object> initParams) {
        return init(appContext, baseUrl, headers, domain, null, certificate, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, X509Certificate certificate) {
        return init(appContext, baseUrl, headers, null, null, certificate, null);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, String domain, String certificatePath) {
        return init(appContext, baseUrl, headers, domain, certificatePath, null, null);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers, String certificatePath) {
        return init(appContext, baseUrl, headers, null, certificatePath, null, null);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, String domain, @Nullable Map<String, String> headers) {
        return init(appContext, baseUrl, headers, domain, null, null, null);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Map<String, String> headers) {
        return init(appContext, baseUrl, headers, null, null, null, null);
    }

    /**
     * With no baseUrl or headers, the default DYRestComm is built with both null.
     */
    public DYStatus init(@NonNull Context appContext, @Nullable Map<String, Object> initParams, @NonNull String certificatePath) {
        return init(appContext, null, null, null, certificatePath, null, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @NonNull X509Certificate certificate, @Nullable Map<String, Object> initParams) {
        return init(appContext, null, null, null, null, certificate, initParams);
    }

    public DYStatus init(@NonNull Context appContext, @Nullable Map<String, Object> initParams) {
        return init(appContext, null, null, null, null, null, initParams);
    }

    /**
     * This function returns the SDK version.
     */
    public String getVersion() {
        return "1.9.2103.39335";
    }

    /**
     * This interface is used as the callback of a success and failed result of the Dyadic Mobile SDK initiating.
     *
     * @see DYMobile
     */
    public interface DYMobileInitListener {
        /**
         * Call when a fail occurs in initiating.
         *
         * @param status contain result code and a developer's friendly explanation about the error.
         */
        void onInitError(DYStatus status);

        /**
         * Call when initiating succeeds.
         */
        void onReady();
    }

    public interface CreateProxyRequestListener {
        /**
         * This method is called when a proxy request is created
         *
         * @param proxyRequest the created proxy request
         */
        void done(DYProxyRequest proxyRequest);
    }

    public interface UpdateProxyRequestListener {
        /**
         * This method is called when a proxy request is updated
         *
         * @param result the update result
         */
        void done(DYUpdateResult result);
    }

    public interface FinalizeProxyRequestListener {
        /**
         * This method is called when a proxy request is finalized
         *
         * @param status the status
         */
        void done(DYStatus status);
    }

    /**
     * This interface is a callback which can be registered in;
     * The usage is to notify classes when a call to DYMobile.destroy is made
     */
    public interface Destroyable {
        /**
         * Called by destroyAll, which runs from destroy and from a repeated init through the
         * internal path.
         */
        void onDestroy();
    }

    /**
     * Non-static inner class, so each instance is tied to the enclosing DYMobile; the context is
     * held weakly, and appContext.get() returns null once the context is collected or destroy
     * clears the reference.
     */
    public class DYInitParams {
        public WeakReference<Context> appContext;
        public DYStorage storage;
        public DYComm comm;
        /**
         * Null whenever an overload without a domain argument was used.
         */
        @Nullable
        public String domain;
        public X509Certificate certificate;
        /**
         * Null after the storage-and-comm and comm-taking overloads.
         */
        public Map<String, Object> initParams;

        public DYInitParams(Context appContext, DYStorage storage, DYComm comm, String domain, X509Certificate certificate, Map<String, Object> initParams) {
            this.appContext = new WeakReference<>(appContext);
            this.storage = storage;
            this.comm = comm;
            this.domain = domain;
            this.certificate = certificate;
            this.initParams = initParams;
        }
    }
}
