package com.evderex.mobile.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The plain JCA computations the two-party results are compared against. */
public final class JcaReference {

	public static KeyPair generateP256() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair();
	}

	/** The JCA public key as a NativeCrypto point, through its uncompressed encoding. */
	public static NativeCrypto.ECPoint toNative(KeyPair pair) {
		java.security.spec.ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
		byte[] oct = new byte[65];
		oct[0] = 4;
		System.arraycopy(fixed(w.getAffineX(), 32), 0, oct, 1, 32);
		System.arraycopy(fixed(w.getAffineY(), 32), 0, oct, 33, 32);
		return NativeCrypto.ECPoint.fromOct(NativeCrypto.getP256(), oct, 0, oct.length);
	}

	/** Plain ECDH of the pair's private key with point: the shared x-coordinate. */
	public static byte[] ecdh(KeyPair pair, NativeCrypto.ECPoint point) throws Exception {
		ECPublicKeySpec spec = new ECPublicKeySpec(point.toJAVAECpoint(), ((ECPublicKey) pair.getPublic()).getParams());
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(pair.getPrivate());
		agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true);
		return agreement.generateSecret();
	}

	/** HMAC-SHA1 of the 8-byte big-endian moving factor, dynamically truncated to 31 bits (RFC 4226). */
	public static int hmacSha1Otp(byte[] key, long movingFactor) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(movingFactor).array());
		return ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff;
	}

	/** The DER form java.security.Signature reads of a signature given as r ‖ s. */
	public static byte[] derSignature(byte[] rs) {
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		byte[] r = new BigInteger(1, Arrays.copyOf(rs, rs.length / 2)).toByteArray();
		byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, rs.length / 2, rs.length)).toByteArray();
		der.write(0x30);
		der.write(r.length + s.length + 4);
		for (byte[] integer : new byte[][] {r, s}) {
			der.write(0x02);
			der.write(integer.length);
			der.write(integer, 0, integer.length);
		}
		return der.toByteArray();
	}

	private static byte[] fixed(BigInteger value, int length) {
		byte[] bytes = value.toByteArray();
		byte[] out = new byte[length];
		int n = Math.min(length, bytes.length);
		System.arraycopy(bytes, bytes.length - n, out, length - n, n);
		return out;
	}
}
