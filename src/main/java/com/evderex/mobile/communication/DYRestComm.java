package com.evderex.mobile.communication;

import com.evderex.mobile.DYCoreStatus;
import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.DYStatus;
import com.evderex.mobile.utils.DYLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * This class implements {@code DYComm} to send messages through the REST API of
  * the server - {@code DYServer}. It will take the server's base URL when created
  * and will combine the REST API suffixes with it upon every request.
  * Supports optional basic authentication by providing {@code client_id} and
  * {@code client_secret} url params and {@code "USE_HEADERS": "BASIC_AUTHENTICATION"}.
  * Basic authentication is done by selecting the clientId and clientSecret from the URL params
  * and combining them with base 64 encoding. This string is then placed in the "Authorization"
  * header as such:
  *
  *      {"Authorization" : "Basic " + base64 encoded "clientId:clientSecret"}
  *
  *
  * @see DYComm
  */
public class DYRestComm extends DYComm {

    /**
     * Every request body is sent with this media type, so the server always receives UTF-8 JSON.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String logTag = "DYRestComm";

    /**
     * The constructor uses this unit, so by default the connect, write and read timeouts are each
     * one minute.
     */
    private final TimeUnit timeoutUnit = TimeUnit.MINUTES;
    private OkHttpClient client;
    private Map<String, String> params;
    private String baseUrl;

    /**
     * Flags are used to determine if and how to send the url params.
     *  - without USE_HEADERS all values are sent as regular url params
     *  - USE_HEADERS means send values as headers, the method used to send them
     *              depends on value sent with them, see below for more info
     */
    public static final String USE_HEADERS = "USE_HEADERS";
    /**
     * Plain flag will send all url params as plain values in headers.
     */
    public static final String PLAIN = "PLAIN";
    /**
     * Basic flag will send client_id and client_secret as a basic authentication header.
     */
    public static final String BASIC_AUTHENTICATION = "BASIC_AUTHENTICATION";

    public static final int DY_COMM_STATUS_OK = 0;
    public static final int DY_COMM_STATUS_ERROR = -1;
    public static final int DY_COMM_STATUS_SECURITY_ERROR = -2;
    public static final int DY_COMM_STATUS_INVALID_CREDENTIALS_ERROR = -3;
    public static final int DY_COMM_STATUS_TOKEN_LOCKED_ERROR = -4;
    public static final int DY_COMM_STATUS_MISSING_DATA_ERROR = -5;
    public static final int DY_COMM_STATUS_TOKEN_DISABLED_ERROR = -6;
    public static final int DY_COMM_STATUS_SERVER_KEY_MISMATCH = -7;
    public static final int DY_COMM_STATUS_POW_MISSING = -8;
    public static final int DY_COMM_STATUS_POW_DISABLED = -9;
    public static final int DY_COMM_STATUS_REFRESH_REQUIRED = -10;

    /**
     * Constructor.
     * @param baseUrl    Server's base URL. D.Five will append REST API request to it.
     * @param params     Url parameters. Will be appended upon every request.
     * @see DYComm
     */
    public DYRestComm(String baseUrl, Map<String, String> params) {
        this.params = params;
        this.baseUrl = baseUrl;
        // This client is replaced as a whole by setTimeout, so it keeps no other settings.
        client = new OkHttpClient.Builder()
                .connectTimeout(1, timeoutUnit)
                .writeTimeout(1, timeoutUnit)
                .readTimeout(1, timeoutUnit)
                .build();
    }

    /**
     * Implementation of {@code DYComm.sendRequest}. Sends message to server through the REST API.
     */
    @Override
    public void sendRequest(final String operation, String domain, JSONObject message, Map<String, String> customParams, final DYComm.DYResponseListener listener) {
        // extraParams stays empty and headers stays null unless the params produce them below.
        // With null params the URL carries no parameters and no headers are added.
        String extraParams = "";
        Headers headers = null;
        if (params != null) {
            if(params.containsKey(USE_HEADERS)) {
                // The USE_HEADERS value is matched exactly and case-sensitively. Any value other
                // than PLAIN or BASIC_AUTHENTICATION only logs a warning, and then no params are
                // sent at all.
                if (params.get(USE_HEADERS).equals(PLAIN)) {
                    //Plain means add all params as regular headers (with their keys)
                    Headers.Builder headersBuilder = new Headers.Builder();
                    for (String key : params.keySet()) {
                        //we make sure this special key was not preserved by mistake
                        if (key.equals(USE_HEADERS))
                            continue;
                        // Every other param becomes a header under its own key.
                        headersBuilder.add(key , params.get(key));
                    }
                    headers = headersBuilder.build();

                } else if (params.get(USE_HEADERS).equals(BASIC_AUTHENTICATION)) {
                    //Basic means add client ID and secret as authentication header
                    if (params.containsKey("client_id") && params.containsKey("client_secret")) {

                        // Only client_id and client_secret are sent in this mode; other params are
                        // dropped. For example, "abc" and "xyz" give "abc:xyz", which is sent as
                        // "Basic YWJjOnh5eg==".
                        String idAndSecret = params.get("client_id")+":"+params.get("client_secret");
                        String encodedHeader = "Basic "+DYMobileUtils.BytesToBase64(idAndSecret.getBytes());
                        headers = new Headers.Builder().add("Authorization",encodedHeader).build();
                    } else {
                        DYLog.w(logTag, "when using USE_HEADERS with BASIC_AUTHENTICATION, url params must contain keys with names 'client_id' and 'client_secret'");
                    }
                } else {
                    DYLog.w(logTag, "when using USE_HEADERS, possible values can only be:"+PLAIN+" or "+BASIC_AUTHENTICATION);
                }
            } else {
                //Legacy usage, add all as url params
                try {
                    // In this mode every param, including client_id and client_secret, goes into
                    // the URL. If parsing fails, the request is still sent without them.
                    extraParams = DYMobileUtils.parseUrlParams(params);
                } catch (Exception e) {
                    DYLog.w(logTag, "failed to parse URL params", e);
                }
            }
        }
        // For example, baseUrl "B", domain "u" and operation "info" give "B/api/u/info". A null
        // domain gives "B/api/info".
        String url = baseUrl + "/api/" + (domain != null ? domain + "/" : "") + operation + extraParams;

        // message must not be null; it is serialized as the whole body.
        RequestBody body = RequestBody.create(JSON, message.toString());
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);

        // builder.headers replaces every header on the builder. It must run before the addHeader
        // calls below, or it would remove them.
        if(headers != null)
            builder.headers(headers);

        // activation_code wins over Authorization when both are present. addHeader appends, so
        // this header can sit next to an Authorization header built from the params.
        if (customParams != null) {
            if (customParams.containsKey("activation_code")) {
                builder.addHeader("Authorization", "Bearer " + customParams.get("activation_code"));
                builder.addHeader("scope", operation);
            } else if (customParams.containsKey("Authorization")) {
                // The value is used as already encoded; only the "Basic " prefix is added here.
                builder.addHeader("Authorization", "Basic " + customParams.get("Authorization"));
            }
        }
        Request request = builder.build();

        DYLog.d(logTag, "sending " + operation + " to server");
        // The call is asynchronous. The listener is invoked on an OkHttp worker thread, not on the
        // caller's thread.
        client.newCall(request)
            .enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    String message = operation + " failed to reach the server " + e.getMessage();
                    DYLog.e(logTag, message, e);
                    // Network failures are reported with status 4 and a null response.
                    listener.completed(new DYStatus(DYCoreStatus.DY_ECOMM, message), null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String message = "received response on operation from server: "+operation;
                    DYLog.d(logTag, message);
                    // Only 2xx responses are parsed. Any other code is reported with status 1 and
                    // the body is closed unread.
                    if (response.isSuccessful()) {
                        // The whole body is read into memory. An IOException from this read leaves
                        // onResponse without calling the listener.
                        String responseStr = response.body().string();
                        final JSONObject serverResponse;
                        try {
                            serverResponse = new JSONObject(responseStr);
                            listener.completed(DYCoreStatus.constructSucceed(), serverResponse);
                        } catch (final JSONException e) {
                            DYLog.e(logTag, "JSONException in reading a response from the server", e);
                            // A body that is not a JSON object is reported with status 17.
                            listener.completed(new DYStatus(DYCoreStatus.DY_EPROTOCOL, e.getMessage()), null);
                        }

                    } else {
                        DYLog.e(logTag, "request failed on server: " + response.message() + " code: " + response.code());
                        response.close();
                        listener.completed(new DYStatus(DYCoreStatus.DY_EFAIL,message), null);
                    }
                }
            });

    }

    /**
     * Set timeouts for connection, read and write.
     * Default timeout is 1 minute for each one.
     * @param timeout    Timeout to apply
     * @param timeUnit    selected unit of time
     */
    public void setTimeout(long timeout, TimeUnit timeUnit) {
        // Only calls made after this see the new timeouts; calls already enqueued keep the old
        // client.
        client = new OkHttpClient.Builder()
                .connectTimeout(timeout, timeUnit)
                .writeTimeout(timeout, timeUnit)
                .readTimeout(timeout, timeUnit)
                .build();
    }

    @Override
    public void loadServerInfo(String domain, final DYResponseListener listener) {
        JSONObject messageContent = new JSONObject();

        // Server info is requested with an empty JSON body and no custom params.
        sendRequest("info", domain, messageContent, null, listener);
    }

}
