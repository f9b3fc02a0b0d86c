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

/**
 * Static entry points that work on serialized bytes. Each call rebuilds objects, runs one protocol
 * step and returns the serialized state. The caller must keep that state and pass it to the next
 * step.
 */
public class ECDSA
{
    private static final String TAG = ECDSA.class.getSimpleName();

    private static final ECParameterSpec ecParameterSpec;

    static {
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
     * Initiator's last key-generation step. Returns the key as serialized after evaluating the
     * response.
     */
    public static final byte[] evaluateECDSAGenerationResponse(byte[] ecdsaKey, byte[] response) throws Throwable {
        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAKeyGen.Response keyGenResponse = new ECDSAKeyGen.Response();
        Converter.convert(keyGenResponse, response);

        ECDSAKeyGen zKeygen = new ECDSAKeyGen(zKey);
        zKeygen.evaluate(keyGenResponse);

        return Converter.convert(zKeygen.getKey());
    }

    /**
     * Returns [0] the request to send and [1] the key state to keep until
     * evaluateECDSAGenerationResponse.
     */
    public static final byte[][] generateECDSAGenerationRequest() throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        ECDSAKeyGen zKeygen = new ECDSAKeyGen(zKey);
        ECDSAKeyGen.Request keyGen = zKeygen.request(NativeCrypto.getP256());

        ret[0] = Converter.convert(keyGen);
        ret[1] = Converter.convert(zKeygen.getKey());

        return ret;
    }

    /**
     * Responder side. Returns [0] the response and [1] this side's key.
     */
    public static final byte[][] generateECDSAGenerationResponse(byte[] request) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        ECDSAKeyGen zKeygen = new ECDSAKeyGen(zKey);

        ECDSAKeyGen.Request zRequest = new ECDSAKeyGen.Request();
        Converter.convert(zRequest, request);

        ECDSAKeyGen.Response response = zKeygen.response(zRequest);

        ret[0] = Converter.convert(response);
        ret[1] = Converter.convert(zKeygen.getKey());

        return ret;
    }

    /**
     * Returns [0] the refresh state for refreshECDSAResponse2 and [1] response1. The key itself is
     * not returned, so the same ecdsaKey must be passed again in round 2.
     */
    public static final byte[][] refreshECDSAResponse1(byte[] ecdsaKey, byte[] request1) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAKeyRefresh.Request1 request1Obj = new ECDSAKeyRefresh.Request1();
        Converter.convert(request1Obj, request1);

        ECDSAKeyRefresh keyRefresh = new ECDSAKeyRefresh(zKey);

        ECDSAKeyRefresh.Response1 response1 = keyRefresh.response1(request1Obj);

        ret[0] = Converter.convert(keyRefresh);
        ret[1] = Converter.convert(response1);

        return ret;
    }

    public static final byte[][] refreshECDSAResponse2(byte[] ecdsaKey, byte[] keyRefreshZ, byte[] request2) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAKeyRefresh.Request2 request2Obj = new ECDSAKeyRefresh.Request2();
        Converter.convert(request2Obj, request2);

        ECDSAKeyRefresh keyRefresh = new ECDSAKeyRefresh(zKey);
        // The instance is first built around the key and only then loaded with the round-1 state,
        // so this order is required.
        Converter.convert(keyRefresh, keyRefreshZ);

        ECDSAKeyRefresh.Response2 response2 = keyRefresh.response2(request2Obj);

        ret[0] = Converter.convert(keyRefresh.getKey());
        ret[1] = Converter.convert(response2);

        return ret;
    }

    /**
     * Initiator's final signing step. Returns [0] the key after evaluate and [1] the bytes
     * evaluate returns.
     */
    public static final byte[][] signECDSAEvaluate(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] autoRefresh, byte[] response2) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAProtoParams zProtoParams = new ECDSAProtoParams();
        Converter.convert(zProtoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Response2 zResponse2 = new ECDSAWithAutoRefresh.Response2();
        Converter.convert(zResponse2, response2);

        ECDSAWithAutoRefresh zAutoRefresh = new ECDSAWithAutoRefresh(zProtoParams, zKey);
        Converter.convert(zAutoRefresh, autoRefresh);

        byte[] r = zAutoRefresh.evaluate(zResponse2);

        ret[0] = Converter.convert(zAutoRefresh.getKey());
        ret[1] = r;

        return ret;
    }

    /**
     * First signing step. Order: request1, response1, request2, response2, evaluate. Returns [0]
     * protocol state and [1] request1.
     */
    public static final byte[][] signECDSARequest1(byte[] digest, byte[] ecdsaProtocol, byte[] ecdsaKey) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAProtoParams zProtoParams = new ECDSAProtoParams();
        Converter.convert(zProtoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh zAutoRefresh = new ECDSAWithAutoRefresh(zProtoParams, zKey);
        ECDSAWithAutoRefresh.Request1 request1Obj = zAutoRefresh.request1(digest, false, false);

        ret[0] = Converter.convert(zAutoRefresh);
        ret[1] = Converter.convert(request1Obj);

        return ret;
    }

    /**
     * Needs the state returned by signECDSARequest1. Returns the updated state and request2.
     */
    public static final byte[][] signECDSARequest2(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] autoRefresh, byte[] response1) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAProtoParams zProtoParams = new ECDSAProtoParams();
        Converter.convert(zProtoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Response1 zResponse1 = new ECDSAWithAutoRefresh.Response1();
        Converter.convert(zResponse1, response1);

        ECDSAWithAutoRefresh zAutoRefresh = new ECDSAWithAutoRefresh(zProtoParams, zKey);
        Converter.convert(zAutoRefresh, autoRefresh);

        ECDSAWithAutoRefresh.Request2 request2 = zAutoRefresh.request2(zResponse1);

        ret[0] = Converter.convert(zAutoRefresh);
        ret[1] = Converter.convert(request2);

        return ret;
    }

    /**
     * Returns [0] the state that signECDSAResponse2 needs and [1] response1.
     */
    public static final byte[][] signECDSAResponse1(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] request1) throws Throwable
    {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAProtoParams zProtoParams = new ECDSAProtoParams();
        Converter.convert(zProtoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Request1 zRequest1 = new ECDSAWithAutoRefresh.Request1();
        Converter.convert(zRequest1, request1);

        ECDSAWithAutoRefresh zAutoRefresh = new ECDSAWithAutoRefresh(zProtoParams, zKey);
        ECDSAWithAutoRefresh.Response1 zResponse1 = zAutoRefresh.response1(zRequest1);

        ret[0] = Converter.convert(zAutoRefresh);
        ret[1] = Converter.convert(zResponse1);

        return ret;
    }

    /**
     * Responder's last step. Returns [0] the key and [1] response2.
     */
    public static final byte[][] signECDSAResponse2(byte[] ecdsaProtocol, byte[] ecdsaKey, byte[] autoRefresh, byte[] request2) throws Throwable {
        byte[][] ret = new byte[2][];

        ECDSAKey zKey = new ECDSAKey();
        Converter.convert(zKey, ecdsaKey);

        ECDSAProtoParams zProtoParams = new ECDSAProtoParams();
        Converter.convert(zProtoParams, ecdsaProtocol);

        ECDSAWithAutoRefresh.Request2 zRequest2 = new ECDSAWithAutoRefresh.Request2();
        Converter.convert(zRequest2, request2);

        ECDSAWithAutoRefresh zAutoRefresh = new ECDSAWithAutoRefresh(zProtoParams, zKey);
        Converter.convert(zAutoRefresh, autoRefresh);

        ECDSAWithAutoRefresh.Response2 response2Obj = zAutoRefresh.response2(zRequest2);

        ret[0] = Converter.convert(zAutoRefresh.getKey());
        ret[1] = Converter.convert(response2Obj);

        return ret;
    }

    /**
     * Any exception, including a malformed key or signature, is reported as false, the same as an
     * invalid signature.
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
     * publicKey is DER-encoded and read on P-256. The JCA key uses the static ecParameterSpec.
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
