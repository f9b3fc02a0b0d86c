/*
 * Wraps native BIGNUM, elliptic-curve point, EC key and EVP cipher objects from the loaded
 * boringssl library in Java classes that each hold a raw native handle and free it in their
 * finalizer. Arithmetic and point methods pass each handle to a private native function together
 * with its owning Java object, and most wrap the returned handle in a new Java object. Every call
 * that needs a scratch context takes it from one per-thread native BN context. The static
 * initializer must run before any curve is used: it loads the native library, checks init, and
 * builds the three shared curves that ECPoint and ECKey refer to. BigNum and ECPoint also offer a
 * two-pass byte encoding through Converter: the first pass uses a null buffer to measure, and the
 * second writes.
 */
package com.evderex.mobile.crypto;

import com.evderex.mobile.crypto.dycrypto.DYCrypto;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * Gives access to native cryptographic functions on the boringssl library
 *
 */
public final class NativeCrypto
{	
    /**
     * Each thread lazily gets its own native BN context on its first get, so concurrent threads do
     * not share scratch state; remove frees the calling thread's context before dropping the
     * entry.
     */
    private static final ThreadLocal<Long> bnContext = new ThreadLocal<Long>() {
		protected Long initialValue() {
			return BN_CTX_new();
		}
		@Override
		public void remove() {
			// The context is freed through get() before super.remove(), because once the entry is
			// removed, get() would create a new context instead of returning the current one.
			BN_CTX_free( get() );
			super.remove();
		}
	};

	static 
	{
		// The library must be loaded before init() and before any native call, including those
		// made by the ECCurve constructors below.
		System.loadLibrary( "dymobilesdk" );
		// A false return from the native init aborts class initialization with a RuntimeException,
		// so NativeCrypto cannot be used at all.
		if( !init() )
			throw new RuntimeException( "Can't load boringssl library" );

		// Curves are built here, after the native library is ready, because each constructor calls
		// native group functions and getBnContext. The array order fixes the search order of
		// ECCurve.find. The third argument is passed on as the native curve nid.
		ECCurve.curves[0] = ECCurve.P256 = new ECCurve( 256, (byte)0x00, 415 );
        ECCurve.curves[1] = ECCurve.P384 = new ECCurve( 384, (byte)0x01, 715 );
        ECCurve.curves[2] = ECCurve.P521 = new ECCurve( 521, (byte)0x02, 716 );
	}
	
	/**
	 * Reading ECCurve.P256 directly yields null until NativeCrypto has been initialized; these
	 * accessors touch NativeCrypto and so force the static block above to run first.
	 */
	public static ECCurve getP256() { return ECCurve.P256; }
	public static ECCurve getP384() { return ECCurve.P384; }
	public static ECCurve getP521() { return ECCurve.P521; }
	
	/**
	 * Command codes for the cmd argument of Cipher.ctrl, passed unchanged to the native context
	 * control call.
	 */
	public final static int EVP_CTRL_INIT				= 0x0;
	public final static int EVP_CTRL_SET_KEY_LENGTH		= 0x1;
	public final static int EVP_CTRL_GET_RC2_KEY_BITS	= 0x2;
	public final static int EVP_CTRL_SET_RC2_KEY_BITS	= 0x3;
	public final static int EVP_CTRL_GET_RC5_ROUNDS		= 0x4;
	public final static int EVP_CTRL_SET_RC5_ROUNDS		= 0x5;
	public final static int EVP_CTRL_RAND_KEY			= 0x6;
	public final static int EVP_CTRL_PBE_PRF_NID		= 0x7;
	public final static int EVP_CTRL_COPY				= 0x8;

	public final static int EVP_CTRL_GCM_SET_IVLEN= 0x9;
	public final static int EVP_CTRL_GCM_GET_TAG   =0x10;
	public final static int EVP_CTRL_GCM_SET_TAG   =0x11;
	public final static int EVP_CTRL_GCM_SET_IV_FIXED=0x12;
	public final static int EVP_CTRL_GCM_IV_GEN=0x13;

	/**
	 * The CCM IV-length and tag commands reuse the GCM codes, so those values alone do not tell
	 * the two modes apart; only SET_L and SET_MSGLEN have codes of their own.
	 */
	public final static int EVP_CTRL_CCM_SET_IVLEN= EVP_CTRL_GCM_SET_IVLEN;
	public final static int EVP_CTRL_CCM_GET_TAG= EVP_CTRL_GCM_GET_TAG;
	public final static int EVP_CTRL_CCM_SET_TAG= EVP_CTRL_GCM_SET_TAG;
	public final static int EVP_CTRL_CCM_SET_L=0x14;
	public final static int EVP_CTRL_CCM_SET_MSGLEN=0x15;	
    
    /**
     * Owns one native EC key handle plus the curve it was made for. The handle is set by generate,
     * setPrivateKey or setPublicKey, and the other methods need one of those to have run first.
     */
    public static final class ECKey 
    {
    	/**
    	 * Zero means no native key; finalize frees only a nonzero handle and then zeroes it.
    	 */
    	private long handle = 0;
    	public ECCurve curve = null;
    	
    	public ECKey() { }
    	
		@Override
		protected void finalize() 
		{
			if( handle != 0)
				EC_KEY_free( handle );
			handle = 0;
		}

		/**
		 * Computes an ECDH shared secret between this key's private part and point p. The output
		 * buffer is curve.octetLength bytes long, for example 32 for P256 and 66 for P521.
		 */
		public byte[] ecdh(ECPoint p) 
    	{
    		byte[] out = new byte[curve.octetLength];
    		NativeCrypto.ECDH_compute_key( out, curve.octetLength, p, p.handle, this, handle );
    		return out;
    	}
    	    	
        /**
         * Creates a fresh native key for the curve's nid and has native code generate a key pair
         * in it; the handle field is assigned only after generation returns.
         */
        public void generate( ECCurve curve ) 
        {
        	this.curve = curve;
        	long k = NativeCrypto.EC_KEY_new_by_curve_name( curve.nid );
        	NativeCrypto.EC_KEY_generate_key( this, k );
        	handle = k;
        }
        
        /**
         * Returns null when the native key holds no private scalar. The scalar is duplicated so
         * that the new BigNum, whose finalizer clears and frees its handle, owns a separate copy
         * and never frees the key's own value.
         */
        public BigNum getPrivateKey() 
        {
        	long k = NativeCrypto.EC_KEY_get0_private_key( this, handle );
        	if( k == 0 )
        		return null;
        	return new BigNum( NativeCrypto.BN_dup( this,  k ) );
        }
        
        /**
         * Recomputes the public point as generator times the private scalar instead of reading it
         * from the native key, so a private key must be present.
         */
        public ECPoint getPublicKey() 
        {
        	return curve.generator.mul( getPrivateKey() );
        }
        
    	/**
    	 * curve is set first so that later calls such as ecdh and getPublicKey size their output
    	 * and compute against it.
    	 */
    	public void setPrivateKey( ECCurve curve, BigNum k ) 
    	{
    		this.curve = curve;
    		handle = NativeCrypto.EC_KEY_new_by_curve_name( curve.nid );
    		NativeCrypto.EC_KEY_set_private_key( this, handle, k, k.handle );
    	}
    
    	/**
    	 * Loads only a public point, which is the form verifyECDSA needs; getPrivateKey on such a
    	 * key has no scalar to return.
    	 */
    	public void setPublicKey( ECCurve curve, ECPoint p ) 
    	{
    		this.curve = curve;
    		handle = NativeCrypto.EC_KEY_new_by_curve_name( curve.nid );

    	    // The key is given its own native copy of the public point
    	    long pt = NativeCrypto.EC_POINT_dup( curve.group, p, p.handle );
    	    // null goes in the owner slot because pt is a bare handle with no Java wrapper to keep
    	    // reachable.
    	    NativeCrypto.EC_KEY_set_public_key( this, handle, null, pt );
    	}
    	    	
    	/**
    	 * Checks signature (r, s) over a digest that has already been computed. The result is true
    	 * only when native verify returns exactly 1, so a mismatch and any error code both give
    	 * false.
    	 */
    	public boolean verifyECDSA( byte[] digest, BigNum r, BigNum s ) 
    	{
    		return( 1 == NativeCrypto.ECDSA_do_verify( this, handle, digest, r, r.handle, s, s.handle ) );
    	}    	
    }
	
    /**
     * Holds one native cipher context from construction until finalization. The EVP call order
     * applies: first cipherInit with a type handle from a get*Type method, then optional ctrl and
     * setPadding, then cipherUpdate for each chunk, and finally cipherFinal.
     */
    public static final class Cipher
    {
        private long context = 0;
        
        public Cipher() { context = NativeCrypto.EVP_CIPHER_CTX_new(); }
        
        /**
         * Each method maps an int id to a native cipher type handle for the named mode, for use as
         * the handle argument of cipherInit; the meaning of the ids is decided in native code.
         */
        public static long getCBCType( int id ) { return NativeCrypto.EVP_CIPHER_get_cbc_type( id ); }
        public static long getCCMType( int id ) { return NativeCrypto.EVP_CIPHER_get_ccm_type( id ); }
        public static long getCTRType( int id ) { return NativeCrypto.EVP_CIPHER_get_ctr_type( id ); }
        public static long getECBType( int id ) { return NativeCrypto.EVP_CIPHER_get_ecb_type( id ); }
        public static long getGCMType( int id ) { return NativeCrypto.EVP_CIPHER_get_gcm_type( id ); }
        public static long getXTSType( int id ) { return NativeCrypto.EVP_CIPHER_get_xts_type( id ); }

        /**
         * Writes any remaining output at out[offset] and returns the native result.
         */
        public int cipherFinal( byte[] out, int offset ) 
        {
            return NativeCrypto.EVP_CipherFinal( this, context, out, offset );
        }
        
        /**
         * mode is passed through as the native enc flag, together with key and iv, in a single
         * call.
         */
        public int cipherInit( long handle, byte[] key, byte[] iv, int mode ) 
        {
            return NativeCrypto.EVP_CipherInit( this, context, handle, key, iv, mode );
        }
        
        /**
         * Processes len bytes of in, starting at inOffset, and writes output to out from
         * outOffset; the return value is whatever the native update returns.
         */
        public int cipherUpdate( byte[] out, int outOffset, byte[] in, int inOffset, int len ) 
        {
            return NativeCrypto.EVP_CipherUpdate( this, context, out, outOffset, in, inOffset, len );
        }
        
        /**
         * data and offset carry the command's buffer, such as a GCM tag to read or set, while arg
         * carries the command's integer argument.
         */
        public int ctrl( int cmd, int arg, byte[] data, int offset )
        {
        	return NativeCrypto.EVP_CIPHER_CTX_ctrl( this, context, cmd, arg, data, offset );        	
        }
        
        @Override
        protected void finalize() 
        {
        	// The context is freed only when creation produced a nonzero handle.
        	if( context != 0 )
        		NativeCrypto.EVP_CIPHER_CTX_free( context );
        }
        
        /**
         * pad is passed unchanged as the native padding flag for this context.
         */
        public int setPadding( int pad ) 
        {
        	return NativeCrypto.EVP_CIPHER_CTX_set_padding( this, context, pad );
        }
    }
    
    /**
     * Wraps one native big-number handle. Each arithmetic method wraps the handle returned by its
     * native call in a new BigNum, and the int overloads first wrap the int in a temporary BigNum.
     * Division, modular and multiplicative operations use the calling thread's BN context.
     */
    public static final class BigNum 
    {		
		/**
		 * Because this is true, each assert(assertionsOff || ...) below always passes, so the size
		 * checks never fire even when assertions are enabled.
		 */
		private static final boolean assertionsOff = true;
		/**
		 * Owned native handle, cleared and freed in finalize when nonzero.
		 */
		private long handle;

        public BigNum() { handle = NativeCrypto.BN_new(); }
        public BigNum( int i  ) {  handle = NativeCrypto.BN_from_int( i ); }
        /**
         * Adopts a handle already produced by native code; the factory and arithmetic methods use
         * it to wrap their results.
         */
        protected BigNum( long handle ) { this.handle = handle; }

		/**
		 * Reads length bytes starting at offset as an unsigned big-endian magnitude, following the
		 * native bin2bn convention.
		 */
		public static BigNum fromBin( byte[] bin, int offset, int length ) { return new BigNum( NativeCrypto.BN_bin2bn( bin, offset, length ) ); }
		public static BigNum fromBin( byte[] bin ) { return fromBin( bin, 0, bin.length ); }

		public static BigNum gcd( BigNum a, BigNum b ) { return new BigNum( NativeCrypto.BN_gcd( a, a.handle, b, b.handle, NativeCrypto.getBnContext() ) ); }
		public static BigNum generatePrime( int bits, boolean safe ) { return new BigNum( NativeCrypto.BN_generate_prime( bits, safe ) ); }
		/**
		 * Native code draws a random value from zero up to, but not including, range.
		 */
		public static BigNum randRange( BigNum range ) { return new BigNum( NativeCrypto.BN_rand_range( range, range.handle ) ); }

		public BigNum add(BigNum b) { return new BigNum( NativeCrypto.BN_add( this, handle, b, b.handle ) ); }
		public BigNum add(int i)                    { return add( new BigNum( i ) ); }
		public BigNum addMod(BigNum b, BigNum m)    { return new BigNum( NativeCrypto.BN_add_mod( this, handle, b, b.handle, m, m.handle, NativeCrypto.getBnContext() ) );  }
		public BigNum addMod(int i, BigNum b)       { return addMod( new BigNum( i ), b); }

		/**
		 * Returns the native comparison result: negative, zero or positive for less than, equal or
		 * greater than.
		 */
		public int compareTo(BigNum that) { return NativeCrypto.BN_cmp( this, handle, that, that.handle ); }
        public int compareTo( int that )            { return compareTo( new BigNum( that ) ); }

		public BigNum copy() { return new BigNum( NativeCrypto.BN_dup( this, handle) ); }
		
		public BigNum div(BigNum b) { return new BigNum( NativeCrypto.BN_div( this, handle, b, b.handle, NativeCrypto.getBnContext() ) ); }

		@Override
		protected void finalize() { if( handle != 0 ) NativeCrypto.BN_clear_free( handle ); }
		
		public boolean isOdd() { return NativeCrypto.BN_is_odd( this, handle); }
		public boolean isZero() { return NativeCrypto.BN_is_zero( this, handle ); }

		public BigNum invMod( BigNum m ) { return new BigNum( NativeCrypto.BN_inv_mod( this, handle, m, m.handle, NativeCrypto.getBnContext() ) ); }

		public BigNum lshift(int n) { return new BigNum( NativeCrypto.BN_lshift( this, handle, n ) ); }

		public BigNum mod(BigNum m) { return new BigNum( NativeCrypto.BN_mod( this, handle, m, m.handle, NativeCrypto.getBnContext() ) ); }
	
		public BigNum mul(BigNum b) { return new BigNum( NativeCrypto.BN_mul( this, handle, b, b.handle, NativeCrypto.getBnContext() ) ); }
		public BigNum mul(int i)                    { return mul( new BigNum( i ) ); } 
		public BigNum mulMod(BigNum b, BigNum m)    { return new BigNum( NativeCrypto.BN_mul_mod( this, handle, b, b.handle, m, m.handle, NativeCrypto.getBnContext() ) ); }
		public BigNum mulMod(int i, BigNum b)       { return mulMod( new BigNum( i ), b); }

		public BigNum negate() { return new BigNum( NativeCrypto.BN_neg( this, handle ) ); }

		public int numBits() { return NativeCrypto.BN_num_bits( this, handle ); }

		public BigNum pow(BigNum b)   { return new BigNum( NativeCrypto.BN_exp( this, handle, b, b.handle, NativeCrypto.getBnContext() ) ); } 
        public BigNum pow(int i)                    { return pow( new BigNum( i) ); }
		public BigNum powMod(BigNum b, BigNum m)   { return new BigNum( NativeCrypto.BN_pow_mod( this, handle, b, b.handle, m, m.handle, NativeCrypto.getBnContext() ) ); }
        public BigNum powMod(int i, BigNum b)       { return powMod( new BigNum( i ), b); }
		
		public BigNum rshift(int n) { return new BigNum( NativeCrypto.BN_rshift( this, handle, n ) ); }
				
		public int sign() { return NativeCrypto.BN_sign( this, handle ); }
		
		public BigNum sqr() { return new BigNum( NativeCrypto.BN_sqr( this, handle, NativeCrypto.getBnContext() ) ); }

		public BigNum sub(BigNum b) { return new BigNum( NativeCrypto.BN_sub( this, handle, b, b.handle ) ); }
        public BigNum sub(int i)                    { return sub( new BigNum( i ) ); }
		public BigNum subMod(BigNum a, BigNum m)    { return new BigNum( NativeCrypto.BN_sub_mod( this, handle, a, a.handle, m, m.handle, NativeCrypto.getBnContext() ) );  }
        public BigNum subMod(int i, BigNum m)       { return subMod( new BigNum( i), m ); }
		
		/**
		 * Works in two passes: toBin(null, 0) reports the byte length, then the value is written
		 * into an array of exactly that length. A zero value therefore gives an empty array.
		 */
		public byte[] toBin() {
            byte[] out = new byte[toBin( null, 0 )];
            toBin( out, 0 );
            return out;
        }
		
		/**
		 * Right-aligns the big-endian bytes in an array of minLength and leaves the leading bytes
		 * zero; for example, a 30-byte value with minLength 32 occupies offsets 2 to 31.
		 */
		public byte[] toBin(int minLength) {            
			int size = toBin( null, 0 );
			assert( assertionsOff || minLength >= size );
			byte[] b = new byte[minLength];
			toBin( b, minLength - size );
			return b;
        }
		
		/**
		 * With to null it only measures and returns the byte count without writing; the sizing
		 * calls in this class rely on that.
		 */
		public int toBin( byte[] to, int toOffset ) { return NativeCrypto.BN_bn2bin( this, handle, to, toOffset ); }
		
		/**
		 * Writes the value right-aligned into to[offset, offset+len) by zero-filling the gap and
		 * then writing at start. For example, size 2, offset 4 and len 5 give start 7, so bytes 4
		 * to 6 become zero and the value fills 7 and 8.
		 */
		public void toBin( byte[] to, int offset, int len) 
		{
            final int size = toBin( null, 0 );
        	assert( assertionsOff || len >= size );
            final int start = offset + len - size;
            Arrays.fill( to, offset, start, (byte)0x00 );
            NativeCrypto.BN_bn2bin( this, handle, to, start );
        }
					
		/**
		 * Runs the Converter in serializing mode over bs and returns its final offset, which is
		 * the encoded length; convert(BigNum) calls this once with null to size the array and
		 * again to fill it.
		 */
		public static int convert( byte[] bs, BigNum bn ) throws ErrorException 
		{
	    	Converter C=new Converter(true);
	    	C.buffer=bs;
			convertBigNum( C, bn );
			return C.offset;
		}
	
		public static byte[] convert( BigNum bn ) throws ErrorException 
		{
			byte[] out = new byte[convert( null, bn )];
			convert( out, bn );  
			return out;
		}    

		/**
		 * Decodes one BigNum from the start of bs, with the Converter's length set to the array
		 * size so that reads are checked against it.
		 */
		public static BigNum convert( byte[] bs ) throws ErrorException 
		{
	    	Converter C = new Converter(false);
	    	C.buffer=bs;
	    	C.length=bs.length;
			return convertBigNum( C, null );
		}

		/**
		 * The encoding is a sign byte, a short magnitude length, and then that many magnitude
		 * bytes. The same steps serve both directions: C.serializing decides whether each value
		 * comes from bn or from what C.convert returns. For example, serializing -5 gives the sign
		 * from bn.sign(), length 1, and magnitude byte 0x05.
		 */
		public static BigNum convertBigNum( Converter C, BigNum bn ) throws ErrorException 
		{
			short bnmag=0 ;
			byte bnsign=0;
			
			bnsign = (byte)( C.serializing?bn.sign():0);
			bnsign = C.convert(bnsign);	
			
			// The measured magnitude length is narrowed to a short to fit the length field.
			bnmag = (short)(C.serializing?bn.toBin(null, 0):0) ;
			bnmag = C.convert(bnmag);	
	    
			if(C.serializing) {
				// The buffer is null in the measuring pass, so the magnitude is skipped and only
				// the offset advances.
				if (C.buffer!=null) {
					bn.toBin(C.buffer, C.offset);
				}
			}
			else { 	
				// require checks the magnitude length against the remaining input before fromBin
				// reads it.
				C.require(bnmag);	
				bn=BigNum.fromBin(C.buffer, C.offset, bnmag);
				// The magnitude is read as unsigned, so the sign is restored by negation, and only
				// a negative sign byte triggers it.
				if (bnsign<0) {
					bn=bn.negate();
				}
			}
			// Advances past the magnitude in both directions, so after the call the offset points
			// at the next field.
			C.advance(bnmag);	
			return bn;
		}

		/**
		 * The count is converted first as a short. When deserializing, a new array of that count
		 * is allocated and each element is decoded in turn; when serializing, the given elements
		 * are encoded in order. A null array serializes as count 0.
		 */
		public static BigNum[] convertBigNums( Converter C, BigNum[] bn ) throws ErrorException 
		{
		    short i=0;    
			int bnlen=0;
			
			bnlen = (bn==null?0:  bn.length );
			bnlen = C.convert((short)bnlen);		    		    
			if(!C.serializing) {
				bn=new BigNum[bnlen];		
			}
			for (i=0;i<bnlen;i++) {
				bn[i]=convertBigNum(C, bn[i]);				
			}			
			return bn;
		}
	}
    
    /**
     * Wraps one native point handle tied to curve.group. Every native call passes that group, so a
     * point may only be combined with points of the same curve.
     */
    public static final class ECPoint 
    {
        private long handle;
        public ECCurve curve;
        
        public ECPoint(ECCurve curve) 
        { 
        	this.curve = curve;
        	// Creates an empty native point on the group, whose value can then be set with
        	// setCompressedCoordinates.
        	handle = NativeCrypto.EC_POINT_new(curve.group); 
        }
        
        /**
         * Returns this plus p as a new point; neither operand object is replaced.
         */
        public ECPoint add( ECPoint p )
        {
        	return new ECPoint( curve, NativeCrypto.EC_POINT_add( curve.group, this, handle, p, p.handle, NativeCrypto.getBnContext() ) );
        }
        
        public ECPoint copy() 
        { 
        	return new ECPoint( curve, NativeCrypto.EC_POINT_dup( curve.group, this, handle ) ); 
        }

        /**
         * Two points count as equal only when the native compare returns 0, so any other result,
         * including an error code, counts as unequal.
         */
        public boolean equ( ECPoint p ) 
        {
            return NativeCrypto.EC_POINT_cmp( curve.group, this, handle, p, p.handle, NativeCrypto.getBnContext() ) == 0;
        }
        
        /**
         * Returns the affine x coordinate from native code, computed with the calling thread's
         * context.
         */
        public BigNum getX() 
        {
        	return new BigNum( NativeCrypto.EC_POINT_get_affine_coordinates_GFp_x( curve.group, this, handle, NativeCrypto.getBnContext() ) );
        }
        
        public BigNum getY() 
        {
        	return new BigNum( NativeCrypto.EC_POINT_get_affine_coordinates_GFp_y( curve.group, this, handle, NativeCrypto.getBnContext() ) );
        }
        
        /**
         * Unlike most methods here, this one changes the point in place; sub relies on it by
         * inverting a copy.
         */
        public void invert()   
        {
        	NativeCrypto.EC_POINT_invert( curve.group, this, handle, NativeCrypto.getBnContext() );
        }
        
        /**
         * A native result greater than 0 means the point is at infinity, while 0 and negative
         * results both give false; isOnCurve reads its result the same way.
         */
        public boolean isInfinity() 
        { 
        	return NativeCrypto.EC_POINT_is_at_infinity( curve.group, this, handle ) > 0;
        }
        
        public boolean isOnCurve() 
        {
            return NativeCrypto.EC_POINT_is_on_curve( curve.group, this, handle, NativeCrypto.getBnContext() ) > 0; 
        }
                
        /**
         * Returns k times this point as a new point; ECKey.getPublicKey uses it on the generator.
         */
        public ECPoint mul(BigNum k)  
        {
        	return new ECPoint( curve, NativeCrypto.EC_POINT_mul( curve.group, this, handle, k, k.handle, NativeCrypto.getBnContext() ) );
        }
        
        /**
         * Sets this point in place from x and the parity bit ybit, and reports success as a native
         * result greater than 0.
         */
        public boolean setCompressedCoordinates( BigNum x, int ybit )
        {
            return NativeCrypto.EC_POINT_set_compressed_coordinates_GFp( curve.group, this, handle, x, x.handle, ybit, NativeCrypto.getBnContext() ) > 0;
        }
        
        public ECPoint sub(ECPoint p)
        {
        	// Copying first keeps the inversion from changing the caller's p.
        	ECPoint np = p.copy();
        	np.invert();
        	return new ECPoint( curve, NativeCrypto.EC_POINT_add( curve.group, this, handle, np, np.handle, NativeCrypto.getBnContext() ) );        	
        }

        /**
         * Sizes the array with a measuring call, then fills it.
         */
        public byte[] toDer() 
        {
        	byte[] out = new byte[ toDer( null, 0 ) ];
        	toDer(out, 0);
        	return out;
        }
        
        /**
         * Writes tag byte 0x04, then a length byte (preceded by 0x81 when the length exceeds 127),
         * then the uncompressed point; with byOut null it only returns the total. For example, a
         * P256 point of 65 bytes becomes 04 41 plus 65 bytes, 67 in all, and a P521 point of 133
         * bytes becomes 04 81 85 plus 133 bytes, 136 in all.
         */
        public int toDer( byte[] byOut, int nOff )
        {
           int dl = curve.getPointOctSize();
           if (byOut!=null) {
        	   byOut[nOff++] = 0x04;
        	   if (dl>127) byOut[nOff++] = (byte)0x81;
        	   byOut[nOff++] = (byte)dl;
        	   NativeCrypto.EC_POINT_point2oct(curve.group, this, handle , byOut, nOff, NativeCrypto.getBnContext());
           }
             	   
           return ((dl>127?3:2)+dl);
        }
        
        public static ECPoint fromDer( ECCurve curve, byte[] derBin ) 
        { 
        	return fromDer( curve, derBin, 0, derBin.length );
        }
        
        /**
         * Parses the layout that toDer writes and returns null, rather than throwing, on any
         * mismatch. The bytes left after the header must be exactly one uncompressed point.
         */
        public static ECPoint fromDer( ECCurve curve, byte[] derBin, int offset, int len ) 
        {
        	if( len <= 0 )
        		return null;

        	// The first byte must be the tag 0x04.
        	if( derBin[offset++] != 0x04 )
        		return null;
        	
        	len--;
        	if( len <= 0 )
        		return null;
        	
        	// In short form the length is this byte itself. When its high bit is set, the low
        	// seven bits count the big-endian length bytes that follow; for example, 81 85 gives
        	// 133.
        	int tag = derBin[offset++] & 0xff;
        	len--;
        	
        	if( ( tag & 0x80 ) != 0 )
        	{        		
        		int nbytes = tag & 0x7f;
        		if( len < nbytes )
        			return null;
        		
        		// len is reduced before the loop, so afterwards it counts only the bytes that
        		// follow the header.
        		len -= nbytes;
        		tag = 0;
        		while( nbytes > 0 )
        		{
        			tag = ( tag << 8 ) | ( derBin[ offset++ ] & 0xff );
	        		nbytes--;
        		}
        	}
        	
        	int dl = curve.getPointOctSize();
            if( tag != dl )
            	return null;
            
            // Any trailing or missing bytes cause rejection, because the remaining length must
            // equal dl exactly.
            if( len != dl )
            	return null;
            
        	// Only points whose first byte is 0x04, the uncompressed form, are accepted, even
        	// though fromOct is also used for compressed bytes.
        	if( derBin[offset] != 0x04 )
        		return null;
        	
            return fromOct( curve, derBin, offset, dl );
        }
        
        /**
         * Sizes the buffer with a measuring call, then fills it.
         */
        public byte[] toOctCompressed() 
        {
            byte[] buf = new byte[ toOctCompressed( null, 0 ) ];
            this.toOctCompressed( buf, 0 );
            return buf;
        }
        
        /**
         * Returns null when native parsing yields a zero handle, so callers must check the result.
         */
        public static ECPoint fromOct( ECCurve curve, byte[] oct, int offset, int len ) { 
        	long handle = NativeCrypto.EC_POINT_oct2point(  curve.group, oct, offset, len, NativeCrypto.getBnContext() );
        
        	return handle!=0?new ECPoint( curve, handle):null;
        }
 
        /**
         * With buf null it returns only the size, which is what toOctCompressed() and
         * convertECPoint use to measure.
         */
        public int toOctCompressed( byte[] buf, int offset ) 
        {
            return NativeCrypto.EC_POINT_point2oct_compressed( curve.group, this, handle, buf, offset, NativeCrypto.getBnContext() );
        }
        
        /**
         * Each coordinate goes through the BigNum byte encoding and then DYCrypto.BigIntConverter
         * to become a BigInteger.
         */
        public java.security.spec.ECPoint toJAVAECpoint() throws ErrorException {
        	
    		DYCrypto.BigIntConverter conv = new DYCrypto.BigIntConverter();
    		BigInteger X = conv.convert( BigNum.convert( getX() ) );
    		BigInteger Y = conv.convert( BigNum.convert( getY() ) );

        	//Create Java ECPoint instance    		
        	return new java.security.spec.ECPoint(X, Y);
 
        }
    	
        @Override
        protected void finalize() 
        { 
        	// Frees only a nonzero handle.
        	if( handle != 0 )
        		NativeCrypto.EC_POINT_clear_free( handle ); 
        }
               
        /**
         * Adopts a handle that a native call has already created for this curve.
         */
        protected ECPoint( ECCurve curve, long handle ) 
        {
            this.curve = curve;
            this.handle = handle;
        }
		
    	/**
    	 * Serializes etp into bs and returns the encoded length; convert(ECPoint) calls it first
    	 * with null to size the array.
    	 */
    	public static int convert( byte[] bs, ECPoint etp ) throws ErrorException 
		{
	    	Converter C=new Converter(true);
	    	C.buffer=bs;
			convertECPoint( C, etp );
			return C.offset;
		}
	
		public static byte[] convert( ECPoint etp ) throws ErrorException 
		{
			byte[] out = new byte[convert( null, etp )];
			convert( out, etp );  
			return out;
		}    

		public static ECPoint convert( byte[] bs ) throws ErrorException 
		{
	    	Converter C = new Converter(false);
	    	C.buffer=bs;
	    	C.length=bs.length;
			return convertECPoint( C, null );
		}

		/**
		 * The encoding is an int curve nid, then a short length, then the compressed point bytes.
		 * Nid 0 stands for a null point: a null etp, or one without a curve, serializes as only
		 * the nid, and reading nid 0 returns null without consuming more. When reading, the nid is
		 * looked up with ECCurve.find, and an unknown nid goes to Converter.setError.
		 */
		public static ECPoint convertECPoint( Converter C, ECPoint etp ) throws ErrorException 
		{
			int ecrnid=0;
			ECCurve  rcrv=null;
			int ocnt=0;
			
			ecrnid = (C.serializing && etp!=null && etp.curve!=null?etp.curve.nid:0);
			ecrnid = C.convert(ecrnid);	
	    	if (ecrnid==0) return null;
	    		    	
	    	if (!C.serializing) {
	    		rcrv=ECCurve.find(ecrnid);
				if (rcrv==null) Converter.setError();
	    	}
	    	
	    	// The compressed size is measured only when serializing; when reading, it comes from
	    	// C.convert.
	    	ocnt = (C.serializing?etp.toOctCompressed(null, 0):0); 
			ocnt = C.convert((short)ocnt);	

			if (C.serializing) {
				if (C.buffer!=null) {
					etp.toOctCompressed(C.buffer,C.offset);
				}
			}
			else {
				// require checks the length before fromOct, which itself returns null when the
				// bytes do not form a valid point.
				C.require(ocnt);	
				etp=ECPoint.fromOct(rcrv, C.buffer,C.offset, ocnt);
				 
			}
			// Advances past the point bytes in both directions.
			C.advance(ocnt);	
			return etp;
		}	
		
    }
    
    /**
     * One of the three named curves. It holds a native group handle and the curve parameters,
     * which are read once at construction. NativeCrypto's static block creates the instances, and
     * all points and keys of a curve share them.
     */
    public static final class ECCurve 
    {
    	public static ECCurve P256;
    	public static ECCurve P384;
    	public static ECCurve P521;
    	
    	/**
    	 * Filled in the order P256, P384, P521 by NativeCrypto's static block; find and
    	 * findByDyadicID both search it.
    	 */
    	protected static ECCurve[] curves = new ECCurve[3];
        
        public BigNum order;
        public ECPoint generator;
        public BigNum prime;
        public BigNum curveA;
        public BigNum curveB;
        public byte internalId;
        /**
         * Passed to native group and key lookups and written as the first field of ECPoint's
         * encoding.
         */
        public int nid;
        public int octetLength;

        private long group;

        protected ECCurve( int bits, byte internalId, int nid ) 
        { 
			this.internalId = internalId;
    		this.nid = nid;
            // Rounds bits up to whole bytes: 256 gives 32, and (521+7)/8 gives 66.
            octetLength = ( bits + 7 ) / 8;
            
        	group = EC_GROUP_new_by_curve_name( nid );
        	// Native precomputation for the group runs once here, before any point of this curve
        	// is wrapped.
        	EC_GROUP_precompute_mult( this, group, NativeCrypto.getBnContext() );
        	
            // Order, generator, prime, a and b each come back from native code as new handles and
            // are wrapped here, using the constructing thread's context.
            order = new BigNum( NativeCrypto.EC_GROUP_get_order( this, group, NativeCrypto.getBnContext() ) );
            generator = new ECPoint( this, NativeCrypto.EC_GROUP_get_generator ( this, group ) );
            prime = new BigNum( NativeCrypto.EC_GROUP_get_curve_GFp_p( this, group, NativeCrypto.getBnContext() ) );
            curveA = new BigNum( NativeCrypto.EC_GROUP_get_curve_GFp_a( this, group, NativeCrypto.getBnContext() ) );
            curveB = new BigNum( NativeCrypto.EC_GROUP_get_curve_GFp_b( this, group, NativeCrypto.getBnContext() ) );
        }
        
        /**
         * Linear search that returns null when no entry matches; all three entries must already be
         * set, because a null entry would throw.
         */
        public static ECCurve find( int nid ) 
        {
        	for( int i = 0; i< curves.length; i++ )
        		if( curves[i].nid == nid )
        			return curves[i];
        	return null;
        }
        
        public static ECCurve findByDyadicID( int id ) 
        {
        	for( int i = 0; i< curves.length; i++ )
        		if( curves[i].internalId == id )
        			return curves[i];
        	return null;
        }
        
        /**
         * Compressed size is a prefix byte plus x, for example 33 for P256. Uncompressed size is a
         * prefix byte plus x and y, for example 65 for P256 and 133 for P521.
         */
        public int getCompressedPointOctSize() { return octetLength+1; }
        public int getPointOctSize() { return 2*octetLength+1; }
        
        /**
         * A random scalar from zero up to, but not including, the group order.
         */
        public BigNum rand() { return BigNum.randRange( order ); }
        
        /**
         * Builds a java.security EllipticCurve over the prime field from p, a and b, each
         * converted through the BigNum encoding and BigIntConverter.
         */
        public EllipticCurve toJAVACurve() throws ErrorException {
        	
    		DYCrypto.BigIntConverter conv = new DYCrypto.BigIntConverter();
    		BigInteger A = conv.convert( BigNum.convert( curveA ) );
    		BigInteger B = conv.convert( BigNum.convert( curveB ) );
    		BigInteger P = conv.convert( BigNum.convert( prime ) );
     	
    		java.security.spec.ECField field = new ECFieldFp(P);
    		//Create Java EllipticCurve instance    		
        	return new EllipticCurve( field, A, B );
        }
    }
        
//////////////////////////// PRIVATE/NATIVE //////////////////////////////


	private static long getBnContext() { return bnContext.get(); }
	
    /**
     * Used only by the bnContext thread-local to create and free the per-thread contexts.
     */
    private static native long BN_CTX_new();
    private static native void BN_CTX_free(long ctx);

    /**
     * Each native that takes an Object before a long handle receives the handle's owning Java
     * object. Passing it keeps that object reachable during the call, so its finalizer cannot free
     * the handle while native code is using it.
     */
    private static native long BN_add(Object regHolder, long a, Object regHolder1, long b);
    private static native long BN_add_mod(Object regHolder, long a, Object regHolder1, long b, Object regHolder2, long m, long ctx);
    private static native int BN_cmp(Object regHolder, long a, Object regHolder1, long b);
    private static native long BN_bin2bn(byte[] bin, int offset, int length);
    private static native int BN_bn2bin(Object regHolder, long a, byte[] to, int offset);
    private static native void BN_clear_free(long a);
    private static native long BN_div(Object regHolder, long a, Object regHolder1, long d, long ctx);
    private static native long BN_exp(Object regHolder, long a, Object regHolder1, long p, long ctx);
    private static native long BN_dup(Object regHolder, long a);
    private static native long BN_from_int(int i);
    private static native long BN_gcd(Object regHolder, long a, Object regHolder1, long b, long ctx);
    private static native long BN_generate_prime(int bits, boolean safe);
    private static native boolean BN_is_odd(Object regHolder, long a);
    private static native boolean BN_is_zero(Object regHolder, long a);
    private static native long BN_inv_mod(Object regHolder, long a, Object regHolder1, long m, long ctx);
    private static native long BN_lshift(Object regHolder, long a, int n);
    private static native long BN_mod(Object regHolder, long a, Object regHolder1, long m, long ctx);
    private static native long BN_mul(Object regHolder, long a, Object regHolder1, long b, long ctx);
    private static native long BN_mul_mod(Object regHolder, long a, Object regHolder1, long b, Object regHolder2, long m, long ctx);
    private static native long BN_neg(Object regHolder, long a);
    private static native long BN_new();
    private static native int BN_num_bits(Object regHolder, long a);
    private static native long BN_pow_mod(Object regHolder, long a, Object regHolder1, long p, Object regHolder2, long m, long ctx);
    private static native long BN_rand_range(Object regHolder, long range);
    private static native long BN_rshift(Object regHolder, long a, int n);
    private static native int BN_sign(Object regHolder, long a);
    private static native long BN_sqr(Object regHolder, long a, long ctx);
    private static native long BN_sub(Object regHolder, long a, Object regHolder1, long b);
    private static native long BN_sub_mod(Object regHolder, long a, Object regHolder1, long b, Object regHolder2, long m, long ctx);

    /**
     * out receives len bytes of shared secret; the two Objects own the pub and priv handles.
     */
    private static native int ECDH_compute_key( byte[] out, int len, Object ECPoint, long pub, Object key, long priv );
    private static native int ECDSA_do_verify(Object key, long eckey, byte[] hash, Object sig_, long r, Object sig_1, long s );

    private static native long EC_KEY_new_by_curve_name( int nid );
    private static native void EC_KEY_free( long handle );
    private static native long EC_KEY_get0_private_key( Object regHolder, long key );
    private static native int EC_KEY_generate_key(Object regHolder, long key);
    private static native int EC_KEY_set_private_key(Object regHolder, long key, Object sreg, long k);
    private static native int EC_KEY_set_public_key(Object regHolder, long key, Object reg, long pub);
        
    
    private static native void EC_POINT_clear_free(long p);
    private static native long EC_POINT_dup(long group, Object reg, long src);
    private static native long EC_POINT_add( long group, Object r, long a, Object b, long b_, long ctx );
    private static native int EC_POINT_cmp( long group, Object a, long a_, Object b, long b_, long ctx );
    private static native long EC_POINT_mul( long group, Object regHolder, long p, Object regHold1, long n, long ctx );
    private static native long EC_POINT_get_affine_coordinates_GFp_x( long group, Object p, long p_, long x );
    private static native long EC_POINT_get_affine_coordinates_GFp_y( long group, Object p, long p_, long y );
    private static native void EC_POINT_invert( long group, Object r, long a, long ctx );
    private static native int EC_POINT_is_at_infinity( long group, Object p, long p_ );
    private static native int EC_POINT_is_on_curve( long group, Object p, long p_, long ctx );
    private static native long EC_POINT_new(long group);
    private static native int EC_POINT_set_compressed_coordinates_GFp( long group, Object r, long r_, Object BN, long BN_, int y_bit, long ctx );
    /**
     * A zero return means parsing failed, which fromOct maps to null.
     */
    private static native long EC_POINT_oct2point( long group, byte[] binary,int offset,int length, long ctx );
    private static native int EC_POINT_point2oct_compressed( long group, Object p, long p_, byte[] out, int offset, long ctx );
    private static native int EC_POINT_point2oct( long group, Object p, long p_, byte[] out, int offset, long ctx );
        
    private static native long EC_GROUP_new_by_curve_name(int nid);
	private static native long EC_GROUP_get_order( Object regHolder, long group, long order );
	private static native long EC_GROUP_get_generator( Object regHolder, long group );
	private static native long EC_GROUP_get_curve_GFp_p( Object regHolder, long group, long prime );
	private static native long EC_GROUP_get_curve_GFp_a( Object regHolder, long group, long a );
	private static native long EC_GROUP_get_curve_GFp_b( Object regHolder, long group, long b );
	private static native int  EC_GROUP_precompute_mult( Object regHolder, long group, long ctx );
    
    private static native long EVP_CIPHER_get_cbc_type( int id );
    private static native long EVP_CIPHER_get_ccm_type( int id );
    private static native long EVP_CIPHER_get_ctr_type( int id );
    private static native long EVP_CIPHER_get_ecb_type( int id );
    private static native long EVP_CIPHER_get_gcm_type( int id );
    private static native long EVP_CIPHER_get_xts_type( int id );
	
	private static native int EVP_CipherFinal(Object cipher, long ctx, byte[] out, int outl);
	private static native int EVP_CipherInit(Object cipher, long ctx, long type, byte[] key, byte[] iv, int enc);
	private static native int EVP_CipherUpdate(Object cipher, long ctx, byte[] in, int inl, byte[] out, int outl, int offset );
	
	private static native void EVP_CIPHER_CTX_free(long ctx);
    private static native long EVP_CIPHER_CTX_new();
	private static native int EVP_CIPHER_CTX_ctrl(Object cipher, long ctx, int type, int arg, byte[] ptr, int offset);
    private static native int EVP_CIPHER_CTX_set_padding(Object cipher, long ctx, int padding);

    /**
     * Called once from the static block, where false aborts class initialization.
     */
    private static native boolean init();

}
