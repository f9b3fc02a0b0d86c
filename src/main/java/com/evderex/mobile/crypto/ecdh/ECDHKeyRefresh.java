package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.security.SecureRandom;

/**
 * Refreshes ECDH key shares using randomness contributed by both parties.
 */
public class ECDHKeyRefresh implements Convertable {

    protected ECDHKey key;

    /**
     * The initiator's 32 random bytes. This is the only field serialized, so it survives between
     * request() and evaluate(), but the key does not.
     */
    private byte[] seed;

    private SecureRandom random = new SecureRandom();

    public ECDHKeyRefresh(ECDHKey key) {
        this.key = key;
    }

    @Override
    public void convert(Converter converter) throws ErrorException {
        int length = converter.beginStruct();
        converter.convertVersion((byte) 0);
        seed = converter.convert(seed);
        converter.endStruct(length);
    }

    /**
     * Evaluate a refresh response. This is done by the client that initiated the refresh.
     *
     * @param response The response.
     * @throws ErrorException Error.
     */
    public void evaluate(Response response) throws ErrorException {
        // Randomness shorter than 32 bytes fails with -5.
        if (response.randomness.length < 32) {
            throw new ErrorException(-5);
        }

        // Same argument order as the responder's refresh(true, request.seed, randomness), so both
        // derive equal rnd. The initiator subtracts while the responder adds.
        key.refresh(false, seed, response.randomness);
    }

    /**
     * Return the key.
     *
     * @return The key.
     */
    public ECDHKey getKey() {
        return key;
    }

    /**
     * Create a refresh request by generating a seed.
     *
     * @return The refresh request.
     * @throws ErrorException Error.
     */
    public Request request() throws ErrorException {
        // Each call replaces the stored seed, so only the latest request can be evaluated.
        seed = new byte[32];
        random.nextBytes(seed);
        return new Request(seed);
    }

    /**
     * Respond to a refresh request.
     * This is done by the client that approved the refresh.
     *
     * @param request The request to respond.
     * @return Response with randomness.
     * @throws ErrorException Error.
     */
    public Response response(Request request) throws ErrorException {
        if (request.seed.length < 32) {
            throw new ErrorException(-5);
        }
        byte[] randomness = new byte[32];
        random.nextBytes(randomness);
        // The responder's key changes before the initiator evaluates. Unless the initiator
        // evaluates this response, the two shares no longer sum to the original secret.
        key.refresh(true, request.seed, randomness);
        return new Response(randomness);
    }

    /**
     * Holds all data needed for a refresh request message.
     */
    public static class Request implements Convertable {

        private byte[] seed;

        protected Request(byte[] seed) {
            this.seed = seed;
        }

        public void convert(Converter converter) throws ErrorException {
            int length = converter.beginStruct();
            converter.convertVersion((byte) 0);
            seed = converter.convert(seed);
            converter.endStruct(length);
        }

    }

    /**
     * Holds all data needed for a refresh response message.
     */
    public static class Response implements Convertable {

        private byte[] randomness;

        public Response() {
        }

        protected Response(byte[] randomness) {
            this.randomness = randomness;
        }

        public void convert(Converter converter) throws ErrorException {
            int length = converter.beginStruct();
            converter.convertVersion((byte) 0);
            randomness = converter.convert(randomness);
            converter.endStruct(length);
        }

    }

}
