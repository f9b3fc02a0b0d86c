/*
 * Decrypts a 48-byte AES-GCM message under a two-half AES key and turns the first 20 plaintext
 * bytes into a 31-bit one-time code. It then replaces the key with a SHA-256 digest of the old
 * first half and the last 16 plaintext bytes. The code comes from the nested SharedSHA1, which
 * resumes SHA-1 from the stored 20-byte seed state and truncates the digest as HOTP does. Both
 * setters must run before step2, and each step2 call moves the key forward, so both sides must
 * handle messages in the same order.
 */
package com.evderex.mobile.crypto.otp;

import com.evderex.mobile.crypto.aesgcm.AESGCM;
import com.evderex.mobile.utils.DYLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class HMacSha1Key {
    private byte[] aesKeyHead;
    private byte[] aesKeyTail;
    private byte[] sharedSeed;

    public byte[] getAesKey() {
        byte[] ret = new byte[32];
        System.arraycopy(aesKeyHead, 0, ret, 0, 16);
        System.arraycopy(aesKeyTail, 0, ret, 16, 16);
        return ret;
    }

    /**
     * Only a 32-byte key is accepted, and it is copied into two 16-byte halves.
     */
    public void setAesKey(byte[] buf) {
        if (buf.length != 32) throw new IllegalArgumentException("Invalid data length");
        aesKeyHead = Arrays.copyOfRange(buf, 0, 16);
        aesKeyTail = Arrays.copyOfRange(buf, 16, 32);
    }

    public void setSharedSeed(byte[] buf) {
        if (buf.length != 20) throw new IllegalArgumentException("Invalid data length");
        sharedSeed = buf;
    }

    public int step2(byte[] header, byte[] request)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        if (request.length != 48) throw new IllegalArgumentException("Invalid message length");

        // The 48 bytes split into 36 bytes of ciphertext and a 12-byte trailing authentication
        // tag, so plain holds 36 bytes: 20 for the code and 16 for the next key.
        int encryptionLength = request.length - 12;
        byte[] encrypted = Arrays.copyOfRange(request, 0, encryptionLength);
        byte[] auth = Arrays.copyOfRange(request, encryptionLength, request.length);
        byte[] plain = new byte[request.length - 12];
        // The two key halves and the header go to the decryptor separately, and a false result
        // stops the call before any key state changes.
        if (!AESGCM.decryptAesGcm(aesKeyHead, encrypted, aesKeyTail, auth, plain, header)) {
            DYLog.w("HMacSha1Key", "Failed to decrypt");
            throw new RuntimeException("Failed to decrypt");
        }

        SharedSHA1 shaCalculator = new SharedSHA1();
        // The count of 64 marks one full block as already absorbed into the seed state, so the
        // final length field covers 64 + 20 = 84 bytes.
        shaCalculator.loadState(sharedSeed, 64);
        shaCalculator.updateBytes(plain, 0, 20);
        byte[] otpFullHash = shaCalculator.finish();
        // The low four bits of the last digest byte choose where to read: for 0x5A the offset is
        // 10 and bytes 10 to 13 are read. Even offset 15 ends inside the 20-byte digest, and
        // masking the sign bit leaves a non-negative value.
        int otpOffset = otpFullHash[19] & 0xf;
        int otp = SharedSHA1.readBigEndianInt(otpFullHash, otpOffset) & 0x7FFFFFFF;

        // The old head is hashed before setAesKey replaces it, and the 32-byte SHA-256 digest
        // exactly meets setAesKey's length check.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(aesKeyHead);
        md.update(plain, 20, 16);
        setAesKey(md.digest());

        return otp;
    }

    static final class SharedSHA1 {

        private int workB, workC, workE, workA, workD;
        private final int wordSchedule[] = /* Word sequence (80 entries). */ new int[ 80 ];
        private int stateA = 0x67452301, stateB = 0xEFCDAB89, stateC = 0x98BADCFE,
                stateD = 0x10325476, stateE = 0xC3D2E1F0;
        /**
         * blockWordIndex is the next word to fill (0 to 15) and byteInWord the next byte in it (0
         * to 3); totalBytes counts hashed bytes for the length field.
         */
        int blockWordIndex = 0, byteInWord = 0, totalBytes = 0;

        SharedSHA1() {
            Arrays.fill(wordSchedule, 0, 16, 0);
        }

        static void writeBigEndianInt(byte[] buf, int offs, int val) {
            buf[offs+0] = (byte)(val >> 24);
            buf[offs+1] = (byte)(val >> 16);
            buf[offs+2] = (byte)(val >> 8);
            buf[offs+3] = (byte)val;
        }

        static int readBigEndianInt(byte[] buf, int offs) {
            int val = buf[offs+3] & 0xFF;
            val |= (buf[offs+2] & 0xFF) << 8;
            val |= (buf[offs+1] & 0xFF) << 16;
            val |= (buf[offs]) << 24;
            return val;
        }

        private final int rotateLeft(int state, int shift) {
            return (state << shift) | (state >>> (32 - shift));
        }

        final void processBlock() {
            int temp1;

            // Expands 16 message words to 80 by XOR and a one-bit left rotation; the 80 steps then
            // run as four groups of 20 with the standard SHA-1 functions and constants.
            for (int index = 16; index < 80; index++) {
                temp1 = wordSchedule[index-3] ^ wordSchedule[index-8] ^ wordSchedule[index-14] ^ wordSchedule[index-16];
                wordSchedule[index] = rotateLeft(temp1, 1);
            }

            workA = stateA;
            workB = stateB;
            workC = stateC;
            workD = stateD;
            workE = stateE;

            for (int index = 0; index < 20; index++) {
                temp1 = (workB & workC) | (~workB & workD);
                roundStep(index, temp1 + 0x5A827999);
            }

            for (int index = 20; index < 40; index++) {
                temp1 = workB ^ workC ^ workD;
                roundStep(index, temp1 + 0x6ED9EBA1);
            }

            for (int index = 40; index < 60; index++) {
                temp1 = (workB & workC) | (workB & workD) | (workC & workD);
                roundStep(index, temp1 + 0x8F1BBCDC);
            }

            for (int index = 60; index < 80; index++) {
                temp1 = workB ^ workC ^ workD;
                roundStep(index, temp1 + 0xCA62C1D6);
            }

            stateA += workA;
            stateB += workB;
            stateC += workC;
            stateD += workD;
            stateE += workE;

            byteInWord = blockWordIndex = 0;
            Arrays.fill(wordSchedule, 0, 16, 0);
        }

        public byte[] finish() {
            byte[] buf = new byte[20];
            finishInto(buf, 0);
            return buf;
        }

        /**
         * Replaces the chaining values with the five big-endian words in state and counts
         * totalBytes as already hashed, so finish pads as if those bytes came first.
         */
        final void loadState(byte[] state, int totalBytes) {
            Arrays.fill(wordSchedule, 0, 16, 0);
            stateA = readBigEndianInt(state, 0);
            stateB = readBigEndianInt(state, 4);
            stateC = readBigEndianInt(state, 8);
            stateD = readBigEndianInt(state, 12);
            stateE = readBigEndianInt(state, 16);

            byteInWord = blockWordIndex = 0;
            this.totalBytes = totalBytes;
        }

        private final void roundStep(int index, int addend) {
            int temp1;
            temp1 = rotateLeft(workA, 5) + workE + wordSchedule[index];
            temp1 += addend;
            workE = workD;
            workD = workC;
            workC = rotateLeft(workB, 30);
            workB = workA;
            workA = temp1;
        }

        private void updateByte(byte val) {
            int curOffs = byteInWord;
            // Bytes fill each word big-endian: byteInWord 0 shifts by 24 and 3 by 0, and ORing
            // works only because the word was zeroed first.
            wordSchedule[blockWordIndex] |= ((val & 0xFF) << ((3 - curOffs) * 8));
            if (++curOffs == 4) {
                blockWordIndex++;
                curOffs = 0;
            }
            byteInWord = curOffs;
            if (blockWordIndex >= 16) {
                processBlock();
            }
        }

        void updateBytes(byte[] buf, int offs, int len) {
            totalBytes += len;
            while (len > 0) {
                updateByte(buf[offs]);
                offs++;
                len--;
            }
        }

        void finishInto(byte[] output, int offs) {
            updateByte((byte)0x80);
            // If more than 56 bytes of the block are used after the 0x80 marker, the 8-byte length
            // no longer fits. The block is then zero-filled until processBlock resets
            // blockWordIndex to 0, and padding continues in a fresh block.
            if ((blockWordIndex*4 + byteInWord) > 56) {
                while (blockWordIndex > 0) {
                    updateByte((byte)0);
                }
            }
            while (blockWordIndex < 14) {
                updateByte((byte)0);
            }
            wordSchedule[14] = 0;
            wordSchedule[15] = totalBytes*8; // NOTE: Doesn't handle len>512MB
            blockWordIndex = 16;
            byteInWord = 0;
            processBlock();
            writeState(output, offs);
        }

        private final void writeState(byte[] output, int offset) {
            writeBigEndianInt(output,  offset, stateA);
            writeBigEndianInt(output,  offset+4, stateB);
            writeBigEndianInt(output,  offset+8, stateC);
            writeBigEndianInt(output,  offset+12, stateD);
            writeBigEndianInt(output,  offset+16, stateE);
        }
    }


}
