/*
 * Checks that two PRFWithAutoRefresh instances on P-256, one holding scalar a and one holding
 * scalar b, produce the same output for one seed in two separate rounds. Every request and
 * response is written to bytes by Converter and read back into a fresh holder. So the test passes
 * only if what goes over the wire is complete. The second round also ties the output to a secret
 * that the server side hands out.
 */
package com.evderex.mobile.crypto.prf;

import static org.junit.Assert.assertArrayEquals;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;
import com.evderex.mobile.crypto.ecdh.ECDHKey;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PRFWithAutoRefreshTest {

	@Test
	public void bothSidesGetTheSameOutputForASeedAcrossTheRefresh() throws Exception {
		ECCurve curve = NativeCrypto.getP256();
		BigNum a = curve.rand();
		BigNum b = curve.rand();
		ECPoint pointA = curve.generator.mul(a);
		ECPoint pointB = curve.generator.mul(b);
		// Both keys carry the same pointA, pointB and their sum (a+b)·G. Only the private scalar
		// differs: a for the client, b for the server.
		PRFWithAutoRefresh client = new PRFWithAutoRefresh(new ECDHKey(curve, a, pointA, pointB, pointA.add(pointB)));
		PRFWithAutoRefresh server = new PRFWithAutoRefresh(new ECDHKey(curve, b, pointA, pointB, pointA.add(pointB)));
		byte[] seed = "seed".getBytes();
		PRFWithAutoRefresh.Request request = new PRFWithAutoRefresh.Request();
		PRFWithAutoRefresh.Response response = new PRFWithAutoRefresh.Response();

		Converter.convert(request, Converter.convert(client.request(seed)));
		Converter.convert(response, Converter.convert(server.response(request)));
		// Asks for 40 bytes, which is more than one SHA-256 digest. The check at the end covers
		// only the first 32 of them.
		byte[] output = client.evaluate(response, 40);

		// With the shares refreshed, the server also takes the joint secret and derives the output itself.
		Converter.convert(request, Converter.convert(client.request(seed)));
		byte[] secret = new byte[32];
		Converter.convert(response, Converter.convert(server.response(request, secret)));
		// The second round must give back the same 40 bytes for the same seed.
		assertArrayEquals(output, client.evaluate(response, 40));
		MessageDigest sha256 = HashUtils.getSHA256();
		sha256.update(HashUtils.calcSHA256(secret));
		sha256.update("0".getBytes());
		// The first 32 output bytes must equal SHA-256 over SHA-256(secret) followed by the ASCII
		// text "0".
		assertArrayEquals(sha256.digest(), Arrays.copyOf(output, 32));
	}
}
