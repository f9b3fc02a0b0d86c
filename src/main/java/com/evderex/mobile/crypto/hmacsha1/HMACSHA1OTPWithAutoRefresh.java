/*
 * Extends the exchange so a round run through these methods replaces the AES key: request draws
 * and sends a 32-byte local seed, response adds its own 32-byte seed, and each side derives the
 * next key from the pair after using the current key. Both wire types append the seed after the
 * base fields. A requester must call request before evaluate on the same instance so localSeed
 * holds the seed that was sent.
 */
package com.evderex.mobile.crypto.hmacsha1;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.security.SecureRandom;

/**
 * Specialized version of HMACSHA1OTP that refreshes the AES-256 key after each exchange.
 * <p> The client sends a seed along with its request; the server adds a fresh seed to its response,
 * and both sides derive the new key from the two seeds.
 * @see {@link HMACSHA1OTP}
 *
 */
public class HMACSHA1OTPWithAutoRefresh extends HMACSHA1OTP {

    static public class Request extends HMACSHA1OTP.Request {

        byte[] seed;

        public Request() {
        }

        protected Request(HMACSHA1OTP.Request pRequest, byte[] pSeed) {
            super(pRequest.timestamp, pRequest.iv, pRequest.ciphertext);
            seed = pSeed;
        }

        /**
         * Same layout as the base Request with seed appended, still under version 0.
         */
        public void convert(Converter pConverter) throws ErrorException {
            int position = pConverter.beginStruct();
            pConverter.convertVersion((byte) 0);
            timestamp = pConverter.convert(timestamp);
            iv = pConverter.convert(iv);
            ciphertext = pConverter.convert(ciphertext);
            seed = pConverter.convert(seed);
            pConverter.endStruct(position);
        }
    }

    static public class Response extends HMACSHA1OTP.Response {

        byte[] seed;

        public Response() {
        }

        protected Response(HMACSHA1OTP.Response pResponse, byte[] pSeed) {
            super(pResponse.iv, pResponse.ciphertext);
            seed = pSeed;
        }

        public void convert(Converter pConverter) throws ErrorException {
            int position = pConverter.beginStruct();
            pConverter.convertVersion((byte) 0);
            iv = pConverter.convert(iv);
            ciphertext = pConverter.convert(ciphertext);
            seed = pConverter.convert(seed);
            pConverter.endStruct(position);
        }
    }

    /**
     * Seed sent by the latest request; evaluate reads it to derive the next key.
     */
    byte[] localSeed;
    private SecureRandom seedRandom = new SecureRandom();

    public HMACSHA1OTPWithAutoRefresh(HMACSHA1Key pKey) {
        super(pKey);
    }

    /**
     * Takes the subclass Response, so this overloads rather than overrides the base evaluate; a
     * call through a base-typed Response reaches the base method and skips the key refresh.
     */
    public int evaluate(Response pResponse) throws ErrorException {
        if (pResponse.seed.length < 32)
            throw new ErrorException(-5);
        int res = super.evaluate(pResponse);
        // Derived only after super.evaluate, because decryption needs the key the responder used.
        key.deriveAesKey(localSeed, pResponse.seed);
        return res;
    }

    public Response response(Request pRequest) throws ErrorException {
        if (pRequest.seed.length < 32)
            throw new ErrorException(-5);
        HMACSHA1OTP.Response response=super.response(pRequest);
        byte []newSeed=new byte[32];
        seedRandom.nextBytes(newSeed);
        Response res= new Response(response,newSeed);
        // The response was already encrypted under the old key, so the requester can decrypt it
        // before deriving the same new key.
        key.deriveAesKey(pRequest.seed,newSeed);
        return res;
    }

    public Request request() throws ErrorException {
        HMACSHA1OTP.Request request=super.request();
        localSeed=new byte[32];
        seedRandom.nextBytes(localSeed);
        return new Request(request,localSeed);
    }
}
