package com.fenvono.usb_printportlibs.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB receipt printer, a device these machines don't have: a Robolectric shadow
 * of UsbDeviceConnection (registered in robolectric.properties) that does what the printer does at
 * its USB end and no more. It keeps every byte written to the bulk OUT endpoint and answers the
 * status requests 10 04 01 and 10 04 04 with one status byte on the bulk IN endpoint, from its own
 * paper state. It never answers anything else, the handshake frame included.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter {

    public enum Paper { PRESENT, NEAR_END, OUT }

    /** The paper in the printer; a test may set it. */
    public static Paper paper = Paper.PRESENT;

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final ArrayDeque<Byte> replies = new ArrayDeque<>();

    /**
     * Attaches a printer with one interface and the given endpoints (an address with bit 0x80
     * set is IN, else OUT; all bulk) to the UsbManager, with permission, and starts it with
     * paper present, nothing received and nothing to answer.
     */
    public static UsbDevice plugIn(UsbManager usbManager, int... endpointAddresses) {
        UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = new UsbEndpoint(endpointAddresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720,
                0, 0, 0, "stand-in", "receipt printer", "1.0",
                new UsbConfiguration[] { configuration }, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        paper = Paper.PRESENT;
        received.reset();
        replies.clear();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Every byte written to the printer since it was plugged in. */
    public static byte[] received() {
        return received.toByteArray();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true in this stub, unlike Android, which returns false when the interface cannot
        // be claimed.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The timeout is ignored here. With nothing queued this returns -1 at once, where Android
        // waits up to the timeout.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int count = 0;
            while (count < length && !replies.isEmpty()) {
                buffer[offset + count++] = replies.poll();
            }
            return count == 0 ? -1 : count;
        }
        received.write(buffer, offset, length);
        for (int i = offset; i + 2 < offset + length; i++) {
            if (buffer[i] == 0x10 && buffer[i + 1] == 0x04) {
                if (buffer[i + 2] == 1) {
                    replies.add((byte) (paper == Paper.OUT ? 0x1A : 0x12));
                } else if (buffer[i + 2] == 4) {
                    replies.add((byte) (paper == Paper.OUT ? 0x7E : paper == Paper.NEAR_END ? 0x1E : 0x12));
                }
            }
        }
        return length;
    }
}
