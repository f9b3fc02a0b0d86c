/*
 * Runs a two-party elliptic-curve Diffie-Hellman exchange in which every completed run also
 * refreshes the shared ECDHKey on both sides. The requester calls request with the other side's
 * point. It stores that point and 32 fresh random bytes, then sends the point, the point times its
 * own secret, and those bytes. The responder's response validates the request, multiplies the
 * point by its own secret, can attach a hash-based proof for that step, and refreshes its key. The
 * requester then calls evaluate or evaluateRefresh on the Response. These check the proof when
 * asked and refresh with the same two byte arrays, so publicKey, refresh and proveMode must
 * survive between the calls, which convert allows.
 */
package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class ECDHWithAutoRefresh implements Convertable
{
    /**
     * The point given to request; evaluate multiplies it by the local secret and uses it as the
     * base point when checking the responder's proof.
     */
    private NativeCrypto.ECPoint publicKey;
    private byte[] refresh;

    /**
     * Starts true; the three-argument response replaces it with the requester's flag, and the
     * one-argument evaluateRefresh reads it.
     */
    private boolean proveMode = true;

    private SecureRandom random = new SecureRandom();
    
	protected ECDHKey key;

    public ECDHWithAutoRefresh(ECDHKey key)
    {
        this.key = key;
    }

    /**
     * Rejects off-curve points and the point at infinity with the same error before any
     * multiplication uses them.
     */
    static void validatePoint(NativeCrypto.ECPoint p) throws ErrorException {
        if (!p.isOnCurve())
            throw new ErrorException(-5);
        if (p.isInfinity())
            throw new ErrorException(-5);
    }

    @Override
    public void convert(Converter c) throws ErrorException
    {
        // The field order here is the saved layout, read and written by the same code, so
        // reordering or inserting fields breaks state saved earlier.
        int len = c.beginStruct();
        c.convertVersion((byte)0);
        proveMode = c.convert(proveMode);
        publicKey = NativeCrypto.ECPoint.convertECPoint(c, publicKey);
        refresh = c.convert(refresh);
        c.endStruct(len);
    }

    /**
     * Needs at least 32 seed bytes and a valid point. In prove mode, verifyProof throws -4 unless
     * the responder's point was made with the same scalar that gives key.remotePoint over the
     * generator.
     */
    public byte[] evaluate(Response response) throws ErrorException {
        if (response.refreshSeed.length < 32)
            throw new ErrorException(-5);

        validatePoint(response.point);

        if (proveMode) {
            verifyProof(response.digest, response.proof, key.curve, publicKey, key.remotePoint, response.point, (byte)2);
        }
        // The request sent ephemeral R*a and the responder returns R*b, so the
        // secret is x(R*a + R*b) written as octetLength bytes. The responder computes the same
        // value.
        byte[] secret = publicKey.mul(key.secret).add(response.point).getX().toBin(key.curve.octetLength);
        // Runs after the secret is derived from the current key.secret; it passes remote false,
        // this side's refresh bytes and then the responder's seed, the same two arrays in the same
        // order the responder passes.
        key.refresh(false, refresh, response.refreshSeed);
        return secret;
    }

    public void evaluateRefresh(Response response) throws ErrorException
    {
        // Without prove mode the responder sent no proof, as in evaluate().
        evaluateRefresh(response, proveMode);
    }

    public ECDHKey getKey() {
        return key;
    }

    public boolean getProveMode() {
        return proveMode;
    }

    public byte[] getRefresh() {
        return refresh;
    }

    /**
     * Curves are compared by reference; the refresh bytes drawn here must be kept, through convert
     * or setRefresh, until evaluate, since the key refresh on this side reuses them.
     */
    public Request request(NativeCrypto.ECPoint remotePoint) throws ErrorException
    {
        if (key.curve != remotePoint.curve)
            throw new ErrorException(-5);

        publicKey = remotePoint;

        refresh = new byte[32];
        random.nextBytes(refresh);

        // The third argument is the ephemeral remotePoint times the local secret, to which the
        // responder adds its own multiple.
        return new Request(proveMode, remotePoint, remotePoint.mul(key.secret), refresh);
    }

    /**
     * Computes a proof whatever proveMode holds and returns no shared secret, only the point,
     * digest, proof and a new seed.
     */
    public Response response(Request request) throws ErrorException
    {
        if (key.curve != request.publicKey.curve)
            throw new ErrorException(-5);

        if (request.refresh.length < 32)
            throw new ErrorException(-5);
        if (key.curve != request.publicKey.curve)
            throw new ErrorException(-5);

        validatePoint(request.publicKey);

        byte[] refreshSeed = new byte[32];
        random.nextBytes(refreshSeed);

        // The responder's multiple of the requester's point, proved below against key.remotePoint.
        NativeCrypto.ECPoint point = request.publicKey.mul(key.secret);

        byte[] digest = new byte[32];
        NativeCrypto.BigNum proof = computeProof(key.curve, request.publicKey, key.remotePoint, point, key.secret, (byte)2, digest);

        key.refresh(true, request.refresh, refreshSeed);
        return new Response(point, digest, proof, refreshSeed);
    }

    public void setProveMode(boolean proveMode) {
        this.proveMode = proveMode;
    }

    public void setPublicKey(NativeCrypto.ECPoint publicKey) {
        this.publicKey = publicKey;
    }

    public void setRefresh(byte[] refresh) {
        this.refresh = refresh;
    }

    /**
     * With checkProof false neither the point nor the proof is read, so this is the path for
     * responses built without them.
     */
    public void evaluateRefresh(Response response, boolean checkProof) throws ErrorException {
        if (response.refreshSeed.length < 32)
            throw new ErrorException(-5);

        if (checkProof) {
            validatePoint(response.point);

            verifyProof(response.digest, response.proof, key.curve, publicKey, key.remotePoint, response.point, (byte)2);
        }

        key.refresh(false, refresh, response.refreshSeed);
    }

    /**
     * Message from request to the responder; convert writes its fields in declaration order.
     */
    public static class Request implements Convertable
    {
        private boolean proveMode;
        private NativeCrypto.ECPoint publicKey;
        private NativeCrypto.ECPoint ephemeral;
        private byte[] refresh;

        protected Request() {}

        @Override
        public void convert(Converter c) throws ErrorException
        {
            int len = c.beginStruct();
            c.convertVersion((byte)0);
            proveMode = c.convert(proveMode);
            publicKey = NativeCrypto.ECPoint.convertECPoint(c, publicKey);
            ephemeral = NativeCrypto.ECPoint.convertECPoint(c, ephemeral);
            refresh = c.convert(refresh);
            c.endStruct(len);
        }

        protected Request(boolean proveMode, NativeCrypto.ECPoint publicKey, NativeCrypto.ECPoint ephemeral, byte[] refresh)
        {
            this.proveMode = proveMode;
            this.publicKey = publicKey;
            this.ephemeral = ephemeral;
            this.refresh = refresh;
        }
    }

    /**
     * Message from the responder; digest and proof are empty when it was built without a proof.
     */
    public static class Response implements Convertable
    {
        private NativeCrypto.ECPoint point;
        private byte[] digest;
        private NativeCrypto.BigNum proof;
        private byte[] refreshSeed;

        public Response() {}

        @Override
        public void convert(Converter c) throws ErrorException
        {
            int len = c.beginStruct();
            c.convertVersion((byte)0);
            point = NativeCrypto.ECPoint.convertECPoint(c, point);
            digest = c.convert(digest);
            proof = NativeCrypto.BigNum.convertBigNum(c, proof);
            refreshSeed = c.convert(refreshSeed);
            c.endStruct(len);
        }

        protected Response(NativeCrypto.ECPoint point, byte[] digest, NativeCrypto.BigNum proof, byte[] refreshSeed)
        {
            this.point = point;
            this.digest = digest;
            this.proof = proof;
            this.refreshSeed = refreshSeed;
        }
    }


    /**
     * Same as the three-argument form with the proof and point kept in the response.
     */
    public Response response(Request request, byte[] secret) throws ErrorException {
        return response(request, secret, true);
    }

    // Writes the shared secret into "secret"; without includeProof the response carries no proof or point.
    public Response response(Request request, byte[] secret, boolean includeProof) throws ErrorException
    {
        if (key.curve != request.publicKey.curve)
            throw new ErrorException(-5);

        if (request.refresh.length < 32)
            throw new ErrorException(-5);
        if (key.curve != request.publicKey.curve)
            throw new ErrorException(-5);

        validatePoint(request.publicKey);
        validatePoint(request.ephemeral);

        // Adopting the requester's flag decides whether a proof is computed and what the
        // one-argument evaluateRefresh later checks.
        proveMode = request.proveMode;

        byte[] rs = new byte[32];
        random.nextBytes(rs);

        NativeCrypto.ECPoint point = request.publicKey.mul(key.secret);

        NativeCrypto.BigNum proof;
        byte[] digest = new byte[32];

        if (proveMode)
            proof = computeProof(key.curve, request.publicKey, key.remotePoint, point, key.secret, (byte)2, digest);
        else
            proof = new NativeCrypto.BigNum();

        // Same value as the requester's evaluate: x(R*a + R*b), left-padded into the first
        // octetLength bytes of secret.
        request.ephemeral.add(point).getX().toBin(secret, 0, key.curve.octetLength);
        key.refresh(true, request.refresh, rs);

        // Stripped only after the secret and the key refresh, so neither depends on includeProof;
        // the requester must then use evaluateRefresh with checkProof false.
        if (!includeProof) {
            digest = new byte[0];
            proof = new NativeCrypto.BigNum(0);
            point = null;
        }

        return new Response(point, digest, proof, rs);
    }

    private static final boolean assertionsDisabled = true;

    /**
     * Writes the SHA-256 of the six points in compressed form, then the mark byte, into the first
     * 32 bytes of digest, so digest needs at least 32 bytes.
     */
    private static void hashPoints(NativeCrypto.ECPoint g, NativeCrypto.ECPoint h, NativeCrypto.ECPoint p, NativeCrypto.ECPoint q, NativeCrypto.ECPoint g_b, NativeCrypto.ECPoint h_b, byte mark, byte[] digest) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            if (!assertionsDisabled) throw new AssertionError();
        }

        md.update(g.toOctCompressed());
        md.update(h.toOctCompressed());
        md.update(p.toOctCompressed());
        md.update(q.toOctCompressed());
        md.update(g_b.toOctCompressed());
        md.update(h_b.toOctCompressed());
        md.update(mark);

        try {
            md.digest(digest, 0, 32);
        }
        catch (DigestException e) {
            if (!assertionsDisabled) throw new AssertionError();
        }
    }

    // Non-interactive proof that p (over the curve generator) and q (over g) share the discrete log "secret".
    private static NativeCrypto.BigNum computeProof(NativeCrypto.ECCurve curve, NativeCrypto.ECPoint g, NativeCrypto.ECPoint p, NativeCrypto.ECPoint q, NativeCrypto.BigNum secret, byte mark, byte[] digest) {
        NativeCrypto.ECPoint g_commit = curve.generator;
        // A fresh random nonce per proof; g_r and p_r are its commitments over the generator and
        // over g.
        NativeCrypto.BigNum r = NativeCrypto.BigNum.randRange(curve.order);
        NativeCrypto.ECPoint g_r = g_commit.mul(r);
        NativeCrypto.ECPoint p_r = g.mul(r);

        hashPoints(g_commit, g, p, q, g_r, p_r, mark, digest);

        // The proof is r + H*secret mod order, where H is the digest read as a number; with order
        // 11, r 3, H 4 and secret 5 it is 3 + 20 = 23, which is 1 mod 11.
        NativeCrypto.BigNum h = NativeCrypto.BigNum.fromBin(digest).mulMod(secret, curve.order);
        return r.addMod(h, curve.order);
    }

    /**
     * With proof = r + H*s, G*proof minus p*H gives G*r when p = G*s, and g*proof minus q*H gives
     * g*r when q = g*s. This rebuilds the commitments computeProof hashed, and a different digest
     * throws -4.
     */
    static void verifyProof(byte[] digest, NativeCrypto.BigNum proof, NativeCrypto.ECCurve curve, NativeCrypto.ECPoint g, NativeCrypto.ECPoint p, NativeCrypto.ECPoint q, byte mark) throws ErrorException {
        NativeCrypto.BigNum h = NativeCrypto.BigNum.fromBin(digest);
        NativeCrypto.ECPoint g_commit = curve.generator;
        NativeCrypto.ECPoint g_r = g_commit.mul(proof).sub(p.mul(h));
        NativeCrypto.ECPoint p_r = g.mul(proof).sub(q.mul(h));

        byte[] digest2 = new byte[32];
        hashPoints(g_commit, g, p, q, g_r, p_r, mark, digest2);

        if (!Arrays.equals(digest2, digest))
            throw new ErrorException(-4);
    }
}
