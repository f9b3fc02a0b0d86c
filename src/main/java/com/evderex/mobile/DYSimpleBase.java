/*
 * Base for SDK components: each instance registers with DYMobile for destroy notification and uses
 * a single-thread executor shared by all subclasses. refresh checks the initialized flag, then
 * delegates to the subclass's token factory.
 */
package com.evderex.mobile;

import com.evderex.mobile.tokens.DYTokenFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for SDK components that work with a token factory.
 */
public abstract class DYSimpleBase implements DYMobile.Destroyable {
    protected static ExecutorService service = Executors.newSingleThreadExecutor();

    protected DYSimpleBase() {
        // Building any component shuts down the previous shared executor, which lets already
        // queued tasks finish but rejects new ones, then installs a fresh one for every component.
        service.shutdown();
        service = Executors.newSingleThreadExecutor();
        DYMobile.getInstance().register(this);
    }

    public abstract <T extends DYTokenFactory> T getFactory();

    public DYMobile.DYInitParams getInitParams() {
        return DYMobile.getInstance().getDYInitParams();
    }

    public boolean isInitialized() {
        return DYMobile.getInstance().isInitialized();
    }

    public void refresh(DYTokenFactory.DYRefreshTokenListener listener) {
        // Before init, the listener gets DY_EINIT and getFactory is never called.
        if (!this.isInitialized()) {
            listener.tokenRefreshed(
                    new DYStatus(
                            DYCoreStatus.DY_EINIT,
                            "the Dyadic Mobile SDK is not initialized",
                            "please call DYMobile.init(...) before using this method"
                    )
            );
            return;
        }
        this.getFactory().refreshAllTokens(listener);
    }

}
