/*
 * Checks that each primitive rejects tampered or mismatched input: AES-GCM, ECIES, ring-LWE
 * decapsulation, Converter's struct reading, the split OTP and the two-party RSA signer. Each
 * block builds a valid message, then flips one bit or swaps one key. It expects false, null or an
 * ErrorException.
 */
package com.evderex.mobile.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evderex.mobile.crypto.aesgcm.AESGCM;
import com.evderex.mobile.crypto.hmacsha1.HMACSHA1;
import com.evderex.mobile.crypto.hmacsha1.HMACSHA1Key;
import com.evderex.mobile.crypto.hmacsha1.HMACSHA1OTP;
import com.evderex.mobile.crypto.rsa.RSAKey;
import com.evderex.mobile.crypto.rsa.RSASignPKCS1WithAutoRefresh;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forged messages and wrong keys, one of each kind the primitives must turn away. */
@RunWith(RobolectricTestRunner.class)
public class RefusalsTest {
	private static final byte[] data = "data".getBytes();

	@Test
	public void forgedInputAndWrongKeysAreRefused() throws Exception {
		byte[] key = HashUtils.calcSHA256("key".getBytes());
		byte[] otherKey = HashUtils.calcSHA256("other key".getBytes());
		byte[] iv = new byte[12];
		byte[] aad = "aad".getBytes();
		AESGCM gcm = new AESGCM(true, key, iv, aad);
		byte[] sealed = new byte[data.length];
		gcm.encryptUpdate(data, 0, sealed, 0, data.length);
		// A 12-byte tag; its last byte, index 11, is flipped below.
		byte[] tag = gcm.encryptFinal(12);
		byte[] out = new byte[data.length];
		// The genuine message opens first, so each false below comes from the single change it
		// makes.
		assertTrue(AESGCM.decryptAesGcm(key, sealed, iv, tag, out, aad));
		byte[] forgedTag = tag.clone();
		forgedTag[11] ^= 1;
		assertFalse(AESGCM.decryptAesGcm(key, sealed, iv, forgedTag, out, aad));
		byte[] forgedData = sealed.clone();
		forgedData[0] ^= 1;
		assertFalse(AESGCM.decryptAesGcm(key, forgedData, iv, tag, out, aad));
		// Same ciphertext and tag under different AAD: the tag covers the AAD as well.
		assertFalse(AESGCM.decryptAesGcm(key, sealed, iv, tag, out, "other aad".getBytes()));
		assertFalse(AESGCM.decryptAesGcm(otherKey, sealed, iv, tag, out, aad));

		NativeCrypto.ECKey owner = new NativeCrypto.ECKey();
		owner.generate(NativeCrypto.getP256());
		NativeCrypto.ECKey stranger = new NativeCrypto.ECKey();
		stranger.generate(NativeCrypto.getP256());
		byte[] ecies = AESGCM.ECIESEncrypt(owner.getPublicKey(), null, data);
		assertNull(AESGCM.ECIESDecrypt(stranger, null, ecies));
		// One flipped byte near the end of the ECIES output makes even the owner's decryption
		// return null.
		ecies[ecies.length - 13] ^= 1;
		assertNull(AESGCM.ECIESDecrypt(owner, null, ecies));

		RingLWEKey lwe = new RingLWEKey();
		lwe.generate();
		RingLWEKey.Encapsulated capsule = lwe.encapsulate();
		// A flipped ciphertext byte must make decapsulate return null rather than a different
		// shared key.
		capsule.ciphertext[100] ^= 1;
		assertNull(lwe.decapsulate(capsule.ciphertext));

		byte[] hmacKey = "hmac key".getBytes();
		HMACSHA1OTP.Request otpRequest = new HMACSHA1OTP.Request();
		byte[] otpStruct = HMACSHA1.createHMACSHA1OTPRequest(key, HMACSHA1Key.getClientSeed(hmacKey));
		try {
			// A struct one byte short must raise ErrorException instead of being read partially.
			Converter.convert(otpRequest, Arrays.copyOf(otpStruct, otpStruct.length - 1));
			fail("a truncated struct was read");
		} catch (ErrorException expected) {
		}
		Converter.convert(otpRequest, otpStruct);
		HMACSHA1Key serverKey = new HMACSHA1Key();
		// The request was built under key and the server answers under otherKey, so response must
		// throw.
		serverKey.setAesKey(new SecretKeySpec(otherKey, "AES"));
		serverKey.setSharedSeed(HMACSHA1Key.getServerSeed(hmacKey));
		try {
			new HMACSHA1OTP(serverKey).response(otpRequest);
			fail("an OTP request under another AES key was answered");
		} catch (ErrorException expected) {
		}

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		RSAKey.Split split = RSAKey.splitKey(rsa);
		RSAKey client = new RSAKey();
		client.setKey(rsa.getModulus(), rsa.getPublicExponent(), split.randomShare);
		RSAKey server = new RSAKey();
		// The server gets remainderShare plus one, so its part does not fit the client's share;
		// evaluate must throw rather than return a signature.
		server.setKey(rsa.getModulus(), rsa.getPublicExponent(), split.remainderShare.add(BigInteger.ONE));
		RSASignPKCS1WithAutoRefresh signer = new RSASignPKCS1WithAutoRefresh(client);
		RSASignPKCS1WithAutoRefresh.Request request = signer.request(HashUtils.calcSHA256(data), "SHA-256");
		try {
			signer.evaluate(new RSASignPKCS1WithAutoRefresh(server).response(request));
			fail("a signature from a wrong server share was returned");
		} catch (ErrorException expected) {
		}
	}
}
