package com.evderex.mobile.crypto.prf;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.ecdh.ECDHKey;
import com.evderex.mobile.crypto.ecdh.ECDHWithAutoRefresh;

import java.security.DigestException;
import java.security.MessageDigest;

/**
 * Pseudo-random function built on the ECDH exchange of the parent class.
 */
public class PRFWithAutoRefresh extends ECDHWithAutoRefresh {

	public PRFWithAutoRefresh(ECDHKey key) {
    	super(key);
    }

	/**
	 * Jointly, interactively calculate the pseudo-random function secret key on a given seed.
	 * The function is PRF_K(seed), see request(byte[]) and response(Request).
	 * 
	 * @param response The server's response obtained by sending request(seed) to the server and obtaining response(request) from it.
	 * @param size The size of the output.
	 */
	public byte[] evaluate(Response response, int size) throws ErrorException {
		// The ECDH result is hashed into a 32-byte seed. The output is a concatenation of
		// SHA-256(seed || counter) blocks. For size 40, the block for "0" fills 32 bytes and the
		// block for "1" supplies the last 8.
		byte[] seed = HashUtils.calcSHA256(super.evaluate(response));
		byte[] buf = new byte[size];
		
		final int SHA_OUTPUT_SIZE = 32;
		MessageDigest md = HashUtils.getSHA256();
		int cnt = 0;
		for (int offs = 0; offs < size; ++cnt) {
            md.reset();
            md.update(seed);
            // The counter is decimal text ("0", "1", ..., "10"), not fixed-width binary; changing
            // this changes every output.
            byte[] counter = Integer.toString(cnt).getBytes();
            md.update(counter);
            // Only the final block can be partial, and it is truncated to what remains.
            if (offs + SHA_OUTPUT_SIZE > size) {
            	byte[] output = md.digest();
            	System.arraycopy(output, 0, buf, offs, size-offs);
            	offs += size-offs;
            }
            else {
                try {
					// At least 32 bytes remain here, so the digest is written straight into buf.
					md.digest(buf, offs, SHA_OUTPUT_SIZE);
				} catch (DigestException ex) {
					assert false;
				}
                offs += SHA_OUTPUT_SIZE;
            }
		}
		return buf;
	}

	/**
	 * Generate the request for the server to calculate its PRF response on a given seed.
	 * The request should be given to the server using some transfer method.
	 * The server calculated the function on the seed to which the corresponding secret scalar (the server's share of the secret key) is multiplied by the EC hash-to-curve of that seed.
	 * The function is PRF_K(seed).
	 * 
	 * @param seed The client's seed to supply to the server.
	 */
	public Request request(byte[] seed) throws ErrorException {
		assert key.curve == NativeCrypto.ECCurve.P256;
		byte[] sha256seed = HashUtils.calcSHA256(seed);
		// Hash to curve by try-and-increment: x = SHA-256(seed) mod p, then x is increased by 1
		// until setCompressedCoordinates accepts it. The same seed always gives the same point.
		NativeCrypto.BigNum val = NativeCrypto.BigNum.fromBin(sha256seed).mod(key.curve.prime);
		NativeCrypto.ECPoint point = new NativeCrypto.ECPoint(key.curve);
		NativeCrypto.BigNum one = new NativeCrypto.BigNum(1);
		while (!point.setCompressedCoordinates(val, 0)) {
			val = val.addMod(one, key.curve.prime);
		}
		
		// The base class builds its own Request; the same bytes read back into this class's type.
		Request request = new Request();
		Converter.convert(request, Converter.convert(super.request(point)));
		return request;
	}

	/** Generate the server's response to the client's request(seed). */
	public Response response(Request request) throws ErrorException {
		assert key.curve == NativeCrypto.ECCurve.P256;
		Response response = new Response();
		Converter.convert(response, Converter.convert(super.response(request)));
		return response;
	}

	/** Server's response to the client. */
	public static class Response extends ECDHWithAutoRefresh.Response {}

	/** Client's request to the server. */
	public static class Request extends ECDHWithAutoRefresh.Request {}

}
