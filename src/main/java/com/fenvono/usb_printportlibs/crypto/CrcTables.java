/*
 * Builds lookup tables for table-driven CRCs of widths 8 to 64 and uses one 16-bit table to run a
 * chained checksum over data. All tables start as zeros and are filled only by initTables, so it
 * must run before computeCrc16 or hashRounds. hashRounds repeatedly joins data with the previous
 * two-byte checksum, checksums the result through computeCrc16 and copies the shortened result
 * into the caller's array. Its round count is the shared static field rounds, which each call
 * consumes.
 */
package com.fenvono.usb_printportlibs.crypto;

import com.fenvono.usb_printportlibs.core.PrinterBase;

public final class CrcTables {
    // Bit-reversal table for bytes; built but not referenced
    private static final byte[] BIT_REVERSE_TABLE = new byte[]{
            0, -128, 64, -64, 32, -96, 96, -32, 16, -112, 80, -48, 48, -80, 112, -16,
            8, -120, 72, -56, 40, -88, 104, -24, 24, -104, 88, -40, 56, -72, 120, -8,
            4, -124, 68, -60, 36, -92, 100, -28, 20, -108, 84, -44, 52, -76, 116, -12,
            12, -116, 76, -52, 44, -84, 108, -20, 28, -100, 92, -36, 60, -68, 124, -4,
            2, -126, 66, -62, 34, -94, 98, -30, 18, -110, 82, -46, 50, -78, 114, -14,
            10, -118, 74, -54, 42, -86, 106, -22, 26, -102, 90, -38, 58, -70, 122, -6,
            6, -122, 70, -58, 38, -90, 102, -26, 22, -106, 86, -42, 54, -74, 118, -10,
            14, -114, 78, -50, 46, -82, 110, -18, 30, -98, 94, -34, 62, -66, 126, -2,
            1, -127, 65, -63, 33, -95, 97, -31, 17, -111, 81, -47, 49, -79, 113, -15,
            9, -119, 73, -55, 41, -87, 105, -23, 25, -103, 89, -39, 57, -71, 121, -7,
            5, -123, 69, -59, 37, -91, 101, -27, 21, -107, 85, -43, 53, -75, 117, -11,
            13, -115, 77, -51, 45, -83, 109, -19, 29, -99, 93, -35, 61, -67, 125, -3,
            3, -125, 67, -61, 35, -93, 99, -29, 19, -109, 83, -45, 51, -77, 115, -13,
            11, -117, 75, -53, 43, -85, 107, -21, 27, -101, 91, -37, 59, -69, 123, -5,
            7, -121, 71, -57, 39, -89, 103, -25, 23, -105, 87, -41, 55, -73, 119, -9,
            15, -113, 79, -49, 47, -81, 111, -17, 31, -97, 95, -33, 63, -65, 127, -1
    };
    /**
     * Each table holds one entry per byte value and is filled by initTables; until then every
     * entry is zero.
     */
    private static byte[] crc8Table = new byte[256];
    private static byte[] crc8MsbTable = new byte[256];
    private static byte[] crc8LsbTable = new byte[256];
    private static byte[] crc8AltMsbTable = new byte[256];
    private static byte[] crc8AltMsbTable2 = new byte[256];
    private static byte[] crc8AltLsbTable = new byte[256];
    private static byte[] crc8AltLsbTable2 = new byte[256];
    private static byte[] crc8AltTable = new byte[256];
    private static long[] crc64Table1 = new long[256];
    private static long[] crc64Table2 = new long[256];
    private static long[] crc64MsbTable = new long[256];
    private static long[] crc40Table = new long[256];
    private static int[] crc32MsbTable = new int[256];
    private static int[] crc32LsbTable = new int[256];
    /**
     * Despite its name, this is an int table and initTables fills it with the 32-bit MSB-first
     * builder.
     */
    private static int[] crc8LsbTable2 = new int[256];
    private static int[] crc32LsbAltTable = new int[256];
    private static int[] crc32LsbAltTable2 = new int[256];
    private static int[] crc32MsbAltTable = new int[256];
    private static int[] crc32MsbAltTable2 = new int[256];
    private static int[] crc24Table = new int[256];
    private static int[] crc24AltTable = new int[256];
    private static short[] crc16MsbTable = new short[256];
    private static short[] crc16LsbTable = new short[256];
    private static short[] crc16MsbAltTable = new short[256];
    private static short[] crc16LsbAltTable = new short[256];
    private static short[] crc16MsbAltTable2 = new short[256];
    private static short[] crc16LsbAltTable2 = new short[256];
    private static short[] crc16MsbAltTable3 = new short[256];
    private static short[] crc16Table = new short[256];
    private static short[] crc16AltTable = new short[256];
    /**
     * hashRounds counts this down to zero, so after one call later calls do nothing until it is
     * set again; concurrent callers share the same counter.
     */
    public static int rounds = 4;

    // Always shifts by one bit, whatever the shift argument
    private static byte logicalShiftRightByte(byte value, int shift) {
        return (byte) ((value >> 1) & (~(0x80)));
    }

    /**
     * Shifts arithmetically, then clears the copied sign bits with the mask ~(0x8000 >>
     * (shift-1)); for shift 8 on 0x8000, -32768 >> 8 is 0xFF80 and the mask is 0x00FF, giving
     * 0x0080; shift must be at least 1.
     */
    private static short logicalShiftRightShort(short value, int shift) {
        return (short) ((value >> shift) & (~((short) 0x8000 >> (shift - 1))));
    }

    /**
     * For each byte value, runs eight MSB-first division steps: shift left and XOR in the
     * polynomial when the top bit was set, with the byte cast dropping the bit shifted out; with
     * 0x07, i=1 reaches 0x80 after seven steps and the eighth gives 0x07.
     */
    private static void buildCrc8MsbTable(byte[] table, byte polynomial) {
        for (int i = 0; i < 256; i++) {
            byte remainder = (byte) i;

            for (byte bit = 0; bit < 8; bit++) {
                if ((remainder & 0x80) != 0) {
                    remainder = (byte) ((remainder << 1) ^ polynomial);
                } else {
                    remainder = (byte) (remainder << 1);
                }
            }

            table[i] = remainder;
        }
    }

    /**
     * Reflected form: it tests the low bit, shifts right and XORs the polynomial in at the top;
     * with 0x8c, i=0x80 halves down to 0x01 in seven steps and the eighth gives 0x00 ^ 0x8c, so
     * that entry equals the polynomial.
     */
    private static void buildCrc8LsbTable(byte[] table, byte polynomial) {
        for (int i = 0; i < 256; i++) {
            byte remainder = (byte) i;

            for (byte bit = 0; bit < 8; bit++) {
                if ((remainder & 1) != 0) {
                    remainder = (byte) ((logicalShiftRightByte(remainder, 1)) ^ polynomial);
                } else {
                    remainder = logicalShiftRightByte(remainder, 1);
                }
            }

            table[i] = remainder;
        }
    }

    /**
     * Puts the byte in the high half so it divides as the leading byte of a 16-bit register; with
     * 0x1021, i=1 starts at 0x0100, reaches 0x8000 after seven steps, and the eighth gives 0x10000
     * ^ 0x1021, cast to 0x1021.
     */
    private static void buildCrc16MsbTable(short[] table, short polynomial) {
        for (int i = 0; i < 256; i++) {
            short remainder = (short) (i << 8);

            for (byte bit = 0; bit < 8; bit++) {
                if ((remainder & 0x8000) != 0) {
                    remainder = (short) ((remainder << 1) ^ polynomial);
                } else {
                    remainder = (short) (remainder << 1);
                }
            }

            table[i] = remainder;
        }
    }

    /**
     * Reflected 16-bit form; logicalShiftRightShort by 1 keeps the sign bit from refilling the
     * top, so a set low bit always XORs the polynomial into a cleared top bit.
     */
    private static void buildCrc16LsbTable(short[] table, short polynomial) {
        for (int i = 0; i < 256; i++) {
            short remainder = (short) i;

            for (byte bit = 0; bit < 8; bit++) {
                if ((remainder & 1) != 0) {
                    remainder = (short) (logicalShiftRightShort(remainder, 1) ^ polynomial);
                } else {
                    remainder = logicalShiftRightShort(remainder, 1);
                }
            }

            table[i] = remainder;
        }
    }

    /**
     * Tests bit 23 of an int, and bits shifted past it are kept: i=0x80 starts at 0x800000 and the
     * first step gives 0x1000000 ^ polynomial, so entries may have bits above 23 set.
     */
    private static void buildCrc24Table(int[] table, int polynomial) {
        for (int i = 0; i < 256; i++) {
            int remainder = i << 16;

            for (int bit = 0; bit < 8; bit++) {
                if ((remainder & 0x800000) != 0) {
                    remainder = (remainder << 1) ^ polynomial;
                } else {
                    remainder = remainder << 1;
                }
            }

            table[i] = remainder;
        }
    }

    /**
     * The byte starts in bits 24..31, and int overflow drops each bit shifted out of bit 31, so no
     * mask is needed.
     */
    private static void buildCrc32MsbTable(int[] table, int polynomial) {
        for (int i = 0; i < 256; i++) {
            int remainder = (i << 24);

            for (int bit = 0; bit < 8; bit++) {
                if ((remainder & 0x80000000) != 0) {
                    remainder = (remainder << 1) ^ polynomial;
                } else {
                    remainder = (remainder << 1);
                }
            }

            table[i] = remainder;
        }
    }

    /**
     * Masking with 0x7fffffff after >> makes the shift logical; as in the 8-bit case, i=0x80
     * shifts down to 1 and the eighth step makes that entry equal the polynomial.
     */
    private static void buildCrc32LsbTable(int[] table, int polynomial) {
        for (int i = 0; i < 256; i++) {
            int remainder = i;

            for (int bit = 0; bit < 8; bit++) {
                if ((remainder & 0x01) != 0) {
                    remainder = ((remainder >> 1) & 0x7fffffff) ^ polynomial;
                } else {
                    remainder = ((remainder >> 1) & 0x7fffffff);
                }
            }
            table[i] = remainder;
        }
    }

    /**
     * Same reflected scheme as the 32-bit builder, with a 63-bit mask on the long making each
     * right shift logical.
     */
    private static void buildCrc64LsbTable(long[] table, long polynomial) {
        for (int i = 0; i < 256; i++) {
            long remainder = i;

            for (int bit = 0; bit < 8; bit++) {
                if ((remainder & 0x01) != 0) {
                    remainder = ((remainder >> 1) & 0x7fffffffffffffffL) ^ polynomial;
                } else {
                    remainder = (remainder >> 1) & 0x7fffffffffffffffL;
                }
            }
            table[i] = remainder;
        }
    }


    /**
     * Fills every table from fixed polynomials; each builder overwrites all 256 entries, so a
     * repeat call recomputes the same values.
     */
    public static void initTables() {
        buildCrc8MsbTable(crc8Table, (byte) 0x07);
        buildCrc8MsbTable(crc8MsbTable, (byte) 0x8d);
        buildCrc8LsbTable(crc8LsbTable, (byte) 0x8c);
        buildCrc8MsbTable(crc8AltMsbTable, (byte) 0xd5);
        buildCrc8MsbTable(crc8AltMsbTable2, (byte) 0x1d);
        buildCrc8LsbTable(crc8AltLsbTable, (byte) 0xd9);
        buildCrc8LsbTable(crc8AltLsbTable2, (byte) 0xe0);
        buildCrc8LsbTable(crc8AltTable, (byte) 0x9c);
        buildCrc16MsbTable(crc16MsbAltTable, (short) 0x1021);
        buildCrc16LsbTable(crc16LsbAltTable, (short) 0x8408);
        buildCrc16MsbTable(crc16MsbTable, (short) 0x8005);
        buildCrc16LsbTable(crc16LsbTable, (short) 0xa001);
        buildCrc16MsbTable(crc16MsbAltTable2, (short) 0x3d65);
        buildCrc16LsbTable(crc16LsbAltTable2, (short) 0xa6bc);
        buildCrc16MsbTable(crc16MsbAltTable3, (short) 0x8bb7);
        buildCrc16MsbTable(crc16Table, (short) 0x0589);
        buildCrc16MsbTable(crc16AltTable, (short) 0xa097);
        buildCrc24Table(crc24Table, 0x5d6dcb);
        buildCrc24Table(crc24AltTable, 0x864cfb);
        buildCrc32LsbTable(crc32LsbTable, 0xedb88320);
        buildCrc32MsbTable(crc32MsbTable, 0x04c11db7);
        buildCrc32MsbTable(crc8LsbTable2, 0x000000af);
        buildCrc32LsbTable(crc32LsbAltTable, 0x82f63b78);
        buildCrc32LsbTable(crc32LsbAltTable2, 0xd419cc15);
        buildCrc32MsbTable(crc32MsbAltTable, 0x741b8cd7);
        buildCrc32MsbTable(crc32MsbAltTable2, 0x814141ab);

        // Inline 40-bit MSB-first builder: byte i starts in bits 32..39 and bit 39 is tested; like
        // the 24-bit builder, bits shifted above bit 39 stay in the long.
        long tableParameter = 0x4820009l;
        for (int i = 0; i < 256; i++) {
            long remainder = ((long) i) << 32;
            for (byte bit = 0; bit < 8; bit++) {
                if ((remainder & 0x8000000000l) != 0) {
                    remainder = (remainder << 1) ^ tableParameter;
                } else {
                    remainder = (remainder << 1);
                }
            }
            crc40Table[i] = remainder;
        }

        // Inline 64-bit MSB-first builder: the byte starts in the top eight bits, and long
        // overflow drops each bit shifted out.
        tableParameter = 0x42f0e1eba9ea3693L;
        for (int i = 0; i < 256; i++) {
            long remainder = ((long) i) << 56;
            for (byte bit = 0; bit < 8; bit++) {
                if ((remainder & 0x8000000000000000L) != 0) {
                    remainder = (remainder << 1) ^ tableParameter;
                } else {
                    remainder = (remainder << 1);
                }
            }
            crc64MsbTable[i] = remainder;
        }

        buildCrc64LsbTable(crc64Table1, 0xD800000000000000L);
        buildCrc64LsbTable(crc64Table2, 0x95AC9329AC4BC9B5L);
    }

    /**
     * MSB-first table-driven CRC over crc16MsbAltTable, starting at 0xFFFF with no final XOR. Each
     * step indexes by the register's top byte XOR the low eight bits of data[i], then shifts the
     * register left a byte. length must not exceed data.length, and length 0 returns 0xFFFF (short
     * -1). If the tables are unfilled, one input byte gives 0xFF00.
     */
    public static short computeCrc16(short[] data, int length) {
        short remainder = (short) 0xFFFF;
        for (int i = 0; i < length; i++) {
            remainder = (short) ((remainder << 8) ^ crc16MsbAltTable[(logicalShiftRightShort(remainder, 8) ^ (0xff & data[i]))]);
        }
        return remainder;
    }

    /**
     * Widens each byte to 0..255, so (byte)-1 becomes 255 and computeCrc16 indexes with unsigned
     * values.
     */
    public static short[] toUnsignedShorts(byte[] array) {
        short[] shorts = new short[array.length];
        for (int i = 0; i < array.length; i++) {
            shorts[i] = (short) (array[i] & 0xff);
        }
        return shorts;
    }

    /**
     * Little-endian: the low byte comes first, so 0x1234 gives {0x34, 0x12}, and bits above 15 are
     * dropped.
     */
    public static byte[] toTwoBytes(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = ((byte) value);
        bytes[1] = ((byte) (value >> 8));
        return bytes;
    }

    // Runs the remaining rounds: each round chains the data with the previous CRC
    // and writes the shortened result into self
    public static void hashRounds(byte[] self, byte[] data, byte[] crc) {
        // key is data without its first two bytes followed by crc, so with a two-byte crc it is as
        // long as data; self needs room for key.length - 2 bytes, so six-byte data fills four
        // bytes of self.
        byte[] key;
        short keyChecksum;
        byte[] tmp;

        // Runs the count held in rounds and leaves it at zero; with rounds already 0, self is left
        // untouched.
        while (rounds > 0) {
            rounds--;
            key = ByteUtils.concatArrays(new byte[][]{dropFirstTwoBytes(data), crc});
            PrinterBase.bytesToHex(key, 0, key.length);
            keyChecksum = computeCrc16(toUnsignedShorts(key), toUnsignedShorts(key).length);
            tmp = dropFirstTwoBytes(key);
            PrinterBase.bytesToHex(tmp, 0, tmp.length);
            for (int i = 0; i < tmp.length; i++) {
                self[i] = tmp[i];
            }
            // The checksum of this round's key becomes the two-byte crc appended in the next
            // round.
            crc = toTwoBytes(keyChecksum);
            // Chaining key into data makes each round drop two more of the original bytes while
            // appending the newest checksum.
            data = key;
        }
    }

    /**
     * Input shorter than two bytes gives a negative size and a NegativeArraySizeException, and
     * exactly two bytes gives an empty array.
     */
    private static byte[] dropFirstTwoBytes(byte[] array) {
        byte[] tmp = new byte[array.length - 2];

        for (int i = 2; i < array.length; i++) {
            tmp[i - 2] = array[i];
        }

        return tmp;
    }
}
