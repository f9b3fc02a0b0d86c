/*
 * Checks AESGCM against the JCA. What it seals in pieces opens with javax.crypto's AES/GCM and
 * with its own decryptAesGcm. ECIES to a P-256 key opens with the native private key and with a
 * shared secret from plain JCA ECDH.
 */
package com.evderex.mobile.crypto.aesgcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.JcaReference;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESGCMTest {
	/**
	 * Its length, 51, is not a multiple of 16, so the last AES block is partial.
	 */
	private static final byte[] data = "forty-five bytes of plaintext, not a block multiple".getBytes();
	private static final byte[] aad = "associated data".getBytes();

	@Test
	public void gcmIsStandardAesGcmAndOpensWhatItSealed() throws Exception {
		byte[] key = HashUtils.calcSHA256("key".getBytes());
		// A 12-byte IV takes the native cipher; one past its 128-byte limit takes the Java cipher.
		for (byte[] iv : new byte[][] {Arrays.copyOf(HashUtils.calcSHA256("iv".getBytes()), 12), new byte[129]}) {
			byte[] sealed = new byte[data.length];
			AESGCM gcm = new AESGCM(true, key, iv, aad);
			// Splitting at 20 (16 + 4) ends the first update mid-block, so state must carry across
			// updates.
			gcm.encryptUpdate(data, 0, sealed, 0, 20);
			gcm.encryptUpdate(data, 20, sealed, 20, data.length - 20);
			byte[] tag = gcm.encryptFinal(12);

			Cipher jca = Cipher.getInstance("AES/GCM/NoPadding");
			// 96 bits matches the 12-byte tag from encryptFinal(12); the JCA reads the tag after
			// the ciphertext, hence doFinal(tag).
			jca.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, iv));
			jca.updateAAD(aad);
			jca.update(sealed);
			assertArrayEquals(data, jca.doFinal(tag));

			byte[] opened = new byte[sealed.length];
			assertTrue(AESGCM.decryptAesGcm(key, sealed, iv, tag, opened, aad));
			assertArrayEquals(data, opened);
		}
	}

	@Test
	public void eciesToAP256KeyOpensWithThatKeyAndWithPlainEcdh() throws Exception {
		KeyPair pair = JcaReference.generateP256();
		byte[] sealed = AESGCM.ECIESEncrypt(JcaReference.toNative(pair), aad, data);

		NativeCrypto.ECKey key = new NativeCrypto.ECKey();
		// The native key is built from the JCA pair's private scalar, so both decryptions below
		// use the same key.
		key.setPrivateKey(NativeCrypto.getP256(), NativeCrypto.BigNum.fromBin(((ECPrivateKey) pair.getPrivate()).getS().toByteArray()));
		assertArrayEquals(data, AESGCM.ECIESDecrypt(key, aad, sealed));
		// Here JCA ECDH with the ephemeral point read off the ECIES output supplies the shared
		// x-coordinate, showing the scheme rests on plain ECDH.
		assertArrayEquals(data, AESGCM.ECIESDecrypt(JcaReference.ecdh(pair, AESGCM.ECIESGetPublicKey(sealed)), aad, sealed));
	}
}
