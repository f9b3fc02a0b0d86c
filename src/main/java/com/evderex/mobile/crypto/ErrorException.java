package com.evderex.mobile.crypto;

/**
 * Checked failure of a crypto operation, carrying a numeric code (e.g. -4 verification failed,
 * -5 malformed input).
 */
public class ErrorException extends Exception
{
	public ErrorException( int code )
	{
		super( "crypto error " + code );
	}
}
