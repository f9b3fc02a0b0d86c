/*
 * Holds the AES key and SHA-1 midstate seed used by the OTP exchange, and derives such seeds from
 * a raw key. hashWithPad produces a one-block SHA-1 midstate that HMACSHA1OTP later resumes with
 * restoreState; encrypt and decrypt run AES-CBC with the current key, which deriveAesKey may
 * replace between exchanges.
 */
package com.evderex.mobile.crypto.hmacsha1;

import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA1Key {

    private static final boolean assertionsOff = true;

    protected byte[] sharedSeed;
    private SecretKey aesKey;


    /**
     * XORs pKey into a 64-byte block of pad bytes and compresses that single block, returning the
     * raw 20-byte chaining state rather than a finished digest; a key longer than 64 bytes indexes
     * past the block and throws.
     */
    private static byte[] hashWithPad(byte[] pKey, byte pad) {
        assert assertionsOff || (pKey.length <= 64);
        byte[] pad64 = new byte[64];
        Arrays.fill(pad64, pad);
        for (int i = 0; i < pKey.length; i++) {
            pad64[i] ^= pKey[i];
        }
        SharedSHA1 sha1 = new SharedSHA1();
        sha1.update(pad64, 0, 64);
        return sha1.stateBytes();
    }

    /**
     * Uses the HMAC outer pad 0x5c, while getServerSeed uses the inner pad 0x36.
     */
    public static byte[] getClientSeed(byte[] pKey) {
        return hashWithPad(pKey, (byte) 0x5c);
    }

    public static byte [] getServerSeed(byte[] pKey) {
        return hashWithPad(pKey, (byte) 0x36);
    }

    protected byte[] encrypt(byte[] pInput, byte[] pIV) throws ErrorException {
        assert assertionsOff || (pIV.length == 16);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec ivspec = new IvParameterSpec(pIV);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivspec);
            return cipher.doFinal(pInput);
        }
        catch (Exception ex) {
            // Any cipher failure, such as a bad key, IV length or padding, collapses to code -4.
            throw new ErrorException(-4);
        }
    }

    protected void deriveAesKey(byte [] entropy1,byte [] entropy2) throws ErrorException {
        // Replaces the AES key with 32 bytes mixed from both entropy inputs, giving an AES-256
        // key.
        byte [] entropy3=HashUtils.genSharedRandom(entropy1,entropy2, 32);
        aesKey=new SecretKeySpec(entropy3, "AES");
    }

    protected byte[] decrypt(byte[] pInput, byte[] pIV) throws ErrorException {
        assert assertionsOff || (pIV.length == 16);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec ivspec = new IvParameterSpec(pIV);
            cipher.init(Cipher.DECRYPT_MODE, this.aesKey, ivspec);
            return cipher.doFinal(pInput);
        }
        catch (Exception ex) {
            throw new ErrorException(-4);
        }
    }


    public void setAesKey(SecretKey aesKey) {
        this.aesKey=aesKey;
    }

    public void setSharedSeed(byte[] sharedSeed) {
        this.sharedSeed=sharedSeed;
    }
}
