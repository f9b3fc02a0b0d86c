package com.evderex.mobile.tokens;

import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.aesgcm.AESGCM;

import java.nio.charset.StandardCharsets;

/**
 * The secure-messaging state a token shares with the server: the key km (replaced after every
 * reply), r (part of h), the key version and the request counter.
 */
public class DYSecureMessagingData {
    private byte[] km;
    private byte[] r;
    public int keyVersion;
    private int counter;

    /**
     * Starts a new enrollment: fresh km and r, key version and counter back to 0.
     */
    public void init(byte[] km, byte[] r) {
        this.km = km;
        this.r = r;
        this.keyVersion = 0;
        this.counter = 0;
    }

    /**
     * h = SHA-256(authData || r || deviceId); a null authData adds nothing.
     */
    public byte[] calcH(String authData, byte[] r, String deviceId) {
        byte[] auth = authData == null ? new byte[0] : authData.getBytes(StandardCharsets.UTF_8);
        byte[] device = deviceId == null ? new byte[0] : deviceId.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[auth.length + r.length + device.length];
        System.arraycopy(auth, 0, data, 0, auth.length);
        System.arraycopy(r, 0, data, auth.length, r.length);
        System.arraycopy(device, 0, data, auth.length + r.length, device.length);
        return HashUtils.calcSHA256(data);
    }

    /**
     * Returns {encrypted request, refresh data}; the refresh data decrypts the matching reply.
     */
    public byte[][] encryptWithAutoRefresh(byte[] plaintext, byte[] auth) throws Throwable {
        return AESGCM.encryptWithAutoRefresh(km, plaintext, auth);
    }

    /**
     * Returns {plaintext, next km}.
     */
    public byte[][] decryptWithAutoRefresh(byte[] refreshData, byte[] cipher, byte[] auth) throws ErrorException {
        return AESGCM.decryptWithAutoRefresh(km, cipher, refreshData, auth);
    }

    public byte[] getKm() {
        return km;
    }

    public void setKm(byte[] km) {
        this.km = km;
    }

    public byte[] getR() {
        return r;
    }

    public void setR(byte[] r) {
        this.r = r;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void incrementKeyVersion() {
        keyVersion++;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void incrementCounter() {
        counter++;
    }
}
