package com.evderex.mobile.communication;

import com.evderex.mobile.DYStatus;

import java.util.Map;

import org.json.JSONObject;

/**
 * How the SDK talks to its server; {@link DYRestComm} is the REST implementation.
 */
public abstract class DYComm {

    /**
     * Receives the transport status and the server's JSON reply (null when there is none).
     */
    public interface DYResponseListener {
        void completed(DYStatus status, JSONObject response);
    }

    /**
     * Sends message as the given operation of the domain; customParams carry per-request
     * authorization values.
     */
    public abstract void sendRequest(String operation, String domain, JSONObject message, Map<String, String> customParams, DYResponseListener listener);

    /**
     * Fetches the server info of the domain.
     */
    public abstract void loadServerInfo(String domain, DYResponseListener listener);
}
