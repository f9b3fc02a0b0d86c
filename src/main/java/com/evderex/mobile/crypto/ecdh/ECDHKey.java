/*
 * Holds one party's share of a jointly generated key: the curve, its secret scalar, its own public
 * point, the peer's point and the sum of the two points. convert() writes or reads these fields in
 * one fixed order, and refresh() moves both parties' shares by a common random amount.
 */
package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;

public class ECDHKey implements Convertable {

    public ECCurve curve;

    public BigNum secret;

    public ECPoint localPoint;

    public ECPoint remotePoint;

    public ECPoint combinedPoint;

    public ECDHKey() {
    }

    public ECDHKey(ECCurve curve) {
        this.curve = curve;
    }

    public ECDHKey(ECCurve curve, BigNum secret, ECPoint localPoint, ECPoint remotePoint, ECPoint combinedPoint) {
        this.curve = curve;
        this.secret = secret;
        this.localPoint = localPoint;
        this.remotePoint = remotePoint;
        this.combinedPoint = combinedPoint;
    }

    public static Split splitKey(ECCurve curve, BigNum key) {

        // The result.
        Split split = new Split();

        // Curve parameters.
        BigNum order = curve.order;
        ECPoint generator = curve.generator;
        generator.mul(key);

        // Generate a share.
        split.randomShare = BigNum.randRange(order);
        // The two shares add up to key mod the order; for example, with order 11, key 4 and
        // randomShare 9, remainderShare is 4 - 9 = -5 ≡ 6, and 9 + 6 = 15 ≡ 4.
        split.remainderShare = key.subMod(split.randomShare, order);
        generator.mul(split.randomShare);
        generator.mul(split.remainderShare);

        // Return the result.
        return split;
    }

    public void convert(Converter converter) throws ErrorException {
        // Begin the structure and convert the version.
        int objLength = converter.beginStruct();
        converter.convertVersion((byte) 0);
        int curveNid = (converter.serializing && curve != null) ? curve.nid : 0;
        int curveNid2 = converter.convert(curveNid);
        // A zero curve id marks an empty key, and the remaining fields are not converted.
        if (curveNid2 == 0) {
            return;
        }
        curve = ECCurve.find(curveNid2);
        if (curve == null) {
            Converter.setError();
        }

        secret = BigNum.convertBigNum(converter, secret);
        localPoint = ECPoint.convertECPoint(converter, localPoint);
        remotePoint = ECPoint.convertECPoint(converter, remotePoint);

        combinedPoint = ECPoint.convertECPoint(converter, combinedPoint);

        converter.endStruct(objLength);
        if (!converter.serializing) {
            // After reading, each point that is present must belong to the decoded curve, compared
            // by reference.
            if (localPoint != null && localPoint.curve != curve) {
                Converter.setError();
            }
            if (remotePoint != null && remotePoint.curve != curve) {
                Converter.setError();
            }
        }
    }

    public void refresh(boolean plus, byte[] salt, byte[] seed) throws ErrorException {
        ECCurve curve = this.curve;
        BigNum order = curve.order;
        ECPoint generator = curve.generator;
        // Drawing twice the curve's byte length before reducing mod the order keeps rnd close to
        // uniform, and both parties get the same rnd from the same salt and seed.
        BigNum rnd = BigNum.fromBin(HashUtils.genSharedRandom(salt, seed, 2 * curve.octetLength));
        rnd = rnd.mod(order);
        // ECDHKeyRefresh calls this with plus true for the responder and false for the initiator,
        // so one secret gains rnd and the other loses it, and the sum of the two secrets is
        // unchanged.
        secret = plus ? secret.addMod(rnd, order) : secret.subMod(rnd, order);
        localPoint = localPoint.sub(generator.mul(rnd));
        remotePoint = remotePoint.add(generator.mul(rnd));
    }

    public static final class Split {

        public BigNum randomShare;

        public BigNum remainderShare;

    }

}
