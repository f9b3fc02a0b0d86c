package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.math.BigInteger;

/**
 * Joint calculation of message^d mod N.
 */
public class RSARaw implements Convertable {
	/**
	 * message is stored by request() and read again in evaluate().
	 */
	private RSAKey key;
	private byte[] message;

	public RSARaw(RSAKey key) {
		this.key = key;
	}

	/**
	 * Only the message is kept, which is enough to resume evaluate() after restoring.
	 */
	public void convert(Converter converter) throws ErrorException {
		int handle = converter.beginStruct();
		converter.convertVersion((byte) 0);
		message = converter.convert(message);
		converter.endStruct(handle);
	}

	/**
	 * Client only: Generates the final result.
	 * 
	 * @param response The response() obtained by calling response(request) locally on this client object or by supplying request() to a server over some transmission means and obtaining the server's response.
	 */
	public byte[] evaluate(Response response) throws ErrorException {
		// Client part m^d1 times server part m^d2 mod N is m^(d1+d2) = m^d.
		BigInteger messageBig = new BigInteger(1, message);
		BigInteger shared = key.modPowPrivate(messageBig);

		int size = key.getSize();
		byte[] otherBytes = response.responseBytes;
		// The server part must be exactly the key size in bytes, or the call fails with -5.
		if (otherBytes.length != size) {
			throw new ErrorException(-5);
		}

		BigInteger other = new BigInteger(1, otherBytes);
		
		BigInteger modulo = key.getN();
		BigInteger e = key.getE();
		BigInteger sig = shared.multiply(other);
		sig = sig.mod(modulo);
		// Raising the result to e must give back the message. Otherwise the combined result is
		// rejected with -4.
		BigInteger back = sig.modPow(e, modulo);

		if (!messageBig.equals(back)) {
			throw new ErrorException(-4);
		}

		return RSAKey.toFixedLengthBytes(sig, size);
	}

	/** 
	 * Client only: Generates a request for the given key operation.
	 * The request should be given to the server using some transfer method.
	 * The server calculates its key operation partial calculation which the client than joins for a full result.
	 * 
	 * @param message The message to process using the key operation.
	 */
	public Request request(byte[] message) throws ErrorException {
		// The message must already be key size, e.g. 256 bytes for a 2048-bit key. Values of N or
		// more are rejected later with -4.
		if (message.length != key.getSize()) {
			throw new ErrorException(-5);
		}
		this.message = message;
		return new Request(message);
	}

	/** Server only: Generate the server's response to the client's request. */
	public Response response(Request request) throws ErrorException {
		int size = key.getSize();
		if (request.requestBytes.length != size) {
			throw new ErrorException(-5);
		}
		BigInteger messageBig = new BigInteger(1, request.requestBytes);
		// The server's partial result, padded to key size so the client's length check holds.
		BigInteger response = key.modPowPrivate(messageBig);

		return new Response(RSAKey.toFixedLengthBytes(response, size));
	}

	/** Server's response to the client.  */
	public static class Response implements Convertable {
		protected byte[] responseBytes;

		protected Response(byte[] responseBytes) {
			this.responseBytes = responseBytes;
		}

		/** Serializes or deserializes this response. */
		public void convert(Converter converter) throws ErrorException {
			int handle = converter.beginStruct();
			converter.convertVersion((byte) 0);
			responseBytes = converter.convert(responseBytes);
			converter.endStruct(handle);
		}
	}

	/** Client's request to the server. */
	public static class Request implements Convertable {
		private byte[] requestBytes;

		protected Request(byte[] requestBytes) {
			this.requestBytes = requestBytes;
		}

		/** Serializes or deserializes this request. */
		public void convert(Converter converter) throws ErrorException {
			int handle = converter.beginStruct();
			converter.convertVersion((byte) 0);
			requestBytes = converter.convert(requestBytes);
			converter.endStruct(handle);
		}
	}
}
