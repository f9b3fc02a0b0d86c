package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.aesgcm.AESGCM;

/*
 * ECDH (Elliptic Curve Diffie-Hellman) functions.
 */
public class ECDH
{
  // *************************************************************************
  // Methods for distributed ECDH private key generation.
  // *************************************************************************

  public static final byte[][] generateECDHKeyMPCRequest() throws Throwable
  {
    // Return object.
    byte[][] res = new byte[2][];

    // The local ECDH key.
    ECDHKey key = new ECDHKey(NativeCrypto.getP256());

    // Create the request for this client, and the relevant ECDH key.
    res[0] = Converter.convert(new ECDHGenerator(key).request());
    // The key is serialized only after request(), because request() stores the new secret and
    // local point in it. res[1] must be kept and passed back as the key argument of
    // evaluateECDHKeyMPCRequest.
    res[1] = Converter.convert(key);

    // Return the result.
    return res;
  }

  /**
   * key is res[1] of generateECDHKeyMPCRequest and response is the peer's reply. An invalid peer
   * proof throws ErrorException(-4), and no key is returned.
   */
  public static final byte[] evaluateECDHKeyMPCRequest(byte[] key, byte[] response) throws Throwable
  {
    // The local ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Initialize an ECDH generator object.
    ECDHGenerator gen = new ECDHGenerator(k);

    // Evaluate the response
    ECDHGenerator.Response r = new ECDHGenerator.Response();
    Converter.convert(r, response);
    gen.evaluate(r);

    // Return the result.
    return Converter.convert(gen.getKey());
  }

  // *************************************************************************
  // Methods for ECDH decryption.
  // *************************************************************************

  public static final byte[][] generateECDHDecryptMPCRequest(byte[] key, byte[] scalar) throws Throwable
  {
    // The return object.
    byte[][] res = new byte[2][];

    // Decode the curve point from the given bytes.
    NativeCrypto.ECPoint point = NativeCrypto.ECPoint.convert(scalar);

    // Create the request for this client, and keep the refresh data.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);
    ECDHWithAutoRefresh ecdh = new ECDHWithAutoRefresh(k);
    res[0] = Converter.convert(ecdh.request(point));
    // The refresh bytes must be passed back unchanged to evaluateECDHDecryptMPCRequest, together
    // with the same key and scalar.
    res[1] = ecdh.getRefresh();

    // Return the result.
    return res;
  }

  public static final byte[] evaluateECDHDecryptMPCRequest(byte[] key, byte[] scalar, byte[] refresh, byte[] response) throws ErrorException
  {
    // Installs the refresh carried in the response.
    return evaluateECDHDecryptMPCRequest(key, scalar, refresh, response, true);
  }

  // *************************************************************************

  public static final byte[][] generateLocalECDHDecryptMPCRequest(byte[] key, byte[] pem) throws Throwable
  {
    // The return object.
    byte[][] res = new byte[2][];

    // Create the request for this client from the ECIES public key, and keep the refresh data.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);
    ECDHWithAutoRefresh ecdh = new ECDHWithAutoRefresh(k);
    // The public key comes from pem, so decryptLocalECDHWithMPCResponse must get the same pem.
    res[0] = Converter.convert(ecdh.request(AESGCM.ECIESGetPublicKey(pem)));
    res[1] = ecdh.getRefresh();

    // Return the result.
    return res;
  }

  public static final byte[][] decryptLocalECDHWithMPCResponse(byte[] key, byte[] refresh, byte[] response, byte[] pem) throws Throwable
  {
    // The return object.
    byte[][] res = new byte[2][];

    // The local ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Parse the response.
    ECDHWithAutoRefresh.Response r = new ECDHWithAutoRefresh.Response();
    Converter.convert(r, response);

    // Initialize an ECDH with auto-refresh object.
    ECDHWithAutoRefresh ecdh = new ECDHWithAutoRefresh(k);
    // Refresh state and public key are set before evaluate(), and must match those used when the
    // request was built.
    ecdh.setRefresh(refresh);
    ecdh.setPublicKey(AESGCM.ECIESGetPublicKey(pem));

    // Evaluate the response and decrypt the data.
    byte[] data = ecdh.evaluate(r);
    // res[0] is the plaintext. res[1] is the updated key, which replaces the stored key bytes.
    res[0] = AESGCM.ECIESDecrypt(data, null, pem);
    res[1] = Converter.convert(ecdh.getKey());

    // Return the result.
    return res;
  }

  // *************************************************************************
  // Methods for ECDH key shares refresh.
  // *************************************************************************

  public static final byte[][] generateECDHRefreshRequest(byte[] key) throws Throwable
  {
    // The return object.
    byte[][] res = new byte[2][];

    // The local ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Create request, and keep the refresh state.
    ECDHKeyRefresh refresh = new ECDHKeyRefresh(k);
    ECDHKeyRefresh.Request request = refresh.request();
    // request() generates the seed before the refresh state is serialized, so this order is
    // required. res[0] is local state to keep, and res[1] is sent to the peer.
    res[0] = Converter.convert(refresh);
    res[1] = Converter.convert(request);

    // Return the result.
    return res;
  }

  /**
   * refresh is res[0] of generateECDHRefreshRequest, and response is the peer's reply to res[1].
   */
  public static final byte[] evaluateECDHRefresh(byte[] key, byte[] refresh, byte[] response) throws Throwable
  {
    // The local ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Parse the response.
    ECDHKeyRefresh.Response res = new ECDHKeyRefresh.Response();
    Converter.convert(res, response);

    // The local refresh operation.
    ECDHKeyRefresh r = new ECDHKeyRefresh(k);
    // Restores the seed saved by generateECDHRefreshRequest. evaluate() needs it to derive the
    // same randomness as the peer.
    Converter.convert(r, refresh);

    // Evaluate the response.
    r.evaluate(res);

    // Return the result.
    return Converter.convert(r.getKey());
  }

  // *************************************************************************
  // Methods for auto-refresh flow.
  // *************************************************************************

  public static final byte[] evaluateECDHDecryptMPCRequest(byte[] key, byte[] scalar, byte[] refresh, byte[] response, boolean checkProof) throws ErrorException
  {
    // Decode the curve point from the given bytes.
    NativeCrypto.ECPoint point = NativeCrypto.ECPoint.convert(scalar);

    // The local ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Parse the response
    ECDHWithAutoRefresh.Response r = new ECDHWithAutoRefresh.Response();
    Converter.convert(r, response);

    // Initialize an ECDH with auto-refresh object.
    ECDHWithAutoRefresh ecdh = new ECDHWithAutoRefresh(k);
    ecdh.setRefresh(refresh);
    // The point must be the one decoded in generateECDHDecryptMPCRequest from the same scalar
    // bytes.
    ecdh.setPublicKey(point);
    ecdh.evaluateRefresh(r, checkProof);

    // Return the result.
    return Converter.convert(ecdh.getKey());
  }

  // *************************************************************************

  public static final byte[] finalRefreshECDHWithMPCResponse(byte[] key, byte[] refresh, byte[] response) throws Throwable
  {
    // The local ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Parse the response.
    ECDHWithAutoRefresh.Response r = new ECDHWithAutoRefresh.Response();
    Converter.convert(r, response);

    // Initialize an ECDH with auto-refresh object.
    ECDHWithAutoRefresh ecdh = new ECDHWithAutoRefresh(k);
    // Only the refresh is applied here. No public key is set, and no decryption result is
    // produced.
    ecdh.setRefresh(refresh);

    // Evaluate the refresh.
    ecdh.evaluateRefresh(r, false);

    // Return the result.
    return Converter.convert(ecdh.getKey());
  }

  public static final byte[] encryptLocalECDH(byte[] key, byte[] data) throws Throwable
  {
    // The ECDH key.
    ECDHKey k = new ECDHKey();
    Converter.convert(k, key);

    // Encrypt the data using the public key from the given ECDH key.
    return AESGCM.ECIESEncrypt(k.combinedPoint, null, data);
  }
}
