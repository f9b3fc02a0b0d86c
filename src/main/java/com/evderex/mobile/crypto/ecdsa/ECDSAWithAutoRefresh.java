package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECCurve;
import com.evderex.mobile.crypto.NativeCrypto.ECKey;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

	/**
	 * Protocol object for both client and service. This object internally handles both sides and usually an
	 * instance of this class follows one 2P-ECDSA signing operation.
	 */
	public class ECDSAWithAutoRefresh implements Convertable
	{

		private            PaillierKey paillierKey;
		private            ECDSAKey    key;
		                   
		private            NativeCrypto.BigNum messageHash        = new NativeCrypto.BigNum();
		//                 Blinder and nonces
		private            NativeCrypto.BigNum blind        = new NativeCrypto.BigNum();
		private            NativeCrypto.BigNum nonce        = new NativeCrypto.BigNum();
		//                 Encryptions
		private            NativeCrypto.BigNum encInverse   = new NativeCrypto.BigNum();
		private            NativeCrypto.BigNum encProduct   = new NativeCrypto.BigNum();
		//                 Two client secrets
		private            NativeCrypto.BigNum blindInverse = new NativeCrypto.BigNum();
		private            NativeCrypto.BigNum keyProduct   = new NativeCrypto.BigNum();
		//                 Client encryption randomness
		private            NativeCrypto.BigNum encNonce1    = new NativeCrypto.BigNum();
		private            NativeCrypto.BigNum encNonce2    = new NativeCrypto.BigNum();
		//                 Ephemeral key
		private            ECPoint     ephemeralPoint;
		private            NativeCrypto.BigNum rScalar      = new NativeCrypto.BigNum();
		//                 Refresh info
		private            boolean     refreshFlag      = false;
		private            boolean     rotateKeyFlag    = false;
		private            byte[]      keySeed          = new byte[0];
		private            byte[]      responseSeed     = new byte[0];
		private            byte[]      seedHash         = new byte[0];
		private            byte[]      refreshCommitment= new byte[0];
		private            NativeCrypto.BigNum paillierModulus = new NativeCrypto.BigNum();
		private            SecureRandom secureRandom  = new SecureRandom();
		private            ECDSAProtoParams protoParams;

		/**
		 * A constructor that initializes protocol with setup parameters
		 * 
		 * @param protoParams initial shared parameters for all protocol executions
		 * @param key the ECDSA key share used for signing
		 */
		public ECDSAWithAutoRefresh(ECDSAProtoParams protoParams, ECDSAKey key)
		{
			this.protoParams  = protoParams;
			this.key          = key;
			this.ephemeralPoint = new ECPoint(key.publicPoint.curve);
		}

	  /*
	    hashChallenge
	     
	    Hash protocol public values into ZK Challenge
	  */
	  private static NativeCrypto.BigNum hashChallenge(ECPoint publicR, ECPoint ephemeralPublic, ECPoint publicG, ECPoint pKey, NativeCrypto.BigNum cKeyA, NativeCrypto.BigNum encK, NativeCrypto.BigNum encNonce1, ECPoint pointCommitO, NativeCrypto.BigNum commitD, NativeCrypto.BigNum commitE, NativeCrypto.BigNum commitC, ECPoint pointCommitP, ECPoint pointCommitQ, ECPoint pointCommitR, NativeCrypto.BigNum commitF, NativeCrypto.BigNum commitG)
	  {
	    MessageDigest md = HashUtils.getSHA256();
	    
	    HashUtils.sha256Update(md, publicR);
	    HashUtils.sha256Update(md, ephemeralPublic);
	    HashUtils.sha256Update(md, publicG);
	    HashUtils.sha256Update(md, pKey);
	    HashUtils.sha256Update(md, cKeyA);
	    HashUtils.sha256Update(md, encK);
	    HashUtils.sha256Update(md, encNonce1);
	    HashUtils.sha256Update(md, pointCommitO);
	    HashUtils.sha256Update(md, commitD);
	    HashUtils.sha256Update(md, commitE);
	    HashUtils.sha256Update(md, commitC);
	    HashUtils.sha256Update(md, pointCommitP);
	    HashUtils.sha256Update(md, pointCommitQ);
	    HashUtils.sha256Update(md, pointCommitR);
	    HashUtils.sha256Update(md, commitF);
	    HashUtils.sha256Update(md, commitG);

	    // The challenge is taken from the digest with an offset and a length. The update order
	    // above fixes its value, so both sides must pass fields in the same order.
	    return NativeCrypto.BigNum.fromBin(md.digest(),0,10);
	  }

		@Override
		public void convert(Converter converter) throws ErrorException
		{
			// The field order here is the stored format. Reordering or inserting fields breaks
			// reading data written earlier with version 0.
			int structPos = converter.beginStruct();

	    converter.convertVersion((byte)0);

			messageHash        = NativeCrypto.BigNum.convertBigNum(converter, messageHash);
			blind              = NativeCrypto.BigNum.convertBigNum(converter, blind);
			nonce              = NativeCrypto.BigNum.convertBigNum(converter, nonce);
			encInverse         = NativeCrypto.BigNum.convertBigNum(converter, encInverse);
			encProduct         = NativeCrypto.BigNum.convertBigNum(converter, encProduct);
			blindInverse       = NativeCrypto.BigNum.convertBigNum(converter, blindInverse);
			keyProduct         = NativeCrypto.BigNum.convertBigNum(converter, keyProduct);
			encNonce1          = NativeCrypto.BigNum.convertBigNum(converter, encNonce1);
			encNonce2          = NativeCrypto.BigNum.convertBigNum(converter, encNonce2);
			ephemeralPoint     = ECPoint.convertECPoint(converter, ephemeralPoint);
			rScalar            = NativeCrypto.BigNum.convertBigNum(converter, rScalar);
			refreshFlag        = converter.convert(refreshFlag);
			rotateKeyFlag      = converter.convert(rotateKeyFlag);
			keySeed            = converter.convert(keySeed);
			responseSeed       = converter.convert(responseSeed);
			seedHash           = converter.convert(seedHash);
			// Ensures an object exists to read into. Its contents are only read or written when
			// rotateKeyFlag is set.
			if (paillierKey==null)
				paillierKey = new PaillierKey();
			// rotateKeyFlag is converted before these lines, so reading and writing take the same
			// branch.
			if (rotateKeyFlag)
				paillierKey.convert(converter);
			if (rotateKeyFlag)
				refreshCommitment  = converter.convert(refreshCommitment);
			if (rotateKeyFlag)
				paillierModulus    = NativeCrypto.BigNum.convertBigNum(converter, paillierModulus);

			converter.endStruct(structPos);

		}

		/**
		 * Client evaluation of the service's final reply
		 * 
		 * @param msg Service reply message for client
		 * @return signing result
		 * 
		 * @throws ErrorException upon protocol verification errors
		 */
		public byte[] evaluate(Response2 msg) throws ErrorException
		{
			// The service committed to its seed in Response1 by sending the SHA-256 of it. The
			// revealed seed must match that hash before it can feed the refresh.
			if (rotateKeyFlag && !Arrays.equals(HashUtils.calcSHA256(msg.seedReply),seedHash)) throw new ErrorException(-4);

			BigNum encyptedSignature = msg.encryptedResult;

			ECCurve curve   = key.publicPoint.curve;
			BigNum  curveN  = curve.order;

			BigNum  paillierN2 = key.paillierKey.getSqrN();

			// Rejects anything outside (1, N^2] before decryption, so a malformed reply fails here
			// rather than inside decrypt.
			if (encyptedSignature.compareTo(1)<=0 || encyptedSignature.compareTo(paillierN2)>0)  throw new ErrorException(-4);
			BigNum r      = encyptedSignature;
			BigNum s      = key.paillierKey.decrypt(r);
			s       		  = s.mod(curveN);

			// Check service signature
			ECKey eckey = new ECKey();
			eckey.setPublicKey(curve,key.publicPoint);
			// Checked against the joint public key before any output or refresh, so a wrong
			// service reply never changes the local key.
			if (!eckey.verifyECDSA(messageHash.toBin(curve.octetLength),rScalar,s)) throw new ErrorException(-4);

			// Signature right - produce output
			byte[] res = new byte[2*curve.octetLength];
			rScalar.toBin(res, 0, curve.octetLength);
			s.toBin(res, curve.octetLength, curve.octetLength);

			// Service refresh reply exist - do refresh
			if (rotateKeyFlag) {
				// Runs only after the signature verified. The client switches to the private
				// Paillier key it generated in request1, whose modulus the service now holds.
				key.applyRefresh(false,keySeed,msg.seedReply);
				key.paillierKey = new PaillierKey();
				key.paillierKey.createPrv(paillierKey.getN(),paillierKey.getP(),paillierKey.getQ());
			}

			return res;
		}

		/**
		 * An object can be used by the client to store the long term ECDSA key
		 * 
		 * @return the key of the protocol
		 * 
		 * @see {@link ECDSAKey}
		 */
		public ECDSAKey getKey() {
			// The key object is updated in place by evaluate() when a rotation completes.
			return key;
		}

		/**
		 * Client request generation method
		 * 
		 * @param shaHash digest of the message to sign
		 * @param refresh whether the key should be refreshed
		 * @param paillier whether the Paillier key should be replaced
		 * @return first request message for the service
		 * 
		 * It is important to note that this method is UNSAFE at all, meaning it not enforce protection on the
		 * hashing mechanism and thus it should be used only with digest of message that was already hashed.
		 * @see {@link Response1}
		 */
		public Request1 request1(byte[] shaHash, boolean refresh, boolean paillier) {
			Request1 msg       	= new Request1();
			// The flags are stored locally and also sent, so request2 and evaluate follow the same
			// branches as the service.
			refreshFlag        	= msg.refreshFlag = refresh;
			rotateKeyFlag      	= msg.paillierFlag = paillier;

			ECCurve curve      	= key.publicPoint.curve;
			BigNum curveN      	= curve.order;

			// Replaced on every request, even without rotation, so convert() always has a non-null
			// key to fill.
			paillierKey      	= new PaillierKey();

			if (paillier)
			{
				// The modulus is at least 2048 bits and grows to nine times the curve order size.
				// For a 256-bit order that is 2304 bits.
				paillierKey.generate(Math.max(2048,curveN.numBits()*9));
				msg.paillierModulus = paillierKey.getN();
			}

			BigNum paillierN  	= key.paillierKey.getN();
			BigNum keyPart    	= key.scalar;

			// Generate client key blinder
			blind             					= curve.rand();
			// The blinder must be invertible mod n. Its inverse is what the service combines under
			// encryption.
			blindInverse      					= blind.invMod(curveN);

			// Produce Paillier encryption of the blinder inverse
			encNonce1         					= NativeCrypto.BigNum.randRange(paillierN);
			encInverse = key.paillierKey.encrypt(blindInverse, encNonce1);

			// Produce Paillier encryption of client key part multiplied by the blinder inverse
			keyProduct        				= blindInverse.mulMod(keyPart,curveN);
			encNonce2          				= NativeCrypto.BigNum.randRange(paillierN);
			encProduct         				= key.paillierKey.encrypt(keyProduct,encNonce2);

			// Fill
			msg.messageHash     = messageHash = NativeCrypto.BigNum.fromBin(shaHash);
			msg.encInverse      = encInverse;
			msg.encProduct      = encProduct;

			return msg;
		}

		/**
		 * Client second request generation method
		 * 
		 * @param msg service reply for client's first request
		 * @return variable that will hold the second request for the service
		 * 
		 * @see Response2, Response1
		 */
		public Request2 request2(Response1 msg) throws ErrorException {
			Request2 reply 	= new Request2();
			// Echoed from request1, so the service reads the seed and proof fields in the same
			// layout.
			reply.refreshFlag = refreshFlag;
			reply.rotateKeyFlag = rotateKeyFlag;
			if (this.rotateKeyFlag)
			{
				// Kept so evaluate() can check the seed the service reveals later.
				this.seedHash   = msg.seedHash;
				this.keySeed    = reply.seed = new byte[32];
				secureRandom.nextBytes(keySeed);
				if (refreshFlag)
				{
					if (msg.refreshCommitsA.length!=40) throw new ErrorException(-4);
					if (msg.refreshCommitsB.length!=40) throw new ErrorException(-4);
					if (msg.refreshCommitsC.length!=40) throw new ErrorException(-4);
					// The service always builds exactly 40 entries per array. Any other length is
					// rejected before the commitments are processed.
					reply.refreshProof = ECDSAKeyRefresh.verifyCommitments(paillierKey.getN(),paillierKey.getPhiN(),msg.refreshCommitsA,msg.refreshCommitsB,msg.refreshCommitsC);
				}
			}

			ECCurve curve        = key.publicPoint.curve;
			BigNum  curveN       = curve.order;
			ECPoint ephemeralR   = msg.ephemeralPoint;

			// Must pass before multiplying by the blinder, so an off-curve or infinite point from
			// the service is never used.
			checkPoint(ephemeralR);

			// Blind ephemeral public point
			ECPoint blindedPoint = ephemeralR.mul(blind);
			// This r matches the one the service computes from blindedPoint, and evaluate() checks
			// s against it.
			this.rScalar = blindedPoint.getX().mod(curveN);
			reply.blindedPoint   = blindedPoint;

			// Generate the ZK Proof for e1,e2,r
			reply.proof = buildProof(blindedPoint, ephemeralR, key.scalarPoint, encInverse, encProduct, blindInverse, keyProduct, encNonce1, encNonce2);

			return reply;
		}

		/**
		 * Service first reply generation method
		 * 
		 * @param msg Client request message for the service
		 * @return service reply for client's request
		 * 
		 * @throws ErrorException where it detect semantic errors from the client. This exception can be used as an hint
		 *              that the client might be malicious or at least trying to do something it's should not.
		 * 
		 * @see {@link Request1}, {@link Response1}
		 */
		public Response1 response1(Request1 msg) throws ErrorException {
			Response1 reply = new Response1();
			// The service adopts the client's flags and echoes them, so the client sees the same
			// choice in Response1.
			rotateKeyFlag   = msg.paillierFlag;
			refreshFlag     = msg.refreshFlag;
			reply.rotateKeyFlag = rotateKeyFlag;
			reply.refreshFlag   = refreshFlag;

			if (rotateKeyFlag)
			{
				// The seed stays secret until Response2. The client receives only its SHA-256 hash
				// now.
				responseSeed = new byte[32];
				secureRandom.nextBytes(responseSeed);
				reply.seedHash = HashUtils.calcSHA256(responseSeed);
				paillierModulus = msg.paillierModulus;

				if (refreshFlag)
				{
					reply.refreshCommitsA    = new BigNum[40];
					reply.refreshCommitsB    = new BigNum[40];
					reply.refreshCommitsC    = new BigNum[40];
					this.refreshCommitment = ECDSAKeyRefresh.produceCommitments(paillierModulus,reply.refreshCommitsA,reply.refreshCommitsB,reply.refreshCommitsC);
				}

			}
			else
			{
				// Without rotation no refresh commitments are made. These empty arrays are never
				// serialized, because Response1 writes the arrays only when refreshFlag is set.
				reply.refreshCommitsA = new BigNum[0];
				reply.refreshCommitsB = new BigNum[0];
				reply.refreshCommitsC = new BigNum[0];
			}

			ECCurve curve    = key.publicPoint.curve;
			BigNum  curveN   = curve.order;
			ECPoint baseG    = curve.generator;

			messageHash = msg.messageHash;

			this.encInverse      = msg.encInverse;
			this.encProduct      = msg.encProduct;

			BigNum paillierN2 = key.paillierKey.getSqrN();
			// Both ciphertexts must lie in (1, N^2] under the service's current Paillier key.
			if (encInverse.compareTo(1)<=0 || encInverse.compareTo(paillierN2)>0) 		  throw new ErrorException(-4);
			if (encProduct.compareTo(1)<=0 || encProduct.compareTo(paillierN2)>0) 		  throw new ErrorException(-4);

			// Service generates ephemeral key
			nonce  = curve.rand();

			// The nonce stays with the service. The client only ever sees nonce * G, blinded by
			// its own factor.
			ECPoint ephemeralPoint = this.ephemeralPoint = baseG.mul(nonce);

			reply.ephemeralPoint  = ephemeralPoint;

			return reply;
		}

		/**
		 * Service second reply generation method
		 * 
		 * @param msg Client second request for the service
		 * @return service final reply for client's request
		 * 
		 * @throws ErrorException where it detect semantic errors from the client. This exception can be used as an hint
		 *              that the client might be malicious or at least trying to do something it's should not.
		 * 
		 * @see {@link ECDSAWithAutoRefresh}, {@link Request2}, {@link Response2}
		 */
		public Response2 response2(Request2 msg) throws ErrorException 
		{
			Response2  reply = new Response2();
			// Taken from the client flag, so the seed reply is serialized exactly when the client
			// asked for rotation.
			reply.hasReply   = msg.rotateKeyFlag;

			if (rotateKeyFlag)
			{
				// The client sends 32 random bytes. Anything shorter is treated as malformed
				// input, code -5, rather than a verification failure.
				if (msg.seed.length<32) throw new ErrorException(-5);
				// Compares against the value that produceCommitments returned in response1.
				// Without refresh commitments this is the empty array.
				if (!Arrays.equals(refreshCommitment,msg.refreshProof)) throw new ErrorException(-4);
			}

			ECCurve curve      			 = key.publicPoint.curve;

			// Take client blinded public point
			ECPoint blindedPublic 	 = msg.blindedPoint;
			ECPoint ephemeralR       = ephemeralPoint;
			checkPoint(blindedPublic);

			// Verify the client's Zero Knowledge proof
			verifyProof(blindedPublic, ephemeralR, key.scalarPoint, encInverse, encProduct, msg.proof);

			BigNum  curveN       	= curve.order;
			BigNum  paillierN    	= key.paillierKey.getN();
			BigNum  secretKeyD   	= key.scalar;

			// Compute r, must be nonzero
			rScalar           		= blindedPublic.getX().mod(curveN);
			// r equal to zero cannot give a valid ECDSA signature, so the run is aborted.
			if (rScalar.isZero())     throw new ErrorException(-4);

			// Add blinder to inverse and key secrets under encryption
			// Compute nonce inverse
			BigNum  nonceInverse = nonce.invMod(curveN);
			// Sample a random multiple of the curve order as mask
			BigNum maskToOrder       = NativeCrypto.BigNum.randRange(curveN.pow(5)).mul(curveN);
			BigNum maskToOrderEn     = NativeCrypto.BigNum.randRange(paillierN);
			maskToOrderEn            = key.paillierKey.encrypt(maskToOrder,maskToOrderEn);

			// Produce encrypted masked r*d/k term
			BigNum lTwo             = key.paillierKey.mulCipher(encProduct, rScalar.mul(secretKeyD).mul(nonceInverse));
			lTwo                  	= key.paillierKey.addCiphers(lTwo,maskToOrderEn);
			// Produce encyptedSignature
			BigNum encyptedSignature = key.paillierKey.mulCipher(encInverse, messageHash.mul(nonceInverse));
			// The plaintext here is blind^-1 * k^-1 * (hash + r * d) plus the mask, where d is the
			// service scalar times the client key part. Decrypting and reducing mod n on the
			// client gives s for the effective nonce k * blind, which is the nonce behind
			// blindedPoint.
			encyptedSignature       = key.paillierKey.addCiphers(encyptedSignature, lTwo);

			reply.encryptedResult   = encyptedSignature;

			if (rotateKeyFlag)
			{
				// Perform refresh
				reply.seedReply = responseSeed;
				// Applied only after the encrypted result is built. The service keeps just the
				// public half of the client's new Paillier key, from the modulus it received in
				// Request1.
				key.applyRefresh(true,msg.seed, responseSeed);
				key.paillierKey = new PaillierKey();
				key.paillierKey.createPub(paillierModulus);
			}

			return reply;
		}

		private byte[] buildProof(ECPoint curveBase, ECPoint nonceG, ECPoint x, BigNum ca1, BigNum ca2, BigNum t1, BigNum t2, BigNum rho, BigNum rho_) throws ErrorException
		{
			ECCurve curve      	 = key.publicPoint.curve;
			BigNum  curveN      	 = curve.order;
			ECPoint baseG      	 = curve.generator;

			// Despite the name, this holds N until it is squared on the next line.
			BigNum paillierN2     = key.paillierKey.getN();
			paillierN2            = paillierN2.sqr();

			ZKECDSA1_pi proof = new ZKECDSA1_pi();

			// Choose sample variables
			BigNum  curveN3				= curveN.mul(curveN).mul(curveN);
			BigNum 	a 					= NativeCrypto.BigNum.randRange(curveN3);
			BigNum 	b 					= NativeCrypto.BigNum.randRange(curveN3);
			BigNum	r 					= NativeCrypto.BigNum.randRange(key.paillierKey.getN());
			BigNum	s 					= NativeCrypto.BigNum.randRange(key.paillierKey.getN());
			BigNum 	bigA 				= protoParams.modulus.mul(curveN3);
			BigNum 	c 					= NativeCrypto.BigNum.randRange(bigA);
			BigNum 	d 					= NativeCrypto.BigNum.randRange(bigA);
			BigNum 	bigBol 				= protoParams.modulus.mul(curveN);
			BigNum 	e 					= NativeCrypto.BigNum.randRange(bigBol);
			BigNum 	f 					= NativeCrypto.BigNum.randRange(bigBol);
			BigNum 	g 					= NativeCrypto.BigNum.randRange(curveN);
			BigNum 	h 					= NativeCrypto.BigNum.randRange(curveN);

			// Commitments
			proof.commitB = protoParams.base1.powMod(t1, protoParams.modulus);
			proof.commitB = proof.commitB.mulMod(protoParams.base2.powMod(e, protoParams.modulus), protoParams.modulus);

			proof.pointCommitO 	= curveBase.mul(a);

			// (1 + N*a) * r^N mod N^2 is a Paillier encryption of a with randomness r. commitF
			// does the same for b with s.
			proof.commitD = a.mulMod(key.paillierKey.getN(), paillierN2);
			proof.commitD = proof.commitD.addMod(1, paillierN2);
			proof.commitD = proof.commitD.mulMod(r.powMod(key.paillierKey.getN(), paillierN2), paillierN2);

			proof.commitE = protoParams.base1.powMod(a, protoParams.modulus);
			proof.commitE = proof.commitE.mulMod(protoParams.base2.powMod(c, protoParams.modulus), protoParams.modulus);

			proof.commitC = protoParams.base1.powMod(t2, protoParams.modulus);
			proof.commitC = proof.commitC.mulMod(protoParams.base2.powMod(f, protoParams.modulus), protoParams.modulus);

			proof.pointCommitP = baseG.mul(t2.addMod(g, curveN));
			proof.pointCommitQ = baseG.mul(b.addMod(h, curveN));

			proof.pointCommitR = x.mul(a);
			proof.pointCommitR = proof.pointCommitR.add(baseG.mul(h));

			proof.commitF = b.mulMod(key.paillierKey.getN(), paillierN2);
			proof.commitF = proof.commitF.addMod(1, paillierN2);
			proof.commitF = proof.commitF.mulMod(s.powMod(key.paillierKey.getN(), paillierN2), paillierN2);

			proof.commitG = protoParams.base1.powMod(b, protoParams.modulus);
			proof.commitG = proof.commitG.mulMod(protoParams.base2.powMod(d, protoParams.modulus), protoParams.modulus);

			// Hashing all data together
			proof.challenge = hashChallenge(curveBase, nonceG, baseG, x, ca1, ca2, proof.commitB, proof.pointCommitO, proof.commitD, proof.commitE, proof.commitC, proof.pointCommitP, proof.pointCommitQ, proof.pointCommitR, proof.commitF, proof.commitG);

			// Responses; only the curve scalar and the Paillier randomness responses are reduced
			proof.responseH     = proof.challenge.mul(t1).add(a);
			proof.responseI    	= rho.powMod(proof.challenge, key.paillierKey.getN()).mulMod(r, key.paillierKey.getN());
			proof.responseJ 	= proof.challenge.mul(e).add(c);
			proof.responseK     = proof.challenge.mul(t2).add(b);
			proof.responseL     = proof.challenge.mulMod(g, curveN).addMod(h, curveN);
			proof.commitM 		= rho_.powMod(proof.challenge, paillierN2).mulMod(s, paillierN2);
			proof.responseN	    = proof.challenge.mul(f).add(d);

			return Converter.convert(proof);
		}

		private void verifyProof(ECPoint curveBase, ECPoint nonceG, ECPoint x, BigNum ca1, BigNum ca2, byte[] _proof) throws ErrorException
		{
			ECCurve curve     		= key.publicPoint.curve;
			BigNum  curveN      	= curve.order;
			ECPoint baseG      	= curve.generator;
			BigNum paillierN2 	= key.paillierKey.getN();
			paillierN2        	= paillierN2.sqr();

			// Convert from byte array to object
			ZKECDSA1_pi proof = new ZKECDSA1_pi();
			// Every field of the proof comes from the client bytes. The checks below use the
			// service's own Paillier key and setup parameters, not values from the proof.
			Converter.convert(proof, _proof);

			// The challenge must be the hash that buildProof takes over the same values
			if (proof.challenge.compareTo(hashChallenge(curveBase, nonceG, baseG, x, ca1, ca2, proof.commitB, proof.pointCommitO, proof.commitD, proof.commitE, proof.commitC, proof.pointCommitP, proof.pointCommitQ, proof.pointCommitR, proof.commitF, proof.commitG)) != 0) throw new ErrorException(-4);

			// Responses h and k must be below the cube of the curve order
			BigNum 	curveN3 		= curveN.mul(curveN).mul(curveN);
			// Upper bounds on h and k. Equal to n^3 is already rejected.
			if (proof.responseH.compareTo(curveN3)>=0) throw new ErrorException(-4);
			if (proof.responseK.compareTo(curveN3)>=0) throw new ErrorException(-4);

			// Check h*curveBase === challenge*nonceG + O
			if (!curveBase.mul(proof.responseH).equ(nonceG.mul(proof.challenge).add(proof.pointCommitO))) throw new ErrorException(-4);

			// Check ((N*h + 1) * (i ^ N) - (ca1 ^ challenge) * D) === 0
			BigNum left = proof.responseH.mulMod(key.paillierKey.getN(), paillierN2);
			left = left.addMod(1, paillierN2);
			left = left.mulMod(proof.responseI.powMod(key.paillierKey.getN(), paillierN2), paillierN2);
			BigNum right = ca1.powMod(proof.challenge, paillierN2).mulMod(proof.commitD, paillierN2);
			if (!left.subMod(right, paillierN2).isZero())     throw new ErrorException(-4);

			// Check (b^h * c^j) - (B^challenge * E) === 0
			left = protoParams.base1.powMod(proof.responseH, protoParams.modulus);
			left = left.mulMod(protoParams.base2.powMod(proof.responseJ, protoParams.modulus), protoParams.modulus);
			right = proof.commitB.powMod(proof.challenge, protoParams.modulus).mulMod(proof.commitE, protoParams.modulus);
			if (!(left.subMod(right, protoParams.modulus)).isZero())     throw new ErrorException(-4);

			// Check (k + l)*base === challenge*P + Q
			ECPoint leftPoint = baseG.mul(proof.responseK.add(proof.responseL));
			ECPoint rightPoint = proof.pointCommitP.mul(proof.challenge);
			rightPoint = rightPoint.add(proof.pointCommitQ);
			if (!(leftPoint.equ(rightPoint))) throw new ErrorException(-4);

			// Check h*x + l*base === challenge*P + R
			leftPoint = x.mul(proof.responseH).add(baseG.mul(proof.responseL));
			rightPoint = proof.pointCommitP.mul(proof.challenge);
			rightPoint = rightPoint.add(proof.pointCommitR);
			if (!(leftPoint.equ(rightPoint))) throw new ErrorException(-4);

			// Check ((N*k + 1) * (m ^ N) - (ca2 ^ challenge) * F) === 0
			left = proof.responseK.mulMod(key.paillierKey.getN(), paillierN2).addMod(1, paillierN2);
			left = left.mulMod(proof.commitM.powMod(key.paillierKey.getN(), paillierN2), paillierN2);
			right = ca2.powMod(proof.challenge, paillierN2);
			right = right.mulMod(proof.commitF, paillierN2);
			if (!(left.subMod(right, paillierN2)).isZero())     throw new ErrorException(-4);

			// Check (b^k * c^n) - (C^challenge * G) === 0
			left = protoParams.base1.powMod(proof.responseK, protoParams.modulus);
			left = left.mulMod(protoParams.base2.powMod(proof.responseN, protoParams.modulus), protoParams.modulus);
			right = proof.commitC.powMod(proof.challenge, protoParams.modulus).mulMod(proof.commitG, protoParams.modulus);
			if (!(left.subMod(right, protoParams.modulus)).isZero())     throw new ErrorException(-4);
		}

		/**
		 * Used on every point received from the other side. Failures use code -5, while range and
		 * proof failures use -4.
		 */
		static void checkPoint(ECPoint point) throws ErrorException
		{
			if (!point.isOnCurve())	throw new ErrorException(-5);
			if (point.isInfinity())	throw new ErrorException(-5);
		}

		private static class ZKECDSA1_pi implements Convertable
		{

			//                 Challenge
			protected                BigNum challenge;
			//                 Commitments
			protected                BigNum commitD;
			protected                BigNum commitE;
			protected                BigNum commitB;
			protected                BigNum commitF;
			protected                BigNum commitC;
			protected                BigNum commitG;
			//                 Responses
			protected                BigNum responseH;
			protected                BigNum responseI;
			protected                BigNum responseJ;
			protected                BigNum responseK;
			protected                BigNum responseL;
			//                 Response for the second encryption randomness
			protected                BigNum commitM;
			//                 Last responses
			protected                BigNum responseN;
			//                 Point commitments
			protected                ECPoint pointCommitO;
			protected                ECPoint pointCommitP;
			protected                ECPoint pointCommitQ;
			protected                ECPoint pointCommitR;

			@Override
			public void convert(Converter converter) throws ErrorException
			{
				int structPos = converter.beginStruct();

		    converter.convertVersion((byte)0);

				challenge          = BigNum.convertBigNum(converter, challenge);

				commitB            = BigNum.convertBigNum(converter, commitB);
				commitC            = BigNum.convertBigNum(converter, commitC);

				commitD            = BigNum.convertBigNum(converter, commitD);
				commitE            = BigNum.convertBigNum(converter, commitE);
				commitF            = BigNum.convertBigNum(converter, commitF);
				commitG            = BigNum.convertBigNum(converter, commitG);

				responseH          = BigNum.convertBigNum(converter, responseH);
				responseI          = BigNum.convertBigNum(converter, responseI);
				responseJ          = BigNum.convertBigNum(converter, responseJ);
				responseK          = BigNum.convertBigNum(converter, responseK);
				responseL          = BigNum.convertBigNum(converter, responseL);

				commitM            = BigNum.convertBigNum(converter, commitM);
				responseN          = BigNum.convertBigNum(converter, responseN);

				pointCommitO       = ECPoint.convertECPoint(converter, pointCommitO);
				pointCommitP       = ECPoint.convertECPoint(converter, pointCommitP);
				pointCommitQ       = ECPoint.convertECPoint(converter, pointCommitQ);
				pointCommitR       = ECPoint.convertECPoint(converter, pointCommitR);

				converter.endStruct(structPos);
			}
				
		}
		
		/**
		 * Service reply message for client's second request.
		 * 
		 * @see {@link Request2}
		 */
		public static class Response2 implements Convertable
		{

			//                 The encrypted signature
			private BigNum encryptedResult;
			//                 Positive if refresh keys and if so this will have the request
			private boolean    hasReply;
			private byte[] seedReply;

			@Override
			public void convert(Converter converter) throws ErrorException
			{
				int structPos = converter.beginStruct();

		    converter.convertVersion((byte)0);

				// hasReply is converted before seedReply, so both directions agree on whether the
				// seed is present.
				encryptedResult    = BigNum.convertBigNum(converter, encryptedResult);
				hasReply           = converter.convert(hasReply);
				if (hasReply) seedReply = converter.convert(seedReply);

				converter.endStruct(structPos);

			}
		}

		/**
		 * Client second request that is sent to the service
		 * 
		 * @see {@link ECDSAWithAutoRefresh}, {@link Response1}
		 */
		public static class Request2 implements Convertable
		{

			//                 Blinded public point
			private ECPoint blindedPoint;
			//                 The Zero Knowledge proof
			private byte[] proof;
			//                 Positive the key must refresh
			private boolean    refreshFlag;
			//                 Positive the Paillier key must be replaced
			private boolean    rotateKeyFlag;
			//                 Seed value for the key, non null if rotateKeyFlag is true
			private byte[] seed;
			//                 Refresh commitment, non null if rotateKeyFlag is true
			private byte[] refreshProof;

			@Override
			public void convert(Converter converter) throws ErrorException
			{
				int structPos = converter.beginStruct();

		    converter.convertVersion((byte)0);

				blindedPoint       = ECPoint.convertECPoint(converter, blindedPoint);
				proof              = converter.convert(proof);
				refreshFlag        = converter.convert(refreshFlag);
				rotateKeyFlag      = converter.convert(rotateKeyFlag);
				// seed and refreshProof are present only when rotateKeyFlag is set. Otherwise they
				// stay null after reading.
				if (rotateKeyFlag) seed = converter.convert(seed);
				if (rotateKeyFlag) refreshProof = converter.convert(refreshProof);

				converter.endStruct(structPos);

			}
		}

		/**
		 * Service reply for client's first request.<br>
		 * This reply can be serialized and sent to the client. The client will use the instance for the second phase
		 * of the protocol.
		 * 
		 * @see {@link Request1}, {@link Response2}
		 */
		public static class Response1 implements Convertable
		{

			private ECPoint ephemeralPoint;
			//                 Positive if client should refresh key
			private boolean    refreshFlag;
			//                 Positive if client should replace Paillier with a new key
			private boolean    rotateKeyFlag;
			private byte[] seedHash;
			private BigNum[] refreshCommitsA;
			private BigNum[] refreshCommitsB;
			private BigNum[] refreshCommitsC;

			@Override
			public void convert(Converter converter) throws ErrorException
			{
				int structPos = converter.beginStruct();

		    converter.convertVersion((byte)0);

				ephemeralPoint     = ECPoint.convertECPoint(converter, ephemeralPoint);
				refreshFlag        = converter.convert(refreshFlag);
				rotateKeyFlag      = converter.convert(rotateKeyFlag);
				// seedHash depends on rotateKeyFlag, while the commitment arrays depend only on
				// refreshFlag.
				if (rotateKeyFlag) seedHash = converter.convert(seedHash);
				if (refreshFlag) refreshCommitsA = BigNum.convertBigNums(converter,refreshCommitsA);
				if (refreshFlag) refreshCommitsB = BigNum.convertBigNums(converter,refreshCommitsB);
				if (refreshFlag) refreshCommitsC = BigNum.convertBigNums(converter,refreshCommitsC);

				converter.endStruct(structPos);

			}
		}

		/**
		 * This is the first request sent to the service.
		 * 
		 * @see {@link ECDSAWithAutoRefresh}, {@link Response1}
		 */
		public static class Request1 implements Convertable
		{

			//                 Message SHA256
			private BigNum messageHash;
			//                 Encrypted inverse
			private BigNum encInverse;
			//                 Encrypted mul
			private BigNum encProduct;
			//                 Simple flag that indicate if the key must be refreshed
			private boolean    refreshFlag;
			//                 Positive if the Paillier key should be replaced
			private boolean    paillierFlag;
			private BigNum paillierModulus;

			@Override
			public void convert(Converter converter) throws ErrorException
			{
				int structPos = converter.beginStruct();

		    converter.convertVersion((byte)0);

				messageHash        = BigNum.convertBigNum(converter, messageHash);
				encInverse         = BigNum.convertBigNum(converter, encInverse);
				encProduct         = BigNum.convertBigNum(converter, encProduct);
				refreshFlag        = converter.convert(refreshFlag);
				paillierFlag       = converter.convert(paillierFlag);
				// The modulus is present only with paillierFlag. Otherwise paillierModulus stays
				// null after reading.
				if (paillierFlag) paillierModulus = BigNum.convertBigNum(converter, paillierModulus);

				converter.endStruct(structPos);

			}
		}
	}
