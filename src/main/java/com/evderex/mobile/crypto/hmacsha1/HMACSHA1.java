/*
 * Wraps the OTP exchange in two static calls that each build a fresh HMACSHA1Key from a raw AES
 * key and a shared seed, then either serialize a new request or deserialize and evaluate a
 * response.
 */
package com.evderex.mobile.crypto.hmacsha1;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class HMACSHA1 {

    public static final byte[] createHMACSHA1OTPRequest(byte[] pKey, byte[] pSharedSeed) throws ErrorException {
        HMACSHA1Key key = new HMACSHA1Key();
        key.setAesKey(new SecretKeySpec(pKey, "AES"));
        key.setSharedSeed(pSharedSeed);
        HMACSHA1OTP otp = new HMACSHA1OTP(key);
        Date start = new Date();
        otp.setTimeRange(start, new Date(start.getTime() + 30000));
        return Converter.convert(otp.request());
    }
    public static final int getHMACSHA1OTPResponse(byte[] pKey, byte[] pSharedSeed, byte[] otpRsp) throws ErrorException {
        HMACSHA1Key key = new HMACSHA1Key();
        key.setAesKey(new SecretKeySpec(pKey, "AES"));
        key.setSharedSeed(pSharedSeed);
        HMACSHA1OTP otp = new HMACSHA1OTP(key);
        HMACSHA1OTP.Response rsp = new HMACSHA1OTP.Response();
        // Fills rsp in place from the serialized bytes; evaluate then returns the 31-bit truncated
        // code.
        Converter.convert(rsp, otpRsp);
        return otp.evaluate(rsp);

    }
}
