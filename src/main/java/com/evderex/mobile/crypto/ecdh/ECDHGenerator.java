/*
 * Runs one party's side of a two-party key generation. request() picks a random secret scalar,
 * stores it and its public point in the shared ECDHKey, and attaches a Schnorr-style proof that
 * the sender knows that scalar. evaluate() checks the peer's proof and then sets the peer's point
 * and the joint public point, so request() must run first on the same key.
 */
package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;

import java.security.MessageDigest;

/**
 * MPC Co-Generation of ECDH private keys starting by initializing ECDHKey.
 */
public class ECDHGenerator {

    protected ECDHKey key;

    public ECDHGenerator(ECDHKey key) {
        this.key = key;
    }

    /**
     * Hashes the three points in compressed form, plus a one-byte tag, into a SHA-256 challenge.
     * Tag 1 marks request proofs and tag 2 marks response proofs, so a proof made for one
     * direction does not verify in the other.
     */
    private static BigNum hashPoints(ECPoint p1, ECPoint p2, ECPoint p3, byte sign) {
        MessageDigest sha256 = HashUtils.getSHA256();
        sha256.update(p1.toOctCompressed());
        sha256.update(p2.toOctCompressed());
        sha256.update(p3.toOctCompressed());
        sha256.update(sign);
        return BigNum.fromBin(sha256.digest());
    }

    private static boolean verifyResponse(ECCurve curve, ECPoint point, byte sign, BigNum challenge, BigNum response) {
        ECPoint gen = curve.generator;
        ECPoint p = point.copy();
        p.invert();
        // With s = c*x + r and P = x*G, s*G minus c*P equals r*G, so rehashing gives back the
        // challenge only for a matching proof; for example x = 3, r = 5 and c = 7 give s = 26, and
        // 26G - 21G = 5G.
        BigNum ch = hashPoints(gen, point, gen.mul(response).add(p.mul(challenge)), sign);
        return ch.compareTo(challenge) == 0;
    }

    private static void fillRequest(ECCurve curve, ECPoint point, byte sign, BigNum private_key, Request request) {
        BigNum order = curve.order;
        BigNum r = BigNum.randRange(order);
        ECPoint gen = curve.generator;
        request.challenge = hashPoints(gen, point, gen.mul(r), sign);
        // The response is the challenge times the secret plus the random nonce, both taken mod the
        // group order.
        request.response = request.challenge.mulMod(private_key, order).addMod(r, order);
    }

    public void evaluate(Response response) throws ErrorException {
        if (!verifyResponse(key.curve, response.point, (byte) 2, response.challenge, response.response)) {
            throw new ErrorException(-4);
        }

        key.remotePoint = response.point;
        // The joint public point is the sum of both parties' points; localPoint is null unless
        // request() ran earlier on this key.
        key.combinedPoint = key.localPoint.add(key.remotePoint);
    }

    public ECDHKey getKey() {
        return key;
    }

    public Request request() throws ErrorException {
        ECCurve curve = key.curve;
        Request request = new Request();
        request.curveId = curve.nid;
        BigNum order = curve.order;
        ECPoint point = curve.generator;
        BigNum scalar = BigNum.randRange(order);
        point = point.mul(scalar);
        request.point = point;
        key.secret = scalar;
        key.localPoint = point;
        fillRequest(curve, point, (byte) 1, scalar, request);
        return request;
    }

    public static class Request implements Convertable {

        private int curveId;
        private ECPoint point;
        private BigNum challenge;
        private BigNum response;

        protected Request() {
        }

        public void convert(Converter converter) throws ErrorException {

            // The field order here defines the wire format and must match the peer's parser; the
            // same method both writes and reads, depending on the converter.
            int length = converter.beginStruct();
            converter.convertVersion((byte) 0);
            curveId = converter.convert(curveId);
            point = ECPoint.convertECPoint(converter, point);
            challenge = BigNum.convertBigNum(converter, challenge);
            response = BigNum.convertBigNum(converter, response);
            converter.endStruct(length);

        }

    }

    public static class Response implements Convertable {

        private ECPoint point;
        private BigNum challenge;
        private BigNum response;

        public void convert(Converter converter) throws ErrorException {

            int length = converter.beginStruct();
            converter.convertVersion((byte) 0);
            point = ECPoint.convertECPoint(converter, point);
            challenge = BigNum.convertBigNum(converter, challenge);
            response = BigNum.convertBigNum(converter, response);
            converter.endStruct(length);

        }

    }

}
