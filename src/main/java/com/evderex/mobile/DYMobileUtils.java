/*
 * Stateless static helpers for the SDK: Base64, hex and UTF-8 conversions, JSON copying and
 * flattening, URL query building and a SHA-256 proof-of-work solver. The Base64 helpers for
 * strings and JSON go through BytesToBase64 with NO_WRAP, so output has no line breaks.
 * solveChallenge combines concatByteArrays, HashUtils.calcSHA256 and leadingZeroBits.
 */
package com.evderex.mobile;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.evderex.mobile.crypto.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions and small helpers shared by the SDK.
 */
public class DYMobileUtils {

    public static byte[] Base64ToBytes(String base64) {
        // A null input passes through as null instead of throwing.
        return base64 == null ? null : Base64.decode(base64, Base64.NO_WRAP);
    }

    public static String BytesToBase64(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String BytesToUTF8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String StringToBase64(String text) {
        return BytesToBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking gives 0–255, so a byte of -1 prints as "ff" and 10 prints as "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last character: "abc" yields one byte, 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] concatByteArrays(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            // Arrays are joined in argument order; a 2-byte and a 3-byte array give 5 bytes.
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }

    /**
     * Copies every entry of from into into, replacing entries of the same name.
     */
    public static void copyJson(JSONObject from, JSONObject into) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNullOrSizeZero(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static String jsonToBase64(JSONObject json) {
        return BytesToBase64(jsonToBytes(json));
    }

    public static byte[] jsonToBytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns "" for no parameters, else "?name=value&..." URL-encoded, ready to append to an
     * operation.
     */
    public static String parseUrlParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The first pair gets '?' and each later one '&'. URLEncoder turns spaces into
                // '+'. Pair order follows the map's iteration order.
                query.append(query.length() == 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }

    /**
     * Proof of work: fills the 16-byte solution so that SHA-256(challenge || solution) starts with
     * complexity zero bits. Returns false when no solution is found.
     */
    public static boolean solveChallenge(byte[] challenge, byte[] solution, int complexity) {
        // At most Integer.MAX_VALUE - 1 attempts. When false is returned, solution holds the last
        // value tried.
        for (long attempt = 0; attempt < Integer.MAX_VALUE; attempt++) {
            for (int i = 0; i < 8; i++) {
                // Writes the counter big-endian into the last 8 bytes: attempt 258 (0x0102) ends
                // in 01 02, the six bytes before those are zero, and any bytes ahead of the last
                // eight keep the caller's values.
                solution[solution.length - 1 - i] = (byte) (attempt >>> (8 * i));
            }
            if (leadingZeroBits(HashUtils.calcSHA256(concatByteArrays(challenge, solution))) >= complexity) {
                // A complexity of 0 succeeds on the first attempt; each added bit roughly doubles
                // the expected number of tries.
                return true;
            }
        }
        return false;
    }

    private static int leadingZeroBits(byte[] hash) {
        int bits = 0;
        for (byte b : hash) {
            if (b != 0) {
                // The int holds the byte in its low 8 bits, so 24 of its leading zeros are
                // subtracted. Example: bytes 00 1f give 8 + (27 - 24) = 11 bits.
                return bits + Integer.numberOfLeadingZeros(b & 0xff) - 24;
            }
            bits += 8;
        }
        return bits;
    }

    public static Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString coerces values that are not strings, so a number 5 comes out as "5".
            map.put(key, json.getString(key));
        }
        return map;
    }
}
