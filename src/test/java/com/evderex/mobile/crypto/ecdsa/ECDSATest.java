package com.evderex.mobile.crypto.ecdsa;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.JcaReference;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECDSATest {
	private static final byte[] message = "message to sign".getBytes();

	/** The protocol parameters a server sends: a safe prime modulus and two random squares modulo it. */
	private static byte[] protoParams() throws ErrorException {
		ECDSAProtoParams params = new ECDSAProtoParams();
		params.modulus = BigNum.generatePrime(1024, true);
		params.base1 = BigNum.randRange(params.modulus).powMod(2, params.modulus);
		params.base2 = BigNum.randRange(params.modulus).powMod(2, params.modulus);
		return Converter.convert(params);
	}

	private static ECDSAKey key(byte[] bytes) throws ErrorException {
		ECDSAKey key = new ECDSAKey();
		Converter.convert(key, bytes);
		return key;
	}

	/**
	 * One joint signature of message, every message passed as bytes. The client is the party that
	 * holds the Paillier private key. Returns the service's key, the client's key and r ‖ s.
	 */
	private static byte[][] sign(byte[] params, byte[] serviceKey, byte[] clientKey, boolean refresh) throws Throwable {
		ECDSAProtoParams protoParams = new ECDSAProtoParams();
		Converter.convert(protoParams, params);
		ECDSAWithAutoRefresh client = new ECDSAWithAutoRefresh(protoParams, key(clientKey));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(message);
		byte[] request1 = Converter.convert(client.request1(digest, refresh, refresh));
		byte[][] response1 = ECDSA.signECDSAResponse1(params, serviceKey, request1);
		byte[][] request2 = ECDSA.signECDSARequest2(params, clientKey, Converter.convert(client), response1[1]);
		byte[][] response2 = ECDSA.signECDSAResponse2(params, serviceKey, response1[0], request2[1]);
		byte[][] evaluated = ECDSA.signECDSAEvaluate(params, clientKey, request2[0], response2[1]);
		return new byte[][] {response2[0], evaluated[0], evaluated[1]};
	}

	/** ECDSAKeyRefresh with its Paillier proof; the client starts it. Returns the service's and the client's key. */
	private static byte[][] refresh(byte[] serviceKey, byte[] clientKey) throws Throwable {
		ECDSAKey key = key(clientKey);
		ECDSAKeyRefresh client = new ECDSAKeyRefresh(key);
		byte[][] response1 = ECDSA.refreshECDSAResponse1(serviceKey, Converter.convert(client.request1(true)));
		ECDSAKeyRefresh.Response1 first = new ECDSAKeyRefresh.Response1();
		Converter.convert(first, response1[1]);
		byte[][] response2 = ECDSA.refreshECDSAResponse2(serviceKey, response1[0], Converter.convert(client.request2(first)));
		ECDSAKeyRefresh.Response2 second = new ECDSAKeyRefresh.Response2();
		Converter.convert(second, response2[1]);
		client.evaluate(second);
		return new byte[][] {response2[0], Converter.convert(key)};
	}

	@Test
	public void jointSignaturesVerifyWithTheJointPublicKeyAcrossRefreshes() throws Throwable {
		byte[] params = protoParams();
		byte[][] request = ECDSA.generateECDSAGenerationRequest();
		byte[][] response = ECDSA.generateECDSAGenerationResponse(request[0]);
		byte[][] keys = {ECDSA.evaluateECDSAGenerationResponse(request[1], response[0]), response[1]};
		ECPublicKey publicKey = key(keys[0]).getPublic();
		BigNum firstShare = key(keys[1]).scalar;
		Signature verifier = Signature.getInstance("SHA256withECDSA");

		// The first signing also refreshes the shares and replaces the Paillier key; an explicit
		// refresh comes before the last.
		for (int round = 0; round < 3; round++) {
			if (round == 2)
				keys = refresh(keys[0], keys[1]);
			byte[][] signed = sign(params, keys[0], keys[1], round == 0);
			keys = new byte[][] {signed[0], signed[1]};
			verifier.initVerify(publicKey);
			verifier.update(message);
			assertTrue("round " + round, verifier.verify(JcaReference.derSignature(signed[2])));
		}
		assertNotEquals(0, firstShare.compareTo(key(keys[1]).scalar));
	}
}
