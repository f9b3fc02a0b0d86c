package com.evderex.mobile.crypto;

/**
 * An object that Converter can write and read. The same convert method does both, so the order
 * of its calls is the stored format.
 */
public interface Convertable
{
	void convert( Converter converter ) throws ErrorException;
}
