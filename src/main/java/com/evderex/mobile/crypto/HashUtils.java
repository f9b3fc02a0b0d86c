package com.evderex.mobile.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 helpers, the shared-random derivation both parties use, and the hash type numbering
 * that goes on the wire (0 unknown, 1 SHA-1, 2 SHA-224, 3 SHA-256, 4 SHA-384, 5 SHA-512).
 */
public class HashUtils
{
	private static final String[] hashNames = { null, "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };

	// PKCS#1 DigestInfo prefixes (RFC 8017, section 9.2), indexed by hash type.
	private static final byte[][] hashOIDs = {
		null,
		{ 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 },
		{ 0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c },
		{ 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 },
		{ 0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 },
		{ 0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 } };

	public static MessageDigest getSHA256()
	{
		try {
			return MessageDigest.getInstance( "SHA-256" );
		} catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( e );
		}
	}

	public static byte[] calcSHA256( byte[] in )
	{
		return getSHA256().digest( in );
	}

	public static void calcSHA256( byte[] in, int offset, int len, byte[] out )
	{
		MessageDigest md = getSHA256();
		md.update( in, offset, len );
		System.arraycopy( md.digest(), 0, out, 0, 32 );
	}

	/**
	 * outLen bytes of SHA-256( counter ‖ a ‖ b ) for counter 0, 1, ... (4 bytes, big-endian),
	 * the last block truncated.
	 */
	public static byte[] genSharedRandom( byte[] a, byte[] b, int outLen )
	{
		byte[] out = new byte[outLen];
		byte[] counter = new byte[4];
		MessageDigest md = getSHA256();
		for( int i = 0; i * 32 < outLen; i++ ) {
			Converter.setBE4( counter, 0, i );
			md.update( counter );
			md.update( a );
			md.update( b );
			byte[] block = md.digest();
			System.arraycopy( block, 0, out, i * 32, Math.min( 32, outLen - i * 32 ) );
		}
		return out;
	}

	/**
	 * Hashes the Converter encoding of bn (sign, length, magnitude).
	 */
	public static void sha256Update( MessageDigest md, NativeCrypto.BigNum bn )
	{
		try {
			md.update( NativeCrypto.BigNum.convert( bn ) );
		} catch( ErrorException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Hashes the Converter encoding of point (curve nid, length, compressed point).
	 */
	public static void sha256Update( MessageDigest md, NativeCrypto.ECPoint point )
	{
		try {
			md.update( NativeCrypto.ECPoint.convert( point ) );
		} catch( ErrorException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Returns 0 for a JCA digest name it does not know.
	 */
	public static int getHashType( String name )
	{
		for( int i = 1; i < hashNames.length; i++ )
			if( hashNames[i].equalsIgnoreCase( name ) )
				return i;
		return 0;
	}

	public static String getHashName( int type )
	{
		return type > 0 && type < hashNames.length ? hashNames[type] : null;
	}

	public static byte[] getHashOID( int type )
	{
		return type > 0 && type < hashOIDs.length ? hashOIDs[type] : null;
	}

	/**
	 * True when name is one of the digests above.
	 */
	public static boolean isAlgorithmExits( String name )
	{
		return getHashType( name ) != 0;
	}
}
