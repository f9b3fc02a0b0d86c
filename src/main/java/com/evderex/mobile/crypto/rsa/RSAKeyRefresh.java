package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.security.SecureRandom;

/**
 * Re-randomizes this party's additive share of the private exponent together with the other party.
 */
public class RSAKeyRefresh implements Convertable {
	private RSAKey key;
	private byte[] refreshSeed;
	private boolean refreshNegative;
	private SecureRandom random = new SecureRandom();

	public RSAKeyRefresh(RSAKey key) {
		this.key = key;
	}

	/**
	 * Keeps the seed and sign from request() so a saved client can still apply the response later.
	 */
	public void convert(Converter converter) throws ErrorException {
		int handle = converter.beginStruct();
		converter.convertVersion((byte)0);

		refreshNegative = converter.convert(refreshNegative);
		refreshSeed = converter.convert(refreshSeed);

		converter.endStruct(handle);
	}

	/** 
	 * Client only: Applies the refresh share from the server's response to the local key share.
	 * 
	 * @param response The server's response to an RSAKeyRefresh.Request.
	 */
	public void evaluate(Response response) throws ErrorException {
		// Must follow request() on this object, or on one restored by convert, because it uses the
		// stored seed and sign.
		key.applyRefreshShare(refreshNegative, refreshSeed, response.share);
	}
	
	/**
	 * Client only: Generates a key refresh request.
	 * The request should be given to the server using some transfer method.
	 */
	public Request request() throws ErrorException {
		// Each request draws a new 32-byte seed and sign. A second request replaces them, so a
		// response to the earlier request would then be applied with the new seed.
		refreshSeed = new byte[32];
		random.nextBytes(refreshSeed);
		refreshNegative = random.nextBoolean();
		return new Request(refreshNegative, refreshSeed);
	}
	
	/**
	 * Server only: Generates the response to the client-transmitted request() and refreshes the server's own key share (according to the response).
	 * @param request The request() transmitted by the client.
	 */
	public Response response(Request request) throws ErrorException {
		byte[] shared = new byte[32];
		random.nextBytes(shared);
		// The server uses the opposite sign with the same seed and share. One side's d goes up and
		// the other's goes down by the same derived value.
		key.applyRefreshShare(!request.negative, request.seed, shared);		
		return new Response(shared);
	}
	
	public static class Request implements Convertable {
		boolean negative;
		byte[] seed;

		protected Request(boolean negative, byte[] seed) {
			this.negative = negative;
			this.seed = seed;
		}
		
		/** Serializes or deserializes this request. */
		public void convert(Converter converter) throws ErrorException {
			int handle = converter.beginStruct();
			converter.convertVersion((byte)0);
			
			negative = converter.convert(negative);
			seed = converter.convert(seed);
			
			converter.endStruct(handle);
		}
	}
	
	public static class Response implements Convertable {
		byte[] share;

		/** Used when deserializing with Converter. */
		public Response() {
			super();
		}

		protected Response(byte[] share) {
			this.share = share;
		}
		
		/** Serializes or deserializes this response. */
		public void convert(Converter converter) throws ErrorException {
			int handle = converter.beginStruct();
			converter.convertVersion((byte)0);
			
			share = converter.convert(share);
			
			converter.endStruct(handle);
		}
	}
	
}
