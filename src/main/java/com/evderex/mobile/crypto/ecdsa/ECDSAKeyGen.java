package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The class that provides methods for generating an ECDSA key amongst two parties.
 * The two parties generate their "shares" of an ECDSA key.
 *
 * The key-generation process consists of one message going from the first party to
 * the second, and one message going back.
 *
 * @see ECDSAKey
 */
public class ECDSAKeyGen
{
	private ECDSAKey key;

	/**
	 * Creates a new key-generation object
	 * @param key The key - may contain an existing key
	 *            for overwrite.
	 * @see #getKey
	 */
	public ECDSAKeyGen(ECDSAKey key)
	{
		this.key = key;
	}

	static void validatePoint(ECPoint point) throws ErrorException
	{
		if (!point.isOnCurve())
			throw new ErrorException(-5);

		if (point.isInfinity())
			throw new ErrorException(-5);
	}

	/**
	 * Evaluates the response received from the other side and completes
	 * the key on this side.
	 *
	 * @param r The response.
	 * @throws ErrorException on crypto invalid parameter or general crypto error.
	 * @see #request(ECCurve)
	 */
	public void evaluate(Response r) throws ErrorException
	{
		if (key.maskPoint.curve != r.point.curve)
			throw new ErrorException(-4);
		validatePoint(r.point);

		key.scalarPoint = r.point;
		key.publicPoint = r.point.mul(key.scalar);

		key.paillierKey.createPub(r.paillierModulus);
	}

	/**
	 * Gets the key handled by this object.
	 *
	 * @return The key
	 * @see #ECDSAKeyGen(ECDSAKey)
	 */
	public ECDSAKey getKey()
	{
		return key;
	}

	/**
	 * Creates a request that is to be sent over to the second party.
	 *
	 * @param curve The EC curve that the key is to work on.
	 * @return The request to be sent to the second party.
	 * @throws ErrorException on crypto invalid parameter or general crypto error.
	 * @see #response(Request)
	 */
	public Request request(ECCurve curve) throws ErrorException
	{
		ECPoint g = curve.generator;
		BigNum order = curve.order;
		key.scalar = curve.rand();
		Request r = new Request();
		key.maskPoint = r.point = g.mul(key.scalar);
		key.paillierKey = new PaillierKey();
		fillRequestProof(curve, key.maskPoint, (byte)2, key.scalar, r);
		return r;
	}

	/**
	 * This method is called by the second party as the response to the
	 * request received from the other party. It returns the reply to
	 * send back.
	 * After this call, the key in this object is valid.
	 *
	 * @param r The request - from the other party.
	 * @return The response to send back.
	 * @throws ErrorException on crypto invalid parameter or general crypto error.
	 * @see #evaluate(Response)
	 */
	public Response response(Request r) throws ErrorException
	{
		Response rv = new Response();
		ECCurve curve = r.point.curve;

		validatePoint(r.point);

		// Checked before the key is touched, so a key passed in for overwrite stays as it was.
		if (!verifyProof(curve, r.point, (byte)2, r.challenge, r.proof))
			throw new ErrorException(-4);

		ECPoint g = curve.generator;
		key.scalar = curve.rand();
		// This side keeps the Paillier private key, so it signs as the client, whose own point is
		// scalarPoint in both keys (see ECDSAKey.applyRefresh and ECDSAWithAutoRefresh.request2).
		key.maskPoint = r.point;
		key.scalarPoint = rv.point = g.mul(key.scalar);
		key.publicPoint = r.point.mul(key.scalar);
		BigNum order = curve.order;
		key.paillierKey = new PaillierKey();
		key.paillierKey.generate(Math.max(2048, order.numBits() * 9));

		rv.paillierModulus = key.paillierKey.getN();

		return rv;
	}

	// Schnorr proof of knowledge of the scalar behind point (point = g * proof)
	private static void fillRequestProof(ECCurve curve, ECPoint point, byte c, BigNum proof,
	                                     Request r)
	{
		BigNum order = curve.order;
		BigNum w = BigNum.randRange(order);
		ECPoint g = curve.generator;
		ECPoint W = g.mul(w);

		r.challenge = challengeHash(g, point, W, c);
		r.proof = r.challenge.mulMod(proof, order).addMod(w, order);
	}

	// Recomputes W = g * proof - point * challenge and checks the challenge hash
	private boolean verifyProof(ECCurve curve, ECPoint point, byte c, BigNum challenge, BigNum proof)
	{
		ECPoint point0 = point.copy();
		point0.invert();
		ECPoint W = curve.generator.mul(proof).add(point0.mul(challenge));
		BigNum challenge1 = challengeHash(curve.generator, point, W, c);
		return challenge1.compareTo(challenge) == 0;
	}

	private static BigNum challengeHash(ECPoint g, ECPoint P, ECPoint W, byte c)
	{
		MessageDigest sha256 = null;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			assert false;
		}
		sha256.update(g.toOctCompressed());
		sha256.update(P.toOctCompressed());
		sha256.update(W.toOctCompressed());
		sha256.update(c);
		return BigNum.fromBin(sha256.digest());
	}

	/**
	 * The data structure sent from the party that receives the request
	 * back to the other party. It is the output of {@link ECDSAKeyGen#response(ECDSAKeyGen.Request)},
	 * and is processed by {@link ECDSAKeyGen#evaluate(ECDSAKeyGen.Response)} on the other side.
	 *
	 * @see #response(ECDSAKeyGen.Request)
	 * @see #evaluate(ECDSAKeyGen.Response)
	 */
	public static class Response implements Convertable
	{
		private ECPoint point;
		private BigNum paillierModulus;

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			int pos = converter.beginStruct();

			converter.convertVersion((byte)0);
			point = ECPoint.convertECPoint(converter, point);
			paillierModulus = BigNum.convertBigNum(converter, paillierModulus);

			converter.endStruct(pos);
		}
	}

	/**
	 * The data structure sent from the party that starts the process
	 * to the other party. It is the output of {@link ECDSAKeyGen#request(ECCurve)},
	 * and is processed by {@link ECDSAKeyGen#response(ECDSAKeyGen.Request)} on the other side.
	 *
	 * @see #request(ECCurve)
	 * @see #response(ECDSAKeyGen.Request)
	 */
	public static class Request implements Convertable
	{
		private ECPoint point;
		private BigNum challenge;
		private BigNum proof;

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			int pos = converter.beginStruct();

			converter.convertVersion((byte)0);
			point = ECPoint.convertECPoint(converter, point);
			challenge = BigNum.convertBigNum(converter, challenge);
			proof = BigNum.convertBigNum(converter, proof);

			converter.endStruct(pos);
		}
	}
}
