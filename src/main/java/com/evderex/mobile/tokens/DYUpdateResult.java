package com.evderex.mobile.tokens;

import com.evderex.mobile.DYStatus;

/**
 * The outcome of handing a server reply to a proxy-mode operation.
 */
public class DYUpdateResult {
    private final DYStatus status;

    public DYUpdateResult(DYStatus status, DYProxyRequest nextRequest) {
        this.status = status;
    }

    public DYStatus getStatus() {
        return status;
    }
}
