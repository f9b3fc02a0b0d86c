/*
 * Implements a Ring-LWE key encapsulation over polynomials of 1024 coefficients mod 765953, with
 * keys and ciphertexts kept in NTT form and packed at 20 bits per coefficient. generate, or
 * setPubKey and setPrvKey, fill the instance's three polynomials. encapsulate reads only the
 * public pair, while decapsulate reads all three. Encapsulation draws a random 64-byte message,
 * spreads it over 1024 bits with a check byte per message byte, and derives every noise polynomial
 * from the message's SHA-256 through a block-cipher counter stream. Decapsulation rounds the noisy
 * bits, corrects each byte with parity masks, then re-encapsulates and accepts only an exact
 * ciphertext match.
 */
package com.evderex.mobile.crypto.misc;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RingLWEKey
{
	/**
	 * Result of encapsulate: cipherText holds packed u at offset 0 and packed v at 2560, and
	 * sharedSecret is what decapsulate returns for that cipherText.
	 */
	public static final class Encapsulated
	{
		public byte[] cipherText = new byte[5120];
		public byte[] sharedSecret = new byte[32];
	}

	// encryption

	private int[] publicA = new int[1024];
	/**
	 * Like publicA, holds NTT-domain values in 0..765952; deriveKeyPair sets it to a·s + e
	 * pointwise.
	 */
	private int[] publicB = new int[1024];
	/**
	 * NTT form of a small noise polynomial; only decapsulate reads it.
	 */
	private int[] privateS = new int[1024];

	private static SecureRandom rand = new SecureRandom();

	public void generate()
	{
		deriveKeyPair(publicA, publicB, privateS);
	}

	/**
	 * Expects at least 5120 bytes in getPubKey's layout: a at offset 0, b at 2560.
	 */
	public void setPubKey(byte[] pubKey)
	{
		unpackPoly(pubKey, 0, publicA);
		unpackPoly(pubKey, 2560, publicB);
	}

	public byte[] getPubKey()
	{
		byte[] pubKey = new byte[5120];

		packPoly(publicA, pubKey, 0);
		packPoly(publicB, pubKey, 2560);

		return pubKey;
	}

	public void setPrvKey(byte[] prvKey)
	{
		unpackPoly(prvKey, 0, privateS);
	}

	public byte[] getPrvKey()
	{
		byte[] prvKey = new byte[2560];

		packPoly(privateS, prvKey, 0);

		return prvKey;
	}

	/**
	 * u = b·r + e2 carries the message bits and v = a·r + e1; both are written into the same
	 * 5120-byte layout that decapsulate unpacks.
	 */
	public Encapsulated encapsulate()
	{
		int[] u = new int[1024];
		int[] v = new int[1024];

		Encapsulated result = new Encapsulated();

		encapsulateCore(publicA, publicB, u, v, result.sharedSecret);

		packPoly(u, result.cipherText, 0);
		packPoly(v, result.cipherText, 2560);

		return result;
	}

	/**
	 * Returns null when re-encapsulating the recovered message does not reproduce this exact
	 * cipherText, for example when it was altered or made for another public key.
	 */
	public byte[] decapsulate(byte[] cipherText)
	{
		int[] u = new int[1024];
		int[] v = new int[1024];

		unpackPoly(cipherText, 0, u);
		unpackPoly(cipherText, 2560, v);

		byte[] sharedSecret = new byte[32];

		if (!decapsulateCore(publicA, publicB, privateS, u, v, sharedSecret))
			return null;

		return sharedSecret;
	}

	/**
	 * Writes 512 pairs as 5 bytes each (2560 bytes from j): the low 16 bits of each word
	 * little-endian, then a byte holding bits 16..19 of word1 in its low nibble and of word2 in
	 * its high nibble; e.g. 765952 = 0xBB000 gives bytes 0x00, 0xB0 and nibble 0xB.
	 */
	private static void packPoly(int[] src, byte[] dst, int j)
	{
		for (int i = 0, ir = 0; i < 512; i++)
		{
			int word1 = src[ir++];
			int word2 = src[ir++];

			dst[j++] = (byte)word1;
			dst[j++] = (byte)(word1 >>> 8);
			dst[j++] = (byte)(word2);
			dst[j++] = (byte)(word2 >>> 8);
			dst[j++] = (byte)((word1 >>> 16) | ((word2 >>> 12) & 0xf0));
		}
	}

	private static void unpackPoly(byte[] src, int j, int[] dst)
	{
		for (int i = 0, ir = 0; i < 512; i++, j += 5)
		{
			int packed1 = src[j + 0] & 0xff;	// 2 words here
			int packed2 = src[j + 1] & 0xff;
			int packed3 = src[j + 2] & 0xff;
			int packed4 = src[j + 3] & 0xff;
			int packed5 = src[j + 4] & 0xff;

			dst[ir++] = (packed2 << 8) | packed1 | ((packed5 & 0xf) << 16);
			dst[ir++] = packed3 | (packed4 << 8) | ((packed5 & 0xf0) << 12);
		}
	}

	static private final boolean assertionsOff = true;

	/**
	 * Deterministic in msg: the same msg gives the same u, v and secret, which decapsulateCore
	 * relies on to check a ciphertext.
	 */
	private static void encapsulateWithSeed(byte[] msg, int[] publicA, int[] publicB, int[] u, int[] v, byte[] sharedSecret)
	{
		byte[] genRandSeed = HashUtils.calcSHA256(msg);

		short[] msgWords = new short[64];

		// Each word is the message byte in bits 8..15 and its sBox byte in bits 0..7; the short
		// cast drops sign-extension from shifting a negative byte; 64 words × 16 bits give one bit
		// per coefficient.
		for (int i = 0; i < 64; i++)
			msgWords[i] = (short)((msg[i] << 8) | (sBox[(msg[i] & 0xff)] & 0xff));

		int[] r = new int[1024];
		int[] e1 = new int[1024];
		int[] e2 = new int[1024];

		// 3072 words are three draws per coefficient, consumed in r, e1, e2 order.
		GenRandom gr = new GenRandom(genRandSeed, 3072);

		for (int i = 0; i < 1024; i++)
		{
			r[i] = sampleNoiseMod(gr.nextWord());
			e1[i] = sampleNoiseMod(gr.nextWord());
			e2[i] = sampleNoiseMod(gr.nextWord());
		}

		int[] workMem = new int[2048];	// enough for NTT recursion

		forwardNtt(r, workMem);
		forwardNtt(e1, workMem);

		// Bits are added in the coefficient domain before e2's NTT; 382976 = (765953 − 1) / 2, so
		// a set bit pushes the coefficient to about q/2, where decapsulation rounds to nonzero.
		for (int i = 0; i < 1024; i++)
			if (getBit(msgWords, i))
				e2[i] = addMod(e2[i], 382976);

		forwardNtt(e2, workMem);

		for (int i = 0; i < 1024; i++)
			u[i] = addMod(mulMod(publicB[i], r[i]), e2[i]);

		for (int i = 0; i < 1024; i++)
			v[i] = addMod(mulMod(publicA[i], r[i]), e1[i]);

		HashUtils.calcSHA256(msg, 0, 32, sharedSecret);
	}

	private static void encapsulateCore(int[] publicA, int[] publicB, int[] u, int[] v, byte[] sharedSecret)
	{
		byte[] msg = new byte[64];
		rand.nextBytes(msg);

		encapsulateWithSeed(msg, publicA, publicB, u, v, sharedSecret);
	}

	/**
	 * u − s·v = (a·s + e)·r + e2 − s·(a·r + e1) = e·r + e2 − s·e1, leaving the message bits plus
	 * small noise.
	 */
	private static boolean decapsulateCore(int[] publicA, int[] publicB, int[] privateS, int[] u, int[] v, byte[] sharedSecret)
	{
		int[] workMem = new int[2048];	// enough for NTT recursion
		int[] tmp = new int[1024];

		for (int i = 0; i < 1024; i++)
			tmp[i] = subMod(u[i], mulMod(privateS[i], v[i]));

		inverseNtt(tmp, workMem);

		short[] msgWords = new short[64];
		Arrays.fill(msgWords, (short)0);

		for (int i = 0; i < 1024; i++)
		{
			// Maps 382977..765952 to −382976..−1; round(2t/q) is then nonzero once |t| ≥ 191489,
			// e.g. t = 382976 gives 0.99999 → 1, t = 1000 gives 0.
			if (tmp[i] > 382976)
				tmp[i] -= 765953;
		
			int b = (int)Math.round(tmp[i]*2.0/765953.0);

			if (b != 0)
				setBit(msgWords, i);
		}

		byte[] msg = new byte[64];

		// andParity yields 8 parity bits of the received word against codeWords; the mixTable
		// entry for that byte is XORed into the received high byte, whose sign-extended shift is
		// cut back to 8 bits.
		for (int i = 0; i < 64; i++)
		{
			// De-randomize
			short expanded = msgWords[i];
			byte b = andParity(codeWords, expanded);
			msg[i] = (byte)((expanded >>> 8) ^ mixTable[b & 0xff]);
		}

		int[] u2 = new int[1024];
		int[] v2 = new int[1024];

		// Any wrongly decoded bit changes the SHA-256 seed, so r, e1 and e2 differ and the
		// comparison below fails.
		encapsulateWithSeed(msg, publicA, publicB, u2, v2, new byte[32]);

		// Re-encapsulate to check that the ciphertext matches
		int d = 0;
		// ORs every difference without early exit; d stays zero only if all 1024 pairs match.
		for (int i = 0; i < 1024; i++)
			d |= (u2[i] ^ u[i]) | (v2[i] ^ v[i]);

		if (d != 0)
			return false;

		HashUtils.calcSHA256(msg, 0, 32, sharedSecret);

		return true;
	}

	/**
	 * Bits run MSB-first: pos 0 is bit 15 of word 0, pos 17 is bit 14 of word 1; so coefficients
	 * 16k..16k+7 carry message byte k.
	 */
	private static boolean getBit(short[] bitmask, int pos)
	{
		return (bitmask[pos / 16] & (1 << (15 - pos % 16))) != 0;
	}

	private static void setBit(short[] bitmask, int pos)
	{
		bitmask[pos / 16] |= 1 << (15 - pos % 16);
	}

	// One parity bit per word, first word in the highest bit
	private static byte andParity(short[] words, short bitmask)
	{
		byte result = 0;

		// Reads only words[0..7]; bit 7 − i is the parity of words[i] & bitmask.
		for (int i = 0; i < 8; i++)
			result |= (andParity(words[i], bitmask) & 0xff) << (7 - i);

		return result;
	}

	private static byte andParity(short word, short mask)
	{
		word &= mask;
		byte result = 0;

		// Shifting a short with >>>= refills its top bit through sign-extension, but after i
		// shifts the low bit is still original bit i, so the 16 passes read each bit once.
		for (int i = 0, n = 16; i < n; i++, word >>>= 1)
			result ^= word & 1;

		return result;
	}

	private static void deriveKeyPair(int[] publicA, int[] publicB, int[] privateS)
	{
		byte[] seed = new byte[32];
		rand.nextBytes(seed);

		// Draws 1024 words for a, then alternates e and s: 3072 in total.
		GenRandom gr = new GenRandom(seed, 3072);

		for (int i = 0; i < 1024; i++)
			publicA[i] = gr.nextWord() % 765953;

		int[] e = new int[1024];

		for (int i = 0; i < 1024; i++)
		{
			e[i] = sampleNoiseMod(gr.nextWord());
			privateS[i] = sampleNoiseMod(gr.nextWord());
		}

		int[] workMem = new int[2048];	// enough for NTT recursion

		forwardNtt(publicA, workMem);
		forwardNtt(privateS, workMem);
		forwardNtt(e, workMem);

		// b = a * s + e, computed pointwise in NTT form
		for (int i = 0; i < 1024; i++)
			publicB[i] = addMod(mulMod(publicA[i], privateS[i]), e[i]);
	}

	private static void forwardNtt(int[] src, int[] workMem)
	{
		// workMem must hold 2048 = 2n entries; null allocates a fresh buffer.
		forwardNttRec(src, 0, 1024, 416403, workMem != null ? workMem : new int[2048], 0);
	}

	private static void inverseNtt(int[] src, int[] workMem)
	{
		inverseNttRec(src, 0, 1024, 371310, workMem != null ? workMem : new int[2048], 0);

		// 765205 = 765953 − 748 and 748·1024 = 765952, so 765205·1024 ≡ 1.
		int s = 765205;	// N ^ -1 mod 765953, N = 1024

		// Coefficient i is multiplied by 765205·91303^i, combining the 1/N scaling with a
		// per-index factor.
		for (int i = 0; i < 1024; i++, s = mulMod(s, 91303))
			src[i] = mulMod(src[i], s);
	}
	
	// Task: Calculate NTT of a[aStart .. aStart+n) in place
	// The range b[rStart .. rStart+2n) is used for temporary storage
	private static void forwardNttRec(int[] a, int aStart, int n, int r, int[] b, int rStart)
	{
		if (n == 1)
			return;

		int i, r2, rn, x1, x2, x3;

		// Split into even and odd-numbered items
		for (i = 0; i < n / 2; i++)
			b[rStart + i] = a[aStart + 2*i];
		// Odd items: i = n/2 reads a[1], i = n/2 + 1 reads a[3].
		for ( ; i < n; i++)
			b[rStart + i] = a[aStart + 2*i - n + 1];

		// Calculate NTT on each half
		r2 = mulMod(r, r);
		// Each half is transformed in place inside b[rStart..rStart+n) and uses b from rStart+n as
		// scratch; the second call reuses that scratch once the first returns, so each level needs
		// [rStart+n, rStart+2n).
		forwardNttRec(b, rStart, n / 2, r2, b, rStart + n);
		forwardNttRec(b, rStart + n / 2, n / 2, r2, b, rStart + n);

		// Compile results
		rn = r;
		// The twiddle starts at r and steps by r², so pass i uses r^(2i+1) and output i evaluates
		// the input at r^(2i+1); the subMod half is correct when r^n ≡ −1 mod q.
		for (i = 0; i < n / 2; i++)
		{
			x1 = b[rStart + i];
			x2 = b[rStart + n / 2 + i];
			x3 = mulMod(rn, x2);
			a[aStart + i] = addMod(x1, x3);
			a[aStart + i + n / 2] = subMod(x1, x3);
			rn = mulMod(rn, r2);
		}
	}

	// Task: Calculate inverse NTT of a[aStart .. aStart+n) in place, without the final scaling
	// The range b[rStart .. rStart+2n) is used for temporary storage
	private static void inverseNttRec(int[] a, int aStart, int n, int r, int[] b, int rStart)
	{
		if (n == 1)
			return;

		int i, r2, rn, x1, x2, x3;

		// Split into even and odd-numbered items
		for (i = 0; i < n / 2; i++)
			b[rStart + i] = a[aStart + 2*i];
		for ( ; i < n; i++)
			b[rStart + i] = a[aStart + 2*i - n + 1];

		// Calculate NTT on each half
		r2 = mulMod(r, r);
		inverseNttRec(b, rStart, n / 2, r2, b, rStart + n);
		inverseNttRec(b, rStart + n / 2, n / 2, r2, b, rStart + n);

		// Compile results
		rn = 1;
		// The twiddle starts at 1 and steps by r, a plain cyclic transform; the per-index factors
		// in inverseNtt supply the rest.
		for (i = 0; i < n / 2; i++)
		{
			x1 = b[rStart + i];
			x2 = b[rStart + n / 2 + i];
			x3 = mulMod(rn, x2);
			a[aStart + i] = addMod(x1, x3);
			a[aStart + i + n / 2] = subMod(x1, x3);
			rn = mulMod(rn, r);
		}
	}

	private static int mulMod(int i, int j)
	{
		// Inputs must lie in 0..765952: the product stays below 2^40, and a negative input would
		// give a negative result because % keeps the sign.
		return (int)(((long)i * j) % 765953);
	}

	private static int addMod(int i, int j)
	{
		return (int)(((long)i + j) % 765953);
	}

	private static int subMod(int i, int j)
	{
		// Adding q − j keeps the sum nonnegative for j ≤ q, e.g. subMod(3, 5) = (3 + 765948) % q =
		// 765951.
		return (int)(((long)i + (765953 - j)) % 765953);
	}

	/**
	 * Nondecreasing cumulative bounds over 31-bit inputs; each noise value's chance is the gap
	 * between neighbouring entries over 2^31.
	 */
	private static final int thresholdTable[] = new int[]
	{
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 1, 8, 49, 271,
		1368, 6296, 26378, 100652, 349989, 1109692, 3210636, 8484172,
		20498766, 45343731, 91976621, 171422777, 294274665, 466707758, 686387682, 940421708,
		1207061939, 1461095965, 1680775889, 1853208982, 1976060870, 2055507026, 2102139916, 2126984881,
		2138999475, 2144273011, 2146373955, 2147133658, 2147382995, 2147457269, 2147477351, 2147482279,
		2147483376, 2147483598, 2147483639, 2147483646, 2147483647, 2147483647, 2147483647, 2147483647,
		2147483647, 2147483647, 2147483647, 2147483647, 2147483647, 2147483647, 2147483647, 2147483647
	};

	private static int sampleNoise(int x)
	{	// -31,-30,...,0,+1,...,+32
		int lo = 0, hi = 64, mid;
	 
		// Ends with hi the smallest index where x ≤ thresholdTable[hi]: x = 1 gives hi = 12 → −20,
		// x = 2^30 gives 32 → 0, x = 2^31 − 1 gives 52 → +20.
		while (hi - lo > 1)
		{
			mid = (hi + lo) / 2;

			if (x > thresholdTable[mid])
				lo = mid;
			else
				hi = mid;
		}

		return hi - 32;
	}

	private static int sampleNoiseMod(int x)
	{
		return normalizeMod(sampleNoise(x));
	}
	
	private static int normalizeMod(int a)
	{	// brings a possibly negative value into the 0 .. 765952 range
		// Example: −5 → 765948; −765953 → (2·q − q) % q = 0.
		if (a >= 0)
			return a % 765953;
		else
			return ((-a / 765953 + 1) * 765953 - (-a)) % 765953;
	}
	
	// Parity masks used to decode each message byte
	private static final short codeWords[] = new short[]
	{
		0x3c80, (short)0x9e40, 0x4f20, 0x1b10, (short)0xb108, (short)0xe404, (short)0xf202, 0x7901
	};

	/**
	 * Gives the low byte of each encoded word, indexed by the unsigned message byte.
	 */
	private static final byte sBox[] = new byte[]
	{
		0, 57, 114, 75, -28, -35, -106, -81, -15, -56, -125, -70, 21, 44, 103, 94,
		-37, -30, -87, -112, 63, 6, 77, 116, 42, 19, 88, 97, -50, -9, -68, -123,
		-113, -74, -3, -60, 107, 82, 25, 32, 126, 71, 12, 53, -102, -93, -24, -47,
		84, 109, 38, 31, -80, -119, -62, -5, -91, -100, -41, -18, 65, 120, 51, 10,
		39, 30, 85, 108, -61, -6, -79, -120, -42, -17, -92, -99, 50, 11, 64, 121,
		-4, -59, -114, -73, 24, 33, 106, 83, 13, 52, 127, 70, -23, -48, -101, -94,
		-88, -111, -38, -29, 76, 117, 62, 7, 89, 96, 43, 18, -67, -124, -49, -10,
		115, 74, 1, 56, -105, -82, -27, -36, -126, -69, -16, -55, 102, 95, 20, 45,
		78, 119, 60, 5, -86, -109, -40, -31, -65, -122, -51, -12, 91, 98, 41, 16,
		-107, -84, -25, -34, 113, 72, 3, 58, 100, 93, 22, 47, -128, -71, -14, -53,
		-63, -8, -77, -118, 37, 28, 87, 110, 48, 9, 66, 123, -44, -19, -90, -97,
		26, 35, 104, 81, -2, -57, -116, -75, -21, -46, -103, -96, 15, 54, 125, 68,
		105, 80, 27, 34, -115, -76, -1, -58, -104, -95, -22, -45, 124, 69, 14, 55,
		-78, -117, -64, -7, 86, 111, 36, 29, 67, 122, 49, 8, -89, -98, -43, -20,
		-26, -33, -108, -83, 2, 59, 112, 73, 23, 46, 101, 92, -13, -54, -127, -72,
		61, 4, 79, 118, -39, -32, -85, -110, -52, -11, -66, -121, 40, 17, 90, 99
	};
	
	/**
	 * Indexed by the 8-bit parity result of andParity.
	 */
	private static final byte mixTable[] = new byte[]
	{
		0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0, 0, -128, 32,
		0, 0, 0, 0, 0, 12, 0, 0, 0, 1, 0, 0, 0, 0, 65, 0,
		0, 0, 0, 64, 0, 64, 64, 64, 0, 1, 24, 0, 0, 0, 0, 64,
		0, 1, 2, 0, 0, 0, 0, 64, 1, 1, 0, 1, -126, 1, 0, 20,
		0, 0, 0, 0, 0, 0, -128, 0, 0, 0, -128, 3, -128, 0, -128, -128,
		0, 0, 2, 0, 48, 66, 0, 0, 0, 0, 0, 16, 0, 0, -128, 0,
		0, 0, 2, 0, 4, 0, 0, 64, 0, -64, 0, 36, 0, 0, -128, 0,
		2, 8, 2, 2, 0, 0, 2, -127, 0, 1, 2, 0, 0, 0, 40, 0,
		0, 0, 0, 10, 0, 0, 0, 32, 0, 0, 0, 32, 0, 32, 32, 32,
		0, 0, 0, 0, 0, -112, 6, 0, 0, 0, 0, 16, 0, 0, 0, 32,
		0, 0, 0, 0, 4, 0, 0, 64, 96, 18, -124, 0, 0, 0, 0, 32,
		0, 8, 0, 0, 0, 0, 33, 0, 0, 1, 0, 0, 0, 0, 0, -120,
		0, -96, 0, 68, 4, 0, 0, 0, 9, 0, 0, 16, 0, 0, -128, 32,
		0, 8, 0, 16, 0, 0, 72, 0, 0, 16, 16, 16, 0, 5, 0, 16,
		4, 8, 17, 0, 4, 4, 4, 0, 0, 0, 0, 0, 4, 0, 0, 0,
		8, 8, 2, 8, 4, 8, 0, 0, 0, 8, 0, 16, 80, 34, 0, 0
	};

	/**
	 * Key stream: block i is eight zero bytes then i big-endian, ciphered in ECB mode; stream
	 * holds the cipher output.
	 */
	static private final class GenRandom
	{
		private byte[] stream;
		private int counter = 0;

		GenRandom(byte[] key, int nWords32)
		{
			final int SIZE = nWords32 * 4;
			byte[] buf = new byte[SIZE];

			// initialize 8-byte counter in big-endian format
			for (int i = 0; i < SIZE / 16; i++)
			{
				Converter.setBE8(buf, i * 16 + 0, 0L);
				Converter.setBE8(buf, i * 16 + 8, i);
			}

			NativeCrypto.Cipher cipher = new NativeCrypto.Cipher();

			// A zero type skips the native path; each later step runs only while code stays
			// nonnegative.
			long cipherType = NativeCrypto.Cipher.getECBType(key.length);
			int code = -1;

			if (cipherType != 0L)
				code = 1;

			if (code >= 0)
				code = cipher.cipherInit(cipherType, key, null, 1);

			if (code >= 0)
				code = cipher.setPadding(0);

			if (code >= 0)
			{
				stream = new byte[SIZE];

				cipher.cipherUpdate(stream, 0, buf, 0, SIZE);

				return;
			}

			// Failed to use native crypto
			try
			{
				// Fallback uses AES; SIZE is a multiple of 16, so update returns the whole stream.
				Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
				stream = c.update(buf);
			}
			catch (Exception e)
			{
				assert assertionsOff;
			}
		}
	
		int nextWord()
		{
			// Callers must draw no more than nWords32 words; the mask gives 0..2^31 − 1, the range
			// thresholdTable spans.
			return Converter.getBE4(stream, 4 * counter++) & 0x7fff_ffff;
		}
	}
}
