package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;

/**
 * Shared setup for the signing proofs: a modulus and two bases the commitments are taken in.
 * Received from the server info ("ecdsa").
 */
public class ECDSAProtoParams implements Convertable
{
	BigNum modulus;
	BigNum base1;
	BigNum base2;

	@Override
	public void convert( Converter converter ) throws ErrorException
	{
		int position = converter.beginStruct();
		converter.convertVersion( (byte)0 );
		modulus = BigNum.convertBigNum( converter, modulus );
		base1 = BigNum.convertBigNum( converter, base1 );
		base2 = BigNum.convertBigNum( converter, base2 );
		converter.endStruct( position );
	}
}
