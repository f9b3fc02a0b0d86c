/*
 * Checks the split HMAC-SHA1 OTP. Client and server hold seeds derived from one HMAC key and share
 * an AES key. The client's result from the server's response must equal the HOTP value
 * JcaReference computes directly. The auto-refreshing variant then runs two exchanges, each value
 * checked the same way.
 */
package com.evderex.mobile.crypto.hmacsha1;

import static org.junit.Assert.assertEquals;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.JcaReference;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HMACSHA1OTPTest {
	private static final byte[] hmacKey = "12345678901234567890".getBytes();
	private static final byte[] aesKey = HashUtils.calcSHA256("aes".getBytes());

	private static HMACSHA1Key key(byte[] seed) {
		HMACSHA1Key key = new HMACSHA1Key();
		key.setAesKey(new SecretKeySpec(aesKey, "AES"));
		key.setSharedSeed(seed);
		return key;
	}

	@Test
	public void bothPartiesGiveTheHmacSha1OtpOfTheMovingFactorAlsoAfterAutoRefresh() throws Exception {
		byte[] clientSeed = HMACSHA1Key.getClientSeed(hmacKey);
		byte[] serverSeed = HMACSHA1Key.getServerSeed(hmacKey);

		HMACSHA1OTP server = new HMACSHA1OTP(key(serverSeed));
		// The moving factor is set only on the server, yet the client's result must be the OTP for
		// this counter.
		server.setMVF(56789L);
		HMACSHA1OTP.Request request = new HMACSHA1OTP.Request();
		Converter.convert(request, HMACSHA1.createHMACSHA1OTPRequest(aesKey, clientSeed));
		byte[] response = Converter.convert(server.response(request));
		assertEquals(JcaReference.hmacSha1Otp(hmacKey, 56789L), HMACSHA1.getHMACSHA1OTPResponse(aesKey, clientSeed, response));

		// Both sides start from the same AES key through key(), which the first exchange then
		// replaces.
		HMACSHA1OTPWithAutoRefresh refreshingClient = new HMACSHA1OTPWithAutoRefresh(key(clientSeed));
		HMACSHA1OTPWithAutoRefresh refreshingServer = new HMACSHA1OTPWithAutoRefresh(key(serverSeed));
		for (long movingFactor = 1; movingFactor <= 2; movingFactor++) {
			// the second exchange runs under the AES key both sides derived in the first
			refreshingServer.setMVF(movingFactor);
			HMACSHA1OTPWithAutoRefresh.Request refreshingRequest = new HMACSHA1OTPWithAutoRefresh.Request();
			// Each message is serialised and read back through Converter, as it would be sent
			// between the parties.
			Converter.convert(refreshingRequest, Converter.convert(refreshingClient.request()));
			HMACSHA1OTPWithAutoRefresh.Response refreshingResponse = new HMACSHA1OTPWithAutoRefresh.Response();
			Converter.convert(refreshingResponse, Converter.convert(refreshingServer.response(refreshingRequest)));
			assertEquals(JcaReference.hmacSha1Otp(hmacKey, movingFactor), refreshingClient.evaluate(refreshingResponse));
		}
	}
}
