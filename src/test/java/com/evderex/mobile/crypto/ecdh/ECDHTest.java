package com.evderex.mobile.crypto.ecdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;
import com.evderex.mobile.crypto.aesgcm.AESGCM;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECDHTest {

	/** The responder's half of key generation, which the SDK leaves to the server: its point with a Schnorr proof marked 2. */
	private static byte[] generatorResponse(ECPoint point, BigNum secret) throws ErrorException {
		ECCurve curve = point.curve;
		BigNum r = curve.rand();
		MessageDigest sha256 = HashUtils.getSHA256();
		for (ECPoint p : new ECPoint[] {curve.generator, point, curve.generator.mul(r)})
			sha256.update(p.toOctCompressed());
		sha256.update((byte) 2);
		BigNum challenge = BigNum.fromBin(sha256.digest());
		BigNum response = challenge.mulMod(secret, curve.order).addMod(r, curve.order);
		return Converter.convert(c -> {
			int position = c.beginStruct();
			c.convertVersion((byte) 0);
			ECPoint.convertECPoint(c, point);
			BigNum.convertBigNum(c, challenge);
			BigNum.convertBigNum(c, response);
			c.endStruct(position);
		});
	}

	@Test
	public void bothPartiesReachThePlainEcdhSecretOfTheJointKeyAcrossRefreshes() throws Throwable {
		// The server reads the client's point off the key-generation request.
		byte[][] generated = ECDH.generateECDHKeyMPCRequest();
		Converter request = new Converter(false);
		request.buffer = generated[0];
		request.length = generated[0].length;
		request.beginStruct();
		request.convertVersion((byte) 0);
		request.convert(0);
		ECPoint clientPoint = ECPoint.convertECPoint(request, null);
		ECCurve curve = clientPoint.curve;
		BigNum serverSecret = curve.rand();
		ECPoint serverPoint = curve.generator.mul(serverSecret);
		byte[] clientKey = ECDH.evaluateECDHKeyMPCRequest(generated[1], generatorResponse(serverPoint, serverSecret));
		ECDHKey first = new ECDHKey();
		Converter.convert(first, clientKey);
		// Both keys hold the requester's point as localPoint and the responder's as remotePoint:
		// the responder proves over remotePoint, and refresh moves the points that way.
		ECDHKey serverKey = new ECDHKey(curve, serverSecret, clientPoint, serverPoint, clientPoint.add(serverPoint));

		for (int round = 0; round < 3; round++) {
			if (round == 2) {
				byte[][] refresh = ECDH.generateECDHRefreshRequest(clientKey);
				ECDHKeyRefresh.Request refreshRequest = new ECDHKeyRefresh.Request(null);
				Converter.convert(refreshRequest, refresh[1]);
				byte[] refreshResponse = Converter.convert(new ECDHKeyRefresh(serverKey).response(refreshRequest));
				clientKey = ECDH.evaluateECDHRefresh(clientKey, refresh[0], refreshResponse);
			}
			// Sealed by a third party with plain ECDH against the joint public key.
			byte[] data = ("round " + round).getBytes();
			byte[] sealed = ECDH.encryptLocalECDH(clientKey, data);
			byte[][] decrypt = ECDH.generateLocalECDHDecryptMPCRequest(clientKey, sealed);
			ECDHWithAutoRefresh.Request decryptRequest = new ECDHWithAutoRefresh.Request();
			Converter.convert(decryptRequest, decrypt[0]);
			byte[] serverView = new byte[32];
			byte[] response = Converter.convert(new ECDHWithAutoRefresh(serverKey).response(decryptRequest, serverView));
			byte[][] opened = ECDH.decryptLocalECDHWithMPCResponse(clientKey, decrypt[1], response, sealed);
			assertArrayEquals(data, opened[0]);
			assertArrayEquals(data, AESGCM.ECIESDecrypt(serverView, null, sealed));
			clientKey = opened[1];
		}
		// With prove mode off the responder sends no proof, and the requester's refresh still completes.
		ECDHKey last = new ECDHKey();
		Converter.convert(last, clientKey);
		ECDHWithAutoRefresh requester = new ECDHWithAutoRefresh(last);
		requester.setProveMode(false);
		requester.evaluateRefresh(new ECDHWithAutoRefresh(serverKey).response(requester.request(curve.generator), new byte[32]));
		assertNotEquals(0, first.secret.compareTo(last.secret));
		assertEquals(0, first.secret.addMod(serverSecret, curve.order).compareTo(last.secret.addMod(serverKey.secret, curve.order)));
	}
}
