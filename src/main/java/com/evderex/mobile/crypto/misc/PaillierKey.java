package com.evderex.mobile.crypto.misc;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;

/**
 * Paillier key with g = n + 1. A public key holds only n; a private key also holds the primes p
 * and q. Ciphertexts live mod n^2.
 */
public class PaillierKey implements Convertable
{
	private BigNum n;
	private BigNum p;
	private BigNum q;

	/**
	 * n is the product of two primes of bits/2 bits each.
	 */
	public void generate( int bits )
	{
		p = BigNum.generatePrime( bits / 2, false );
		q = BigNum.generatePrime( bits / 2, false );
		n = p.mul( q );
	}

	public void createPub( BigNum n )
	{
		createPrv( n, null, null );
	}

	public void createPrv( BigNum n, BigNum p, BigNum q )
	{
		this.n = n;
		this.p = p;
		this.q = q;
	}

	public BigNum getN() { return n; }
	public BigNum getP() { return p; }
	public BigNum getQ() { return q; }
	public BigNum getSqrN() { return n.sqr(); }
	public BigNum getPhiN() { return p.sub( 1 ).mul( q.sub( 1 ) ); }

	/**
	 * (1 + n)^m * r^n mod n^2, computed as (1 + m*n) * r^n.
	 */
	public BigNum encrypt( BigNum m, BigNum r )
	{
		BigNum n2 = getSqrN();
		return m.mulMod( n, n2 ).addMod( 1, n2 ).mulMod( r.powMod( n, n2 ), n2 );
	}

	/**
	 * L(c^phi mod n^2) * phi^-1 mod n, with L(u) = (u - 1) / n.
	 */
	public BigNum decrypt( BigNum c )
	{
		BigNum phi = getPhiN();
		BigNum u = c.powMod( phi, getSqrN() );
		return u.sub( 1 ).div( n ).mulMod( phi.invMod( n ), n );
	}

	/**
	 * Encrypts plaintext(c) * k.
	 */
	public BigNum mulCipher( BigNum c, BigNum k )
	{
		return c.powMod( k, getSqrN() );
	}

	/**
	 * Encrypts plaintext(a) + plaintext(b).
	 */
	public BigNum addCiphers( BigNum a, BigNum b )
	{
		return a.mulMod( b, getSqrN() );
	}

	/**
	 * Two flags say whether n and the primes follow, so an empty or public-only key round-trips.
	 */
	@Override
	public void convert( Converter converter ) throws ErrorException
	{
		int position = converter.beginStruct();
		converter.convertVersion( (byte)0 );
		boolean hasN = converter.convert( n != null );
		boolean hasPrimes = converter.convert( p != null );
		if( hasN )
			n = BigNum.convertBigNum( converter, n );
		if( hasPrimes ) {
			p = BigNum.convertBigNum( converter, p );
			q = BigNum.convertBigNum( converter, q );
		}
		converter.endStruct( position );
	}
}
