/*
 * Byte-array helpers for the CRC code: one fills a new salt array from a Random seeded with the
 * current time, the other joins several arrays end to end into one new array.
 */
package com.fenvono.usb_printportlibs.crypto;

import java.util.Random;

/**
 * 字节转换利工具类
 */

public final class ByteUtils {
    private static final byte[] NIBBLE_TO_INTEGER = new byte[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0, 0, 0, 0, 10, 11, 12, 13, 14, 15
    };
    private static final char[] INTEGER_TO_NIBBLE = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Returns eight bytes, each drawn from 0..255 and cast to byte, so values above 127 come out
     * negative; two calls in the same millisecond share a seed and give the same bytes.
     */
    public static byte[] randomSalt(int len) {
        byte[] result = new byte[8];
        Random rand = new Random(System.currentTimeMillis());
        for (int i = 0; i < 8; ++i) {
            result[i] = (byte) rand.nextInt(256);
        }
        return result;
    }

    /**
     * Makes two passes: the first sums the lengths so the result is allocated once, the second
     * copies each array in argument order, so {1,2} and {3} give {1,2,3}; a null element throws
     * during the length sum.
     */
    public static byte[] concatArrays(byte[]... symbols) {
        int len = 0;

        for (int i = 0; i < symbols.length; i++) {
            len += symbols[i].length;
        }
        byte[] result = new byte[len];
        int idx = 0;

        for (int i = 0; i < symbols.length; i++) {
            for (int n = 0; n < symbols[i].length; n++) {
                result[idx++] = symbols[i][n];
            }
        }
        return result;
    }
}
