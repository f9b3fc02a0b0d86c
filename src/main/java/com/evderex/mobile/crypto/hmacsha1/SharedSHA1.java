package com.evderex.mobile.crypto.hmacsha1;

import java.util.Arrays;

final class SharedSHA1 {


    private int stateA = 0x67452301;

    /**
     * State
     */
    private int stateB = -271733879;

    /**
     * State
     */
    private int stateC = -1732584194;

    /**
     * State
     */
    private int stateD = 271733878;

    /**
     * State
     */
    private int stateE = -1009589776;

    /**
     * Working state
     */
    private int workA;

    /**
     * Working state
     */
    private int workB;

    /**
     * Working state
     */
    private int workC;

    /**
     * Working state
     */
    private int workD;

    /**
     * Working state
     */
    private int workE;

    /**
     * Message schedule
     */
    private final int[] schedule = new int[80];
    /**
     * Index of the current word in the block
     */
    int wordIndex = 0;
    /**
     * Index of the current byte in the word
     */
    int byteInWord = 0;
    /**
     * Working text length
     */
    int totalLength = 0;

    SharedSHA1() {
        // updateByte ORs bytes into these words, so they must start at zero.
        Arrays.fill(schedule, 0, 16, 0);
    }

    /**
     * Writes an int to a byte array starting at the given offset
     *
     * @param bytes  The byte array to write to
     * @param offset The start position to write from
     * @param value  The int to write
     */
    static void writeBigEndianInt(byte[] bytes, int offset, int value) {
        bytes[offset + 0] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) (value >> 0);
    }

    static int readBigEndianInt(byte[] arr, int index) {
        // The top byte needs no mask because shifting it by 24 pushes out any sign extension.
        return ((arr[index] << 24) | ((arr[index + 1] & 0xff) << 16) | ((arr[index + 2] & 0xff) << 8) | (arr[index + 3] & 0xff));
    }


    /**
     * Writes the current state to a byte array
     *
     * @param bytes  The byte array to write to
     * @param offset The start position to write from
     */
    private final void writeState(final byte[] bytes, final int offset) {
        writeBigEndianInt(bytes, offset + 0, stateA);
        writeBigEndianInt(bytes, offset + 4, stateB);
        writeBigEndianInt(bytes, offset + 8, stateC);
        writeBigEndianInt(bytes, offset + 12, stateD);
        writeBigEndianInt(bytes, offset + 16, stateE);
    }

    /**
     * Compresses a block of text
     */
    final void compressBlock() {
        // Each expanded word combines the words at i-3, i-8, i-14 and i-16, rotated left by 1.
        for (int i = 16, j = 13, h = 8, k = 2, l = 0; i <= 79; i++, j++, h++, k++, l++) {
            schedule[i] = rotateLeft(schedule[j] ^ schedule[h] ^ schedule[k]
                    ^ schedule[l], 1);
        }
        workA = stateA;
        workB = stateB;
        workC = stateC;
        workD = stateD;
        workE = stateE;

        // The four 20-step rounds differ only in the mixing function and the added constant.
        int i = 0;
        while (i < 20) {
            step(i++, (workB & workC | ~workB & workD) + 1518500249);
        }

        while (i < 40) {
            step(i++, (workB ^ workC ^ workD) + 1859775393);
        }

        while (i < 60) {
            step(i++, (workB & workC | workB & workD | workC & workD) - 1894007588);
        }
        while (i < 80) {
            step(i++, (workB ^ workC ^ workD) - 899497514);
        }

        stateA += workA;
        stateB += workB;
        stateC += workC;
        stateD += workD;
        stateE += workE;

        // Resets for the next block. Clearing the first 16 words again keeps the OR-in of
        // updateByte correct.
        byteInWord = 0;
        wordIndex = 0;

        Arrays.fill(schedule, 0, 16, 0);
    }

    public byte[] finish() {
        final byte[] result = new byte[20];
        finishInto(result, 0);
        return result;
    }

    /**
     * Returns the chaining state without padding, unlike finish(), so hashing can resume later via
     * restoreState.
     */
    final byte[] stateBytes() {
        byte[] tmp = new byte[20];
        writeState(tmp, 0);
        return tmp;
    }

    final void restoreState(byte[] bytes, int len) {
        // Any partly filled block is discarded.
        Arrays.fill(schedule, 0, 16, 0);
        stateA = readBigEndianInt(bytes, 0);
        stateB = readBigEndianInt(bytes, 4);
        stateC = readBigEndianInt(bytes, 8);
        stateD = readBigEndianInt(bytes, 12);
        stateE = readBigEndianInt(bytes, 16);
        byteInWord = 0;
        wordIndex = 0;
        // The length counts bytes already absorbed into the restored state. For example, 64 plus a
        // later 20-byte update gives 84 bytes, or 672 bits.
        totalLength = len;
    }


    private void updateByte(byte input) {

        final int i = this.byteInWord;
        this.schedule[this.wordIndex] |= (input & 0xff) << ((3 - i) * 8);
        this.byteInWord++;
        if (byteInWord == 4) {
            this.byteInWord = 0;
            this.wordIndex++;
        }

        if (this.wordIndex < 16) {
            return;
        }

        compressBlock();
    }

    private final void step(final int step, final int addend) {
        // x is computed before the words shift, because the shift overwrites workA and workE.
        final int x = addend + rotateLeft(workA, 5) + workE
                + schedule[step];
        workE = workD;
        workD = workC;
        workC = rotateLeft(workB, 30);
        workB = workA;
        workA = x;
    }


    void update(final byte[] text, int offset, int length) {
        // Counts bytes in an int. The bit length computed in finishInto overflows once 2^28 bytes
        // are reached.
        totalLength += length;
        for (; length > 0; length--) {
            updateByte(text[offset++]);
        }
    }

    void finishInto(byte[] out, int offset) {
        // Padding bytes are fed directly so they do not count towards the message length
        updateByte((byte) 0x80);
        // The 8-byte length needs bytes 56 to 63. If the 0x80 byte landed past byte 56, zeros fill
        // this block, which compresses and sets wordIndex back to 0, and padding continues in a
        // new block.
        if (this.wordIndex * 4 + byteInWord > 56) {
            while (wordIndex > 0) {
                updateByte((byte) 0);
            }
        }
        // Zero-fills up to byte 56. For example, 20 bytes plus 0x80 gives 21, so 35 zeros follow.
        while (wordIndex < 14) {
            updateByte((byte) 0);
        }

        schedule[14] = 0;
        // Only the low 32 bits of the bit length are used. Word 14 holds the high bits and is
        // always zero.
        schedule[15] = this.totalLength * 8;
        // Marks the block as full so state matches a normal compress.
        wordIndex = 16;
        byteInWord = 0;

        compressBlock();

        writeState(out, offset);
    }

    private final int rotateLeft(final int n, final int bits) {
        // The unsigned shift keeps sign bits from filling the low end. bits must be from 1 to 31.
        return ((n << bits) | (n >>> (32 - bits)));
    }

}
