/*
 * Checks the command builders in PrinterBase byte by byte against fixed inputs. Text, QR, barcode
 * and raster output are covered, plus the hex dump format and the acquire/release handoff between
 * two threads. Each builder is called directly, with no port or printer involved.
 */
package com.fenvono.usb_printportlibs.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterBaseTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void textSelectsSpacingSizeAndAlignment() {
        // Spacing 30 gives 0x30, size "3" gives 10 and alignment "2" gives 01. The second call
        // shows 15 giving 00 and null for both codes giving 00.
        assertArrayEquals(bytes(0x1b, 0x40, 0x1b, 0x33, 0x30, 0x1d, 0x21, 0x10, 0x1b, 0x61, 0x01,
                0xD6, 0xD0, 'A', 0x0d, 0x0a), PrinterBase.buildText("中A", "2", "3", 30));
        assertArrayEquals(bytes(0x1b, 0x40, 0x1b, 0x33, 0x00, 0x1d, 0x21, 0x00, 0x1b, 0x61, 0x00,
                'A', 0x0d, 0x0a), PrinterBase.buildText("A", null, null, 15));
        // Spacing 60 gives 0x60, alignment "3" gives 02 and size "2" gives 11.
        assertArrayEquals(bytes(0x1b, 0x40, 0x1b, 0x33, 0x60, 0x1d, 0x21, 0x11, 0x1b, 0x61, 0x02,
                'A', 0x0d, 0x0a), PrinterBase.buildText("A", "3", "2", 60));
    }

    @Test
    public void qrLengthHeaderForShortAndLongContent() {
        byte[] shortQr = PrinterBase.buildQr("ABC", 9);
        // The module size byte after 31 43 is 03 here for an argument of 9. Store length is 3 + 3
        // = 06 00, and 31 45 30 sets error correction.
        assertArrayEquals(bytes(0x1b, 0x40, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x03,
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x30,
                0x1d, 0x28, 0x6b, 0x06, 0x00, 0x31, 0x50, 0x30, 'A', 'B', 'C'),
                Arrays.copyOf(shortQr, 29));
        byte[] longQr = PrinterBase.buildQr("ABCDEFGHIJKLMNOPQRST", 6);
        assertEquals(0x06, longQr[9]);
        // 20 characters store as 20 + 3 = 0x17.
        assertArrayEquals(bytes(0x1d, 0x28, 0x6b, 0x17, 0x00, 0x31, 0x50, 0x30, 'A'),
                Arrays.copyOfRange(longQr, 18, 27));
        // 26 header bytes (ESC @ and three 8-byte commands), 20 data bytes, 3 for ESC a 01, and 16
        // for the two closing commands.
        assertEquals(26 + 20 + 3 + 16, longQr.length);
        char[] text = new char[300];
        Arrays.fill(text, 'A');
        byte[] bigQr = PrinterBase.buildQr(new String(text), 3);
        // 300 + 3 = 303 = 0x012F, sent low byte first as 2F 01.
        assertArrayEquals(bytes(0x1d, 0x28, 0x6b, 0x2F, 0x01, 0x31, 0x50, 0x30, 'A'),
                Arrays.copyOfRange(bigQr, 18, 27));
    }

    @Test
    public void secondAcquireWaitsWithoutBlockingRelease() throws Exception {
        PrinterBase port = new PrinterBase();
        Thread second = new Thread(() -> {
            port.acquire();
            port.release();
        });
        Thread first = new Thread(() -> {
            port.acquire();
            second.start();
            // WAITING rather than BLOCKED means second is parked inside acquire without holding
            // the monitor that release needs.
            while (second.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            port.release();
        });
        // Daemon threads stop a hang here from keeping the test JVM alive. The 2-second joins then
        // let the assertion report it.
        first.setDaemon(true);
        second.setDaemon(true);
        first.start();
        first.join(2000);
        second.join(2000);
        assertFalse(first.isAlive() || second.isAlive());
    }

    @Test
    public void barcodeTypeAndHeightSelection() {
        // Width 300 goes out little-endian as 2C 01.
        assertArrayEquals(bytes(0x1b, 0x40, 0x1d, 0x48, 0x02, 0x1d, 0x68, 0x50, 0x00,
                0x1d, 0x77, 0x2C, 0x01, 0x1d, 0x6b, 0x44, 0x03, '1', '2', '3'),
                PrinterBase.buildBarcode("123", 300, 80, 4, 2));
        byte[] fallback = PrinterBase.buildBarcode("9", 2, 60, 0, 7);
        // Index 4 is the GS H byte: 7 as the last argument gives 00.
        assertEquals(0x00, fallback[4]);
        // Index 15 is the GS k type byte: 0 as the type argument gives 0x49.
        assertEquals(0x49, fallback[15]);
    }

    @Test
    public void rasterizePacksEightDotsABytePerRow() {
        // Two rows of 16 values, 1 for a black dot. Row one packs high bit first to 0x81 and 0x7E,
        // and row two to 0x00 and 0xFF.
        byte[] data = bytes(1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1);
        // Each row is its own GS v 0 command of height 1 and width 02 00. The 101 argument shows
        // up as 01 in the fourth byte.
        assertArrayEquals(bytes(0x1d, 0x76, 0x30, 0x01, 0x02, 0x00, 0x01, 0x00, 0x81, 0x7E,
                0x1d, 0x76, 0x30, 0x01, 0x02, 0x00, 0x01, 0x00, 0x00, 0xFF),
                PrinterBase.rasterize(data, 16, 101));
    }

    @Test
    public void bytesToHexIsUpperCasePairsWithSpaces() {
        assertEquals("0A FF 1B", PrinterBase.bytesToHex(bytes(0x0a, 0xff, 0x1b), 0, 3));
    }

    @Test
    public void rasterImageMakesBlackDotsOfBlackAndNoneOfWhite() {
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        byte[] blackRaster = PrinterBase.buildRasterImage(black, 8, 0);
        // A 16x16 white picture scaled to width 8 also gives 8 rows, so height scales with width.
        Bitmap white = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        byte[] whiteRaster = PrinterBase.buildRasterImage(white, 8, 0);
        assertEquals(8 * 9, blackRaster.length);
        assertEquals(8 * 9, whiteRaster.length);
        for (int row = 0; row < 8; row++) {
            assertEquals((byte) 0xFF, blackRaster[row * 9 + 8]);
            assertEquals(0x00, whiteRaster[row * 9 + 8]);
        }
    }
}
