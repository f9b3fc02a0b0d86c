/*
 * Static glue between serialized bytes and the RSA protocol objects. Each evaluate helper decodes
 * bytes into a fresh Response through Converter and hands it to the client. Each request helper
 * builds a Request and encodes it back to bytes. The signing requests first digest the whole
 * message with the named JCA algorithm and pass the digest along with that name. The two
 * validators check a signature against a certificate's public key and report any exception as
 * false.
 */
package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Converter;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

public class RSA {
	
	static public final void evaluateRefreshRequest(RSAKeyRefresh client, byte[] buf) throws Throwable {
		RSAKeyRefresh.Response response = new RSAKeyRefresh.Response();
		Converter.convert(response, buf);
		client.evaluate(response);
	}

	static public final byte[] generateRefreshRequest(RSAKeyRefresh client) throws Throwable {
		RSAKeyRefresh.Request request = client.request();
		return Converter.convert(request);
	}

	/**
	 * Returns the joined result of the client's evaluate, while the refresh and proxy helpers only
	 * update the client's key share.
	 */
	static public final byte[] signRSAEvaluate(RSASignPKCS1WithAutoRefresh client, byte[] buf) throws Throwable {
		RSASignPKCS1WithAutoRefresh.Response response = new RSASignPKCS1WithAutoRefresh.Response();
		Converter.convert(response, buf);
		return client.evaluate(response);
	}
	
	static public final void signRSAProxyEvaluate(RSASignPKCS1ProxyWithAutoRefresh client, byte[] buf) throws Throwable {
		RSASignPKCS1ProxyWithAutoRefresh.Response response = new RSASignPKCS1ProxyWithAutoRefresh.Response();
		Converter.convert(response, buf);
		client.evaluate(response);
	}
	
	static public final byte[] signRSARProxyRequest(byte[] message, String hashName, RSASignPKCS1ProxyWithAutoRefresh client) throws Throwable {
        MessageDigest digest = MessageDigest.getInstance(hashName);
        byte[] hash = digest.digest(message);
        RSASignPKCS1ProxyWithAutoRefresh.Request request = client.request(hash, hashName);
		return Converter.convert(request);
	}

	static public final byte[] signRSARequest(byte[] message, String hashName, RSASignPKCS1WithAutoRefresh client) throws Throwable {
        MessageDigest digest = MessageDigest.getInstance(hashName);
        byte[] hash = digest.digest(message);
        RSASignPKCS1WithAutoRefresh.Request request = client.request(hash, hashName);
		return Converter.convert(request);
	}
	
	/**
	 * An unknown algorithm, an unsuitable key or a malformed signature all land in the catch and
	 * give false, the same as a signature that does not match.
	 */
	public static final boolean validateSHA1withRSA(X509Certificate cert, byte[] msg, byte[] sig) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initVerify(cert.getPublicKey());
			signer.update(msg);
			return signer.verify(sig);
		}
		catch (Exception ex) {
			return false;
		}
	}

	public static final boolean validateSHA256withRSA(X509Certificate cert, byte[] msg, byte[] sig) {
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initVerify(cert.getPublicKey());
			signer.update(msg);
			return signer.verify(sig);
		}
		catch (Exception ex) {
			return false;
		}
	}
}
