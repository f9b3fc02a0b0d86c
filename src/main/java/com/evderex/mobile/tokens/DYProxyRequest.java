package com.evderex.mobile.tokens;

import com.evderex.mobile.DYStatus;

import org.json.JSONObject;

/**
 * A request the app relays to the server itself, with the context to hand back with the reply.
 */
public class DYProxyRequest {
    private final JSONObject request;
    private final DYContext context;
    private final DYStatus status;

    public DYProxyRequest(JSONObject request, DYContext context, DYStatus status) {
        this.request = request;
        this.context = context;
        this.status = status;
    }

    public JSONObject getRequest() {
        return request;
    }

    public DYContext getContext() {
        return context;
    }

    public DYStatus getStatus() {
        return status;
    }
}
