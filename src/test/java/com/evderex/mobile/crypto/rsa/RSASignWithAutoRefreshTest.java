/*
 * Tests two-party RSA in which a client RSAKey and a server RSAKey share one modulus and one
 * public exponent but hold different private-exponent shares. Signatures made jointly by the two
 * are checked against the original public key with the standard JDK Signature verifiers, for
 * PKCS#1 v1.5 and for PSS. This runs over three rounds, with a key refresh before the last round.
 * A second test decrypts a PKCS#1-padded ciphertext through the raw joint operation and restores
 * the client's state from bytes before it evaluates.
 */
package com.evderex.mobile.crypto.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.evderex.mobile.crypto.Converter;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSASignWithAutoRefreshTest {
	private static final byte[] message = "message to sign".getBytes();

	/** The private exponent split into two additive shares: the client's, then the server's. */
	private static RSAKey[] shares(KeyPair pair) {
		RSAPrivateCrtKey full = (RSAPrivateCrtKey) pair.getPrivate();
		// Each RSAKey gets one share together with the shared modulus and public exponent. Callers
		// tell client from server only by their order in the returned array.
		RSAKey.Split split = RSAKey.splitKey(full);
		RSAKey client = new RSAKey();
		client.setKey(full.getModulus(), full.getPublicExponent(), split.randomShare);
		RSAKey server = new RSAKey();
		server.setKey(full.getModulus(), full.getPublicExponent(), split.remainderShare);
		return new RSAKey[] {client, server};
	}

	private static KeyPair generate(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits);
		return generator.generateKeyPair();
	}

	@Test
	public void jointSignaturesVerifyWithThePublicKeyAcrossRefreshes() throws Throwable {
		KeyPair pair = generate(2048);
		RSAKey[] shares = shares(pair);
		RSAKey client = shares[0];
		RSAKey server = shares[1];
		Signature pkcs1 = Signature.getInstance("SHA256withRSA");
		Signature pss = Signature.getInstance("RSASSA-PSS");
		// The client request below also passes SHA-256 for both hash names and a salt length of
		// 32. This verifier expects exactly those values, with trailer field 1.
		pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));

		for (int round = 0; round < 3; round++) {
			// Only round 2 refreshes. The same client and server objects are reused after the
			// refresh, so round 2 signs with whatever state the refresh left in them.
			if (round == 2) {
				RSAKeyRefresh refresh = new RSAKeyRefresh(client);
				RSAKeyRefresh.Request refreshRequest = new RSAKeyRefresh.Request(false, null);
				Converter.convert(refreshRequest, RSA.generateRefreshRequest(refresh));
				RSA.evaluateRefreshRequest(refresh, Converter.convert(new RSAKeyRefresh(server).response(refreshRequest)));
			}
			// The same pkcs1Client instance builds the request and then evaluates the server's
			// response. A fresh server-side object answers each round.
			RSASignPKCS1WithAutoRefresh pkcs1Client = new RSASignPKCS1WithAutoRefresh(client);
			RSASignPKCS1WithAutoRefresh.Request pkcs1Request = new RSASignPKCS1WithAutoRefresh.Request(0, null, false, null);
			Converter.convert(pkcs1Request, RSA.signRSARequest(message, "SHA-256", pkcs1Client));
			byte[] pkcs1Response = Converter.convert(new RSASignPKCS1WithAutoRefresh(server).response(pkcs1Request));
			pkcs1.initVerify(pair.getPublic());
			pkcs1.update(message);
			assertTrue(pkcs1.verify(RSA.signRSAEvaluate(pkcs1Client, pkcs1Response)));

			RSASignPSSWithAutoRefresh pssClient = new RSASignPSSWithAutoRefresh(client);
			RSASignPSSWithAutoRefresh.Request pssRequest = new RSASignPSSWithAutoRefresh.Request();
			// PSS is handed a digest that was already computed. The PKCS#1 path is given the raw
			// message and the hash name instead.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(message);
			Converter.convert(pssRequest, Converter.convert(pssClient.request(digest, "SHA-256", "SHA-256", 32)));
			RSASignPSSWithAutoRefresh.Response pssResponse = new RSASignPSSWithAutoRefresh.Response();
			Converter.convert(pssResponse, Converter.convert(new RSASignPSSWithAutoRefresh(server).response(pssRequest)));
			pss.initVerify(pair.getPublic());
			pss.update(message);
			assertTrue(pss.verify(pssClient.evaluate(pssResponse)));
		}
	}

	@Test
	public void rawJointOperationDecryptsWhatThePublicKeySealed() throws Throwable {
		KeyPair pair = generate(1024);
		RSAKey[] shares = shares(pair);
		RSAKey client = shares[0];
		RSAKey server = shares[1];
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		// PKCS#1 v1.5 encryption pads the message out to the modulus length, so the joint
		// operation yields the whole padded block.
		byte[] sealed = cipher.doFinal(message);

		// The client keeps only RSARaw's serialized state between its request and the evaluation.
		RSARaw raw = new RSARaw(client);
		RSARaw.Request request = new RSARaw.Request(null);
		Converter.convert(request, Converter.convert(raw.request(sealed)));
		// This is taken after request has run and before the server answers. A new RSARaw built on
		// the same client key is loaded from it, and evaluate runs on that restored object, not on
		// raw.
		byte[] state = Converter.convert(raw);
		RSARaw.Response response = new RSARaw.Response(null);
		Converter.convert(response, Converter.convert(new RSARaw(server).response(request)));
		RSARaw restored = new RSARaw(client);
		Converter.convert(restored, state);
		byte[] block = restored.evaluate(response);
		// In a PKCS#1 v1.5 block the message sits after the padding, at the very end. So only the
		// trailing bytes are compared.
		assertArrayEquals(message, Arrays.copyOfRange(block, block.length - message.length, block.length));
	}
}
