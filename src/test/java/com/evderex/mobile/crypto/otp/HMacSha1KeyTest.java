/*
 * Builds by hand the message HMacSha1Key.step2 reads and checks that step2 returns the HOTP value
 * of the moving factor. This runs for counters 7 and 8. Between rounds the test derives the next
 * AES key itself, so round 8 passes only if step2 moved to the same key.
 */
package com.evderex.mobile.crypto.otp;

import static org.junit.Assert.assertEquals;

import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.JcaReference;
import com.evderex.mobile.crypto.aesgcm.AESGCM;
import com.evderex.mobile.crypto.hmacsha1.HMACSHA1Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HMacSha1KeyTest {

	@Test
	public void step2GivesTheHmacSha1OtpOfTheMovingFactorAndMovesToTheNextKey() throws Exception {
		byte[] hmacKey = "12345678901234567890".getBytes();
		byte[] header = "header".getBytes();
		byte[] aesKey = HashUtils.calcSHA256("aes".getBytes());
		HMacSha1Key key = new HMacSha1Key();
		key.setAesKey(aesKey);
		key.setSharedSeed(HMACSHA1Key.getClientSeed(hmacKey));
		// The HMAC inner block: the 20-byte key XORed into 64 bytes of 0x36, SHA-1's block size.
		byte[] innerPad = new byte[64];
		Arrays.fill(innerPad, (byte) 0x36);
		for (int i = 0; i < hmacKey.length; i++)
			innerPad[i] ^= hmacKey[i];

		for (long movingFactor = 7; movingFactor <= 8; movingFactor++) {
			// The sender's message: the inner HMAC hash, then 16 bytes for the next key, sealed
			// under the current key with the header as AAD.
			byte[] plain = new byte[36];
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(innerPad);
			sha1.update(ByteBuffer.allocate(8).putLong(movingFactor).array());
			System.arraycopy(sha1.digest(), 0, plain, 0, 20);
			// Filled with the counter, so each round sends different next-key bytes.
			Arrays.fill(plain, 20, 36, (byte) movingFactor);
			byte[] message = new byte[48];
			// The current 32-byte aesKey splits into a 16-byte AES key and a 16-byte IV.
			AESGCM gcm = new AESGCM(true, Arrays.copyOf(aesKey, 16), Arrays.copyOfRange(aesKey, 16, 32), header);
			gcm.encryptUpdate(plain, 0, message, 0, plain.length);
			System.arraycopy(gcm.encryptFinal(12), 0, message, 36, 12);

			assertEquals(JcaReference.hmacSha1Otp(hmacKey, movingFactor), key.step2(header, message));
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(aesKey, 0, 16);
			sha256.update(plain, 20, 16);
			// Next key: SHA-256 over the old 16-byte AES half and the 16 sent bytes.
			aesKey = sha256.digest();
		}
	}
}
