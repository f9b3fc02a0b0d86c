/*
 * Exposes key generation, key refresh and the two-round signing steps as static functions over
 * serialized byte arrays. Each function rebuilds its objects from bytes with
 * Converter.convert(object, bytes), runs one protocol step and returns the serialized results.
 * Nothing is kept between calls, so the caller must store each returned state and pass it to the
 * next step. The only shared value is the secp256r1 parameter set built once at class load. Two
 * further functions verify ordinary SHA256withECDSA signatures through the Java security API.
 */
package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.utils.DYLog;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

public class ECDSA
{
    private static final String TAG = ECDSA.class.getSimpleName();

    /**
     * Set once by the static block; if key generation failed it stays null, ECPublicKeySpec then
     * throws, and the byte-array validateSHA256withECDSA returns false.
     */
    private static final ECParameterSpec ecParameterSpec;

    static {
        // The curve parameters are read from a throwaway generated key pair, which is then
        // discarded.
        ECParameterSpec tempECParams = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec ecsp = new ECGenParameterSpec("secp256r1");
            kpg.initialize(ecsp);
            KeyPair kp = kpg.generateKeyPair();
            ECPublicKey ecPublicKey = (ECPublicKey) kp.getPublic();
            tempECParams = ecPublicKey.getParams();
        }catch (Exception e) {
            DYLog.d(TAG, "faield to create ECParameterSpec", e);
        }

        ecParameterSpec = tempECParams;
    }

    /**
     * Requesting side's last key-generation step: takes the key state from
     * generateECDSAGenerationRequest and the peer's response, and returns the updated serialized
     * key.
     */
    public static final byte[] evaluateECDSAGenerationResponse(byte[] ecdsaKey, byte[] response) throws Throwable {
        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAKeyGen.Response keyGenResponse = new ECDSAKeyGen.Response();
        Converter.convert(keyGenResponse, response);

        ECDSAKeyGen keyGen = new ECDSAKeyGen(key);
        keyGen.evaluate(keyGenResponse);

        return Converter.convert(keyGen.getKey());
    }

    /**
     * Returns [0] the request to send and [1] the key state to keep for
     * evaluateECDSAGenerationResponse, starting from an empty key on the getP256 curve.
     */
    public static final byte[][] generateECDSAGenerationRequest() throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        ECDSAKeyGen keyGen = new ECDSAKeyGen(key);
        ECDSAKeyGen.Request request = keyGen.request(NativeCrypto.getP256());

        ret[0] = Converter.convert(request);
        ret[1] = Converter.convert(keyGen.getKey());

        return ret;
    }

    /**
     * Responding side starts from an empty key and returns [0] the response and [1] its own
     * resulting key.
     */
    public static final byte[][] generateECDSAGenerationResponse(byte[] request) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        ECDSAKeyGen keyGen = new ECDSAKeyGen(key);

        ECDSAKeyGen.Request requestObj = new ECDSAKeyGen.Request();
        Converter.convert(requestObj, request);

        ECDSAKeyGen.Response response = keyGen.response(requestObj);

        ret[0] = Converter.convert(response);
        ret[1] = Converter.convert(keyGen.getKey());

        return ret;
    }

    /**
     * Returns [0] the refresh object's state, not the key, and [1] response1; that state comes
     * back as keyRefreshState in refreshECDSAResponse2.
     */
    public static final byte[][] refreshECDSAResponse1(byte[] ecdsaKey, byte[] request1) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAKeyRefresh.Request1 request1Obj = new ECDSAKeyRefresh.Request1();
        Converter.convert(request1Obj, request1);

        ECDSAKeyRefresh keyRefresh = new ECDSAKeyRefresh(key);

        ECDSAKeyRefresh.Response1 response1 = keyRefresh.response1(request1Obj);

        ret[0] = Converter.convert(keyRefresh);
        ret[1] = Converter.convert(response1);

        return ret;
    }

    /**
     * The refresh object is built around the freshly decoded key, then its saved state is loaded;
     * returns [0] the updated key and [1] response2.
     */
    public static final byte[][] refreshECDSAResponse2(byte[] ecdsaKey, byte[] keyRefreshState, byte[] request2) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAKeyRefresh.Request2 request2Obj = new ECDSAKeyRefresh.Request2();
        Converter.convert(request2Obj, request2);

        ECDSAKeyRefresh keyRefresh = new ECDSAKeyRefresh(key);
        Converter.convert(keyRefresh, keyRefreshState);

        ECDSAKeyRefresh.Response2 response2 = keyRefresh.response2(request2Obj);

        ret[0] = Converter.convert(keyRefresh.getKey());
        ret[1] = Converter.convert(response2);

        return ret;
    }

    /**
     * The signer is built with params and key, then its saved state from autoRefresh is loaded;
     * returns [0] the key after evaluation and [1] the bytes evaluate produced.
     */
    public static final byte[][] signECDSAEvaluate(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] autoRefresh, byte[] response2) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAProtoParams protoParams = new ECDSAProtoParams();
        Converter.convert(protoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Response2 response2Obj = new ECDSAWithAutoRefresh.Response2();
        Converter.convert(response2Obj, response2);

        ECDSAWithAutoRefresh ecdsa = new ECDSAWithAutoRefresh(protoParams, key);
        Converter.convert(ecdsa, autoRefresh);

        byte[] r = ecdsa.evaluate(response2Obj);

        ret[0] = Converter.convert(ecdsa.getKey());
        ret[1] = r;

        return ret;
    }

    /**
     * Opens a signing round for digest with both request1 flags false; note that digest comes
     * before the protocol and key here. Returns [0] the signer state for signECDSARequest2 and [1]
     * request1.
     */
    public static final byte[][] signECDSARequest1(byte[] digest, byte[] ecdsaProtocol, byte[] ecdsaKey) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAProtoParams protoParams = new ECDSAProtoParams();
        Converter.convert(protoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh ecdsa = new ECDSAWithAutoRefresh(protoParams, key);
        ECDSAWithAutoRefresh.Request1 request1Obj = ecdsa.request1(digest, false, false);

        ret[0] = Converter.convert(ecdsa);
        ret[1] = Converter.convert(request1Obj);

        return ret;
    }

    /**
     * Returns [0] the updated signer state, which signECDSAEvaluate takes as autoRefresh, and [1]
     * request2.
     */
    public static final byte[][] signECDSARequest2(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] autoRefresh, byte[] response1) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAProtoParams protoParams = new ECDSAProtoParams();
        Converter.convert(protoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Response1 response1Obj = new ECDSAWithAutoRefresh.Response1();
        Converter.convert(response1Obj, response1);

        ECDSAWithAutoRefresh ecdsa = new ECDSAWithAutoRefresh(protoParams, key);
        Converter.convert(ecdsa, autoRefresh);

        ECDSAWithAutoRefresh.Request2 request2 = ecdsa.request2(response1Obj);

        ret[0] = Converter.convert(ecdsa);
        ret[1] = Converter.convert(request2);

        return ret;
    }

    /**
     * Responder's first signing step needs no saved state; returns [0] the state for
     * signECDSAResponse2 and [1] response1.
     */
    public static final byte[][] signECDSAResponse1(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] request1) throws Throwable
    {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAProtoParams protoParams = new ECDSAProtoParams();
        Converter.convert(protoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Request1 request1Obj = new ECDSAWithAutoRefresh.Request1();
        Converter.convert(request1Obj, request1);

        ECDSAWithAutoRefresh ecdsa = new ECDSAWithAutoRefresh(protoParams, key);
        ECDSAWithAutoRefresh.Response1 response1 = ecdsa.response1(request1Obj);

        ret[0] = Converter.convert(ecdsa);
        ret[1] = Converter.convert(response1);

        return ret;
    }

    /**
     * The responder's last step returns [0] the key rather than the signer state, and [1]
     * response2.
     */
    public static final byte[][] signECDSAResponse2(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] autoRefresh, byte[] request2) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, ecdsaKey);

        ECDSAProtoParams protoParams = new ECDSAProtoParams();
        Converter.convert(protoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Request2 request2Obj = new ECDSAWithAutoRefresh.Request2();
        Converter.convert(request2Obj, request2);

        ECDSAWithAutoRefresh ecdsa = new ECDSAWithAutoRefresh(protoParams, key);
        Converter.convert(ecdsa, autoRefresh);

        ECDSAWithAutoRefresh.Response2 response2Obj = ecdsa.response2(request2Obj);

        ret[0] = Converter.convert(ecdsa.getKey());
        ret[1] = Converter.convert(response2Obj);

        return ret;
    }

    /**
     * Any exception also gives false, so a bad certificate key or malformed signature looks the
     * same as a mismatch, and nothing is logged.
     */
    public static final boolean validateSHA256withECDSA(X509Certificate cert, byte[] data, byte[] sig) {
        try {
            Signature sg = Signature.getInstance("SHA256withECDSA");
            sg.initVerify(cert.getPublicKey());
            sg.update(data);
            return sg.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * publicKey is a DER-encoded point decoded on the getP256 curve and paired with the secp256r1
     * parameters above; failures are logged and give false.
     */
    public static final boolean validateSHA256withECDSA(byte[] publicKey, byte[] data, byte[] sig) {
        try {
            NativeCrypto.ECCurve curve = NativeCrypto.getP256();

            NativeCrypto.ECPoint publicKeyECPoint = NativeCrypto.ECPoint.fromDer(curve, publicKey);
            ECPoint ecPoint = publicKeyECPoint.toJAVAECpoint();
            ECPublicKeySpec keySpec = new ECPublicKeySpec(ecPoint, ecParameterSpec);

            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            ECPublicKey ecPublicKey = (ECPublicKey) keyFactory.generatePublic(keySpec);

            Signature sg = Signature.getInstance("SHA256withECDSA");
            sg.initVerify(ecPublicKey);
            sg.update(data);
            return sg.verify(sig);
        } catch (Exception e) {
            DYLog.e(TAG, "failed to validateSHA256withECDSA ", e);
            return false;
        }
    }
}
