/*
 * Runs a two-message one-time password exchange over AES-CBC. request encrypts the current time in
 * seconds; response checks that timestamp against the time range, hashes the 8-byte mvf from the
 * shared SHA-1 midstate and returns the digest encrypted under a fresh IV. evaluate decrypts that
 * digest, hashes it again from its own midstate and truncates the result to a 31-bit code.
 */
package com.evderex.mobile.crypto.hmacsha1;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.security.SecureRandom;
import java.util.Date;

/**
 * A class to compute TOTP - time-based one-time password.
 */
public class HMACSHA1OTP {

    static public class Request implements Convertable {

        byte[] timestamp;
        byte[] iv;

        byte[] ciphertext;

        public Request() {
        }

        protected Request(byte[] pTimestamp, byte[] pIV, byte[] pCiphertext) {
            timestamp = pTimestamp;
            iv = pIV;
            ciphertext = pCiphertext;
        }

        /**
         * The same method both reads and writes, so the field order timestamp, iv, ciphertext
         * fixes the wire layout for both sides.
         */
        public void convert(Converter pConverter) throws ErrorException {
            int position = pConverter.beginStruct();
            pConverter.convertVersion((byte) 0);
            timestamp = pConverter.convert(timestamp);
            iv = pConverter.convert(iv);
            ciphertext = pConverter.convert(ciphertext);
            pConverter.endStruct(position);
        }
    }

    static public class Response implements Convertable {

        byte[] iv;

        byte[] ciphertext;

        public Response() {
        }

        protected Response(byte[] pIV, byte[] pCiphertext) {
            iv = pIV;
            ciphertext = pCiphertext;
        }

        public void convert(Converter pConverter) throws ErrorException {
            int position = pConverter.beginStruct();
            pConverter.convertVersion((byte) 0);
            iv = pConverter.convert(iv);
            ciphertext = pConverter.convert(ciphertext);
            pConverter.endStruct(position);
        }
    }

    private Date rangeStart = null;
    private Date rangeEnd = null;
    private long mvf;
    private SecureRandom random = new SecureRandom();
    protected HMACSHA1Key key;

    public HMACSHA1OTP(HMACSHA1Key pKey) {
        key = pKey;
    }

    public int evaluate(Response pResponse) throws ErrorException {

        byte[] iv = pResponse.iv;
        if (iv.length != 16) {
            throw new ErrorException(-5);
        }

        byte[] ciphertext = pResponse.ciphertext;
        // A 20-byte digest plus 12 bytes of PKCS5 padding is exactly two AES blocks.
        if (ciphertext.length != 16 * 2) {
            throw new ErrorException(-5);
        }

        byte[] plaintext = key.decrypt(ciphertext, iv);
        if (plaintext.length != 20) {
            throw new ErrorException(-5);
        }

        SharedSHA1 sha1 = new SharedSHA1();
        // Resumes SHA-1 from the 20-byte seed midstate with 64 bytes already counted, so when the
        // seed came from hashWithPad the output equals a hash of the padded key block followed by
        // plaintext, as in HMAC.
        sha1.restoreState(key.sharedSeed, 64);
        sha1.update(plaintext, 0, plaintext.length);
        byte[] hash = sha1.finish();
        // The low nibble of the last byte picks an offset of 0..15, so the 4-byte read ends by
        // index 18 at most; for example, last byte 0x5a gives offset 10 and reads bytes 10..13,
        // then the sign bit is cleared.
        int offset = hash[hash.length - 1] & 0xf;
        return Converter.getBE4(hash, offset) & 0x7FFFFFFF;
    }

    public Request request() throws ErrorException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // Seconds since the epoch; 8 bytes encrypt to one 16-byte block, which response requires.
        long ts = new java.util.Date().getTime() / 1000;
        byte[] timestamp = new byte[8];
        Converter.setBE8(timestamp, 0, ts);
        byte[] ciphertext = key.encrypt(timestamp, iv);
        return new Request(timestamp, iv, ciphertext);
    }

    public Response response(Request pRequest) throws ErrorException {

        byte[] timestamp = pRequest.timestamp;
        if (timestamp.length != 8) {
            throw new ErrorException(-5);
        }
        byte[] iv = pRequest.iv;
        if (iv.length != 16) {
            throw new ErrorException(-5);
        }
        byte[] ciphertext = pRequest.ciphertext;
        if (ciphertext.length != 16) {
            throw new ErrorException(-5);
        }

        long ts = Converter.getBE8(timestamp, 0);
        // Bounds are compared in whole seconds and a null bound is skipped; for example, a start
        // of 1000500 ms allows ts 1000 but rejects 999.
        if ((rangeStart != null) && (ts < (rangeStart.getTime() / 1000))) {
            throw new ErrorException(-5);
        }
        if ((rangeEnd != null) && (ts > (rangeEnd.getTime() / 1000))) {
            throw new ErrorException(-5);
        }

        timestamp = key.decrypt(ciphertext, iv);

        if (timestamp.length != 8) {
            throw new ErrorException(-5);
        }
        // The cleartext timestamp range-checked above must equal the decrypted copy, tying the
        // checked value to the key.
        if (ts != Converter.getBE8(timestamp, 0)) {
            throw new ErrorException(-5);
        }

        // mvf is 0 unless setMVF was called.
        byte[] mvfBytes = new byte[8];
        Converter.setBE8(mvfBytes, 0, mvf);
        SharedSHA1 sha1 = new SharedSHA1();
        sha1.restoreState(key.sharedSeed, 64);
        sha1.update(mvfBytes, 0, 8);
        byte[] hash = sha1.finish();

        byte[] responseIv = new byte[16];
        random.nextBytes(responseIv);
        return new Response(responseIv, key.encrypt(hash, responseIv));
    }

    /**
     * Auto-unboxes, so a null argument throws NullPointerException.
     */
    public void setMVF(Long MVF) {
        mvf = MVF;
    }

    public void setTimeRange(Date start, Date end) {
        rangeStart = start;
        rangeEnd = end;
    }

}
