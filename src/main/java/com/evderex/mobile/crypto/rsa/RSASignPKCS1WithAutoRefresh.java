package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * AutoRefreshing Signature with PKCS#1 block encoding.
 */
public class RSASignPKCS1WithAutoRefresh implements Convertable
{
  private int hashType;
  private byte[] data;

  // Values used to refresh the key shares after signing.
  private boolean blindFlag;
  private byte[] randomSeed;
  private SecureRandom random = new SecureRandom();

  private RSAKey key;
  private RSARaw rawSigner;

  /**
   * Constructor to set the key.
   *
   * @param key Specifies the key context to use.
   */
  public RSASignPKCS1WithAutoRefresh(RSAKey key)
  {
    this.key = key;
    this.rawSigner = new RSARaw(key);
  }

  /**
   * PKCS#1 block encoding of the data.
   *
   * @param data Data to pad.
   * @param hashType Hash type applied on Data, used to determine the hash's OID.
   * @param size Size of the padded message.
   *
   * @return The padded message.
   *
   * @throws ErrorException
   */
  public static byte[] pad(byte[] data, int hashType, int size)
      throws ErrorException
  {
    byte[] oid = HashUtils.getHashOID(hashType);
    int oidLen = (oid == null) ? 0 : oid.length;

    // i is where the padding ends: size minus the data and OID lengths. With size 256, 32 bytes of
    // data and a 19-byte OID, i = 205.
    int i = size-(data.length+oidLen);

    // Eleven bytes is the minimum: the 0x00 0x01 header, at least eight 0xFF bytes and a zero
    // separator. Anything shorter fails with -5.
    if(i < 11) {
      throw new ErrorException(-5);
    }

    byte[] message = new byte[size];

    message[0] = 0x00;
    message[1] = 0x01;

    // This fills indexes 2 to i-2, which is i-3 bytes of 0xFF. The separator then goes at i-1.
    Arrays.fill(message, 2, i-1, (byte) 0xFF);
    message[i-1] = 0x00;

    // When getHashOID returns null, the data goes right after the separator.
    if(oid != null) {
      System.arraycopy(oid, 0, message, i, oid.length);
      i += oid.length;
    }

    System.arraycopy(data, 0, message, i, data.length);

    return message;
  }

  /**
   * Persists the client state between request and evaluate. The field order and the version byte
   * define the format.
   */
  @Override
  public void convert(Converter conv) throws ErrorException
  {
    int off = conv.beginStruct();

    conv.convertVersion((byte) 0);

    hashType = conv.convert(hashType);
    data = conv.convert(data);
    blindFlag = conv.convert(blindFlag);
    randomSeed = conv.convert(randomSeed);

    conv.endStruct(off);
  }

  /**
   * Evaluate the signature.
   *
   * @param response Server's response.
   *
   * @return Signature
   *
   * @throws ErrorException
   */
  public byte[] evaluate(Response response) throws ErrorException
  {
    // Uses data, hashType, blindFlag and randomSeed from request (or restored by convert). Both
    // sides must pad with the same key size and hash type.
    byte[] msg = pad(data, hashType, key.getSize());
    rawSigner.request(msg);
    RSARaw.Response rawResponse = new RSARaw.Response(response.signature);
    // After signing, the client refreshes its share with its own blindFlag. The server uses the
    // negated flag with the same seed and server random.
    byte[] signature = rawSigner.evaluate(rawResponse);

    // Client refresh the key.
    key.applyRefreshShare(blindFlag, randomSeed, response.random);

    return signature;
  }

  /**
   * Request preparation for the server.
   *
   * @param message Message to sign.
   * @param hashName Hash name.
   *
   * @return The request data to send to the server.
   *
   * @throws ErrorException
   */
  public Request request(byte[] message, String hashName) throws ErrorException
  {
    hashType = HashUtils.getHashType(hashName);
    data = message;

    // The client generates two values for the refresh operation.
    randomSeed = new byte[32];
    // The client picks the seed and the blind flag. Both go to the server in the Request.
    random.nextBytes(randomSeed);
    blindFlag = random.nextBoolean();

    return new Request(hashType, message, blindFlag, randomSeed);
  }

  /**
   * Internal server signature helper function.
   *
   * @param request Client's request.
   *
   * @return Response to send to the client.
   *
   * @throws ErrorException
   */
  public Response response(Request request) throws ErrorException
  {
    // The server builds the padded block on its own from the request fields.
    byte[] msg = pad(request.data, request.hashType, key.getSize());
    RSARaw.Request rawRequest = new RSARaw.Request(msg);
    RSARaw.Response rawResponse = rawSigner.response(rawRequest);

    // The server chooses its part of the random for the refresh.
    byte[] random = new byte[32];
    this.random.nextBytes(random);
    // The flag is negated here, so the server's refresh is the counterpart of the client's.
    key.applyRefreshShare(!request.blindFlag, request.seed, random);

    return new Response(rawResponse.responseBytes, random);
  }

  /**
   * Serialized in the order hashType, data, blindFlag, seed.
   */
  static public class Request implements Convertable
  {
    int hashType;
    byte[] data;
    boolean blindFlag;
    byte[] seed;

    protected Request(int hashType, byte[] data, boolean blindFlag, byte[] seed)
    {
      this.hashType = hashType;
      this.data = data;
      this.blindFlag = blindFlag;
      this.seed = seed;
    }

    @Override
    public void convert(Converter conv) throws ErrorException
    {
      int off = conv.beginStruct();

      conv.convertVersion((byte) 0);

      hashType = conv.convert(hashType);
      data = conv.convert(data);
      blindFlag = conv.convert(blindFlag);
      seed = conv.convert(seed);

      conv.endStruct(off);
    }
  }

  /**
   * Serialized in the order signature, random.
   */
  static public class Response implements Convertable
  {
    byte[] signature;
    byte[] random;

    public Response() {}

    @Override
    public void convert(Converter conv) throws ErrorException
    {
      int off = conv.beginStruct();

      conv.convertVersion((byte) 0);

      signature = conv.convert(signature);
      random = conv.convert(random);

      conv.endStruct(off);
    }

    protected Response(byte[] signature, byte[] random)
    {
      this.signature = signature;
      this.random = random;
    }
  }
}
