package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The class provides methods for refreshing an ECDSA key amongst two parties.
 * The two parties refresh their two "shares" of an ECDSA key, using random values
 * contributed by both sides.
 * <p>
 * The process has two messages from the first party to the second and two messages
 * from the second party to the first:
 * Party 1 creates a request by {@link #request1(boolean)}. On party 2,
 * {@link #response1(ECDSAKeyRefresh.Request1)} creates a response holding a hash commitment
 * to party 2's nonce. Party 1 continues with {@link #request2(ECDSAKeyRefresh.Response1)},
 * which sends its secret. Party 2 processes it by {@link #response2(ECDSAKeyRefresh.Request2)},
 * updates its key and reveals its nonce. Party 1 finally checks the nonce and updates its key
 * by {@link #evaluate(ECDSAKeyRefresh.Response2)}.
 */
public class ECDSAKeyRefresh implements Convertable
{
	private ECDSAKey key;
	private boolean proofEnabled = false;
	private byte[] secret = new byte[0];			// random value of this party, sent in request2
	private byte[] nonce = new byte[0];				// random value committed to in response1 and revealed in response2
	private byte[] commitment = new byte[0];		// hash of the peer's nonce, received from peer
	private byte[] proofValue = new byte[0];		// overall value of the paillier proof
	private PaillierKey paillierKey;
	private BigNum peerPaillierN = new BigNum();
	private SecureRandom random = new SecureRandom();

	/**
	 * Creates a new key-refresh object
	 * @param key The key to refresh.
	 * @see #getKey
	 */
	public ECDSAKeyRefresh(ECDSAKey key)
	{
		this.key = key;
	}

	@Override
	public void convert(Converter converter) throws ErrorException
	{
		int pos = converter.beginStruct();

		converter.convertVersion((byte)0);
		proofEnabled = converter.convert(proofEnabled);
		secret = converter.convert(secret);
		nonce = converter.convert(nonce);
		commitment = converter.convert(commitment);
		if (paillierKey == null)
			paillierKey = new PaillierKey();
		paillierKey.convert(converter);
		proofValue = converter.convert(proofValue);
		peerPaillierN = BigNum.convertBigNum(converter, peerPaillierN);

		converter.endStruct(pos);
	}

	/**
	 * Prepares a request to execute a key refresh. After making this call, the refresh
	 * process continues only if the peer responds. Therefore, this request should be
	 * immediately sent to the peer.
	 *
	 * @param fullProof Determines if the proof about this party's new Paillier key
	 *                  is exchanged with the other party.
	 * @return The request to be sent to the peer
	 * @see ECDSAKeyRefresh#response1(Request1)
	 */
	public Request1 request1(boolean fullProof)
	{
		Request1 req = new Request1();
		proofEnabled = req.proofEnabled = fullProof;
		ECCurve curve = key.publicPoint.curve;
		BigNum order = curve.order;
		paillierKey = new PaillierKey();
		paillierKey.generate(Math.max(2048, order.numBits() * 9));
		req.paillierN = paillierKey.getN();
		return req;
	}

	/**
	 * Processes a request by the peer party to execute a key refresh.
	 * Returns a response to send back to the peer. The peer is expected to
	 * call {@link ECDSAKeyRefresh#request2(Response1)}.
	 *
	 * @param req The request from the peer.
	 * @return A response to the peer, holding a commitment to this party's nonce.
	 * @throws ErrorException invalid request from the peer.
	 * @see ECDSAKeyRefresh#request1(boolean)
	 */
	public Response1 response1(Request1 req) throws ErrorException
	{
		Response1 resp = new Response1();
		resp.proofEnabled = proofEnabled = req.proofEnabled;
		nonce = new byte[32];
		random.nextBytes(nonce);
		resp.commitment = HashUtils.calcSHA256(nonce);

		peerPaillierN = req.paillierN;
		if (proofEnabled) {
			resp.commitments = new BigNum[40];
			resp.challenges = new BigNum[40];
			resp.blindings = new BigNum[40];
			proofValue = produceCommitments(peerPaillierN, resp.commitments, resp.challenges, resp.blindings);
		}
		return resp;
	}

	/**
	 * Processes a response from the peer party and generates a final request to send
	 * back. The peer needs to process the request by {@link ECDSAKeyRefresh#response2(Request2)}.
	 *
	 * @param resp The response from the peer.
	 * @return Request to be sent out to the peer.
	 * @throws ErrorException invalid response from the peer.
	 */
	public Request2 request2(Response1 resp) throws ErrorException
	{
		Request2 req = new Request2();
		req.proofEnabled = proofEnabled;
		commitment = resp.commitment;
		secret = req.secret = new byte[32];
		random.nextBytes(secret);
		if (proofEnabled) {
			if (resp.commitments.length != 40)
				throw new ErrorException(-4);
			if (resp.challenges.length != 40)
				throw new ErrorException(-4);
			if (resp.blindings.length != 40)
				throw new ErrorException(-4);
			req.proof = verifyCommitments(paillierKey.getN(), paillierKey.getPhiN(),
					resp.commitments, resp.challenges, resp.blindings);
		}
		return req;
	}

	/**
	 * Processes the final (2nd) request from the peer and creates a response to
	 * this request. The peer is expecting to receive this final response and
	 * process it by {@link ECDSAKeyRefresh#evaluate(Response2)}.
	 * This party also updates its key at this point.
	 *
	 * @param req The 2nd request sent from the peer
	 * @return The response to send to the peer.
	 * @throws ErrorException Invalid request from the peer.
	 */
	public Response2 response2(Request2 req) throws ErrorException
	{
		Response2 resp = new Response2();

		if (req.secret.length < 32)
			throw new ErrorException(-5);

		if (!Arrays.equals(proofValue, req.proof))
			throw new ErrorException(-4); // proof failed

		resp.nonce = nonce;
		key.applyRefresh(true, req.secret, nonce);

		key.paillierKey = new PaillierKey();
		key.paillierKey.createPub(peerPaillierN);

		return resp;
	}

	/**
	 * Processes the final (2nd) response from the peer and updates its
	 * key. Peer should have its keys updated as well by the time it sends
	 * this response.
	 *
	 * @param resp The 2nd response from the peer
	 * @throws ErrorException Invalid response from the peer.
	 */
	public void evaluate(Response2 resp) throws ErrorException
	{
		if (!Arrays.equals(HashUtils.calcSHA256(resp.nonce), commitment))
			throw new ErrorException(-4);

		key.applyRefresh(false, secret, resp.nonce);

		key.paillierKey = new PaillierKey();
		key.paillierKey.createPrv(paillierKey.getN(), paillierKey.getP(), paillierKey.getQ());
	}

	/**
	 * Get the key - may be called also while the process is on-going and can return
	 * a partially-refreshed key. The key is fully refreshed only after successfully
	 * processing the final message.
	 * Implementation note: This method returns the key that was passed in the constructor,
	 * and indeed this key is being modified.
	 *
	 * @return The key being refreshed.
	 */
	public ECDSAKey getKey()
	{
		return key;
	}

	protected static byte[] verifyCommitments(BigNum N, BigNum phiN, BigNum[] commitments, BigNum[] challenges, BigNum[] blindings)
		throws ErrorException
	{
		MessageDigest diggy = HashUtils.getSHA256();
		BigNum ninv = N.invMod(phiN);

		for (int i = 0; i < 40; i++) {
			if (BigNum.gcd(commitments[i], N).compareTo(1) != 0)
				throw new ErrorException(-4); // proof failed
			if (BigNum.gcd(blindings[i], N).compareTo(1) != 0)
				throw new ErrorException(-4); // proof failed

			BigNum blind = blindings[i].powMod(N, N).mulMod(
					commitments[i].powMod(phiN.subMod(challenges[i], N), N), N);
			if (BigNum.gcd(blind, N).compareTo(1) != 0)
				throw new ErrorException(-4); // proof failed

			// calculate challenge
			MessageDigest chashy = HashUtils.getSHA256();
			HashUtils.sha256Update(chashy, N);
			HashUtils.sha256Update(chashy, commitments[i]);
			HashUtils.sha256Update(chashy, blind);
			BigNum challenge = BigNum.fromBin(chashy.digest(), 0, 8);
			if (challenge.compareTo(challenges[i]) != 0)
				throw new ErrorException(-4); // proof failed

			// calculate proof: the N-th root of the commitment
			BigNum sig = commitments[i].powMod(ninv, N);
			HashUtils.sha256Update(diggy, sig);
		}
		return diggy.digest();
	}

	protected static byte[] produceCommitments(BigNum N, BigNum[] commitments, BigNum[] challenges, BigNum[] blindings)
	{
		MessageDigest diggy = HashUtils.getSHA256();
		for (int i = 0; i < 40; i++) {
			// commit
			BigNum r = BigNum.randRange(N);
			HashUtils.sha256Update(diggy, r);
			commitments[i] = r.powMod(N, N);

			// calculate challenge
			BigNum y = BigNum.randRange(N);
			BigNum blind = y.powMod(N, N);
			MessageDigest chashy = HashUtils.getSHA256();
			HashUtils.sha256Update(chashy, N);
			HashUtils.sha256Update(chashy, commitments[i]);
			HashUtils.sha256Update(chashy, blind);
			challenges[i] = BigNum.fromBin(chashy.digest(), 0, 8);

			// calculate response
			BigNum w = y.mulMod(r.powMod(challenges[i], N), N);
			blindings[i] = w;
		}
		return diggy.digest();
	}

	/**
	 * The data structure sent from the party that receives the first request
	 * back to the other party. It is the output of {@link ECDSAKeyRefresh#response1(Request1)},
	 * and is processed by {@link ECDSAKeyRefresh#request2(Response1)} on the other side.
	 *
	 * @see #response1(Request1)
	 */
	public static class Response1 implements Convertable
	{
		private boolean proofEnabled;
		private byte[] commitment;
		private BigNum[] commitments;
		private BigNum[] challenges;
		private BigNum[] blindings;

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			int pos = converter.beginStruct();

			converter.convertVersion((byte)0);
			proofEnabled = converter.convert(proofEnabled);
			commitment = converter.convert(commitment);
			if (proofEnabled)
				commitments = BigNum.convertBigNums(converter, commitments);
			if (proofEnabled)
				challenges = BigNum.convertBigNums(converter, challenges);
			if (proofEnabled)
				blindings = BigNum.convertBigNums(converter, blindings);

			converter.endStruct(pos);
		}
	}

	/**
	 * The data structure sent from the party that starts the process
	 * to the other party. It is the output of {@link ECDSAKeyRefresh#request1(boolean)},
	 * and is processed by {@link ECDSAKeyRefresh#response1(Request1)} on the other side.
	 *
	 * @see #request1(boolean)
	 */
	public static class Request1 implements Convertable
	{
		private boolean proofEnabled;
		private BigNum paillierN;

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			int pos = converter.beginStruct();

			converter.convertVersion((byte)0);
			proofEnabled = converter.convert(proofEnabled);
			paillierN = BigNum.convertBigNum(converter, paillierN);

			converter.endStruct(pos);
		}
	}

	/**
	 * The data structure sent back as the final response. It is the output of
	 * {@link ECDSAKeyRefresh#response2(Request2)} and is processed by
	 * {@link ECDSAKeyRefresh#evaluate(Response2)} on the other side.
	 *
	 * @see #response2(Request2)
	 */
	public static class Response2 implements Convertable
	{
		private byte[] nonce;

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			int pos = converter.beginStruct();

			converter.convertVersion((byte)0);
			nonce = converter.convert(nonce);

			converter.endStruct(pos);
		}
	}

	/**
	 * The data structure sent from the party that starts the process
	 * to the other party. It is the output of {@link ECDSAKeyRefresh#request2(Response1)},
	 * and is processed by {@link ECDSAKeyRefresh#response2(Request2)} on the other side.
	 *
	 * @see #request2(Response1)
	 * @see #response2(Request2)
	 */
	public static class Request2 implements Convertable
	{
		private boolean proofEnabled;
		private byte[] secret;
		private byte[] proof;

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			int pos = converter.beginStruct();

			converter.convertVersion((byte)0);
			proofEnabled = converter.convert(proofEnabled);
			secret = converter.convert(secret);
			proof = converter.convert(proof);

			converter.endStruct(pos);
		}
	}
}
