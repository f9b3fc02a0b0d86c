package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The client signs with its own share and sends the digest, its partial signature and a refresh
 * seed in one request. The response carries the refresh share.
 */
public class RSASignPKCS1ProxyWithAutoRefresh implements Convertable {

	private RSAKey key;
	private boolean proxyNegative;
	private byte[] proxySeed;
	private SecureRandom random = new SecureRandom();

	public RSASignPKCS1ProxyWithAutoRefresh(RSAKey key) {
		this.key = key;
	}

	/**
	 * Keeps the seed and sign so a saved client can apply the response after a restart.
	 */
	public void convert(Converter converter) throws ErrorException {
		int handle = converter.beginStruct();
		converter.convertVersion((byte)0);

		proxyNegative = converter.convert(proxyNegative);
		proxySeed = converter.convert(proxySeed);

		converter.endStruct(handle);
	}

	/** 
	 * Client only: Applies the refresh share from the server's response to the local key share.
	 * 
	 * @param response The server's response to a request.
	 */
	public void evaluate(Response response) throws ErrorException {
		// Must follow request() on this object, since it reuses the seed and sign drawn there.
		key.applyRefreshShare(proxyNegative, proxySeed, response.share);
	}

	/** 
	 * Client only: Generates a signing request for the given hash-based message digest.
	 * The digest type must be given.
	 * The request should be given to a server using some transfer method.
	 * 
	 * @param digest The hash-based message digest to sign.
	 * @param type The name of the digest to use.
	 */
	public Request request(byte[] digest, String type) throws ErrorException {
		int digestType = HashUtils.getHashType(type);
		// A new seed and sign are drawn on every request and replace earlier ones.
		proxySeed = new byte[32];
		random.nextBytes(proxySeed);
		proxyNegative = random.nextBoolean();
		
		int size = key.getSize();
		// The digest is padded to the modulus size before the client's partial exponentiation.
		byte[] padded = RSASignPKCS1WithAutoRefresh.pad(digest, digestType, size);
		BigInteger paddedBig = new BigInteger(1, padded);
		BigInteger signed = key.modPowPrivate(paddedBig);
		// The partial signature is always sent as exactly getSize() bytes.
		byte[] signedBytes = RSAKey.toFixedLengthBytes(signed, size);
		
		return new Request(digestType, digest, signedBytes, proxyNegative, proxySeed);
	}
	
	public static class Request implements Convertable {
		int hashType;
		byte[] message;
		byte[] signature;
		boolean requestNegative;
		byte[] requestSeed;

		protected Request(int hashType, byte[] message, byte[] signature, boolean requestNegative, byte[] requestSeed) {
			this.hashType = hashType;
			this.message = message;
			this.signature = signature;
			this.requestNegative = requestNegative;
			this.requestSeed = requestSeed;
		}
		
		/** Serializes or deserializes this request. */
		public void convert(Converter converter) throws ErrorException {
			int handle = converter.beginStruct();
			converter.convertVersion((byte)0);
			
			hashType = converter.convert(hashType);
			message = converter.convert(message);
			signature = converter.convert(signature);
			requestNegative = converter.convert(requestNegative);
			requestSeed = converter.convert(requestSeed);
			
			converter.endStruct(handle);
		}
	}

	public static class Response implements Convertable {
		byte[] auxShare;
		byte[] share;

		/** Serializes or deserializes this response. */
		public void convert(Converter converter) throws ErrorException {
			int handle = converter.beginStruct();
			converter.convertVersion((byte)0);

			auxShare = converter.convert(auxShare);
			share = converter.convert(share);

			converter.endStruct(handle);
		}
	}
}
