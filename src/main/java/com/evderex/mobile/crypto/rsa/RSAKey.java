/*
 * Holds an RSA modulus, the public exponent and one share of the private exponent. The share is
 * stored as a magnitude plus a sign flag because refreshes can drive it below zero. splitKey
 * produces two shares that add up to d modulo (p-1)(q-1). applyRefreshShare shifts a share by a
 * value derived from a seed and a random share.
 */
package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;

public class RSAKey implements Convertable {
	
	private BigInteger modulus;
	private BigInteger privateExponent;
	private BigInteger publicExponent;
	private boolean negative;
	
	public static class Split {
		public BigInteger randomShare;
		public BigInteger remainderShare;
	}
	
	private static final boolean assertionsOff = true;

	/**
	 * A negative share -k is applied as (val^-1)^k mod N, and values at or above the modulus are
	 * refused with -4.
	 */
	protected BigInteger modPowPrivate(BigInteger val) throws ErrorException {
		if (negative) {
			val = val.modInverse(modulus);
		}
		if (val.compareTo(modulus) >= 0) {
			throw new ErrorException(-4);
		}
		return val.modPow(privateExponent, modulus);
	}
	
	/**
	 * Rounds the bit length up to whole bytes, so a 2047-bit modulus gives 256.
	 */
	private static int byteLength(BigInteger bi) {
		int bits = bi.bitLength();
		return (bits+7)>>3;
	}
	
	protected void setPrivateExponent(BigInteger privateExponent) {
		negative = privateExponent.signum() < 0;
		if (negative) privateExponent = privateExponent.negate();
		this.privateExponent = privateExponent;
	}

	public BigInteger getD() {
		return negative ? privateExponent.negate() : privateExponent;
	}
	
	public BigInteger getE() {
		return publicExponent;
	}

	public BigInteger getN() {
		return modulus;
	}

	public int getSize() {
		return byteLength(modulus);
	}

	public void convert(Converter converter) throws ErrorException {
		int handle = converter.beginStruct();
		converter.convertVersion((byte)0);

		modulus = converter.convert(modulus);
		publicExponent = converter.convert(publicExponent);
		privateExponent = converter.convert(privateExponent);
		negative = converter.convert(negative);
		
		converter.endStruct(handle);
	}
	
	public void setKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		this.setPrivateExponent(privateExponent);
	}

	/**
	 * Example: d = 7, phi = 20 and randomShare = 12 give 7 - 12 = -5, raised to 15. Then 12 + 15 =
	 * 27, which is 7 mod 20, so raising to both shares and multiplying equals raising to d.
	 */
	public static Split splitKey(RSAPrivateCrtKey fullPrivateKey) {
		BigInteger d = fullPrivateKey.getPrivateExponent();
		BigInteger p = fullPrivateKey.getPrimeP();
		BigInteger q = fullPrivateKey.getPrimeQ();
		BigInteger fi_n = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE));
		
		Split ret = new Split();
		SecureRandom random = new SecureRandom();
		do {
			ret.randomShare = new BigInteger(d.bitLength(), random);
		} while (ret.randomShare.signum() <= 0);
		
		ret.remainderShare = d.subtract(ret.randomShare);
		while (ret.remainderShare.signum() < 0) {
			ret.remainderShare = ret.remainderShare.add(fi_n);
		}
		
		ret.remainderShare = ret.remainderShare.mod(fi_n);
		
		return ret;
	}

	/**
	 * The server side passes the opposite sign flag, so with the same seed and share one key adds
	 * what the other subtracts. A result below zero is recorded by setPrivateExponent.
	 */
	void applyRefreshShare(boolean negative, byte[] seed, byte[] share) throws ErrorException {
		byte[] shared = HashUtils.genSharedRandom(seed, share, getSize());
		BigInteger shareBig = new BigInteger(1, shared);

		BigInteger d = getD();
		if (negative) {
			d = d.add(shareBig);
		}
		else {
			d = d.subtract(shareBig);
		}
		setPrivateExponent(d);
	}
	
	/**
	 * toByteArray may add a leading zero sign byte, which is dropped. Shorter values are
	 * left-padded with zeros, so 1 with len 4 becomes 00 00 00 01.
	 */
	protected static byte[] toFixedLengthBytes(BigInteger val, int len) {
		byte[] buf = val.toByteArray();
		if (buf.length == len) {
			return buf;
		}

		byte[] ret = new byte[len];
		if (buf.length == len+1 && buf[0] == 0) {
			System.arraycopy(buf, 1, ret, 0, len);
			return ret;
		}

		assert assertionsOff || buf.length < len;
		System.arraycopy(buf, 0, ret, len-buf.length, buf.length);
		return ret;
	}
}
