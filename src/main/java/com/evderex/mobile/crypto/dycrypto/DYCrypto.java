package com.evderex.mobile.crypto.dycrypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.utils.DYLog;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/**
 * Device-side helpers: the P-256 signing key kept in the Android keystore under the token UID,
 * random values, and BigInteger conversion in the Converter BigNum layout.
 */
public class DYCrypto
{
	private static final String TAG = "DYCrypto";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns the X.509 encoded public key, or null on failure. User authentication is only
	 * required when a keyguard is set, since the keystore refuses it otherwise.
	 */
	public static byte[] generateSignKeypairInSecureElement( String alias, boolean keyguardEnabled, Context context, boolean userAuthRequired )
	{
		return generateSignKeypair( alias, userAuthRequired && keyguardEnabled );
	}

	public static byte[] generateSignKeypairInSecureElementWithUserAuth( String alias )
	{
		return generateSignKeypair( alias, true );
	}

	private static byte[] generateSignKeypair( String alias, boolean userAuthRequired )
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance( KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore" );
			generator.initialize( new KeyGenParameterSpec.Builder( alias, KeyProperties.PURPOSE_SIGN )
					.setAlgorithmParameterSpec( new ECGenParameterSpec( "secp256r1" ) )
					.setDigests( KeyProperties.DIGEST_SHA256 )
					.setUserAuthenticationRequired( userAuthRequired )
					.build() );
			return generator.generateKeyPair().getPublic().getEncoded();
		} catch( Exception e ) {
			DYLog.e( TAG, "failed to generate sign key pair", e );
			return null;
		}
	}

	/**
	 * SHA256withECDSA (DER) signature with the key under alias, or null on failure.
	 */
	public static byte[] signWithAndroidKeyStore( String alias, byte[] data )
	{
		try {
			KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
			keyStore.load( null );
			Signature signature = Signature.getInstance( "SHA256withECDSA" );
			signature.initSign( (PrivateKey)keyStore.getKey( alias, null ) );
			signature.update( data );
			return signature.sign();
		} catch( Exception e ) {
			DYLog.e( TAG, "failed to sign with android keystore", e );
			return null;
		}
	}

	public static void deleteTokenSignKey( String alias )
	{
		try {
			KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
			keyStore.load( null );
			keyStore.deleteEntry( alias );
		} catch( Exception e ) {
			DYLog.e( TAG, "failed to delete sign key", e );
		}
	}

	public static String generateGUID()
	{
		return UUID.randomUUID().toString();
	}

	public static byte[] generateRandomBytes( int length )
	{
		byte[] bytes = new byte[length];
		random.nextBytes( bytes );
		return bytes;
	}

	/**
	 * Converts between BigInteger and the Converter BigNum layout (sign, short length, magnitude).
	 */
	public static class BigIntConverter
	{
		public BigInteger convert( byte[] data ) throws ErrorException
		{
			Converter C = new Converter( false );
			C.buffer = data;
			C.length = data.length;
			return C.convert( (BigInteger)null );
		}

		public byte[] convert( BigInteger value ) throws ErrorException
		{
			Converter C = new Converter( true );
			C.convert( value );
			C.buffer = new byte[C.offset];
			C.offset = 0;
			C.convert( value );
			return C.buffer;
		}
	}
}
