/*
 * Holds one party's share of an ECDSA private key split multiplicatively, together with the shared
 * public points and a Paillier key. splitKey produces two matching shares from a full private key.
 * applyRefresh re-randomizes a share from two refresh byte arrays while keeping the product of the
 * shares. convert saves and loads the share, and getPublic turns the public point into a standard
 * Java EC public key.
 */
package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;

public class ECDSAKey implements Convertable {

    /**
     * This party's share; the two shares from splitKey multiply to the private key mod order.
     */
    protected NativeCrypto.BigNum scalar;
    /**
     * Starts as the generator times the first share, and applyRefresh keeps multiplying it by k.
     */
    protected NativeCrypto.ECPoint scalarPoint;
    /**
     * Starts as the generator times the second share, and applyRefresh keeps multiplying it by the
     * inverse of k.
     */
    protected NativeCrypto.ECPoint maskPoint;
    protected NativeCrypto.ECPoint publicPoint;
    protected PaillierKey paillierKey;

    public static final class Split {
        public ECDSAKey first;
        public ECDSAKey second;
    }

    // Splits privKey multiplicatively into two shares: privKey = scalar * k (mod order).
    public static Split splitKey(NativeCrypto.ECCurve curve, NativeCrypto.BigNum privKey) {
        Split result = new Split();

        NativeCrypto.BigNum order = curve.order;
        NativeCrypto.ECPoint gen = curve.generator;
        NativeCrypto.BigNum k = curve.rand();
        // scalar = privKey * k^-1, so scalar * k = privKey mod order.
        NativeCrypto.BigNum scalar = privKey.mulMod(k.invMod(order), order);

        NativeCrypto.ECPoint scalarPoint = gen.mul(scalar);
        NativeCrypto.ECPoint maskPoint = gen.mul(k);
        NativeCrypto.ECPoint publicPoint = gen.mul(privKey);

        result.first = new ECDSAKey();
        result.first.paillierKey = new PaillierKey();
        // Modulus size: for a 256-bit order, 9*256 = 2304 exceeds 2048, so 2304 bits; second
        // receives only the public part built from this N.
        result.first.paillierKey.generate(Math.max(2048, order.numBits() * 9));
        result.second = new ECDSAKey();
        result.second.paillierKey = new PaillierKey();
        result.second.paillierKey.createPub(result.first.paillierKey.getN());

        result.first.scalar = scalar;
        result.second.scalar = k;
        // Both shares hold the same three points; only scalar differs.
        result.second.scalarPoint = result.first.scalarPoint = scalarPoint;
        result.second.maskPoint = result.first.maskPoint = maskPoint;
        result.second.publicPoint = result.first.publicPoint = publicPoint;

        return result;
    }

    /**
     * Multiplies this share by k, or by its inverse when remote is true. If the two shares are
     * refreshed with opposite remote flags and the same arrays, their product is kept: with order
     * 7, shares 3 and 5 (product 1) and k 2 (inverse 4), they become 6 and 20, which is 6 mod 7,
     * and 36 is 1 mod 7.
     */
    protected void applyRefresh(boolean remote, byte[] refresh1, byte[] refresh2) throws ErrorException {
        NativeCrypto.ECCurve curve = publicPoint.curve;
        NativeCrypto.BigNum order = curve.order;
        // Draws twice the curve's octet length, e.g. 64 bytes for a 32-byte curve, before reducing
        // mod order.
        byte[] refresh = HashUtils.genSharedRandom(refresh1, refresh2, curve.octetLength * 2);
        NativeCrypto.BigNum k = NativeCrypto.BigNum.fromBin(refresh).mod(order);
        NativeCrypto.BigNum kInv = k.invMod(order);

        scalar = scalar.mulMod(remote ? kInv : k, order);
        scalarPoint = scalarPoint.mul(k);
        maskPoint = maskPoint.mul(kInv);
    }

    @Override
    public void convert(Converter c) throws ErrorException {
        int position = c.beginStruct();
        c.convertVersion((byte) 0);
        scalar = NativeCrypto.BigNum.convertBigNum(c, scalar);
        scalarPoint = NativeCrypto.ECPoint.convertECPoint(c, scalarPoint);
        maskPoint = NativeCrypto.ECPoint.convertECPoint(c, maskPoint);
        publicPoint = NativeCrypto.ECPoint.convertECPoint(c, publicPoint);

        // When reading, allocate the key so it can be filled in.
        if (!c.serializing)
            paillierKey = new PaillierKey();
        // On write a null Paillier key writes nothing; on read one was just allocated, so it is
        // always read.
        if (paillierKey != null)
            paillierKey.convert(c);

        c.endStruct(position);
    }

    /**
     * Builds the curve parameters with cofactor 1 from the curve, generator and order; any failure
     * becomes ErrorException(-6).
     */
    public ECPublicKey getPublic() throws ErrorException {
        try {
            ECPoint generatorPoint = publicPoint.curve.generator.toJAVAECpoint();
            ECPoint publicPointJava = publicPoint.toJAVAECpoint();
            BigInteger order = new DYCrypto.BigIntConverter().convert(NativeCrypto.BigNum.convert(publicPoint.curve.order));
            EllipticCurve curveSpec = publicPoint.curve.toJAVACurve();
            ECParameterSpec keyParamSpec = new ECParameterSpec(curveSpec, generatorPoint, order, 1);
            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(publicPointJava, keyParamSpec);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            return (ECPublicKey) keyFactory.generatePublic(publicKeySpec);
        }catch(Throwable t){
            throw new ErrorException(-6);
        }
    }

}
