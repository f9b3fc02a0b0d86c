/*
 * Checks that the two RingLWEKey classes, in crypto and crypto.misc, are interchangeable.
 * Whichever class generates the pair, the other is given the same public and private keys. Both
 * copies must then open capsules made by either.
 */
package com.evderex.mobile.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingLWEKeyTest {

	@Test
	public void eitherCopyOpensTheCapsulesOfBothWhicheverMadeTheKey() {
		for (boolean miscMakesKey : new boolean[] {false, true}) {
			RingLWEKey plain = new RingLWEKey();
			com.evderex.mobile.crypto.misc.RingLWEKey misc = new com.evderex.mobile.crypto.misc.RingLWEKey();
			if (miscMakesKey) {
				misc.generate();
				plain.setPubKey(misc.getPubKey());
				plain.setPrvKey(misc.getPrvKey());
			} else {
				plain.generate();
				misc.setPubKey(plain.getPubKey());
				misc.setPrvKey(plain.getPrvKey());
			}
			RingLWEKey.Encapsulated fromPlain = plain.encapsulate();
			com.evderex.mobile.crypto.misc.RingLWEKey.Encapsulated fromMisc = misc.encapsulate();
			// The two Encapsulated types name their fields differently: sharedKey and ciphertext
			// versus sharedSecret and cipherText.
			assertArrayEquals(fromPlain.sharedKey, plain.decapsulate(fromPlain.ciphertext));
			assertArrayEquals(fromPlain.sharedKey, misc.decapsulate(fromPlain.ciphertext));
			assertArrayEquals(fromMisc.sharedSecret, misc.decapsulate(fromMisc.cipherText));
			assertArrayEquals(fromMisc.sharedSecret, plain.decapsulate(fromMisc.cipherText));
		}
	}
}
