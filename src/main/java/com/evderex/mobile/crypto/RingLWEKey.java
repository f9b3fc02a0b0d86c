/*
 * Implements a key encapsulation over polynomials of 1024 coefficients modulo q, with stored
 * polynomials kept in transformed (NTT) form so that products are pointwise. generate() fills A
 * from an AES keystream and draws S and E from the cdfThresholds noise sampler, then sets B = A*S
 * + E. encapsulate() picks a random 64-byte message, derives all its noise from SHA-256 of that
 * message, and emits U and V packed at 20 bits per coefficient. decapsulate() recovers bits from U
 * - S*V, corrects them through the parity tables, re-encrypts, and returns null unless the result
 * matches exactly.
 */
package com.evderex.mobile.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RingLWEKey
{
	/**
	 * q is below 2^20, which lets packPoly store each reduced coefficient in 20 bits.
	 */
	private final static int q = 765953;
	/**
	 * The message is n/16 = 64 bytes: one 16-bit codeword per byte and one bit per coefficient.
	 */
	private final static int n = 1024;
	
	private static SecureRandom rng = new SecureRandom();
	// cumulative distribution thresholds used to sample the noise
	private static final int[] cdfThresholds = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 8, 49, 271, 1368, 6296, 26378, 100652,
		349989, 1109692, 3210636, 8484172, 20498766, 45343731, 91976621, 171422777, 294274665, 466707758, 686387682,
		940421708, 1207061939, 1461095965, 1680775889, 1853208982, 1976060870, 2055507026, 2102139916, 2126984881,
		2138999475, 2144273011, 2146373955, 2147133658, 2147382995, 2147457269, 2147477351, 2147482279, 2147483376,
		2147483598, 2147483639, 2147483646, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
		Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE };
	/**
	 * extractByte takes the parity of a received 16-bit word ANDed with each mask, giving one
	 * check bit per mask.
	 */
	private static final short[] parityMasks = { (short) 0x3C80, (short) 0x9E40, (short) 0x4F20, (short) 0x1B10,
												 (short) 0xB108, (short) 0xE404, (short) 0xF202, (short) 0x7901 };
	/**
	 * Indexed by a message byte; the entry becomes the low byte of that byte's 16-bit codeword.
	 */
	private static final byte[] encodeTable = { 0, 57, 114, 75, -28, -35, -106, -81, -15, -56, -125, -70, 21, 44, 103, 94, -37,
		-30, -87, -112, 63, 6, 77, 116, 42, 19, 88, 97, -50, -9, -68, -123, -113, -74, -3, -60, 107, 82, 25, 32,
		126, 71, 12, 53, -102, -93, -24, -47, 84, 109, 38, 31, -80, -119, -62, -5, -91, -100, -41, -18, 65, 120, 51,
		10, 39, 30, 85, 108, -61, -6, -79, -120, -42, -17, -92, -99, 50, 11, 64, 121, -4, -59, -114, -73, 24, 33,
		106, 83, 13, 52, 127, 70, -23, -48, -101, -94, -88, -111, -38, -29, 76, 117, 62, 7, 89, 96, 43, 18, -67,
		-124, -49, -10, 115, 74, 1, 56, -105, -82, -27, -36, -126, -69, -16, -55, 102, 95, 20, 45, 78, 119, 60, 5,
		-86, -109, -40, -31, -65, -122, -51, -12, 91, 98, 41, 16, -107, -84, -25, -34, 113, 72, 3, 58, 100, 93, 22,
		47, -128, -71, -14, -53, -63, -8, -77, -118, 37, 28, 87, 110, 48, 9, 66, 123, -44, -19, -90, -97, 26, 35,
		104, 81, -2, -57, -116, -75, -21, -46, -103, -96, 15, 54, 125, 68, 105, 80, 27, 34, -115, -76, -1, -58,
		-104, -95, -22, -45, 124, 69, 14, 55, -78, -117, -64, -7, 86, 111, 36, 29, 67, 122, 49, 8, -89, -98, -43,
		-20, -26, -33, -108, -83, 2, 59, 112, 73, 23, 46, 101, 92, -13, -54, -127, -72, 61, 4, 79, 118, -39, -32,
		-85, -110, -52, -11, -66, -121, 40, 17, 90, 99 };
	/**
	 * Indexed by the eight parity bits of a received word; the entry is XORed onto the received
	 * high byte.
	 */
	private static final byte[] decodeTable = { 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0, 0, -128, 32, 0, 0, 0, 0, 0, 12, 0, 0, 0, 1,
		0, 0, 0, 0, 65, 0, 0, 0, 0, 64, 0, 64, 64, 64, 0, 1, 24, 0, 0, 0, 0, 64, 0, 1, 2, 0, 0, 0, 0, 64, 1, 1, 0,
		1, -126, 1, 0, 20, 0, 0, 0, 0, 0, 0, -128, 0, 0, 0, -128, 3, -128, 0, -128, -128, 0, 0, 2, 0, 48, 66, 0, 0,
		0, 0, 0, 16, 0, 0, -128, 0, 0, 0, 2, 0, 4, 0, 0, 64, 0, -64, 0, 36, 0, 0, -128, 0, 2, 8, 2, 2, 0, 0, 2,
		-127, 0, 1, 2, 0, 0, 0, 40, 0, 0, 0, 0, 10, 0, 0, 0, 32, 0, 0, 0, 32, 0, 32, 32, 32, 0, 0, 0, 0, 0, -112, 6,
		0, 0, 0, 0, 16, 0, 0, 0, 32, 0, 0, 0, 0, 4, 0, 0, 64, 96, 18, -124, 0, 0, 0, 0, 32, 0, 8, 0, 0, 0, 0, 33, 0,
		0, 1, 0, 0, 0, 0, 0, -120, 0, -96, 0, 68, 4, 0, 0, 0, 9, 0, 0, 16, 0, 0, -128, 32, 0, 8, 0, 16, 0, 0, 72, 0,
		0, 16, 16, 16, 0, 5, 0, 16, 4, 8, 17, 0, 4, 4, 4, 0, 0, 0, 0, 0, 4, 0, 0, 0, 8, 8, 2, 8, 4, 8, 0, 0, 0, 8,
		0, 16, 80, 34, 0, 0 };

	/**
	 * After generate() these hold transformed coefficients; the get and set methods pack and
	 * unpack them without any transform.
	 */
	private int pubKeyA[] = new int[n];
	private int pubKeyB[] = new int[n];
	private int prvKeyS[] = new int[n];

	/**
	 * ciphertext is 5120 bytes, packed U in the first 2560 and packed V in the next 2560.
	 */
	public static final class Encapsulated {
		public Encapsulated()
		{
			ciphertext = new byte[5*512*2];
			sharedKey  = new byte[256/8];
		}
		public byte[] ciphertext; //U + V
		public byte[] sharedKey; //SHA256 of the first 32 message bytes
	}
	
	//returns index of bucket, centered around zero
	private static int BinarySearchInt(int key)
	{
		// Keeps cdfThresholds[low] < key <= cdfThresholds[high], so high ends at the first
		// threshold reaching key. For keys 1 to Integer.MAX_VALUE the result is in [-20, 20]; key
		// 1,000,000,000 stops at index 32, giving 0.
		int low = 0;
		int high = cdfThresholds.length;
		int mid;

		while (high - low > 1) {
			mid = (low + high) / 2;
			if (key > cdfThresholds[mid]) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return high - cdfThresholds.length / 2;
	}

	// maps a uniform 31-bit value to a noise value in [0, q-1]
	private static int ToZq64(int x)
	{
		// The bucket is signed, and every caller stores noise as a residue in [0, q).
		return ToZq32(BinarySearchInt(x));
	}

	//result always in range [0, q-1], also for negative input
	private static int ToZq32(int x)
	{
		if (x >= 0)
			return x % q;
		int neg = -x;
		// Adds the smallest multiple of q above neg; the final % q turns an exact multiple into 0.
		// Example: x = -2 gives 765951, and x = -q gives 0.
		return ((neg / q + 1) * q - neg) % q;
	}

	private static int SubML32(int x,int y)
	{
		// Adding q - y instead of subtracting keeps the sum non-negative for y in [0, q].
		return (int) (((long) x + (q - y)) % q);
	}
  
	private static int MulML32(int x, int y)
	{
		// The long product is needed because two residues near q multiply to about 5.9e11, beyond
		// int range.
		return (int) ( ((long) x * y) % q);
	}  
	
	static private int AddML32(int x, int y)
	{
		return (int) (((long) x + y) % q);
	}

	// recursive radix-2 transform; twiddle factors are powers of W starting at 1
	static private void nttInverse(int A[], int offset, int n, int W, int[] scratch, int oS) 
	{
		int root = 1;
		if(n==1)
			return;		
		
		for (int k = 0; k < n/2; k++) 
		{
		    scratch[oS+k] = A[offset+2*k];
		}
		int oOdd = oS + n/2;
		for (int k = 0; k < n/2; k++) 
		{
		    scratch[oOdd+k] = A[offset+2*k + 1];
		}
		
		int W2 = MulML32(W, W);
		// Deeper levels use the slots after these n, so the total use is n + n/2 + ... < 2n, which
		// is why callers allocate 2n.
		int oNext = oS + n;
		nttInverse(scratch, oS, n/2, W2, scratch, oNext);
		nttInverse(scratch, oOdd, n/2, W2, scratch, oNext);

		for (int k = 0; k < n/2; k++) 
		{
			int t = MulML32(root, scratch[oOdd + k]);
			int e = scratch[oS + k];
			// Butterfly: the even term e combined with the odd term times W^k, where root starts
			// at 1 and steps by W.
			A[offset + k]       = AddML32(e, t);
			A[offset + k + n/2] = SubML32(e, t);
			root = MulML32(root, W);
		}	
	}
	
	// recursive radix-2 transform; twiddle factors are the odd powers of W
	static private void nttForward(int[] A, int offset, int n, int W, int[] scratch, int oS) 
	{
		if (n == 1) 
			return;

		for (int k = 0; k < n/2; k++) 
		{
		   scratch[oS+k] = A[offset+2*k];
		}
		int oOdd = oS + n/2;
		for (int k = 0; k < n/2; k++) 
		{
		   scratch[oOdd+k] = A[offset+2*k + 1];
	    }
	
		int W2 = MulML32(W, W);
		int oNext = n + oS;
		nttForward(scratch, oS, n/2, W2, scratch, oNext);
		nttForward(scratch, oOdd, n/2, W2, scratch, oNext);

		int root;
		// Starting at W and stepping by W2 makes butterfly k multiply by W^(2k+1).
		root = W;
		for (int k = 0; k < n/2; k++) 
		{
		    int t = MulML32(root, scratch[oOdd + k]);
		    int e = scratch[oS + k];

		    A[offset + k]       = AddML32(e, t);
            A[offset + k + n/2] = SubML32(e, t);			
			
		    root = MulML32(root, W2);
		}
	}
  
	static private void inverseNtt(int[] vec, int[] scratch) 
	{
		// A null scratch gets a fresh 2n buffer; vec is transformed in place.
		nttInverse(vec, 0, n, 371310, scratch == null ? new int[2*n] : scratch, 0);
		
		// scale each coefficient by successive powers
		int omega = 765205;
		// Coefficient i is multiplied by 765205 times 91303^i mod q.
		for (int i = 0; i < n; i++) 
		{
			vec[i] = MulML32(vec[i], omega);
			omega = MulML32(omega, 91303);
		}		
	}

	static private void forwardNtt(int[] vec, int[] scratch) 
	{
		nttForward(vec, 0, n, 416403, scratch == null ? new int[2*n] : scratch, 0);
	}

	static private void generateCore(int[] pubA, int[] pubB, int[] prvS)
	{
		byte[] seed = new byte[32];
		rng.nextBytes(seed);
		// Exactly 3n keystream ints are consumed: n for A, then alternating values for E and S.
		GenRandom rnd = new GenRandom(seed, 3*n);
		for (int i = 0; i < n; i++)
			pubA[i] = rnd.nextInt() % q;
		int[] e = new int[n];
		for (int i = 0; i < n; i++)
		{
			e[i]    = ToZq64(rnd.nextInt());
			prvS[i] = ToZq64(rnd.nextInt());
		}
		// All three inputs are transformed, so B is computed pointwise, and pubA itself is left in
		// transformed form.
		int[] scratch = new int[2*n];
		forwardNtt(pubA, scratch);
		forwardNtt(prvS, scratch);
		forwardNtt(e, scratch);
		// B = A*S + E
		for (int i = 0; i < n; i++)
			pubB[i] = AddML32(MulML32(pubA[i], prvS[i]), e[i]);
	}
	
	public void generate()
	{
		generateCore(pubKeyA, pubKeyB, prvKeyS);
	}

	private static void encryptRandom(int[] pubA, int[] pubB, int U[], int V[], byte[] keyShared)
	{
		// 64 random bytes: 64 codewords of 16 bits cover all n coefficients.
		byte[] msg = new byte[n/16];
		rng.nextBytes(msg);
		encryptCore(msg, pubA, pubB, U, V, keyShared);
	}
  
	// noise is derived deterministically from the message so that decryption can re-encrypt and compare
	private static void encryptCore(byte[] msg, int[] pubA, int[] pubB, int[] U, int[] V, byte[] keyShared)
	{
		byte[] seed = HashUtils.calcSHA256(msg);
		// e1, e2 and e3 are drawn interleaved per coefficient, using all 3n ints; any change to
		// this order changes every ciphertext.
		GenRandom rnd = new GenRandom(seed, 3*n);
		
		short enc[] = new short[n/16];
		for(int i = 0;i < n/16; i++)
		{
			byte message = msg[i];
			int a =  encodeTable[message & 0xFF];
			// The short cast drops the sign extension of message << 8. Example: message 1 gives
			// 0x0100 | 57 = 0x0139.
			enc[i] = (short) ((message << 8)|(a & 0xFF));
		}
		
		int[] e1   = new int[n];
		int[] e2   = new int[n];
		int[] e3   = new int[n];
		for(int i = 0; i < n; i++)
		{
			e1[i] =  ToZq64(rnd.nextInt());
			e2[i] =  ToZq64(rnd.nextInt());
			e3[i] =  ToZq64(rnd.nextInt());
		}
		int[] scratch = new int[2*n];		
		forwardNtt(e1, scratch);
		forwardNtt(e2, scratch);
		
		// encode each message bit as q/2
		for(int i = 0; i < n; i++)
			if(getBit(enc, i))
			   e3[i] = AddML32(e3[i], q/2);
		
		// e3 is transformed only after the q/2 offsets are added, so those offsets reappear in
		// coefficient form after decryptCore's inverse transform.
		forwardNtt(e3, scratch);		

		for(int i = 0; i < n; i++)
			U[i] = AddML32(MulML32(pubB[i], e1[i]), e3[i]);
		for(int i = 0; i < n; i++)
			V[i] = AddML32(MulML32(pubA[i], e1[i]), e2[i]);

		HashUtils.calcSHA256(msg, 0, 32, keyShared);				
	}
  
	// AES keystream over a big-endian counter block
	static private final class GenRandom
	{
		private static final boolean assertionsOff = true;

		GenRandom(byte[] inSeed, int sz) 
		{
		   // sz ints need sz*4 bytes, one 16-byte block per four ints; block i is eight zero bytes
		   // followed by i.
		   byte[] buf  = new byte[sz*4];
		   for (int i = 0; i < buf.length/16; i++) 
		   {
			   Converter.setBE8(buf, i*16, 0L);
			   Converter.setBE8(buf, i*16+8, i);
		   }
		   
		    try 
		    {
	           Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			   aes.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(inSeed, "AES"));
			   keystream  = aes.update(buf);
		    } 
		    catch(Exception e)
		    {
			   if(!assertionsOff)
				  throw new AssertionError();
		    }		   			
		}

		private byte[] keystream = null;
		private int counter = 0;
		  
		// returns a non-negative 31-bit value
		int nextInt()
		{	
		   int i = counter++;
		   // Each call takes the next 4 keystream bytes; the mask clears the sign so callers can
		   // use % q and the threshold search directly.
		   return Converter.getBE4(keystream, i*4) & 0x7FFFFFFF;
		}
	}
  
	private static boolean decryptCore(int[] pubA, int[] pubB, int[] prvS, int[] U, int[] V, byte[] res)
	{
		int[] scratch = new int[2*n];
		int[] vsnp = new int[n];		
		// Pointwise U - S*V leaves E*e1 + e3 - S*e2: the message term plus small noise once
		// inverseNtt returns it to coefficient form.
		for(int i =0; i < n; i++)
			vsnp[i] = SubML32(U[i], MulML32(prvS[i],V[i]));

		inverseNtt(vsnp,scratch);
		short[] enc = new short[n/16];
		Arrays.fill(enc, (short) 0);
		for(int i = 0; i < n; i++)
		{
			// a coefficient close to q/2 decodes to a set bit
			int t = vsnp[i];
			// Example: t = 382976 stays positive and 2t/q rounds to 1, so the bit is set; t =
			// 700000 becomes -65953 and rounds to 0. Bits are set for |t| of about q/4 or more.
			if(t > q/2)
				t-=q;
			if(Math.round(t * 2.0 / q) != 0L)
				setBit(enc, i);
		}
		 
		byte[] rec = new byte[n/16];
		for(int i = 0; i < n/16; i++)
		{
			short mask = enc[i];
			// The eight parity bits index decodeTable, and that entry XORed onto the received high
			// byte gives the message byte.
			byte b   = extractByte(parityMasks, mask);
			rec[i]   = (byte) (decodeTable[b & 0xFF] ^ (byte) (mask >>> 8));
		}
    
		int[] pU = new int[n];
		int[] pV = new int[n];
		// Re-encryption rebuilds U and V from the recovered message; a wrong byte changes the seed
		// and thus the whole ciphertext.
		encryptCore(rec, pubA, pubB, pU, pV, new byte[32]);
		int diff = 0;
		// Accumulates every XOR over all n coefficients and tests once afterwards.
		for(int i = 0; i < n; i++)
			diff = diff | pU[i] ^ U[i] | pV[i] ^ V[i];
		if(diff != 0)
			return false;
    
		// Reached only after an exact match, so res is written only when the check passes.
		HashUtils.calcSHA256(rec, 0, 32, res);
		return true;
	}
  
	public void setPrvKey(byte[] prvk)
	{
		// Expects getPrvKey's 2560-byte layout; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		unpackPoly(prvk, 0, prvKeyS);
	}
  
	public void setPubKey(byte[] pubk)
	{
		unpackPoly(pubk, 0, pubKeyA);
		// B starts at byte 2560, after A, matching getPubKey.
		unpackPoly(pubk, n*5/2, pubKeyB);
	}

	public byte[] getPrvKey()
	{
		// 2560 bytes: 512 coefficient pairs at 5 bytes each.
		byte[] output = new byte[n*5/2];
		packPoly(prvKeyS, output, 0);
		return output;
	}

	public byte[] getPubKey()
	{
		byte[] output = new byte[n*5];
		packPoly(pubKeyA, output, 0);
		packPoly(pubKeyB, output, n*5/2);
		return output;
	}
	
	//packs two 20-bit coefficients into 5 bytes
	static private void packPoly(int[] in, byte[] out, int idx)
	{
		int k = 0;
		for(int i=0;i<n/2;i++)
		{
			int a0 =    in[k++];
			int a1 =    in[k++];
					
			out[idx+0] = (byte) (a0       & 0xFF);
			out[idx+1] = (byte) ((a0>>>8) & 0xFF);
			out[idx+2] = (byte) (a1       & 0xFF);
			out[idx+3] = (byte) ((a1>>>8) & 0xFF);
			// Byte 4 holds a1's bits 16-19 in its high nibble and a0's in its low nibble. Example:
			// a0 = 765952 (0xBB000) gives bytes 0x00, 0xB0 and low nibble 0xB.
			out[idx+4] = (byte) (((a1>>>12)&0xF0)|(a0>>>16));
							
			idx+=5;
		}
	}
	
	static private void unpackPoly(byte[] in, int idx, int[] out)
	{
		int k = 0;
		for(int i=0;i<n/2;i++)
		{					
			int a0 =     in[idx++] & 0xFF;
			int a1 =     in[idx++] & 0xFF;
			int a2 =     in[idx++] & 0xFF;
			int a3 =     in[idx++] & 0xFF;
			int a4 =     in[idx++] & 0xFF;
			// Reverses packPoly: two little-endian bytes plus one nibble of byte 4 per
			// coefficient.
			out[k ++] =  a0| (a1<<8)| (a4&0x0F)<<16;
			out[k ++] =  a2| (a3<<8)| (a4&0xF0)<<12;
		}
	}
	
   public byte[] decapsulate(byte[] cipherTxt)
   {
    	int[] polyU = new int[n];
    	int[] polyV = new int[n];
    	unpackPoly(cipherTxt, 0, polyU);
        unpackPoly(cipherTxt, n*5/2, polyV);
    	
    	byte[] keyShared = new byte[256/8];
    	// null means the re-encrypted ciphertext differed from the one given.
    	return !decryptCore(pubKeyA, pubKeyB, prvKeyS, polyU, polyV, keyShared) ? null : keyShared;
   }
  
   public Encapsulated encapsulate()
   {		
	  int[] polyU = new int[n];
	  int[] polyV = new int[n];
	  Encapsulated output = new Encapsulated();
	  // Requires A and B from generate() or setPubKey().
	  encryptRandom(pubKeyA, pubKeyB, polyU, polyV, output.sharedKey);
	  packPoly(polyU, output.ciphertext, 0);
	  packPoly(polyV, output.ciphertext, n*5/2);
	  return output;
   }  
  	
	static private void setBit(short[] data, int idx)
	{
	  int i = idx/16;
	  // Bits run most significant first: idx 17 sets 0x4000 in word 1.
	  data[i] |= (1 << (15-idx%16));
	}

	private static boolean getBit(short[] data, int idx)
	{
	  int i = idx/16;
	  return (data[i] & (1 << (15-idx%16))) != 0;
	}

	private static byte extractByte(short[] parity, short data)
	{
	  byte rec = 0;
	  for(int i = 0; i < 8; i++)
	    rec |= ((andParity(parity[i], data) & 0x00FF) << (7-i));
	  return rec;
	}

	private static byte andParity(short op, short mask)
	{
	  op &= mask;
	  byte ans = 0;
	  // Shifting the short with >>> keeps bit 15 set once it is set, but after i shifts bit 0
	  // still holds original bit i, so each of the 16 bits is XORed once and the result is 0 or 1.
	  for(int i = 0; i < 16; i++)
	  {
	    ans ^= op & 1;
	    op >>>= 1;
	  }
	  return ans;
	}
}
