/*
 * Runs a challenge-response handshake with the printer and decides, on every outgoing print
 * buffer, whether extra output is added first. handshake sends a random 8-byte salt behind a fixed
 * five-byte prefix. It computes the expected 8-byte reply from the salt through CrcTables and
 * compares it with the hex text read back. The static nHandshakeErrors carries that outcome to
 * sendBytes, which most USBFactory print methods use. While the handshake has not succeeded,
 * sendBytes counts calls and, when the count reaches USBFactory.randomprintcount, writes an
 * alignment command and a fixed string before the caller's buffer.
 */
package com.fenvono.usb_printportlibs;

import com.fenvono.usb_printportlibs.core.PrinterBase;
import com.fenvono.usb_printportlibs.crypto.ByteUtils;
import com.fenvono.usb_printportlibs.crypto.CrcTables;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class PrinterCommand {

    /**
     * -1 means handshake has never run and 0 means the last attempt matched; each failed attempt
     * adds one. Starting from -1, the loop makes up to five attempts (-1, 0, 1, 2, 3, ending at
     * 4).
     */
    private static int nHandshakeErrors = -1;
    /**
     * Calls to sendBytes counted since the extra output was last written; only advanced while the
     * handshake has not succeeded.
     */
    private static int workcount=0;
    public static void handshake() {
        do {
            CrcTables.initTables();

            // build parameters
            final byte[] salt = ByteUtils.randomSalt(8);
            // The hashed input is the two ASCII bytes "DP" followed by the 8 salt bytes, 10 bytes
            // in all; only the salt itself goes to the printer.
            final byte[] data = ByteUtils.concatArrays(new byte[][]{"DP".getBytes(), salt});

            // calc CRC
            short[] convertedData = CrcTables.toUnsignedShorts(data);
            final short crc16 = CrcTables.computeCrc16(convertedData, convertedData.length);

            // calc hash rounds
            PrinterBase.bytesToHex(data, 0, data.length);
            final byte[] crc16AsShorts = CrcTables.toTwoBytes(crc16);
            final byte[] buffer = new byte[8];
            CrcTables.rounds = 4;
            // CrcTables.rounds is static shared state, so it is set to 4 right before hashRounds
            // fills the 8-byte buffer from the data and the two CRC bytes.
            CrcTables.hashRounds(buffer, data, crc16AsShorts);
            // Eight bytes render as 23 characters ("XX XX ... XX"), the width the reply parsing
            // below cuts out.
            final String targetHash = PrinterBase.bytesToHex(buffer, 0, buffer.length);

            // calc transport frame
            final byte[] a78 = {0x1F, 0x28, 0x45, 0x08, 0x00};
            final byte[] c77 = ByteUtils.concatArrays(new byte[][]{a78, salt});
            final String frameHex = PrinterBase.bytesToHex(c77, 0, c77.length);

            // write to printer
            USBFactory.usb.write(c77, 0, c77.length);

            // read answer
            final byte[] buf = new byte[20];
            // Up to 20 reply bytes with a 1000 ms timeout; bytes not filled stay 0.
            USBFactory.usb.read(buf, 0, buf.length,1000);
            final String answer = PrinterBase.bytesToHex(buf, 0, buf.length);
            final String result;
            // The reply's hash is taken as the 23 characters just before the first " 00". If the
            // hash fills bytes 0 to 7 and byte 8 is 0x00, " 00" sits at index 23 and substring(0,
            // 23) is compared. A missing " 00" (index -1) or one earlier than 23 gives an empty
            // result and a failed attempt.
            if (answer.indexOf(" 00") < 23)
                result = "";
            else
                result = answer.substring(answer.indexOf(" 00") - 23, answer.indexOf(" 00"));

            // check if is ok
            if (targetHash.equals(result)) {
                nHandshakeErrors = 0;
                return;
            }

            nHandshakeErrors++;

        } while (nHandshakeErrors <= 3);
    }
    public static void sendBytes(byte[] buffer) {
        // Applies when the handshake never ran (-1) or has failed at least three times.
        if (nHandshakeErrors >= 3 || nHandshakeErrors == -1) {
            workcount+=1;
            // Matches only on equality. randomprintcount is 0 until USBFactory.getUsbFactory runs,
            // and workcount is at least 1 here, so the branch can't fire before then.
            if(USBFactory.randomprintcount==workcount){
                // Picks the next target between 1 and 50 calls and restarts the count.
                USBFactory.randomprintcount=new Random().nextInt(50) + 1;
                workcount=0;
                try {
                    byte[] buffer11 = "！@#￥%……&*".getBytes("UTF-8");
                    int  iResult= new Random().nextInt(2)+1;
                    // iResult is 1 or 2, giving left ("1" falls to the default) or centre
                    // alignment. Align_Type itself goes through sendBytes, so this nested call
                    // already counts as 1 toward the new target and fires again at once when that
                    // target is 1.
                    USBFactory.Align_Type(new StringBuilder(String.valueOf(iResult)).toString());
                    Thread thread=new Thread();
                    // sleep is static, so this pauses the calling thread for 3000 ms before the
                    // extra string is written.
                    thread.sleep(3000);
                    USBFactory.usb.write(buffer11, 0, buffer11.length);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The caller's buffer is written in every case, after any extra output.
        USBFactory.usb.write(buffer, 0, buffer.length);
    }
}
