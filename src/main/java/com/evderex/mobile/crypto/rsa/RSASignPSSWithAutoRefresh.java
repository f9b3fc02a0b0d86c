package com.evderex.mobile.crypto.rsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Autorefreshing signature with PSS block encoding.
 *
 * <p>
 * The salt is derived from randoms chosen by both the client and the server.
 */
public class RSASignPSSWithAutoRefresh implements Convertable
{
  /**
   * Set by request or restored by convert, and read later by evaluate.
   */
  private int hashType;
  private int maskHashType;
  private int saltLength;
  private byte[] message;

  // Client's part of the salt and the values used to refresh the key shares.
  private byte[] seed;
  private boolean blindFlag;
  private byte[] nonce;

  private SecureRandom random = new SecureRandom();

  private RSAKey key;
  private RSARaw rawSigner;

  /**
   * Constructor to set the key.
   *
   * @param key Specifies the key context to use.
   */
  public RSASignPSSWithAutoRefresh(RSAKey key)
  {
    this.key = key;
    this.rawSigner = new RSARaw(key);
  }

  @Override
  public void convert(Converter conv) throws ErrorException
  {
    int off = conv.beginStruct();

    conv.convertVersion((byte) 0);

    hashType = conv.convert(hashType);
    maskHashType = conv.convert(maskHashType);
    saltLength = conv.convert(saltLength);
    message = conv.convert(message);

    seed = conv.convert(seed);
    blindFlag = conv.convert(blindFlag);
    nonce = conv.convert(nonce);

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
    // The client generates the salt according to the two randoms
    byte[] salt = HashUtils.genSharedRandom(seed, response.seed, saltLength);

    // The client must produce the same block as the server. That holds because the salt comes from
    // the same two randoms.
    byte[] em = encodePss(message, hashType, maskHashType, salt, key.getSize());

    rawSigner.request(em);
    RSARaw.Response rawResponse = new RSARaw.Response(response.signature);
    byte[] signature = rawSigner.evaluate(rawResponse);

    // The server refreshes with the negated flag and the same two nonces.
    key.applyRefreshShare(blindFlag, nonce, response.nonce);

    return signature;
  }

  /**
   * Request preparation for the server.
   *
   * @param message Message to sign.
   * @param hashName Hash name digest algorithm.
   * @param maskHashName Mask hash name for mask generation.
   * @param saltLength Salt length. Example 20.
   *
   * @return The request data to send to the server.
   *
   * @throws ErrorException
   */
  public Request request(byte[] message, String hashName, String maskHashName, int saltLength)
      throws ErrorException
  {
    hashType = HashUtils.getHashType(hashName);
    maskHashType = HashUtils.getHashType(maskHashName);
    this.saltLength = saltLength;
    this.message = message;

    // The client's share of the salt.
    this.seed = new byte[32];
    random.nextBytes(this.seed);

    // Nonce and blind flag are used only for the key refresh, not for the salt.
    this.nonce = new byte[32];
    random.nextBytes(this.nonce);
    blindFlag = random.nextBoolean();

    return new Request(hashType, maskHashType, saltLength, message, seed, blindFlag, nonce);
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
    // Generated on this side and returned as Response.seed. The client feeds it into
    // genSharedRandom as the second input.
    byte[] serverRandom = new byte[32];
    random.nextBytes(serverRandom);

    // The server generates the salt according to the two randoms
    byte[] salt = HashUtils.genSharedRandom(request.seed, serverRandom, request.saltLength);

    byte[] em = encodePss(request.message, request.hashType, request.maskHashType, salt,
        key.getSize());

    RSARaw.Request rawRequest = new RSARaw.Request(em);
    RSARaw.Response rawResponse = rawSigner.response(rawRequest);

    byte[] nonce = new byte[32];
    random.nextBytes(nonce);
    // Negated flag, the client's nonce and a fresh server nonce. This mirrors the client's refresh
    // in evaluate.
    key.applyRefreshShare(!request.blindFlag, request.nonce, nonce);

    return new Response(rawResponse.responseBytes, serverRandom, nonce);
  }

  // MGF1 mask generation: fills mask[maskOff..maskOff+maskLen) from the seed.
  static void mgf1(byte[] mask, int maskOff, int maskLen, byte[] seed, int seedOff, int seedLen,
                   MessageDigest digest) throws DigestException
  {
    // Holds the 4-byte big-endian block counter that is appended to the seed.
    byte[] buf = new byte[4];

    int k = digest.getDigestLength();
    // Holds a final partial digest block. Digests of up to 64 bytes fit.
    byte[] tmpmask = new byte[64];

    // The counter starts at 0. Full blocks are written directly into mask, and the last block is
    // truncated. With maskLen 223 and k 32, that is six full blocks (192 bytes) plus 31 bytes of a
    // seventh.
    for(int i = 0, off = 0; off < maskLen; i++) {
      Converter.setBE4(buf, 0, i);

      digest.reset();
      digest.update(seed, seedOff, seedLen);
      digest.update(buf);

      if(off+k <= maskLen) {
        digest.digest(mask, maskOff+off, k);
        off += k;
      } else {
        digest.digest(tmpmask, 0, k);
        System.arraycopy(tmpmask, 0, mask, maskOff+off, maskLen-off);
        off = maskLen;
      }
    }
  }

  // EMSA-PSS encoding of the message into a block of keySize bytes.
  private static byte[] encodePss(byte[] message, int hashType, int maskHashType, byte[] salt,
                                  int keySize) throws ErrorException
  {
    String hashName = HashUtils.getHashName(hashType);

    // An unknown hash type makes getHashName return null, which is reported as -5.
    if(hashName == null) {
      throw new ErrorException(-5);
    }

    String maskHashName = HashUtils.getHashName(maskHashType);

    if(maskHashName == null) {
      throw new ErrorException(-5);
    }

    try {
      byte[] padding1 = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
      MessageDigest digest = MessageDigest.getInstance(hashName);
      MessageDigest maskDigest = MessageDigest.getInstance(maskHashName);

      int hashlen = digest.getDigestLength();

      // Room is needed for salt and hash, plus the 0x01 separator and the 0xBC trailer. This keeps
      // saltOff-1 at index 0 or above.
      if(keySize < (salt.length+hashlen+2)) {
        throw new ErrorException(-5);
      }

      byte[] em = new byte[keySize];

      // Layout: the masked part is em[0..maskLen), the hash is em[maskLen..keySize-1), and 0xBC is
      // the last byte. For keySize 256 with SHA-256: maskLen 223, hash at 223..254, trailer at
      // 255.
      int maskLen = keySize-hashlen-1;

      // Hashes eight zero bytes, then the message itself (not a digest of it), then the salt.
      digest.update(padding1);
      digest.update(message);
      digest.update(salt);
      digest.digest(em, maskLen, hashlen);

      // The seed is the hash region of em, which does not overlap the mask region. em starts as
      // zeros, so em[0..maskLen) becomes the raw mask. The XORs below then turn it into the masked
      // data.
      mgf1(em, 0, maskLen, em, maskLen, hashlen, maskDigest);

      // The salt ends just before the hash, with the 0x01 one byte before it. For keySize 256,
      // salt 20 and hash 32: saltOff 203, 0x01 at 202.
      int saltOff = keySize-salt.length-hashlen-1;
      em[saltOff-1] ^= 0x01;

      for(int i = 0, off = saltOff; i < salt.length; i++, off++) {
        em[off] ^= salt[i];
      }

      // Clearing the high bit keeps the block, read as a big-endian integer, below
      // 2^(8*keySize-1).
      em[0] &= 0x7F;

      em[em.length-1] = (byte) 0xBC;

      return em;
    } catch(NoSuchAlgorithmException e) {
      throw new ErrorException(-5);
    } catch(DigestException e) {
      throw new ErrorException(-5);
    }
  }

  /**
   * Serialized in the order hashType, maskHashType, saltLength, message, seed, blindFlag, nonce.
   */
  static public class Request implements Convertable
  {
    int hashType;
    int maskHashType;
    byte[] message;
    int saltLength;
    byte[] seed;
    boolean blindFlag;
    byte[] nonce;

    public Request() {}

    @Override
    public void convert(Converter conv) throws ErrorException
    {
      int off = conv.beginStruct();

      conv.convertVersion((byte) 0);

      hashType = conv.convert(hashType);
      maskHashType = conv.convert(maskHashType);
      saltLength = conv.convert(saltLength);
      message = conv.convert(message);
      seed = conv.convert(seed);
      blindFlag = conv.convert(blindFlag);
      nonce = conv.convert(nonce);

      conv.endStruct(off);
    }

    protected Request(int hashType, int maskHashType, int saltLength, byte[] message, byte[] seed,
                      boolean blindFlag, byte[] nonce)
    {
      this.hashType = hashType;
      this.maskHashType = maskHashType;
      this.message = message;
      this.saltLength = saltLength;
      this.seed = seed;
      this.blindFlag = blindFlag;
      this.nonce = nonce;
    }
  }

  /**
   * The wire order is signature, nonce, seed, which differs from the constructor's parameter
   * order.
   */
  static public class Response implements Convertable
  {
    byte[] signature;
    byte[] seed;
    byte[] nonce;

    public Response() {}

    @Override
    public void convert(Converter conv) throws ErrorException
    {
      int off = conv.beginStruct();

      conv.convertVersion((byte) 0);

      signature = conv.convert(signature);
      nonce = conv.convert(nonce);
      seed = conv.convert(seed);

      conv.endStruct(off);
    }

    protected Response(byte[] signature, byte[] seed, byte[] nonce)
    {
      this.signature = signature;
      this.seed = seed;
      this.nonce = nonce;
    }
  }
}
