/*
 * Encrypts a request together with a fresh random refresh value, and decrypts a response whose
 * last 32 plaintext bytes carry the peer's refresh value. After the response's tag checks out,
 * both refresh values are combined into the next key. Call setKey and setAuth first. A sender
 * calls setRequest and keeps getRefresh; a receiver calls setRefresh with that kept value before
 * getResponse, then reads the new key from getKey.
 */
package com.evderex.mobile.crypto.aesgcm;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.security.SecureRandom;

/** AES GCM encryption with auto key refresh */

public class AESGCMWithAutoRefresh {
	/**
	 * Used as AES-GCM additional data on both sides but never placed in a message.
	 */
	private byte[] auth = null;
	private SecureRandom random = new SecureRandom();
	private byte[] key;
	/**
	 * Set by setRequest or setRefresh, then mixed with the received refresh in getResponse.
	 */
	private byte[] refresh;

	public static class Request implements Convertable {
		byte[] body;
		byte[] nonce;
		byte[] tag;
		byte[] aad;

		public Request() {
		}

		protected Request(final byte[] body, final byte[] nonce, final byte[] tag, final byte[] aad) {
			this.body = body;
			this.nonce = nonce;
			this.tag = tag;
			this.aad = aad;
		}

		@Override
		public void convert( final Converter converter) throws ErrorException {
			// Fields are converted in the same order as in Response, under version 0.
			final int scope = converter.beginStruct();
			converter.convertVersion((byte)0);
			body = converter.convert(body);
			nonce = converter.convert(nonce);
			tag = converter.convert(tag);
			aad = converter.convert(aad);
			converter.endStruct(scope);
		}
	}

	public static class Response implements Convertable {
		byte[] body;
		byte[] nonce;
		byte[] tag;
		byte[] aad;

		@Override
		public void convert( final Converter converter) throws ErrorException {
			final int scope = converter.beginStruct();
			converter.convertVersion((byte)0);
			body = converter.convert(body);
			nonce = converter.convert(nonce);
			tag = converter.convert(tag);
			aad = converter.convert(aad);
			converter.endStruct(scope);
		}
	}

	public byte[] getKey() {
		return this.key;
	}

	public byte[] getRefresh() {
		return this.refresh;
	}

	public byte[] getResponse( final Response response) throws ErrorException {
		// AAD must be empty
		if (response.aad.length != 0) {
			throw new ErrorException(-5);
		}
		// A 40-byte body gives 8 bytes of plaintext and the 32 refresh bytes.
		if (response.body.length < 32) {
			throw new ErrorException(-5); // Refresh value is mandatory for received messages
		}
		final byte[] refresh = new byte[32];
		final AESGCM gcm = new AESGCM( false, this.key, response.nonce, this.auth);
		final byte[] decrypted = new byte[response.body.length-32];
		gcm.decryptUpdate(response.body, 0, decrypted, 0, response.body.length-32);
		// This continues the same GCM stream, so the tag covers the plaintext and the refresh.
		gcm.decryptUpdate(response.body, response.body.length-32, refresh, 0, 32);
		if (!gcm.decryptFinal(response.tag)) {
			throw new ErrorException(-4);
		}
		// This is reached only after the tag verifies; on a mismatch the key is left unchanged.
		this.key = HashUtils.genSharedRandom(this.refresh, refresh, 32);
		return decrypted;
	}

	public void setAuth(final byte[] auth) {
		this.auth = auth;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setRefresh(byte[] refresh) {
		this.refresh = refresh;
	}

	public Request setRequest(final byte[] request) throws ErrorException {
		final byte[] iv = new byte[12];
		this.random.nextBytes(iv);
		this.refresh = new byte[32];
		this.random.nextBytes(this.refresh);

		final AESGCM gcm = new AESGCM( true, this.key, iv, this.auth);
		// A 10-byte request gives a 42-byte body.
		final byte[] enc = new byte[request.length+32];
		gcm.encryptUpdate( request, 0, enc, 0, request.length);
		gcm.encryptUpdate( this.refresh, 0, enc, request.length, 32);
		final byte[] tag = gcm.encryptFinal(12);
		// The aad field stays empty, which matches the check in getResponse.
		return new Request( enc, iv, tag, new byte[] {});
	}
}
