package com.evderex.mobile.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Binary serializer for Convertable objects. Each convert call writes its argument and returns it
 * when serializing, or returns the value read when not. Numbers are big-endian. A byte[] is an
 * int length and the bytes; null is written as length 0 and reads back as an empty array.
 * A struct is a 4-byte length of its body, filled in by endStruct. On read, endStruct moves to
 * the end of the body, so fields added by a newer version are skipped.
 * When serializing with a null buffer nothing is stored, but offset still advances, so it ends
 * as the encoded size. Reading past length fails with ErrorException.
 */
public class Converter
{
	public byte[] buffer;
	public int length;
	public int offset;
	public boolean serializing;

	public Converter( boolean serializing )
	{
		this.serializing = serializing;
	}

	public static byte[] convert( Convertable object ) throws ErrorException
	{
		Converter C = new Converter( true );
		object.convert( C );
		C.buffer = new byte[C.offset];
		C.offset = 0;
		object.convert( C );
		return C.buffer;
	}

	public static void convert( Convertable object, byte[] data ) throws ErrorException
	{
		Converter C = new Converter( false );
		C.buffer = data;
		C.length = data.length;
		object.convert( C );
	}

	public static void setError() throws ErrorException
	{
		throw new ErrorException( -5 );
	}

	/**
	 * Returns the struct position to pass to endStruct.
	 */
	public int beginStruct() throws ErrorException
	{
		int position = offset;
		convert( 0 );
		return position;
	}

	public void endStruct( int position )
	{
		if( !serializing )
			offset = position + 4 + getBE4( buffer, position );
		else if( buffer != null )
			setBE4( buffer, position, offset - position - 4 );
	}

	public void convertVersion( byte version ) throws ErrorException
	{
		convert( version );
	}

	/**
	 * Only checks when reading: n more bytes must be left in the buffer.
	 */
	public void require( int n ) throws ErrorException
	{
		if( !serializing && ( n < 0 || length - offset < n ) )
			setError();
	}

	public void advance( int n )
	{
		offset += n;
	}

	public byte convert( byte value ) throws ErrorException
	{
		require( 1 );
		if( !serializing )
			value = buffer[offset];
		else if( buffer != null )
			buffer[offset] = value;
		advance( 1 );
		return value;
	}

	public boolean convert( boolean value ) throws ErrorException
	{
		return convert( (byte)( value ? 1 : 0 ) ) != 0;
	}

	public short convert( short value ) throws ErrorException
	{
		byte high = convert( (byte)( value >> 8 ) );
		byte low = convert( (byte)value );
		return (short)( ( high << 8 ) | ( low & 0xff ) );
	}

	public int convert( int value ) throws ErrorException
	{
		require( 4 );
		if( !serializing )
			value = getBE4( buffer, offset );
		else if( buffer != null )
			setBE4( buffer, offset, value );
		advance( 4 );
		return value;
	}

	public byte[] convert( byte[] value ) throws ErrorException
	{
		int len = convert( value == null ? 0 : value.length );
		if( !serializing ) {
			require( len );
			value = Arrays.copyOfRange( buffer, offset, offset + len );
		}
		else if( buffer != null && len > 0 )
			System.arraycopy( value, 0, buffer, offset, len );
		advance( len );
		return value;
	}

	/**
	 * Same layout as NativeCrypto.BigNum: sign byte, short magnitude length, magnitude.
	 */
	public BigInteger convert( BigInteger value ) throws ErrorException
	{
		byte[] mag = serializing ? value.abs().toByteArray() : null;
		// toByteArray adds a leading zero for the sign bit; zero itself becomes an empty magnitude.
		int skip = ( serializing && mag[0] == 0 ) ? 1 : 0;
		byte sign = convert( (byte)( serializing ? value.signum() : 0 ) );
		short len = convert( (short)( serializing ? mag.length - skip : 0 ) );
		if( !serializing ) {
			require( len );
			value = new BigInteger( 1, Arrays.copyOfRange( buffer, offset, offset + len ) );
			if( sign < 0 )
				value = value.negate();
		}
		else if( buffer != null )
			System.arraycopy( mag, skip, buffer, offset, len );
		advance( len );
		return value;
	}

	public static int getBE4( byte[] b, int off )
	{
		return ( ( b[off] & 0xff ) << 24 ) | ( ( b[off + 1] & 0xff ) << 16 ) | ( ( b[off + 2] & 0xff ) << 8 ) | ( b[off + 3] & 0xff );
	}

	public static long getBE8( byte[] b, int off )
	{
		return ( (long)getBE4( b, off ) << 32 ) | ( getBE4( b, off + 4 ) & 0xffffffffL );
	}

	public static void setBE4( byte[] b, int off, int value )
	{
		b[off] = (byte)( value >>> 24 );
		b[off + 1] = (byte)( value >>> 16 );
		b[off + 2] = (byte)( value >>> 8 );
		b[off + 3] = (byte)value;
	}

	public static void setBE8( byte[] b, int off, long value )
	{
		setBE4( b, off, (int)( value >>> 32 ) );
		setBE4( b, off + 4, (int)value );
	}
}
