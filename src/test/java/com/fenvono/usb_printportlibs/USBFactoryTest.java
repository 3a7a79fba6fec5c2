/*
 * Tests the USBFactory calls against the ShadowUsbPrinter shadow by matching the tail of its byte
 * log, or for paper checks the decoded status reply. Each test gets a freshly plugged-in printer
 * with bulk OUT 0x01 and IN 0x81, so the log and paper state start empty and PRESENT. Matching
 * only the tail lets a test pass when the handshake check wrote frames or text before the caller's
 * bytes.
 */
package com.fenvono.usb_printportlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;

import com.fenvono.usb_printportlibs.core.PrinterBase;
import com.fenvono.usb_printportlibs.crypto.ByteUtils;
import com.fenvono.usb_printportlibs.stubs.ShadowUsbPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBFactoryTest {

    private UsbManager manager;
    private USBFactory printer;

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        printer = USBFactory.getUsbFactory(context);
        // plugIn resets the shadow's paper, log and replies, so no test sees bytes or replies left
        // by another test.
        assertTrue(printer.connectUsb(manager, ShadowUsbPrinter.plugIn(manager, 0x01, 0x81)));
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** The caller's bytes come last; the handshake check may write before them. */
    private static boolean receivedEndsWith(byte[] expected) {
        byte[] received = ShadowUsbPrinter.received();
        return received.length >= expected.length && Arrays.equals(expected,
                Arrays.copyOfRange(received, received.length - expected.length, received.length));
    }

    private static void assertReceivedEndsWith(byte[] expected) {
        byte[] received = ShadowUsbPrinter.received();
        assertTrue(PrinterBase.bytesToHex(received, 0, received.length), receivedEndsWith(expected));
    }

    private static Bitmap blackSquare() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * One raster command per row of an 8x8 black picture: mode 00, width 1 byte, height 1 row,
     * then 0xFF for eight black dots.
     */
    private static byte[] blackRows() {
        byte[] rows = new byte[8 * 9];
        for (int i = 0; i < 8; i++) {
            System.arraycopy(bytes(0x1d, 0x76, 0x30, 0x00, 0x01, 0x00, 0x01, 0x00, 0xFF), 0, rows, i * 9, 9);
        }
        return rows;
    }

    @Test
    public void connectCheckAndClose() {
        assertTrue(printer.is_connecusb());
        printer.Close();
        // The whole log is a single 10 04 01 status request, so PrintTest after Close reached
        // nothing.
        assertFalse(printer.is_connecusb());
        printer.PrintTest();
        assertArrayEquals(bytes(0x10, 0x04, 0x01), ShadowUsbPrinter.received());
        // A printer with only an IN endpoint is refused, since there is nothing to write to.
        assertFalse(printer.connectUsb(manager, ShadowUsbPrinter.plugIn(manager, 0x81)));
    }

    @Test
    public void printTest() {
        printer.PrintTest();
        assertReceivedEndsWith(bytes(0x1b, '@', 0x12, 'T'));
    }

    @Test
    public void checkPaper() {
        assertTrue(printer.Check_Paper());
        ShadowUsbPrinter.paper = ShadowUsbPrinter.Paper.OUT;
        // The shadow answers 10 04 01 with 0x12 when paper is present and 0x1A when it is out.
        assertFalse(printer.Check_Paper());
    }

    @Test
    public void checkPaper552cReturnsTheReplyInHex() {
        ShadowUsbPrinter.paper = ShadowUsbPrinter.Paper.NEAR_END;
        // The result shows 13 bytes: the one reply byte 1E for near end, then zeros the shadow
        // never filled.
        assertEquals("1E 00 00 00 00 00 00 00 00 00 00 00 00", printer.Check_Paper552c());
        assertReceivedEndsWith(bytes(0x10, 0x04, 0x04));
    }

    @Test
    public void printText() {
        // Here "1" as the third argument gives size byte 00, while PrinterBaseTest shows "3"
        // giving 10.
        printer.PrintText("中A", "2", "1", 20);
        assertReceivedEndsWith(bytes(0x1b, 0x40, 0x1b, 0x33, 0x20, 0x1d, 0x21, 0x00, 0x1b, 0x61, 0x01,
                0xD6, 0xD0, 'A', 0x0d, 0x0a));
    }

    @Test
    public void printImageWithAndWithoutAlignment() {
        // Alignment "3" puts ESC a 02 ahead of the raster rows. The call without alignment sends
        // the rows alone.
        printer.PrintImage(blackSquare(), 8, 0, "3");
        byte[] aligned = new byte[3 + 8 * 9];
        System.arraycopy(bytes(0x1b, 0x61, 0x02), 0, aligned, 0, 3);
        System.arraycopy(blackRows(), 0, aligned, 3, 8 * 9);
        assertReceivedEndsWith(aligned);
        printer.PrintImage(blackSquare(), 8);
        assertReceivedEndsWith(blackRows());
    }

    @Test
    public void printPicture() {
        // A width of 5 still yields the same eight one-byte rows that blackRows builds for width
        // 8.
        printer.PrintPicture(blackSquare(), 5);
        assertReceivedEndsWith(blackRows());
    }

    @Test
    public void printBarcode() {
        // Width 2 is sent little-endian as 02 00 after GS w. Type 4 becomes 0x44, and 80 becomes
        // height 0x50 followed by 00.
        printer.PrintBarcode("123", 2, 80, 4, 2);
        assertReceivedEndsWith(bytes(0x1b, 0x40, 0x1d, 0x48, 0x02, 0x1d, 0x68, 0x50, 0x00,
                0x1d, 0x77, 0x02, 0x00, 0x1d, 0x6b, 0x44, 0x03, '1', '2', '3'));
    }

    @Test
    public void printQr() {
        // The stored data length is content plus 3, here 05 00. Centring (ESC a 01) comes between
        // the store command and the two last GS ( k commands.
        printer.PrintQR("AB", 4);
        assertReceivedEndsWith(bytes(0x1b, 0x40, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x04,
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x30,
                0x1d, 0x28, 0x6b, 0x05, 0x00, 0x31, 0x50, 0x30, 'A', 'B', 0x1b, 0x61, 0x01,
                0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x52, 0x30, 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30));
    }

    @Test
    public void alignType() {
        USBFactory.Align_Type("2");
        assertReceivedEndsWith(bytes(0x1b, 0x61, 0x01));
        // Null falls back to ESC a 00.
        USBFactory.Align_Type(null);
        assertReceivedEndsWith(bytes(0x1b, 0x61, 0x00));
    }

    @Test
    public void printByte() {
        USBFactory.PrintByte(bytes(0x1b, 0x64, 0x03));
        assertReceivedEndsWith(bytes(0x1b, 0x64, 0x03));
    }

    @Test
    public void paperCutAndAllCut() {
        printer.PaperCut();
        assertReceivedEndsWith(bytes(0x1d, 0x56, 0x41, 0x00));
        printer.PaperAllCut();
        assertReceivedEndsWith(bytes(0x1b, 0x69));
    }

    @Test
    public void failedHandshakeLeavesTheExtraTextInForce() throws Exception {
        // The shadow never answers the handshake frame, so every try goes unanswered.
        PrinterCommand.handshake();
        byte[] received = ShadowUsbPrinter.received();
        // five tries of the 5-byte header and 8 salt bytes, none answered
        assertEquals(5 * 13, received.length);
        for (int i = 0; i < received.length; i += 13) {
            // Each frame starts 1F 28 45, then the little-endian length 08 00 of the 8 salt bytes
            // after it.
            assertArrayEquals(bytes(0x1F, 0x28, 0x45, 0x08, 0x00), Arrays.copyOfRange(received, i, i + 5));
        }
        // workcount is private to PrinterCommand, so it is read by reflection.
        Field workcount = PrinterCommand.class.getDeclaredField("workcount");
        workcount.setAccessible(true);
        // Puts randomprintcount one past workcount before printing. With the handshake failed, the
        // next print then carries the extra text.
        USBFactory.randomprintcount = workcount.getInt(null) + 1;
        USBFactory.PrintByte(bytes(0x0a));
        // The extra text's UTF-8 bytes come right before the caller's 0A.
        assertReceivedEndsWith(ByteUtils.concatArrays("！@#￥%……&*".getBytes("UTF-8"), bytes(0x0a)));
    }

    @Test
    public void protocolSendBytesPutsResetAndCarriageReturnFirst() {
        PrinterProtocol.sendBytes(bytes('A'));
        // the handshake check may put its text between ESC @ and CR
        byte[] extra = "金额可得交罚款的".getBytes();
        // Either ESC @ CR 'A' directly, or ESC @, the extra text, then CR 'A'.
        assertTrue(receivedEndsWith(bytes(0x1B, 0x40, 0x0D, 'A'))
                || receivedEndsWith(ByteUtils.concatArrays(bytes(0x1B, 0x40), extra, bytes(0x0D, 'A'))));
    }
}
