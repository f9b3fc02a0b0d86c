package com.evderex.mobile.crypto.aesgcm;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.utils.DYLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Utility class for AES in GCM mode */

public class AESGCM {

	private static final String className = AESGCM.class.getName();

////////////////////////////////////////////////////////////////////////////////
// INTERFACE
////////////////////////////////////////////////////////////////////////////////

	public static final boolean decryptAesGcm(final byte[] key, final byte[] in, final byte[] iv, final byte[] tag, final byte[] out, final byte[] aad) {
		// Decrypts into out, which must hold at least in.length bytes; returns false when the
		// 12-byte tag does not verify.
		final AESGCM aesGcm = new AESGCM(false, key, iv, aad);
		aesGcm.decryptUpdate(in, 0, out, 0, in.length);
		return aesGcm.decryptFinal(tag);
	}

	public static final boolean decryptAesGcm(final byte[] key, final byte[] in, final byte[] iv, final byte[] tag, final byte[] out) {
		final AESGCM aesGcm = new AESGCM(false, key, iv, null);
		aesGcm.decryptUpdate(in, 0, out, 0, in.length);
		return aesGcm.decryptFinal(tag);
	}

	/**
	 * Ciphertext goes into out (at least in.length bytes); the returned array is the 12-byte tag.
	 */
	public static final byte[] encryptAesGcm(final byte[] key, final byte[] in, final byte[] iv, final byte[] out) {
		final AESGCM aesGcm = new AESGCM(true, key, iv, null);
		aesGcm.encryptUpdate(in, 0, out, 0, in.length);
		return aesGcm.encryptFinal(12);
	}

	/** Decrypts data with auto refresh

		returned values -: [decrypted data, new key]
	*/
	public static final byte[][] decryptWithAutoRefresh(final byte[] key, final byte[] in, final byte[] refresh, final byte[] auth) throws ErrorException {
		// refresh is the value that encryptWithAutoRefresh returned for the matching request;
		// result[1] is the key to use for the next exchange.
		final byte[][] result = new byte[2][];
		final AESGCMWithAutoRefresh.Response data = new AESGCMWithAutoRefresh.Response();
		Converter.convert(data, in);
		final AESGCMWithAutoRefresh gcm = new AESGCMWithAutoRefresh();
		gcm.setKey(key);
		gcm.setAuth(auth);
		gcm.setRefresh(refresh);
		result[0] = gcm.getResponse(data);
		result[1] = gcm.getKey();
		return result;
	}

	/** Encrypts data with auto refresh
		@param key array with symmetric key for AES
		@param in array with plaintext
		@param auth array with authentication data

		returned values -: [encoded request, refresh value]
	*/
	public static final byte[][] encryptWithAutoRefresh(final byte[] key, final byte[] in, final byte[] auth) throws Throwable {
		// The caller must keep result[1] and pass it as refresh to decryptWithAutoRefresh for the
		// reply.
		final byte[][] result = new byte[2][];
		final AESGCMWithAutoRefresh gcm = new AESGCMWithAutoRefresh();
		gcm.setKey(key);
		gcm.setAuth(auth);
		result[0] = Converter.convert(gcm.setRequest(in));
		result[1] = gcm.getRefresh();
		return result;
	}

////////////////////////////////////////////////////////////////////////////////
// INSTANCE METHODS
////////////////////////////////////////////////////////////////////////////////

	public boolean decryptFinal( final byte[] tag) {
		// Only 12-byte tags are accepted, matching the 96-bit tag the Java path is initialized
		// with.
		if (tag == null || tag.length != 12) {
			DYLog.e(className, "AES GCM verification failed");
			return false;
		}
		if (nativeCipher != null) {
			nativeCipher.ctrl(NativeCrypto.EVP_CTRL_GCM_SET_TAG, tag.length, tag, 0);
			// A negative result means the tag did not match.
			final int res = nativeCipher.cipherFinal(null, 0);
			if (res < 0) {
				DYLog.e(className, "AES GCM verification failed");
			}
			return res >= 0;
		} else {
			assert (tag.length == 12);
			try {
				// The Java cipher checks the tag given as the final input and throws on a
				// mismatch; the plaintext it held back comes out here.
				placeJavaOutput(javaCipher.doFinal(tag));
				return true;
			} catch (final Exception e) {
				return false;
			}
		}
	}

	public void decryptUpdate(final byte[] in, final int iPos, final byte[] out, final int oPos, final int len) {
		assert (!this.encrypting);
		update(in, iPos, out, oPos, len);
	}

	/** Create tag using simple data output
	*/
	public byte[] encryptFinal( final int tagSize) {
		assert (this.encrypting);
		if (nativeCipher != null) {
			// The tag can only be read after the cipher is finalized.
			nativeCipher.cipherFinal(null, 0);
			final byte[] out = new byte[tagSize];
			nativeCipher.ctrl(NativeCrypto.EVP_CTRL_GCM_GET_TAG, tagSize, out, 0);
			return out;
		} else {
			assert (tagSize == 12);
			try {
				// The ciphertext the Java cipher held back comes out before the tag.
				final byte[] rest = javaCipher.doFinal( new byte[0]);
				placeJavaOutput(Arrays.copyOf(rest, rest.length - tagSize));
				return Arrays.copyOfRange(rest, rest.length - tagSize, rest.length);
			} catch (final Exception e) {
				assert (false);
				return null;
			}
		}
	}

	public void encryptUpdate(final byte[] in, final int iPos, final byte[] out, final int oPos, final int len) {
		assert (this.encrypting);
		update(in, iPos, out, oPos, len);
	}

////////////////////////////////////////////////////////////////////////////////
// INTERNAL
////////////////////////////////////////////////////////////////////////////////

	private boolean encrypting;
	private Cipher javaCipher;
	// The Java cipher may hold output back until a later update or doFinal. Each update's out,
	// offset and length are kept in order, and output byte n goes to the place of input byte n.
	private final ArrayList<Object[]> javaOuts = new ArrayList<>();
	private int javaPlaced = 0;
	private NativeCrypto.Cipher nativeCipher = null;

	/** AES-GCM cipher initialization
	*/
	public AESGCM( final boolean encrypting, final byte[] key, final byte[] iv, final byte[] aad) {
		int code = -1;
		this.encrypting = encrypting;

		// Try to use native implementation first
		nativeCipher = new NativeCrypto.Cipher();

		// Zero means no GCM cipher for this key length, so the Java path is used instead.
		final long cipher = NativeCrypto.Cipher.getGCMType(key.length);
		code = (cipher != 0 ? 1 : -1);
		if (code >= 0) {
			// Select the cipher first; key and IV are set once the IV length is known
			code = nativeCipher.cipherInit(cipher, null, null, encrypting ? 1 : 0);
		}
		// The IV length must be set after the cipher is selected but before the IV is supplied, so
		// this init happens in two steps.
		if (code >= 0) {
			code = nativeCipher.ctrl(NativeCrypto.EVP_CTRL_GCM_SET_IVLEN, iv.length, null, 0);
		}
		if (code >= 0) {
			// cipher type 0 keeps the already selected cipher
			code = nativeCipher.cipherInit(0L, key, iv, encrypting ? 1 : 0);
		}
		if (code >= 0) {
			code = nativeCipher.setPadding(0);
		}
		// AAD is fed with a null output buffer before any data, as GCM requires.
		if (code >= 0 && aad != null && aad.length > 0) {
			code = nativeCipher.cipherUpdate(null, 0, aad, 0, aad.length);
		}
		if (code >= 0) {
			return;
		}

		// If native fails, let's try Java
		nativeCipher = null;

		try {
			javaCipher = Cipher.getInstance("AES/GCM/NoPadding");
			// 12*8 gives a 96-bit tag, the same 12 bytes used everywhere in this class.
			final GCMParameterSpec spec = new GCMParameterSpec(12*8, iv);
			javaCipher.init((this.encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), new SecretKeySpec(key, "AES"), spec);
			if (aad != null && aad.length > 0) {
				javaCipher.updateAAD(aad);
			}
		} catch (final Exception e) {
			assert (false);
		}
	}

	/** AES-GCM update in/out
	*/
	private void update(final byte[] in, final int inOffset, final byte[] out, final int outOffset, final int len) {
		if (nativeCipher != null) {
			// The native call takes the output buffer first, the reverse of the Java order.
			nativeCipher.cipherUpdate(out, outOffset, in, inOffset, len);
		} else {
			try {
				javaOuts.add(new Object[] { out, outOffset, len });
				placeJavaOutput(javaCipher.update(in, inOffset, len));
			} catch (final Exception e) {
				assert (false);
			}
		}
	}

	private void placeJavaOutput(final byte[] output) {
		for (int i = 0; output != null && i < output.length; i++, javaPlaced++) {
			int pos = javaPlaced, seg = 0;
			while (pos >= (Integer) javaOuts.get(seg)[2]) pos -= (Integer) javaOuts.get(seg++)[2];
			((byte[]) javaOuts.get(seg)[0])[(Integer) javaOuts.get(seg)[1] + pos] = output[i];
		}
	}

////////////////////////////////////////////////////////////////////////////////
// ECIES
////////////////////////////////////////////////////////////////////////////////

	/** Builds an ECIES ciphertext for the given EC public key
	*/
	public static byte[] ECIESEncrypt(final NativeCrypto.ECPoint ecPublicKey, final byte[] aad, final byte[] data) {
		final NativeCrypto.ECCurve ecCurve = ecPublicKey.curve;

		// Format [curve: 1] [public key] [AES GCM IV: 12] [AES GCM data] [tag: 12]
		final byte[] encryptedData = new byte[1 + ecCurve.getCompressedPointOctSize() + 12 + data.length + 12];
		encryptedData[0] = ecCurve.internalId;
		int offset = 1;

		// Encrypt data
		final NativeCrypto.ECKey ecEphemeral = new NativeCrypto.ECKey();
		ecEphemeral.generate(ecCurve);
		final byte[] ecdh = ecEphemeral.ecdh(ecPublicKey);
		// offset advances by the bytes the compressed ephemeral point took.
		offset += ecEphemeral.getPublicKey().toOctCompressed(encryptedData, offset);
		// SHA-256 gives a 32-byte key, so AES-256 is used.
		final byte[] key = HashUtils.calcSHA256(ecdh); // Use SHA256 to generate AES key from ECDH
		final byte[] iv = new byte[12];
		(new SecureRandom()).nextBytes(iv);
		System.arraycopy(iv, 0, encryptedData, offset, iv.length);
		offset += iv.length;
		final AESGCM aesgcm = new AESGCM(true, key, iv, aad);
		aesgcm.encryptUpdate(data, 0, encryptedData, offset, data.length);
		offset += data.length;
		final byte[] tag = aesgcm.encryptFinal(12);
		System.arraycopy(tag, 0, encryptedData, offset, 12);

		return encryptedData;
	}

	public static byte[] ECIESDecrypt(final NativeCrypto.ECKey ecKey, final byte[] aad, final byte[] data) {
		final NativeCrypto.ECCurve ecCurve = ecKey.curve;
		final int pointSize = ecCurve.getCompressedPointOctSize();
		// Format [curve: 1] [public key] [AES GCM IV: 12] [AES GCM data] [tag: 12]
		if (data.length - (1 + pointSize + 12 + 12) < 0) {
			return null;
		}
		if (ecCurve.internalId != data[0]) {
			return null;
		}
		// Public key position
		final int offset = 1;
		final NativeCrypto.ECPoint ecPoint = NativeCrypto.ECPoint.fromOct(ecCurve, data, offset, pointSize);
		if (ecPoint == null) {
			return null;
		}
		// The whole buffer is passed on; the overload re-reads the curve id and offsets from it.
		return ECIESDecrypt(ecKey.ecdh(ecPoint), aad, data);
	}

	public static byte[] ECIESDecrypt(final byte[] ecdh, final byte[] aad, final byte[] data) {
		// The curve comes from data[0], so the point size used for offsets matches the sender's.
		final NativeCrypto.ECCurve ecCurve = NativeCrypto.ECCurve.findByDyadicID(data[0]);
		int offset = 1;

		offset += ecCurve.getCompressedPointOctSize();

		// sanity check - curve id, public key, IV and tag should exist
		final int dataLength = data.length - (1 + ecCurve.getCompressedPointOctSize() + 12 + 12);
		if (dataLength < 0) {
			return null;
		}
		final byte[] decryptedData = new byte[dataLength];
		final byte[] key = HashUtils.calcSHA256(ecdh); // Use SHA256 to generate AES key from ECDH
		final byte[] iv = Arrays.copyOfRange(data, offset, offset + 12);
		offset += iv.length;
		final AESGCM aesgcm = new AESGCM(false, key, iv, aad);
		// The ciphertext is everything between the IV and the final 12 tag bytes.
		aesgcm.decryptUpdate(data, offset, decryptedData, 0, decryptedData.length);
		offset += decryptedData.length;
		final byte[] tag = Arrays.copyOfRange(data, offset, offset + 12);
		// Returns null when the tag fails, and the decrypted bytes are discarded.
		if (!aesgcm.decryptFinal(tag)) {
			return null;
		}
		return decryptedData;
	}

	/** Extract the ECC public key from the ECIES ciphertext */
	public static NativeCrypto.ECPoint ECIESGetPublicKey(final byte[] data) {
		final NativeCrypto.ECCurve ecCurve = NativeCrypto.ECCurve.findByDyadicID(data[0]);
		return NativeCrypto.ECPoint.fromOct(ecCurve, data, 1, ecCurve.getCompressedPointOctSize());
	}
}
