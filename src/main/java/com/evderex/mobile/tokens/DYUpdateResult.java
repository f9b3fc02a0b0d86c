package com.evderex.mobile.tokens;

import com.evderex.mobile.DYStatus;

/**
 * The outcome of handing a server reply to a proxy-mode operation, and the next request to relay
 * if the operation needs one more round.
 */
public class DYUpdateResult {
    private final DYStatus status;
    private final DYProxyRequest nextRequest;

    public DYUpdateResult(DYStatus status, DYProxyRequest nextRequest) {
        this.status = status;
        this.nextRequest = nextRequest;
    }

    public DYStatus getStatus() {
        return status;
    }

    public DYProxyRequest getNextRequest() {
        return nextRequest;
    }
}
