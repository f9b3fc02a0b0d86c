package com.evderex.mobile.crypto.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Test;

/** The serializer, proof-of-work and hash rules that both parties of the protocol rely on. */
public class ProtocolRulesTest {

	@Test
	public void structRoundTripsThroughConverter() throws Exception {
		byte[] seed = HashUtils.calcSHA256("seed".getBytes());
		RSAKeyRefresh.Request back = new RSAKeyRefresh.Request(false, null);
		Converter.convert(back, Converter.convert(new RSAKeyRefresh.Request(true, seed)));
		assertTrue(back.negative);
		assertArrayEquals(seed, back.seed);

		// a null byte[] reads back as an empty one
		Converter.convert(back, Converter.convert(new RSAKeyRefresh.Request(false, null)));
		assertFalse(back.negative);
		assertArrayEquals(new byte[0], back.seed);
	}

	@Test
	public void truncatedBufferIsRefused() throws Exception {
		byte[] data = Converter.convert(new RSAKeyRefresh.Request(true, new byte[32]));
		try {
			Converter.convert(new RSAKeyRefresh.Request(false, null), Arrays.copyOf(data, data.length - 1));
			fail("a truncated struct was read");
		} catch (ErrorException expected) {
		}
	}

	@Test
	public void solvedChallengeMeetsItsComplexity() {
		byte[] challenge = HashUtils.calcSHA256("challenge".getBytes());
		byte[] solution = new byte[16];
		assertTrue(DYMobileUtils.solveChallenge(challenge, solution, 12));
		byte[] hash = HashUtils.calcSHA256(DYMobileUtils.concatByteArrays(challenge, solution));
		assertEquals(0, hash[0]);
		assertEquals(0, hash[1] & 0xf0);
	}

	@Test
	public void hashNamesAndDigestInfoMatchJca() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		byte[] message = "message".getBytes();
		for (String name : new String[] {"SHA-1", "SHA-256", "SHA-512"}) {
			int type = HashUtils.getHashType(name);
			assertEquals(name, HashUtils.getHashName(type));
			assertTrue(HashUtils.isAlgorithmExits(name));
			byte[] digestInfo = DYMobileUtils.concatByteArrays(HashUtils.getHashOID(type), MessageDigest.getInstance(name).digest(message));
			Signature raw = Signature.getInstance("NONEwithRSA");
			raw.initSign(pair.getPrivate());
			raw.update(digestInfo);
			Signature jca = Signature.getInstance(name.replace("-", "") + "withRSA");
			jca.initVerify(pair.getPublic());
			jca.update(message);
			assertTrue(name, jca.verify(raw.sign()));
		}
		assertFalse(HashUtils.isAlgorithmExits("MD5"));
		assertNull(HashUtils.getHashOID(HashUtils.getHashType("MD5")));
	}

	@Test
	public void sharedRandomAgreesOnBothSides() {
		byte[] clientRefresh = HashUtils.calcSHA256("client".getBytes());
		byte[] serverRefresh = HashUtils.calcSHA256("server".getBytes());
		byte[] clientKey = HashUtils.genSharedRandom(clientRefresh, serverRefresh, 48);
		assertArrayEquals(clientKey, HashUtils.genSharedRandom(clientRefresh.clone(), serverRefresh.clone(), 48));
		assertArrayEquals(Arrays.copyOf(clientKey, 32), HashUtils.genSharedRandom(clientRefresh, serverRefresh, 32));
		assertFalse(Arrays.equals(clientKey, HashUtils.genSharedRandom(serverRefresh, clientRefresh, 48)));
	}
}
