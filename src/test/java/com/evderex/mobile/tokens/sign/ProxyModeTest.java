/*
 * Drives proxy mode, in which DYSign only builds requests and the test itself posts each request's
 * requestData over HTTP and feeds the JSON reply back in. Every operation runs as create, then
 * update with the reply and the request's context, then finalize. Finalize returns true after a
 * successful update and false after a failed one. The first test runs info, enrollment, sign,
 * refresh and delete in that order. The second test checks refusal when no token exists and after
 * one character of a reply's payload is altered.
 */
package com.evderex.mobile.tokens.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evderex.mobile.DYMobile;
import com.evderex.mobile.SignCalls;
import com.evderex.mobile.WithSigningServer;
import com.evderex.mobile.credentials.DYNoCredentials;
import com.evderex.mobile.tokens.DYProxyRequest;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app relays each proxy-mode request to the signing-server stand-in itself. */
@RunWith(RobolectricTestRunner.class)
public class ProxyModeTest extends WithSigningServer {
	private final byte[] data = "pay 100 to 900045".getBytes();

	/** Posts a body to the stand-in as the app would, and hands back its JSON reply. */
	private static JSONObject relay(String action, JSONObject body) throws Exception {
		// The URL is SignCalls.SERVER, then /api/app/, then the action, for example rsa/enroll.
		// The body goes out as a JSON POST.
		Request request = new Request.Builder().url(SignCalls.SERVER + "/api/app/" + action)
				.post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
		// The body is read in full into a string before try-with-resources closes the response.
		try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
			return new JSONObject(response.body().string());
		}
	}

	private static JSONObject relay(String action, DYProxyRequest proxyRequest) throws Exception {
		// Stops the test, with the status description as the message, if building the proxy
		// request did not return 0. This happens before anything is sent.
		assertEquals(proxyRequest.getStatus().getDescription(), 0, proxyRequest.getStatus().getCode());
		// Only the requestData object goes to the server. Any other fields of the request object
		// are never sent.
		return relay(action, proxyRequest.getRequest().getJSONObject("requestData"));
	}

	@Test
	public void proxyEnrollSignRefreshDelete() throws Exception {
		DYSign sign = DYSign.getInstance();
		DYNoCredentials credentials = new DYNoCredentials();
		// The info reply is handed to updateServerInfo before any token request is built.
		assertEquals(0, DYMobile.getInstance().updateServerInfo(relay("info", new JSONObject())).getCode());

		DYProxyRequest enroll = sign.createEnrollmentRequest("label", "user", credentials, new HashMap<>());
		// The context returned by create ties the create, update and finalize steps of one
		// operation together.
		assertEquals(0, sign.updateEnrollmentRequest(relay("rsa/enroll", enroll), credentials, enroll.getContext()).getStatus().getCode());
		assertTrue(sign.finalizeEnrollmentRequest(enroll.getContext()));

		DYProxyRequest proxySign = sign.createSignRequest(data, credentials, IDYSignToken.HASH_ALGORITHM.DEFAULT_HASH_ALGORITHM);
		assertEquals(0, sign.updateSignRequest(relay("rsa/proxysign", proxySign), credentials, proxySign.getContext()).getStatus().getCode());
		assertTrue(sign.finalizeSignRequest(proxySign.getContext()));
		// A direct sign with the same credentials must verify afterwards, so the token enrolled
		// and used through proxy mode also works outside it.
		SignCalls.signsVerifiably("SHA256withRSA", data, credentials);

		DYProxyRequest refresh = sign.createRefreshRequest();
		// Refresh requestData carries no signature field. The delete request is checked the same
		// way below.
		assertFalse(refresh.getRequest().getJSONObject("requestData").has("signature"));
		assertEquals(0, sign.updateRefreshRequest(relay("rsa/refresh", refresh), refresh.getContext()).getStatus().getCode());
		assertTrue(sign.finalizeRefreshRequest(refresh.getContext()));
		SignCalls.signsVerifiably("SHA256withRSA", data, credentials);

		DYProxyRequest delete = sign.createDeleteRequest();
		assertFalse(delete.getRequest().getJSONObject("requestData").has("signature"));
		assertEquals(0, sign.updateDeleteRequest(relay("rsa/delete", delete), delete.getContext()).getStatus().getCode());
		assertTrue(sign.finalizeDeleteRequest(delete.getContext()));
		// After delete is finalized, signTokenExists reports no token.
		assertFalse(sign.signTokenExists());
	}

	@Test
	public void signRequestWithoutTokenOrWithTamperedReplyIsRefused() throws Exception {
		DYSign sign = DYSign.getInstance();
		DYNoCredentials credentials = new DYNoCredentials();
		// With no token, createSignRequest returns a request whose status is 3. That is the same
		// code a direct sign gets after delete in RsaSignTokenTest.
		assertEquals(3, sign.createSignRequest(data, credentials, IDYSignToken.HASH_ALGORITHM.DEFAULT_HASH_ALGORITHM).getStatus().getCode());

		assertEquals(0, SignCalls.createToken(credentials, null).getCode());
		DYProxyRequest proxySign = sign.createSignRequest(data, credentials, IDYSignToken.HASH_ALGORITHM.DEFAULT_HASH_ALGORITHM);
		JSONObject reply = relay("rsa/proxysign", proxySign);
		JSONObject values = reply.getJSONObject("values");
		char[] payload = values.getString("payload").toCharArray();
		// Index 40 becomes 'B' if it was 'A', and 'A' otherwise, so the payload always differs in
		// exactly one character. The payload must be longer than 40 characters.
		payload[40] = payload[40] == 'A' ? 'B' : 'A';
		values.put("payload", new String(payload));
		// The altered reply makes update return a nonzero code, and finalize then returns false.
		assertNotEquals(0, sign.updateSignRequest(reply, credentials, proxySign.getContext()).getStatus().getCode());
		assertFalse(sign.finalizeSignRequest(proxySign.getContext()));
	}
}
