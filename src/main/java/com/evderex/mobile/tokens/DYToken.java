/*
 * Declares what a token offers in two styles: refresh and delete report through listeners, while
 * the proxy mode splits each operation into create, update and finalize calls, the app carrying
 * the created request to the server and passing its JSON reply, with the request's DYContext, to
 * update, then the same context to finalize.
 */
package com.evderex.mobile.tokens;

import com.evderex.mobile.DYStatus;
import com.evderex.mobile.credentials.DYNonBlockingCredentials;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token kept by a {@link DYTokenFactory}: its identity, its stored data, and the refresh, delete
 * and proxy-mode operations every kind of token offers.
 */
public interface DYToken {

    interface DYRefreshListener {
        void completed(DYStatus status);
    }

    String getUID();

    String getLabel();

    String getTokenType();

    String getUserName();

    int getCredentialsID();

    Map<String, String> getParameters();

    DYTokenFactory getTokenFactory();

    String getData() throws JSONException;

    boolean initWithData(String data);

    String getTemplate();

    void setTemplate(String template);

    String getTokenEntropy();

    void setTokenEntropy(String entropy);

    boolean isTokenValid();

    void refresh(DYRefreshListener listener);

    void delete(DYTokenFactory.DYTokenDeleteListener listener);

    /**
     * Enrollment's create step is declared by token kinds such as IDYSignToken; its update, unlike
     * refresh and delete, also takes the credentials.
     */
    DYUpdateResult updateEnrollmentRequest(JSONObject response, DYNonBlockingCredentials credentials, DYContext context);

    boolean finalizeEnrollmentRequest(DYContext context);

    DYProxyRequest createRefreshRequest();

    DYUpdateResult updateRefreshRequest(JSONObject response, DYContext context);

    boolean finalizeRefreshRequest(DYContext context);

    DYProxyRequest createDeleteRequest();

    DYUpdateResult updateDeleteRequest(JSONObject response, DYContext context);

    boolean finalizeDeleteRequest(DYContext context);
}
